/*
 * Drives the offline history screens under Robolectric from three logged battery rows: the list
 * with day headers, header sorting, row detail paging, the offline filter and leaving the app.
 * setUp writes the rows through ModelBase.insert, each test opens BatteryActivity and waits for
 * the adapter to reach an expected count. A helper lays the window out so list rows exist and
 * renders them as "level@header" strings to compare order and grouping. Results from started
 * activities are handed back by hand, because Robolectric does not deliver them.
 */
package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.model.ModelBase;
import net.calretor.share.battery.service.ReceiveManageService;
import net.calretor.share.battery.view.FilterDataActivity;
import net.calretor.share.battery.view.offline.BatteryActivity;
import net.calretor.share.battery.view.offline.BatteryDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** History list, header sort, row detail, offline filter and exit, each from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    /**
     * Android's own status codes, so stored rows match what the app receives from BatteryManager.
     */
    static final int BATTERY = BatteryManager.BATTERY_STATUS_DISCHARGING, CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    /**
     * Set in setUp, before any row is written.
     */
    Context app;

    /** Writes logged rows the way BatteryModel does: a BatteryInfoDao through ModelBase.insert. */
    static final class Log extends ModelBase {
        Log(Context c) {
            super(c);
        }

        void add(long date, int level, int status, int wifi, int bt, int g3, int gps) throws Exception {
            BatteryInfoDao d = new BatteryInfoDao();
            d.setDate(date);
            d.setLevel(level);
            d.setStatus(status);
            d.setTemperature(300);
            d.setUseWifi(wifi);
            d.setUseBlueTooth(bt);
            d.setUse3G(g3);
            d.setUseGps(gps);
            d.setScreenOn(1);
            // Every row lists two running apps, separated by a tab; the detail screen shows them
            // as "Running apps(2)".
            d.setStandAppList("Mail\tMaps");
            insert(d);
        }
    }

    /**
     * Returns hour:00:00.000 in the default time zone daysAgo days back, e.g. at(1, 12) is
     * yesterday noon.
     */
    static long at(int daysAgo, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true); // see Idle
        app = RuntimeEnvironment.getApplication();
        Log log = new Log(app);
        // Yesterday 12:00 at 40% discharging with wifi on, yesterday 11:00 at 70% charging with
        // Bluetooth and GPS on, and three days back at 55% discharging with 3G on. Every count and
        // order assertion below rests on these three rows.
        log.add(at(1, 12), 40, BATTERY, 1, 0, 0, 0);
        log.add(at(1, 11), 70, CHARGING, 0, 1, 0, 1);
        log.add(at(3, 12), 55, BATTERY, 0, 0, 1, 0);
    }

    private BatteryActivity openList(int rows) throws Exception {
        BatteryActivity a = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        ListView lv = a.findViewById(android.R.id.list);
        // Waits until the adapter exists and holds the expected number of rows, since loading may
        // finish after setup.
        Idle.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return a;
    }

    /** Lays the screen out and returns the list's rows as "level@header" texts (header "" when hidden). */
    private static String rows(Activity a) {
        // Measuring and laying out at 480 by 2000 makes the ListView create its child rows;
        // without it getChildCount stays 0.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        ListView lv = a.findViewById(android.R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            boolean head = row.findViewById(R.id.llGroupTitle).getVisibility() == View.VISIBLE;
            s.append(text(row, R.id.lblLevel)).append('@').append(head ? text(row, R.id.lblGroupTittle) : "").append(' ');
        }
        return s.toString().trim();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String day(int daysAgo) {
        // Expected headers use this pattern in the default locale, taken at noon of that day.
        return new SimpleDateFormat("yyyy/MM/dd (EEE)").format(new Date(at(daysAgo, 12)));
    }

    @Test
    public void listShowsLoggedRowsNewestFirstWithDayHeadersAndChosenColumns() throws Exception {
        // These two preferences switch off the temperature and Bluetooth columns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ids_list_show_temp", false)
                .putBoolean("ids_list_show_bt", false).commit();
        BatteryActivity a = openList(3);

        // Newest first: 40% starts yesterday's group, 70% shares that day so its header is hidden,
        // and 55% starts the group from three days back.
        assertEquals("40%@" + day(1) + " 70%@ 55%@" + day(3), rows(a));
        View first = ((ListView) a.findViewById(android.R.id.list)).getChildAt(0);
        assertEquals("12:00", text(first, R.id.lblDate));
        assertEquals("ON", text(first, R.id.lblWifi));
        // switched-off columns are hidden in the header and in the rows, the others shown
        assertEquals(View.GONE, a.findViewById(R.id.lblTemp).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lblBt).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.lblTemp).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.lblBluetooth).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.lblStatus).getVisibility());
        assertEquals(View.GONE, a.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void headerClickSortsOnItsColumnTogglingTheDirection() throws Exception {
        BatteryActivity a = openList(3);
        a.findViewById(R.id.lblLevel).performClick();
        // The first click on Level sorts descending, 70, 55, 40. Each neighbouring pair then
        // differs in day, so every row shows a header; the second click reverses the order.
        assertEquals("70%@" + day(1) + " 55%@" + day(3) + " 40%@" + day(1), rows(a));
        a.findViewById(R.id.lblLevel).performClick();
        assertEquals("40%@" + day(1) + " 55%@" + day(3) + " 70%@" + day(1), rows(a));
        a.findViewById(R.id.lblDate).performClick();
        // Sorting by date restores newest first, with the grouped headers.
        assertEquals("40%@" + day(1) + " 70%@ 55%@" + day(3), rows(a));
    }

    @Test
    public void rowClickOpensItsDetailWhichPagesWithinTheRowsAndReturns() throws Exception {
        BatteryActivity a = openList(3);
        // Lays the list out so child 1, the 70% row, exists for the click.
        rows(a);
        ListView lv = a.findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(BatteryDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("Index", -1));

        ((BatteryInfoDao) BatteryApplication.BatteryRowCollection.get(0)).setStandAppList(null); // no running apps
        Activity d = Robolectric.buildActivity(BatteryDetailActivity.class, open).setup().get();
        assertEquals("70%", value(d, R.id.infoLevel));
        assertEquals("ON", value(d, R.id.infoBlueTooth));
        assertEquals("Charging", value(d, R.id.infoStatus));
        assertEquals("ON", value(d, R.id.infoSleep));
        View apps = d.findViewById(R.id.infoStandAppNum);
        assertEquals("Running apps(2)", text(apps, R.id.lblTitle));
        assertEquals("Maps", ((TextView) ((android.view.ViewGroup) apps.findViewById(R.id.llValueList)).getChildAt(1)).getText());
        // next goes to the newer row and stops at the first one
        d.findViewById(R.id.btnNext).performClick();
        // From index 1 the first Next reaches index 0, and the second Next leaves it there.
        d.findViewById(R.id.btnNext).performClick();
        assertEquals("40%", value(d, R.id.infoLevel));
        assertEquals(View.GONE, apps.getVisibility()); // not the 70% row's apps
        // previous goes to older rows and stops at the last one
        for (int i = 0; i < 3; i++)
            d.findViewById(R.id.btnPrev).performClick();
        assertEquals("55%", value(d, R.id.infoLevel));
        d.findViewById(R.id.btnListView).performClick();
        assertTrue(d.isFinishing());
    }

    private static String value(Activity d, int item) {
        return text(d.findViewById(item), R.id.lblValue);
    }

    @Test
    public void offlineFilterSavedWithOkNarrowsTheListAndCancelKeepsIt() throws Exception {
        BatteryActivity a = openList(3);
        a.findViewById(R.id.btnHeaderFilter).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FilterDataActivity.class.getName(), req.intent.getComponent().getClassName());
        // No extras means offline mode, so the online section of the filter is hidden.
        assertNull(req.intent.getExtras());

        Activity f = Robolectric.buildActivity(FilterDataActivity.class, req.intent).setup().get();
        assertEquals(View.GONE, f.findViewById(R.id.llOnline).getVisibility());
        assertEquals(R.id.rdBluetoothAll, ((RadioGroup) f.findViewById(R.id.rgBlueTooth)).getCheckedRadioButtonId());
        TextView days = f.findViewById(R.id.lblFilterDays);
        assertEquals("Period: all", days.getText().toString());
        SeekBar bar = f.findViewById(R.id.sbFilterDay);
        bar.setProgress(5);
        assertEquals("Period: last 5 hours", days.getText().toString());
        // At the maximum seek position the period reads "all", not a number of hours.
        bar.setProgress(bar.getMax());
        assertEquals("Period: all", days.getText().toString());
        f.findViewById(R.id.rdBluetoothOn).performClick();
        f.findViewById(R.id.btnOk).performClick();
        assertTrue(f.isFinishing());
        // Only the 70% row has Bluetooth on, so after the result arrives the list shrinks to that
        // row.
        shadowOf(a).receiveResult(req.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        ListView lv = a.findViewById(android.R.id.list);
        Idle.until(() -> lv.getAdapter().getCount() == 1);
        assertEquals("70%@" + day(1), rows(a));
        assertEquals(1, new BatteryController(app).loadAttr().getFilterBlueTooth());

        // reopened, it shows the saved choice; a change then cancelled leaves the saved one
        a.findViewById(R.id.btnHeaderFilter).performClick();
        Activity f2 = Robolectric.buildActivity(FilterDataActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(R.id.rdBluetoothOn, ((RadioGroup) f2.findViewById(R.id.rgBlueTooth)).getCheckedRadioButtonId());
        f2.findViewById(R.id.rdBluetoothOff).performClick();
        // Cancel returns RESULT_CANCELED, and the stored Bluetooth filter stays 1.
        f2.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f2).getResultCode());
        assertEquals(1, ((BatteryApplication) app).getAttribute().getFilterBlueTooth());
    }

    @Test
    public void dayRangeAndEachFilterNarrowTheRows() throws Exception {
        BatteryController c = new BatteryController(app);
        AttributeDao attr = c.loadAttr();
        assertEquals(3, c.selectDayRange(attr).count());
        attr.setDayFilter(48); // hours back: drops the row of three days ago
        assertEquals(2, c.selectDayRange(attr).count());
        // 720 hours covers all three rows, so only the flag filters narrow the count.
        attr.setDayFilter(720);
        int[][] cases = { // {status, wifi, 3g, bt, gps, rows}
                {1, 0, 0, 0, 0, 2}, {2, 0, 0, 0, 0, 1}, {0, 1, 0, 0, 0, 1}, {0, 2, 0, 0, 0, 2}, {0, 0, 1, 0, 0, 1},
                {0, 0, 0, 1, 0, 1}, {0, 0, 0, 2, 0, 2}, {0, 0, 0, 0, 1, 1}, {0, 2, 0, 2, 0, 1}};
        // Against these rows, 1 keeps rows with a flag on and 2 those with it off, e.g. wifi 2
        // together with Bluetooth 2 leaves only the 55% row. Status 1 leaves the two discharging
        // rows and status 2 the charging row.
        for (int[] k : cases) {
            attr.setFilterBatteryStatus(k[0]);
            attr.setFilterWifi(k[1]);
            attr.setFilter3G(k[2]);
            attr.setFilterBlueTooth(k[3]);
            attr.setFilterGps(k[4]);
            // The message names the failing case by its array.
            assertEquals(java.util.Arrays.toString(k), k[5], c.selectDayRange(attr).count());
        }
    }

    @Test
    public void backFinishesOnReleaseAndHeldBackAsksFirst() throws Exception {
        BatteryActivity a = openList(3);
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // A repeated down with FLAG_LONG_PRESS marks a held Back. The release that follows must
        // open the exit confirmation, not finish the activity.
        a.dispatchKeyEvent(new KeyEvent(0, 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertEquals(app.getString(R.string.exit_confirm_long_press),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertFalse(a.isFinishing());
        // A plain press and release of Back finishes.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitFromTheOptionsMenuConfirmsStopsTheServiceAndFinishes() throws Exception {
        BatteryActivity a = openList(3);
        // A RoboMenu is filled by the activity itself, so the test can select items by id without
        // a real options menu.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(5).getTitle().toString());
        a.onOptionsItemSelected(menu.findItem(6));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit the app?", shadowOf(confirm).getMessage().toString());
        // Confirming exit must stop ReceiveManageService and finish the activity.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> a.isFinishing());
        assertEquals(ReceiveManageService.class.getName(),
                shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName());
    }
}
