/*
 * Robolectric tests that drive the settings activity as a user would: open it, look up preferences
 * by key, click them through their enclosing PreferenceScreen's adapter, and answer the
 * AlertDialog that appears. They check stored defaults, the delete-all-logs round trip from the
 * history list, the status notification redrawing, the logging service restarting, and intents
 * handed to other apps. Each test reads back the application's default SharedPreferences captured
 * in setUp. With frames paused, Idle.until polls until an effect that lands later is visible.
 */
package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.service.ReceiveManageService;
import net.calretor.share.battery.view.offline.BatteryActivity;
import net.calretor.share.battery.view.preference.SettingActivity;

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

/** The settings screen (R.xml.preference) opened from the history list's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    /**
     * The default SharedPreferences the settings screen writes to; tests read them back to see
     * what a click stored.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Frame callbacks stay held from here on, so work posted to the next frame runs only while
        // a test waits in Idle.
        ShadowChoreographer.setPaused(true); // see Idle
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private PreferenceActivity open() {
        // setup() drives the activity through create, start and resume, so the preference
        // hierarchy is inflated before findPreference is called.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static Preference find(PreferenceActivity s, String key) {
        return s.findPreference(key);
    }

    /** Clicks a preference as its screen's list does (PreferenceScreen.onItemClick). */
    private static void click(Preference p) {
        // Walks up the parents until a PreferenceScreen; a preference inside a PreferenceCategory
        // has the category as parent and the screen above it. The preference must sit under a
        // screen.
        Preference screen = p;
        do {
            screen = screen.getParent();
        } while (!(screen instanceof PreferenceScreen));
        // The root adapter lists the screen's items flattened, category headers included, so index
        // i is the position onItemClick expects; items are matched by identity, and a preference
        // not in the adapter is never clicked.
        ListAdapter adapter = ((PreferenceScreen) screen).getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == p)
                ((PreferenceScreen) screen).onItemClick(null, null, i, i);
    }

    private static AlertDialog dialog() {
        // The latest dialog is whichever dialog was shown last, so a test must open the dialog it
        // wants right before calling this.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks a list preference's entry; ListPreference posts the dialog's dismiss to its next frame. */
    private static void choose(int item) {
        // The item is an index into the list's entries, not a value; in the CPU test, choose(0)
        // stores "60". Callers wait on the stored value afterwards.
        AlertDialog d = dialog();
        shadowOf(d).clickOnItem(item);
        d.dismiss();
    }

    @Test
    public void everyKeyTheCodeReadsIsOnTheScreenWithTheCodesDefault() {
        PreferenceActivity s = open();
        String[] on = {"ids_correct_log", "ids_correct_log_item_backlight", "ids_correct_log_item_wifi",
                "ids_correct_log_item_3g", "ids_correct_log_item_bt", "ids_correct_log_item_gps",
                "ids_correct_log_item_free_memory", "ids_correct_log_item_use_app", "ids_correct_log_item_stand_app_num",
                "ids_correct_log_item_stand_service_num", "ids_visible_status", "ids_enable_auto_start",
                "ids_visible_bottom_menu", "ids_list_show_temp", "ids_list_show_status", "ids_list_show_backlight",
                "ids_list_show_wifi", "ids_list_show_3g", "ids_list_show_bt", "ids_list_show_gps",
                "ids_list_show_free_memory", "ids_list_show_stand_app", "ids_list_show_stand_service",
                "ids_list_show_current_app"};
        // Every key the code reads must be present as a checkbox whose checked state equals the
        // code's default.
        for (String k : on)
            assertEquals(k, true, ((CheckBoxPreference) find(s, k)).isChecked());
        for (String k : new String[] {"ids_correct_log_item_cpu", "ids_graph_visible_marker", "ids_correct_log_item_all"})
            assertEquals(k, false, ((CheckBoxPreference) find(s, k)).isChecked());
        String[][] lists = {{"ids_correct_log_capacity", "3"}, {"ids_correct_log_item_cpu_sec", "600"},
                {"ids_correct_log_item_chart_type", "1"}, {"ids_graph_line_width", "3"},
                {"ids_graph_line_width_cpu", "3"}, {"ids_icon_type", "0"}, {"ids_temperature_type", "0"},
                {"ids_first_view_type", "0"}};
        for (String[] k : lists) {
            ListPreference l = (ListPreference) find(s, k[0]);
            // The default is read from SharedPreferences, so opening the screen must already have
            // persisted it, not merely displayed it.
            assertEquals(k[0], k[1], prefs.getString(k[0], null));
            // Entries and values must pair one to one, and the default must be among the values,
            // so the list dialog can mark it.
            assertEquals(k[0], l.getEntries().length, l.getEntryValues().length);
            assertTrue(k[0], l.findIndexOfValue(k[1]) >= 0);
        }
        for (String k : new String[] {"ids_correct_delete", "ids_list_setting", "ids_share_setting",
                "ids_passcode_setting", "ids_user_setting", "ps_about_app_version", "ps_about_app_other_app",
                "ps_about_app_tweet"})
            assertTrue(k, find(s, k) instanceof PreferenceScreen);
        assertNotNull(find(s, "OnlinePreferenceCategory"));
        assertEquals("1.0(1)", find(s, "ps_about_app_version").getSummary().toString());
    }

    @Test
    public void deleteAllLogsFromTheMenuEmptiesTheListOnReturn() throws Exception {
        // Seeds one log row through the history tests' helper so the list starts with exactly one
        // item.
        new HistoryScreensTest.Log(app).add(HistoryScreensTest.at(1, 12), 50, 3, 0, 0, 0, 0);
        assertEquals(1, new BatteryController(app).getLogCount());
        BatteryActivity list = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        android.widget.ListView lv = list.findViewById(android.R.id.list);
        // The list fills after setup returns, so the test waits for an adapter holding that one
        // row.
        Idle.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);

        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        // Menu item 5 is expected to open settings; the next assertion checks that the started
        // intent names SettingActivity.
        list.onOptionsItemSelected(menu.findItem(5));
        ShadowActivity.IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), req.intent.getComponent().getClassName());
        // The settings activity is built from the very intent the list sent, as the system would
        // start it.
        PreferenceActivity s = Robolectric.buildActivity(SettingActivity.class, req.intent).setup().get();
        click(find(s, "ids_correct_delete"));
        AlertDialog confirm = dialog();
        assertEquals("Delete all logs?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The count is polled because the deletion may complete after the button click returns.
        Idle.until(() -> new BatteryController(app).getLogCount() == 0);

        // The result is RESULT_CANCELED, so the list must reload on any return from settings, not
        // only on RESULT_OK; its empty view then shows.
        shadowOf(list).receiveResult(req.intent, android.app.Activity.RESULT_CANCELED, null);
        Idle.until(() -> list.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void iconTypeTemperatureAndStatusVisibilityRedrawTheNotification() throws Exception {
        // The notification is drawn from the application's current battery info; at level 50 and
        // icon type 1 it is expected to use sts_level_50_w.
        BatteryInfoDao now = new BatteryInfoDao();
        now.setLevel(50);
        now.setTemperature(300);
        ((BatteryApplication) app).setCurrentBatteryInfo(now);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceActivity s = open();

        click(find(s, "ids_icon_type"));
        choose(1);
        Idle.until(() -> "1".equals(prefs.getString("ids_icon_type", null)));
        // The same notification id is checked after each change, so each setting redraws that one
        // notification in place.
        Notification n = shadowOf(nm).getNotification(12834542);
        assertEquals(R.drawable.sts_level_50_w, n.icon);

        click(find(s, "ids_temperature_type"));
        choose(1);
        Idle.until(() -> "1".equals(prefs.getString("ids_temperature_type", null)));
        n = shadowOf(nm).getNotification(12834542);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("°F"));

        // The status checkbox defaults to checked, so this click turns it off; the notification is
        // expected to be gone at once, with no wait.
        click(find(s, "ids_visible_status"));
        assertNull(shadowOf(nm).getNotification(12834542));
    }

    @Test
    public void cpuLoggingAndItsIntervalRestartTheServiceAndAllItemsSetsTheTenBoxes() throws Exception {
        PreferenceActivity s = open();
        // CPU logging defaults to off; turning it on must stop and then start
        // ReceiveManageService, in that order.
        click(find(s, "ids_correct_log_item_cpu"));
        assertTrue(prefs.getBoolean("ids_correct_log_item_cpu", false));
        assertService(shadowOf(app).getNextStoppedService());
        assertService(shadowOf(app).getNextStartedService());

        click(find(s, "ids_correct_log_item_cpu_sec"));
        choose(0);
        Idle.until(() -> "60".equals(prefs.getString("ids_correct_log_item_cpu_sec", null)));
        assertService(shadowOf(app).getNextStoppedService());
        assertService(shadowOf(app).getNextStartedService());

        String[] items = {"backlight", "wifi", "3g", "bt", "gps", "free_memory", "use_app", "stand_app_num",
                "stand_service_num", "cpu"};
        // The all-items box starts unchecked, so the first click checks it and sets all ten item
        // keys true, and the second clears them. The getBoolean fallback is !all, so a key that
        // was never written fails the check.
        for (boolean all : new boolean[] {true, false}) {
            click(find(s, "ids_correct_log_item_all"));
            for (String k : items)
                assertEquals(k, all, prefs.getBoolean("ids_correct_log_item_" + k, !all));
        }
    }

    /**
     * The intent must name ReceiveManageService's class; no recorded intent means a null here and
     * the test fails.
     */
    private static void assertService(Intent i) {
        assertEquals(ReceiveManageService.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void otherAppsAndTweetHandAnIntentToAnotherApp() throws Exception {
        PreferenceActivity s = open();
        click(find(s, "ps_about_app_other_app"));
        // The other-apps entry starts an ACTION_VIEW intent for the developer's store page.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/developer?id=ExampleDeveloper", store.getDataString());

        click(find(s, "ps_about_app_tweet"));
        // The tweet entry first shows a two-item list; item 1 sends ACTION_SEND text that ends
        // with the app's store details id.
        assertEquals(2, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(1);
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=net.example.sharebattery"));
    }
}
