/*
 * Robolectric tests that drive ReceiveManageService with the system battery broadcast and read the
 * results back from its database, the notification manager and the alarm manager. setUp fixes one
 * running task with BatteryActivity on top and two processes, one of them this JVM. battery()
 * creates the service only once per test, so every broadcast reaches the same instance. column()
 * reads a query's first column through a fresh DbAccesser.
 */
package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.calretor.share.battery.model.DbAccesser;
import net.calretor.share.battery.service.CorrectService;
import net.calretor.share.battery.service.ReceiveManageService;
import net.calretor.share.battery.view.offline.BatteryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

/** The battery log kept in the background (service, notification, boot start, CPU sampling). */
@RunWith(RobolectricTestRunner.class)
public class BatteryLogTest {
    /**
     * Id of the service's ongoing notification, used to look it up.
     */
    private static final int NOTICE_ID = 12834542;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Null until the first battery() call, then shared by later calls in the same test.
     */
    private ServiceController<ReceiveManageService> service;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // see Idle
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // what the host has running: this app (the JVM's own process, so /proc/<pid>/stat exists) and an unknown one
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // One running task with this app's BatteryActivity on top, so the front app is this app.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.numRunning = 1;
        top.topActivity = new ComponentName(app, BatteryActivity.class);
        shadowOf(am).setTasks(Arrays.asList(top));
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), (int) ProcessHandle.current().pid(), null),
                new ActivityManager.RunningAppProcessInfo("no.such.app", 1, null)));
    }

    /** The system's battery broadcast, through the service's receiver, handed back to the running service. */
    private void battery(int level, int status, int temperature) {
        if (service == null)
            service = Robolectric.buildService(ReceiveManageService.class).create();
        // Plugged is USB, whose constant is 2, and the small icon id is 7; the first test expects
        // both in the row.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_ICON_SMALL, 7));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService pops the intent the receiver started, and startCommand runs it
        // with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // Each call opens its own readable database and closes it along with the cursor; only
        // column 0 of each row is collected.
        try (SQLiteDatabase db = new DbAccesser(app).getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        return values;
    }

    private Notification notice() {
        // Null when no notification with that id is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NOTICE_ID);
    }

    @Test
    public void batteryChangeIsLoggedWithTheDeviceData() {
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING, 315);

        String label = app.getString(R.string.app_name);
        // The row, traced: level 57, status 2 for charging, plugged 2, icon 7, 315 tenths as 31.5,
        // one standing app, the app label as both the standing list and the front app, and
        // send_net 0.
        assertEquals(Arrays.asList("57|2|2|7|31.5|1|" + label + "|" + label + "|0"), column(
                "SELECT level||'|'||status||'|'||plugged||'|'||icon_small||'|'||temperature||'|'||stand_app||'|'"
                        + "||stand_app_name_list||'|'||front_app_name||'|'||send_net FROM battery_info"));
    }

    @Test
    public void sameLevelAndStatusAddNoRow() {
        battery(41, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        // Only the temperature changes, so no second row is added; the status change below does
        // add one.
        battery(41, BatteryManager.BATTERY_STATUS_DISCHARGING, 310);
        assertEquals(Arrays.asList("1"), column("SELECT count(*) FROM battery_info"));
        battery(41, BatteryManager.BATTERY_STATUS_FULL, 310);
        assertEquals(Arrays.asList("2"), column("SELECT count(*) FROM battery_info"));
    }

    @Test
    public void preferencesTurnAnItemOrTheLogOff() {
        // Turning off the standing-app item stores 0 and a null name list; ifnull shows the null
        // as text.
        prefs.edit().putBoolean(app.getString(R.string.ids_correct_log_item_stand_app_num), false).commit();
        battery(38, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertEquals(Arrays.asList("0|null"), column("SELECT stand_app||'|'||ifnull(stand_app_name_list,'null') FROM battery_info"));

        prefs.edit().putBoolean(app.getString(R.string.ids_correct_log), false).commit();
        // With the whole log off, the second broadcast adds nothing and the count stays 1.
        battery(37, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertEquals(Arrays.asList("1"), column("SELECT count(*) FROM battery_info"));
    }

    @Test
    public void changeIsLoggedWhileTheAppHasNoTask() {
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(new ArrayList<>());
        // With no running task the row is still stored, with an empty front app name.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertEquals(Arrays.asList("45|"), column("SELECT level||'|'||front_app_name FROM battery_info"));
    }

    @Test
    public void rowsOlderThanTheCapacityDaysArePruned() {
        // Capacity "1" is one day.
        prefs.edit().putString(app.getString(R.string.ids_correct_log_capacity), "1").commit();
        long now = System.currentTimeMillis();
        try (SQLiteDatabase db = new DbAccesser(app).getWritableDatabase()) {
            for (long age : new long[] {50, 20}) {
                ContentValues row = new ContentValues();
                // Ages are in hours, 50 h and 20 h before now, converted to milliseconds.
                row.put("date", now - age * 3600 * 1000);
                row.put("level", age);
                db.insert("battery_info", null, row);
            }
        }
        battery(66, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        // The 50-hour row is past one day and pruned; the 20-hour row stays, below the new 66 row.
        assertEquals(Arrays.asList("66", "20"), column("SELECT level FROM battery_info ORDER BY date DESC"));
    }

    @Test
    public void notificationShowsLevelAndTemperatureAndGoesAway() {
        // Icon type 1 picks the white _w icons, and temperature type 1 picks Fahrenheit.
        prefs.edit().putString(app.getString(R.string.ids_icon_type), "1")
                .putString(app.getString(R.string.ids_temperature_type), "1").commit();
        battery(23, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);

        Notification n = notice();
        assertEquals(R.drawable.sts_level_23_w, n.icon);
        // 300 tenths is 30.0 °C, and 30 × 9 ÷ 5 + 32 = 86.0 °F.
        assertEquals("Battery 23% 86.0°F", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.status_msg), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ongoing flag keeps the notice from being swiped away, and tapping it opens
        // BatteryActivity.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(BatteryActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        prefs.edit().putBoolean(app.getString(R.string.ids_visible_status), false).commit();
        // With status display off, the next update removes the notice.
        battery(22, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertNull(notice());

        prefs.edit().putBoolean(app.getString(R.string.ids_visible_status), true)
                .putString(app.getString(R.string.ids_icon_type), "0").commit();
        // Turned back on with icon type 0, the notice uses the plain icon for level 21.
        battery(21, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertEquals(R.drawable.sts_level_21, notice().icon);
        // Destroying the service removes the notice.
        service.destroy();
        assertNull(notice());
    }

    @Test
    public void bootStartsTheServiceUnlessTurnedOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot completion starts ReceiveManageService; getNextStartedService consumes that start,
        // so the second check sees only new starts.
        assertEquals(ReceiveManageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean(app.getString(R.string.ids_enable_auto_start), false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With auto start off, the same broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cpuSamplesGiveMonitorRows() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.ids_correct_log_item_cpu), true)
                .putString(app.getString(R.string.ids_correct_log_item_cpu_sec), "60").commit();
        // Creating the service schedules the sampling alarm.
        Robolectric.buildService(ReceiveManageService.class).create();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 60 seconds × 1000 = 60000 ms between repeats, on the elapsed clock, waking the device.
        assertEquals(60000, alarm.getIntervalMs());
        // The alarm's PendingIntent targets CorrectService, which is then run directly with that
        // intent.
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CorrectService.class.getName(), tick.getComponent().getClassName());

        // each alarm reads /proc; this process keeps every core busy in between, so a later sample shows it
        IntentServiceController<CorrectService> correct = Robolectric.buildIntentService(CorrectService.class, tick).create();
        Idle.until(() -> {
            // One tick runs, then every core busy-waits 200 ms (200,000,000 ns), then the lambda
            // reports whether monitor holds any row.
            correct.handleIntent();
            long end = System.nanoTime() + 200_000_000L;
            IntStream.range(0, Runtime.getRuntime().availableProcessors()).parallel().forEach(i -> {
                while (System.nanoTime() < end) {
                }
            });
            return !column("SELECT 1 FROM monitor").isEmpty();
        });
        // The expected first monitor row holds the app label, its package, app_type 0, and a cpu
        // value of at least 1.
        assertEquals(app.getString(R.string.app_name) + "|" + app.getPackageName() + "|0|1",
                column("SELECT display_name||'|'||process_pkg_name||'|'||app_type||'|'||(cpu>=1) FROM monitor").get(0));
    }
}
