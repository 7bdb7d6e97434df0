/*
 * Exercises the online features through the real controllers and models against the server: giving
 * consent to go online, the online list and its filter, comparing users in a graph, the user
 * detail, the query parameters built from the attribute, and posting unsent rows. Helpers log
 * battery rows through BatteryController, register and share a user, open the online list for a
 * given filter, and find a list row by user id. setUp gives the activity manager one running task
 * topped by BatteryActivity, and it pauses the Choreographer so that Idle can step the looper.
 * User ids and names carry the random suffix n.
 */
package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.model.BatteryModel;
import net.calretor.share.battery.model.RequestBatteryInfo;
import net.calretor.share.battery.model.UserModel;
import net.calretor.share.battery.view.FilterDataActivity;
import net.calretor.share.battery.view.graph.GraphViewOnline;
import net.calretor.share.battery.view.offline.BatteryActivity;
import net.calretor.share.battery.view.online.BatteryOnlineActivity;
import net.calretor.share.battery.view.online.BatteryOnlineDetailActivity;
import net.calretor.share.battery.view.online.UserFilterActivity;

import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Going online and the online screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * This field is shared by every logRows call. Taking it modulo 100 keeps each level between 0
     * and 99, and each pass sends a level different from the one before.
     */
    private static int level;
    private BatteryApplication app;
    private final String n = UUID.randomUUID().toString().substring(0, 8); // names unique on the server

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // see Idle
        app = (BatteryApplication) RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.numRunning = 1;
        top.topActivity = new ComponentName(app, BatteryActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
    }

    /** Logs rows as the battery receiver does: one for each changed level. */
    private void logRows(int count) throws InterruptedException {
        BatteryController controller = new BatteryController(app);
        // The target is counted from the current log size, so rows that already exist do not
        // count. For example, with 5 rows already logged and count 3, the loop stops at 8.
        int until = new BatteryModel(app).getLogCount() + count;
        // The loop runs until the log has grown, not for a fixed number of calls, so an intent
        // that adds no row simply leads to another pass with the next level.
        while (new BatteryModel(app).getLogCount() < until) {
            controller.changeBatteryInfo(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level++ % 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            Thread.sleep(2); // the server keeps a user's rows by their millisecond date
        }
    }

    /** A user registered as the app registers one, then sharing its unsent rows. */
    private UserDao share(String id, String name, int rows, String image) throws Exception {
        UserDao user = new UserDao();
        user.setUserId(id);
        user.setUserName(name);
        user.setMemo("hello");
        user.setModelNickname("nick");
        user.setProfileImage(image);
        // The user is stored locally first; its rows are then logged and posted under this user.
        assertTrue(new UserModel(app).insertUser(user));
        logRows(rows);
        new BatteryController(app).postBatteryInfo(user);
        return user;
    }

    private int unsentRows() {
        int count = 0;
        // A row counts as unsent when its send flag column holds "0". After a successful post the
        // tests expect this count to be 0.
        for (Map.Entry<String, Entity> e : new BatteryModel(app).selectAllOrder().getRowCollection())
            count += "0".equals(e.getValue().getValue(BatteryInfoDao.COL_SEND_NET)) ? 1 : 0;
        return count;
    }

    private static AlertDialog dialog() {
        // This is the most recently shown dialog. It stays the same object until another dialog is
        // created, which the tests use to tell that no new dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ConnectivityManager network() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private BatteryActivity history() throws Exception { // the launcher's history list
        BatteryActivity history = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        // The list becomes visible only once the logged rows have loaded in the background.
        Idle.until(() -> history.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
        return history;
    }

    /** The online list, showing the users the filter holds. */
    private BatteryOnlineActivity online(String userIds) throws Exception {
        Robolectric.buildActivity(BatteryActivity.class).setup(); // loads the attribute
        app.getAttribute().setFilterUserIds(userIds);
        // The filter ids are written to the attribute before this activity is built, so its first
        // load already uses them.
        BatteryOnlineActivity online = Robolectric.buildActivity(BatteryOnlineActivity.class).setup().get();
        ListView list = online.findViewById(android.R.id.list);
        // The adapter is set only after the server reply is handled; populateItems then creates
        // the child views, so that getChildAt returns rows.
        Idle.until(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        return online;
    }

    /**
     * This returns the row view for the first adapter item with a matching user id, so that
     * assertions do not depend on the order in which the server returns users.
     */
    private static View row(ListView list, String userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (userId.equals(((BatteryInfoDao) list.getAdapter().getItem(i)).getUserId()))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError(userId + " not in the list");
    }

    @Test
    public void goOnlineAcceptCreatesUserPostsRowsAndOpensTheOnlineList() throws Exception {
        logRows(3);
        BatteryActivity history = history();
        history.findViewById(R.id.btnOnline).performClick();
        AlertDialog consent = dialog();
        assertEquals(app.getString(R.string.consent_summary), shadowOf(consent).getMessage().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The next activity is started only after the background work finishes, so the looper is
        // stepped until an intent is queued.
        Idle.until(() -> shadowOf(history).peekNextStartedActivity() != null);

        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(BatteryOnlineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, unsentRows());
        // An empty UserDao probe reads back the user that was stored when consent was accepted.
        UserDao user = new UserModel(app).selectUser(new UserDao());
        BatteryOnlineActivity online = Robolectric.buildActivity(BatteryOnlineActivity.class, next).setup().get();
        ListView list = online.findViewById(android.R.id.list);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(user.getUserName(), text(row(list, user.getUserId()), R.id.lblUserName));
        assertEquals("3", text(row(list, user.getUserId()), R.id.lblCount));

        // the online button of the online screen only leaves it
        online.findViewById(R.id.btnOnline).performClick();
        assertTrue(online.isFinishing());
        assertNull(shadowOf(online).getNextStartedActivity());
        // The same dialog object shows that leaving the online screen did not open another consent
        // dialog.
        assertSame(consent, dialog());
    }

    @Test
    public void goOnlineViewOnlyOpensPrivatelyAndNoNetworkShowsConnectError() throws Exception {
        logRows(2);
        BatteryActivity history = history();
        history.findViewById(R.id.btnOnline).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Idle.until(() -> shadowOf(history).peekNextStartedActivity() != null);
        assertEquals(BatteryOnlineActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new UserModel(app).isEmpty());
        assertEquals(2, unsentRows());

        // A null active NetworkInfo is how the shadow reports that there is no connection.
        shadowOf(network()).setActiveNetworkInfo(null);
        history.findViewById(R.id.btnOnline).performClick();
        assertEquals(app.getString(R.string.network_connect_error_title), shadowOf(dialog()).getTitle());
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void onlineListShowsOneRowPerUserAndEmptyText() throws Exception {
        share("a" + n, "Ann" + n, 2, "");
        share("b" + n, "Bob" + n, 3, "");
        ListView list = online("a" + n + ",b" + n).findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View bob = row(list, "b" + n);
        assertEquals("Bob" + n, text(bob, R.id.lblUserName));
        assertEquals("robolectric", text(bob, R.id.lblModel));
        assertEquals("United States", text(bob, R.id.lblLocale));
        assertEquals("3", text(bob, R.id.lblCount));
        assertEquals("2", text(row(list, "a" + n), R.id.lblCount));
        // The first laid-out row shows its group title section.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.llGroupTitle).getVisibility());

        // A filter naming only an unknown user returns no rows, so the empty view shows the online
        // empty text.
        BatteryOnlineActivity none = online("nobody" + n);
        assertEquals(View.VISIBLE, none.findViewById(android.R.id.empty).getVisibility());
        assertEquals(app.getString(R.string.empty_online), text(none, R.id.lblNodata));
    }

    @Test
    public void onlineFilterPicksModelAndSearchedUsersThenReloadsTheList() throws Exception {
        share("a" + n, "Ann" + n, 2, "");
        share("b" + n, "Bob" + n, 2, "");
        share("c" + n, "Bob" + n, 1, "");
        BatteryOnlineActivity online = online("");
        online.findViewById(R.id.btnHeaderFilter).performClick();
        Intent toFilter = shadowOf(online).getNextStartedActivity();
        assertEquals("Online", toFilter.getStringExtra("MODE"));
        FilterDataActivity filter = Robolectric.buildActivity(FilterDataActivity.class, toFilter).setup().get();

        filter.findViewById(R.id.lblModelValue).performClick();
        AlertDialog models = dialog();
        // The item is found by its text instead of by an assumed position in the model list.
        shadowOf(models).clickOnItem(Arrays.asList(shadowOf(models).getItems()).indexOf("robolectric"));
        assertEquals("robolectric", app.getAttribute().getFilterModel());

        filter.findViewById(R.id.lblUserValue).performClick();
        Intent toSearch = shadowOf(filter).getNextStartedActivity();
        UserFilterActivity search = Robolectric.buildActivity(UserFilterActivity.class, toSearch).setup().get();
        ((TextView) search.findViewById(R.id.txtSearchUser)).setText("Nobody" + n);
        search.findViewById(R.id.ibtnSearchUser).performClick();
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.alert_empty_search_user), ShadowToast.getTextOfLatestToast());
        ((TextView) search.findViewById(R.id.txtSearchUser)).setText("Bob" + n);
        search.findViewById(R.id.ibtnSearchUser).performClick();
        Idle.until(() -> dialog() != models); // two Bobs: a check list
        assertEquals(2, shadowOf(dialog()).getItems().length);
        // Both entries are ticked before the positive button confirms them.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(search::isFinishing);
        // Robolectric does not pass results between built activities, so the finished search
        // screen's result is handed to the filter by hand, as it is to the online list below.
        shadowOf(filter).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("Bob" + n + ",Bob" + n, text(filter, R.id.lblUserValue));

        filter.findViewById(R.id.btnOk).performClick();
        ListView list = online.findViewById(android.R.id.list);
        shadowOf(online).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // The test waits on the count because the reload after the filter result runs in the
        // background.
        Idle.until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bob" + n, ((BatteryInfoDao) list.getAdapter().getItem(0)).getUserName());
        assertEquals("Bob" + n, ((BatteryInfoDao) list.getAdapter().getItem(1)).getUserName());
    }

    @Test
    public void compareDrawsTheTickedUsersRows() throws Exception {
        share("a" + n, "Ann" + n, 2, "");
        share("b" + n, "Bob" + n, 3, "");
        BatteryOnlineActivity online = online("a" + n + ",b" + n);
        ListView list = online.findViewById(android.R.id.list);
        online.findViewById(R.id.btnCheckmark).performClick();
        shadowOf(list).performItemClick(0);
        assertFalse(online.findViewById(R.id.btnGraphView).isEnabled());
        shadowOf(list).performItemClick(1);
        assertTrue(online.findViewById(R.id.btnGraphView).isEnabled());

        online.findViewById(R.id.btnGraphView).performClick();
        ViewGroup graphArea = online.findViewById(R.id.rlGraph);
        Idle.until(() -> graphArea.getChildAt(0) instanceof GraphViewOnline);
        assertEquals(List.of("a" + n, "b" + n), app.getOnlineUserID());
    }

    @Test
    public void compareWithoutTheNetworkKeepsTheListFilter() throws Exception {
        share("a" + n, "Ann" + n, 1, "");
        share("b" + n, "Bob" + n, 1, "");
        BatteryOnlineActivity online = online("a" + n + ",b" + n + ",x" + n);
        ListView list = online.findViewById(android.R.id.list);
        online.findViewById(R.id.btnCheckmark).performClick();
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        shadowOf(network()).setActiveNetworkInfo(null);
        online.findViewById(R.id.btnGraphView).performClick();
        ViewGroup graphArea = online.findViewById(R.id.rlGraph);
        Idle.until(() -> graphArea.getChildAt(0) instanceof GraphViewOnline);
        assertEquals("a" + n + ",b" + n + ",x" + n, app.getAttribute().getFilterUserIds());
    }

    @Test
    public void userDetailShowsTheUsersRowsProfileAndCountsAView() throws Exception {
        // The default icon resource is copied into the cache so that the shared user is posted
        // with a profile picture file.
        File image = new File(app.getCacheDir(), "me.png");
        try (InputStream png = app.getResources().openRawResource(R.drawable.default_user_icon)) {
            Files.copy(png, image.toPath());
        }
        share("a" + n, "Ann" + n, 3, image.getPath());
        BatteryOnlineActivity online = online("a" + n);
        // Clicking a row records that user's id in the app as the one to request, and it starts
        // the detail screen.
        shadowOf((ListView) online.findViewById(android.R.id.list)).performItemClick(0);
        Intent next = shadowOf(online).getNextStartedActivity();
        assertEquals("a" + n, app.getRequestUserID());

        BatteryOnlineDetailActivity detail = Robolectric.buildActivity(BatteryOnlineDetailActivity.class, next).setup().get();
        ListView rows = detail.findViewById(android.R.id.list);
        ImageView icon = detail.findViewById(R.id.imgImage);
        // The rows and the decoded profile picture load separately, so the test waits for both.
        Idle.until(() -> rows.getAdapter() != null && icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Ann" + n, text(detail, R.id.lblOnlineUserName));
        assertEquals("hello", text(detail, R.id.lblOnlineComment));
        assertEquals("nick(robolectric)", text(detail, R.id.lblOnlineDeviceName));
        // The detail shows a count of 0, padded to three characters. The next group request
        // reports 1, so opening the detail counted one view.
        assertEquals("  0", text(detail, R.id.lblOnlineViewCnt));
        detail.findViewById(R.id.lblOnlineUserName).performClick();
        // The dialog title joins the user name and the device nickname.
        assertEquals("Ann" + n + " (nick)", shadowOf(dialog()).getTitle());

        EntityCollection again = new BatteryController(app).requestBatteryUserGroup(app.getAttribute(), null);
        assertEquals(1, ((BatteryInfoDao) again.get(0)).getViewCnt());

        // a user who posted no image: the detail shows the default icon
        share("b" + n, "Bob" + n, 1, "");
        online = online("b" + n);
        shadowOf((ListView) online.findViewById(android.R.id.list)).performItemClick(0);
        detail = Robolectric.buildActivity(BatteryOnlineDetailActivity.class, shadowOf(online).getNextStartedActivity()).setup().get();
        ListView bobRows = detail.findViewById(android.R.id.list);
        Idle.until(() -> bobRows.getAdapter() != null);
        ImageView none = detail.findViewById(R.id.imgImage);
        // getCreatedFromResId shows that the picture was built from the default icon resource, not
        // from a posted file.
        assertEquals(R.drawable.default_user_icon, shadowOf(none.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void filterParametersFollowTheAttribute() {
        // As in online, this builds the launcher screen only for its side effects before the
        // attribute is filled.
        Robolectric.buildActivity(BatteryActivity.class).setup();
        AttributeDao attr = new AttributeDao();
        attr.setDefault(app);
        attr.setFilterLocale("JP");
        attr.setFilterModel(app.getString(R.string.all_filter));
        attr.setFilterUserIds("u1,u2");
        attr.setFilterCount(app, "3");
        attr.setDayFilter(48);
        attr.setFilterBatteryStatus(AttributeDao.FILTER_STATUS_BATTERY);
        attr.setFilterWifi(AttributeDao.FILTER_ON);
        attr.setFilter3G(AttributeDao.FILTER_OFF);
        assertEquals("filter_locale=JP&filter_user_ids=u1%2Cu2&filter_count=3&filter_load_day=48"
                + "&filter_battery_status=4&filter_wifi=1&filter_3g=0",
                URLEncodedUtils.format(attr.getFilterNameValuePair(app), "UTF-8"));

        app.setRequestUserID("u9"); // the detail asks for the user opened last
        attr.setFilterBatteryStatus(AttributeDao.FILTER_STATUS_CHARGE);
        attr.setFilterWifi(AttributeDao.FILTER_ALL);
        assertEquals("filter_user_ids=u9&filter_load_day=48&filter_battery_status=2&filter_3g=0",
                URLEncodedUtils.format(attr.getDetailNameValuePair(app), "UTF-8"));
    }

    @Test
    public void unsentRowsArePostedAsTheyAreAndMarkedSent() throws Exception {
        logRows(3);
        Set<Integer> levels = new HashSet<>();
        for (Map.Entry<String, Entity> e : new BatteryModel(app).selectAllOrder().getRowCollection())
            levels.add(((BatteryInfoDao) e.getValue()).getLevel());
        UserDao user = new UserDao();
        user.setUserId("s" + n);
        BatteryController controller = new BatteryController(app);
        // The current connection is kept so that it can be put back after the no-network case.
        NetworkInfo connected = network().getActiveNetworkInfo();

        shadowOf(network()).setActiveNetworkInfo(null);
        try {
            controller.postBatteryInfo(user);
            // This line is reached only if the post did not throw.
            throw new AssertionError("posted without a network");
        } catch (NetworkErrorException expected) {
        }
        assertEquals(3, unsentRows());

        shadowOf(network()).setActiveNetworkInfo(connected);
        controller.postBatteryInfo(user);
        assertEquals(0, unsentRows());
        AttributeDao attr = new AttributeDao();
        attr.setFilterUserIds("s" + n);
        Set<Integer> posted = new HashSet<>();
        for (Map.Entry<String, Entity> e : new RequestBatteryInfo(app).getListByUserId(attr, null).getRowCollection())
            posted.add(((BatteryInfoDao) e.getValue()).getLevel());
        // The levels are compared as sets, so the order in which the server returns rows does not
        // matter.
        assertEquals(levels, posted);
        logRows(1);
        assertEquals(1, unsentRows());
    }
}
