package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.model.BatteryModel;
import net.calretor.share.battery.model.UserModel;
import net.calretor.share.battery.view.offline.BatteryActivity;
import net.calretor.share.battery.view.online.BatteryOnlineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.Map;

/** Issue 6: the online screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private BatteryApplication app;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // see Idle
        app = (BatteryApplication) RuntimeEnvironment.getApplication();
    }

    /** Logs battery rows as the battery receiver does, one per level. */
    private void logRows(int... levels) throws InterruptedException {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.numRunning = 1;
        top.topActivity = new ComponentName(app, BatteryActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        BatteryController controller = new BatteryController(app);
        for (int level : levels) {
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
            controller.changeBatteryInfo(battery);
            Thread.sleep(2); // rows are keyed by their millisecond date
        }
    }

    private int unsentRows() {
        int n = 0;
        for (Map.Entry<String, Entity> e : new BatteryModel(app).selectAllOrder().getRowCollection())
            if ("0".equals(e.getValue().getValue(BatteryInfoDao.COL_SEND_NET)))
                n++;
        return n;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void goOnlineAcceptCreatesUserPostsRowsAndOpensTheOnlineList() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        logRows(40, 41, 42);
        System.out.println("DBG rows " + new BatteryModel(app).selectAllOrder().count());
        BatteryActivity history = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        Idle.until(() -> history.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);

        history.findViewById(R.id.btnOnline).performClick();
        AlertDialog consent = latestDialog();
        assertEquals(app.getString(R.string.consent_summary),
                shadowOf(consent).getMessage().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Idle.until(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(BatteryOnlineActivity.class.getName(), next.getComponent().getClassName());
        UserDao user = new UserModel(app).selectUser(new UserDao());
        assertTrue(user.getUserId().startsWith("r"));
        assertEquals(0, unsentRows());

        BatteryOnlineActivity online = Robolectric.buildActivity(BatteryOnlineActivity.class, next).setup().get();
        ListView list = online.findViewById(android.R.id.list);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int pos = positionOf(list, user.getUserId());
        View row = list.getAdapter().getView(pos, null, list);
        assertEquals(user.getUserId(), ((TextView) row.findViewById(R.id.lblUserName)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.lblCount)).getText().toString());
    }

    private static int positionOf(ListView list, String userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (userId.equals(((BatteryInfoDao) list.getAdapter().getItem(i)).getUserId()))
                return i;
        throw new AssertionError(userId + " not in the list");
    }
}
