/*
 * Exercises the battery history chart and the CPU monitor screen end to end under Robolectric,
 * using rows written through the app's own models rather than mocks. Helpers write battery and CPU
 * rows at fixed offsets from one reference time, open a screen and wait until its chart or its
 * empty label is ready, then find the chart, its plot, the second-axis dialog and the monitor's
 * check rows. Each test clicks, touches or presses keys the way a user would and checks the
 * chart's datasets, renderer visibility and stored preferences. Choreographer frames are paused in
 * setUp, so every wait goes through Idle.until.
 */
package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.MonitorDao;
import net.calretor.share.battery.model.ModelBase;
import net.calretor.share.battery.model.MonitorModel;
import net.calretor.share.battery.view.FilterDataActivity;
import net.calretor.share.battery.view.graph.GraphView;
import net.calretor.share.battery.view.graph.GraphViewMonitor;
import net.calretor.share.battery.view.monitor.MonitorActivity;
import net.calretor.share.battery.view.offline.BatteryActivity;

import org.afree.chart.plot.Marker;
import org.afree.chart.plot.XYPlot;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.PaintUtility;
import org.afree.ui.Layer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** History graph, its second axis and chart touch, and the CPU monitor screen. */
@RunWith(RobolectricTestRunner.class)
public class GraphsTest {
    /**
     * Fixed once per class load, so every row and every expected timestamp is an offset of the
     * same instant; the exact key comparison in the reload test depends on this.
     */
    static final long NOW = System.currentTimeMillis();
    final Context app = RuntimeEnvironment.getApplication();

    /** The app's own insert (ModelBase.insert, which BatteryModel.insert uses). */
    static class Rows extends ModelBase {
        Rows(Context c) {
            super(c);
        }

        void add(Entity e) throws Exception {
            insert(e);
        }
    }

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // see Idle
    }

    /**
     * Writes one battery row minutesAgo minutes before NOW, with a temperature of 300 plus the
     * level so each row's temperature differs. Because 60000L is a long, the product is computed
     * in long arithmetic, e.g. 30 gives NOW minus 1,800,000 ms.
     */
    private void battery(int level, int minutesAgo) throws Exception {
        BatteryInfoDao dao = new BatteryInfoDao();
        dao.setDate(NOW - minutesAgo * 60000L);
        dao.setLevel(level);
        dao.setStatus(3);
        dao.setTemperature(300 + level);
        new Rows(app).add(dao);
    }

    /** Two rows per app, app i's newer ones first; "Old" only three days back. */
    private void cpuRows(String... apps) {
        EntityCollection rows = new EntityCollection();
        for (int i = 0; i < apps.length; i++)
            for (int k = 0; k < 2; k++) {
                MonitorDao m = new MonitorDao();
                // App i's rows fall i*2+1 and i*2+2 minutes back, e.g. 1 and 2 minutes for the
                // first app and 3 and 4 for the second. "Old" rows fall 4320 minutes back, so a
                // short filter period drops them.
                m.setDate(NOW - (apps[i].equals("Old") ? 4320 : i * 2 + k + 1) * 60000L);
                // CPU is 10+i+k, so the second app gets 11 and 12; the monitor row stats in the
                // footer test rest on these values.
                m.setCpu(10 + i + k);
                m.setDisplayName(apps[i]);
                m.setProcessClsName("c");
                m.setProcessPkgName("p." + apps[i]);
                m.setType(0);
                m.setMemory(0);
                // Keys such as "Mail0" and "Mail1" are distinct for each row within one call.
                rows.add(apps[i] + k, m);
            }
        new MonitorModel(app).insert(rows);
        // Turns on the CPU logging preference. Without it the monitor shows the set_a_cpu toast
        // and no graph, as the last test checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.ids_correct_log_item_cpu), true).commit();
    }

    /**
     * Writes three rows at 80%, 75% and 70%, 30, 20 and 10 minutes back, then opens the history
     * screen. The touch test aims at the 20-minute row.
     */
    private BatteryActivity history() throws Exception {
        battery(80, 30);
        battery(75, 20);
        battery(70, 10);
        return open(BatteryActivity.class, null);
    }

    /**
     * Builds and sets up the activity, then waits until either a chart sits in rlGraph or the
     * no-data label shows the CPU-empty text. This lets one helper serve screens with data as well
     * as the logging-off case.
     */
    private static <T extends BatteryActivity> T open(Class<T> cls, Intent intent) throws Exception {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        Idle.until(() -> graph(a) != null || ((TextView) a.findViewById(R.id.lblNodata)).getText()
                .toString().equals(a.getString(R.string.no_empty_cpu)));
        return a;
    }

    /**
     * Returns null when rlGraph's first child is not a GraphView, which is the case before a chart
     * is built and when there is nothing to plot.
     */
    private static GraphView graph(Activity a) {
        View v = ((ViewGroup) a.findViewById(R.id.rlGraph)).getChildAt(0);
        return v instanceof GraphView ? (GraphView) v : null;
    }

    private static XYPlot plot(Activity a) {
        return graph(a).getChart().getPlot();
    }

    /**
     * A null item presses OK without changing the preselected entry, which tests that the stored
     * choice is kept. The dialog is returned after it closes so the caller can read its checked
     * position.
     */
    private static AlertDialog chooseAxis(Activity a, Integer item) throws Exception {
        a.findViewById(R.id.btnGraphAxisSetting).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item != null)
            d.getListView().performItemClick(null, item, item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !d.isShowing());
        return d;
    }

    /**
     * Returns the monitor list row whose first-child CheckBox text equals the app name once
     * trimmed, or null when no row matches; the filter test relies on the null.
     */
    private static View row(Activity a, String app) {
        ViewGroup list = a.findViewById(R.id.llMonitorItemList);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((CheckBox) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString().trim().equals(app))
                return list.getChildAt(i);
        return null;
    }

    private static boolean checked(Activity a, String app) {
        // Throws a NullPointerException when no row exists for app.
        return ((CheckBox) ((ViewGroup) row(a, app)).getChildAt(0)).isChecked();
    }

    @Test
    public void historyGraphFromFooterAndBackToList() throws Exception {
        BatteryActivity a = history();
        a.findViewById(R.id.btnGraphView).performClick();
        // Switching is checked by waiting for the list button to appear, after which the chart is
        // visible and the draggable list is gone.
        Idle.until(() -> a.findViewById(R.id.btnListView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlGraph).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llDragLst).getVisibility());
        XYDataset d = plot(a).getDataset(0);
        assertEquals(1, d.getSeriesCount());
        assertEquals(a.getString(R.string.level_short), d.getSeries(0).getKey());
        assertEquals(3, d.getSeries(0).getItems().size());
        assertEquals(7, plot(a).getDomainMarkers(Layer.FOREGROUND).size()); // the day markers are seen
        // Every day marker must be painted fully opaque.
        for (Marker day : plot(a).getDomainMarkers(Layer.FOREGROUND))
            assertEquals(255, Color.alpha(PaintUtility.createPaint(day.getPaintType()).getColor()));

        a.findViewById(R.id.btnListView).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rlGraph).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llDragLst).getVisibility());
        a.findViewById(R.id.btnGraphView).performClick();
        // Back while the chart is shown must be consumed and must return to the list without
        // finishing the activity.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, a.findViewById(R.id.rlGraph).getVisibility());
        assertFalse(a.isFinishing());

        // With the first-view preference set to "1", a newly opened screen is expected to start on
        // the chart with all three rows plotted.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.ids_first_view_type), "1").commit();
        BatteryActivity first = open(BatteryActivity.class, null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.rlGraph).getVisibility());
        assertEquals(3, plot(first).getDataset(0).getSeries(0).getItems().size());
    }

    @Test
    public void secondAxisFromDialog() throws Exception {
        BatteryActivity a = history();
        a.findViewById(R.id.btnGraphView).performClick();
        // Item 1 in the axis dialog is expected to add temperature as dataset 1 on a second range
        // axis, carrying the same three rows.
        chooseAxis(a, 1);
        XYPlot p = plot(a);
        assertEquals(2, p.getRangeAxisCount());
        assertEquals(a.getString(R.string.temperatue), p.getDataset(1).getSeries(0).getKey());
        assertEquals(3, p.getDataset(1).getSeries(0).getItems().size());
    }

    /** Each choice gives its own axis, is preselected next time, and OK alone keeps it; None clears. */
    @Test
    public void everyAxisChoiceKeptAndNoneClears() throws Exception {
        BatteryActivity a = history();
        // Listed in dialog order, so dialog item i maps to names[i - 1]; item 0 is None.
        int[] names = { R.string.temperatue, R.string.freeMemory, R.string.backlight, R.string.wifi,
                R.string.threeG, R.string.Bluetooth, R.string.gps, R.string.stand_app_num, R.string.stand_service_num };
        for (int i = 1; i <= names.length; i++) {
            chooseAxis(a, i);
            assertEquals(a.getString(names[i - 1]), plot(a).getDataset(1).getSeries(0).getKey());
        }
        // a new screen: the dialog shows the stored choice and OK alone keeps it
        BatteryActivity b = open(BatteryActivity.class, null);
        // The last choice was item 9, so a fresh screen must preselect it and keep
        // stand_service_num after a plain OK.
        assertEquals(9, chooseAxis(b, null).getListView().getCheckedItemPosition());
        assertEquals(a.getString(names[8]), plot(b).getDataset(1).getSeries(0).getKey());

        chooseAxis(b, 0);
        assertEquals(1, plot(b).getRangeAxisCount());
        // Choosing None leaves a single range axis and stores "0" as the second-axis type.
        assertEquals("0", ((BatteryApplication) b.getApplication()).getAttribute().getSecondAxisType());
    }

    @Test
    public void chartTouchShowsNearestRowInTitle() throws Exception {
        BatteryActivity a = history();
        a.findViewById(R.id.btnGraphView).performClick();
        GraphView g = graph(a);
        // Pixel mapping needs the laid-out width, which is zero until layout has run.
        Idle.until(() -> g.getWidth() > 0);
        long t = NOW - 20 * 60000L;
        double[] x = g.getChart().getDomainRange();
        // Maps time t to a pixel as its fraction of the domain range times the width, plus one
        // pixel. The touch lands just right of the 20-minute point, and that row is still the
        // nearest one.
        float px = (float) ((t - x[0]) / (x[1] - x[0]) * g.getWidth()) + 1;
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, 10, 0));

        // A row dated t supplies the expected date text through the same formatter the title uses.
        BatteryInfoDao row = new BatteryInfoDao();
        row.setDate(t);
        assertEquals(row.getDateLongFormat(app) + "  75%",
                ((TextView) a.findViewById(R.id.lblGroupTittle)).getText().toString());
        // before any list is loaded the model looks the point up by its level and date
        assertEquals(75, new net.calretor.share.battery.controller.BatteryController(app).getBatteryInfo(75, t).getLevel());
    }

    @Test
    public void batteryStatusAxisIsStoredAndClearedLikeTheOthers() {
        net.calretor.share.battery.dao.AttributeDao attr = new net.calretor.share.battery.dao.AttributeDao();
        // Setting one axis constant after another must replace the stored string rather than keep
        // the first.
        attr.setSecondAxisType(net.calretor.share.battery.dao.AttributeDao.AXIS_BATTERT_STATUS);
        assertEquals("10", attr.getSecondAxisType());
        attr.setSecondAxisType(net.calretor.share.battery.dao.AttributeDao.AXIS_BLUE_TOOTH);
        assertEquals("6", attr.getSecondAxisType());
    }

    @Test
    public void monitorFromFooterShowsCpuPerApp() throws Exception {
        cpuRows("Clock", "Mail", "Maps");
        BatteryActivity a = history();
        a.findViewById(R.id.btnCpu).performClick();
        // Reading the started intent consumes it, so the menu path below can be compared against a
        // fresh intent.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), next.getComponent().getClassName());
        // Menu item 4 is expected to open the same monitor component as the footer button.
        shadowOf(a).clickMenuItem(4);
        assertEquals(next.getComponent(), shadowOf(a).getNextStartedActivity().getComponent());
        MonitorActivity m = open(MonitorActivity.class, next);

        XYDataset d = plot(m).getDataset(0);
        assertEquals(3, d.getSeriesCount());
        assertEquals(3, ((ViewGroup) m.findViewById(R.id.llMonitorItemList)).getChildCount());
        for (int i = 0; i < 3; i++) {
            String name = (String) d.getSeries(i).getKey();
            assertEquals(2, d.getSeries(i).getItems().size());
            assertTrue(checked(m, name));
            // Each row's background must match the colour of its series.
            assertEquals(((GraphViewMonitor) graph(m)).getSeiesColor(i),
                    ((ColorDrawable) row(m, name).getBackground()).getColor());
        }
        TextView stats = (TextView) ((ViewGroup) row(m, "Mail")).getChildAt(1);
        // Mail is app 1, with CPU values 11 and 12, so the stats read max 12.0, avg 11.5 and count
        // 2.
        assertEquals("(max:12.0%,avg:11.5%,count:2)", stats.getText().toString());
    }

    /** A check row hides its own series; clear all / select all act on every row; Back keeps the choice. */
    @Test
    public void checkRowsToggleTheirSeries() throws Exception {
        cpuRows("Clock", "Mail", "Maps");
        MonitorActivity m = open(MonitorActivity.class, null);
        XYPlot p = plot(m);
        // Clear all hides every series in renderer 0, and select all shows them again.
        m.findViewById(R.id.btnCpuAllClear).performClick();
        for (int i = 0; i < 3; i++)
            assertFalse(p.getRenderer(0).isSeriesVisible(i));
        m.findViewById(R.id.btnCpuAllSelect).performClick();
        for (int i = 0; i < 3; i++)
            assertTrue(p.getRenderer(0).isSeriesVisible(i));

        // Clicking a row toggles its checkbox and hides only that app's series.
        row(m, "Mail").performClick();
        assertFalse(checked(m, "Mail"));
        for (int i = 0; i < 3; i++)
            assertEquals(!"Mail".equals(p.getDataset(0).getSeries(i).getKey()), p.getRenderer(0).isSeriesVisible(i));
        // A full down and up of Back finishes the monitor; the unchecked state must survive into
        // the next instance.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(m.isFinishing());

        MonitorActivity next = open(MonitorActivity.class, null);
        assertFalse(checked(next, "Mail"));
        assertTrue(checked(next, "Maps"));
        XYPlot q = plot(next);
        for (int i = 0; i < 3; i++)
            assertEquals(!"Mail".equals(q.getDataset(0).getSeries(i).getKey()), q.getRenderer(0).isSeriesVisible(i));
    }

    @Test
    public void longPressOpensAppDetailsOrKillsProcess() throws Exception {
        cpuRows("Clock", "Mail");
        // The package and a running process for p.Mail are registered so both long-press actions
        // have a target.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "p.Mail";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo("p.Mail", 4321, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(proc));
        MonitorActivity m = open(MonitorActivity.class, null);

        row(m, "Mail").performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is expected to open the system app-details screen for the row's package URI.
        d.getListView().performItemClick(null, 0, 0);
        Intent details = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:p.Mail", details.getDataString());

        row(m, "Mail").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 is expected to ask ActivityManager to kill the background processes of p.Mail and
        // to show the kill_running_task toast.
        assertEquals("p.Mail", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertEquals(app.getString(R.string.kill_running_task), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterInMonitorModeNarrowsTheApps() throws Exception {
        cpuRows("Clock", "Old");
        MonitorActivity m = open(MonitorActivity.class, null);
        assertEquals(2, plot(m).getDataset(0).getSeriesCount());

        m.findViewById(R.id.btnHeaderFilter).performClick();
        Intent filter = shadowOf(m).getNextStartedActivity();
        // The filter is started in "Monitor" mode. Robolectric does not deliver results back by
        // itself, so the test hands the filter's result to the monitor.
        assertEquals("Monitor", filter.getStringExtra("MODE"));
        FilterDataActivity f = Robolectric.buildActivity(FilterDataActivity.class, filter).setup().get();
        ((SeekBar) f.findViewById(R.id.sbFilterDay)).setProgress(1);
        f.findViewById(R.id.btnOk).performClick();
        shadowOf(m).receiveResult(filter, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        Idle.until(() -> plot(m).getDataset(0).getSeriesCount() == 1);
        assertEquals("Clock", plot(m).getDataset(0).getSeries(0).getKey());
        assertNull(row(m, "Old"));
    }

    @Test
    public void reloadAfterSettingsShowsNewRowsOfTheSameCount() throws Exception {
        cpuRows("Clock");
        MonitorActivity m = open(MonitorActivity.class, null);
        // All monitor rows are deleted while the screen is open, so anything shown after the
        // reload comes from the rows written next.
        new MonitorModel(app).deleteAll(new MonitorDao());
        cpuRows("Mail", "Clock"); // two other Clock rows, 3 and 4 minutes back
        // Menu item 5 opens settings for a result, and a cancelled result is still expected to
        // rebuild the chart.
        shadowOf(m).clickMenuItem(5);
        GraphView old = graph(m);
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The chart object must be replaced, not just refreshed in place.
        Idle.until(() -> graph(m) != old);
        // Series 0 must hold only Clock's new rows, 3 and 4 minutes back (180000 and 240000 ms).
        // It must not hold the earlier Clock rows or Mail's rows.
        assertEquals(Set.of(NOW - 180000L, NOW - 240000L), plot(m).getDataset(0).getSeries(0).getItems().keySet());
    }

    @Test
    public void panelHeightDraggedIsKeptForNextVisit() throws Exception {
        cpuRows("Clock");
        MonitorActivity m = open(MonitorActivity.class, null);
        View panel = m.findViewById(R.id.llMonitorItem);
        int before = panel.getLayoutParams().height;
        View header = m.findViewById(R.id.llMonitorHeader);
        // Dragging the header from y 10 up to y -60 moves it 70 px upward, and the panel below is
        // expected to grow.
        header.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, 5, 10, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(200, 300, MotionEvent.ACTION_MOVE, 5, -60, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(200, 400, MotionEvent.ACTION_UP, 5, -60, 0));
        int after = panel.getLayoutParams().height;
        assertTrue(after > before);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The new height is saved to preferences and applied to the next monitor instance.
        assertEquals(after, prefs.getInt(app.getString(R.string.ids_correct_log_layout_height), 0));

        MonitorActivity next = open(MonitorActivity.class, null);
        assertEquals(after, next.findViewById(R.id.llMonitorItem).getLayoutParams().height);
    }

    @Test
    public void cpuLoggingOffSaysSoAndShowsNoGraph() throws Exception {
        // Without cpuRows the logging preference stays off, so the screen must show a toast and
        // the empty view and build no chart.
        MonitorActivity m = open(MonitorActivity.class, null);
        assertEquals(app.getString(R.string.set_a_cpu), ShadowToast.getTextOfLatestToast());
        assertNull(graph(m));
        assertEquals(View.GONE, m.findViewById(R.id.rlGraph).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(android.R.id.empty).getVisibility());
    }
}
