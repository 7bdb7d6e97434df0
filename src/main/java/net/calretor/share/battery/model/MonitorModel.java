/*
 * Samples per-process CPU time from /proc for running app processes and turns the change since the
 * previous sample into a usage percentage. It stores those rows in the monitor table and reads
 * them back for display. monitor keeps its previous sample in the application object, so each call
 * compares against the one before it, and a process seen for the first time yields no row. insert
 * takes monitor's result, while select and getAppGroup read rows in a date window from the
 * attribute's filter day to today. The remaining methods save and restore which apps the user
 * picked, open an app's system details screen, and ask the system to kill an app's background
 * processes.
 */
package net.calretor.share.battery.model;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.system.Manager;
import net.calretor.framework.util.DateUtil;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.MonitorDao;

/**
 * アプリケーション プロセスの動作状態監視、データ保存の処理
 */
public class MonitorModel extends ModelBase {

    /**
     * CPU選択設定アプリ名区切り文字
     */
    private static String CPU_ITEM_SPLIT = "sampledev";

    public MonitorModel(Context context) {
        super(context);
    }

    /**
     * アプリケーション プロセスの動作状態監視 を行う
     *
     * @param keyDate 　現在時間
     * @return 監視データ
     */
    public EntityCollection monitor(long keyDate) {
        // Rows are added keyed by package name, so several processes of one package use the same
        // key in this collection.
        EntityCollection result = new EntityCollection();

        // アクティブなアプリケーションプロセス取得
        List<ActivityManager.RunningAppProcessInfo> tasks = Manager.getRunningProcessInfo(_context);
        // Snapshot for this call, keyed by pid; each value is "total,process" CPU ticks, for
        // example "52000,340". It replaces the stored snapshot after the loop, so pids that are no
        // longer running drop out.
        HashMap<Integer, String> cpuUsageApps = new HashMap<Integer, String>();

        // When no process list is available the method returns null rather than an empty
        // collection, and the stored snapshot is left unchanged.
        if (tasks != null) {

            // アプリケーションの前データ取得
            BatteryApplication app = (BatteryApplication)_context.getApplicationContext();
            // The previous call's snapshot. It is null before the first call, and then no
            // percentages are computed: this call only records the baseline.
            HashMap<Integer, String> cpuPreve = app.getCpuUsageList();

            // CPU全体の動作状態取得
            int allCpuBase = getAllCpuUsage();

            // The system total is read once before the loop and shared by every process, so all
            // processes are measured against the same interval.
            for (ActivityManager.RunningAppProcessInfo task : tasks) {
                // Any failure for one process, such as unparsable stat output, is logged and the
                // loop continues with the next pid.
                try {
                    // 各アプリのCPU動作状態取得
                    String cpuUsageItem = getCpuUsageItems(task.pid);
                    // 全体のCPU動作状態を含める
                    cpuUsageItem = allCpuBase + "," + cpuUsageItem;
                    cpuUsageApps.put(task.pid, cpuUsageItem);


                    // A pid must appear in both snapshots to get a percentage; the second check
                    // holds once the put above has run.
                    if (cpuPreve != null && cpuPreve.containsKey(task.pid)
                            && cpuUsageApps.containsKey(task.pid)) {
                        // 差分を計算する
                        String cpuUsageItemStart = cpuPreve.get(task.pid);
                        String cpuUsageItemEnd = cpuUsageApps.get(task.pid);

                        // Field 0 is the whole-system tick total and field 1 is the process's
                        // utime+stime, in the order the value was built above.
                        double allCpu1 = Double.valueOf(cpuUsageItemStart.split(",")[0]);
                        double procCpu1 = Double.valueOf(cpuUsageItemStart.split(",")[1]);

                        double allCpu2 = Double.valueOf(cpuUsageItemEnd.split(",")[0]);
                        double procCpu2 = Double.valueOf(cpuUsageItemEnd.split(",")[1]);

                        double allCpu = allCpu2 - allCpu1;
                        double processCpu = procCpu2 - procCpu1;

                        // 差分からCPU使用率を計算する
                        double cpu = processCpu / allCpu;
                        // Example: the total rose from 50000 to 50400 and the process from 300 to
                        // 322, so cpu = 22/400 = 0.055 and cpu_percent = 5.5. ROUND_DOWN
                        // truncates, so 5.59 would become 5.5.
                        double cpu_percent = new BigDecimal(cpu * 100).setScale(1, BigDecimal.ROUND_DOWN).doubleValue();

                        ApplicationInfo info = null;
                        try {

                            // The process name is looked up as a package name; any process whose
                            // name is not an installed package is skipped as well.
                            info = _context.getPackageManager().getApplicationInfo(task.processName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            // 場合他のアプリがアンインストールされたの対策
                            continue;
                        }
                        String appname = (String) _context.getPackageManager().getApplicationLabel(info);

                        // Values under 1%, such as 0.9, are not recorded; a process whose ticks
                        // did not change gives 0.
                        if (cpu_percent < 1) {
                            // 管理に必要じゃないは情報は保存しない
                            continue;
                        }

                        MonitorDao dao = new MonitorDao();
                        dao.setDate(keyDate);
                        dao.setCpu(cpu_percent);
                        dao.setDisplayName(appname);
                        dao.setProcessClsName(info.className);
                        dao.setProcessPkgName(info.packageName);
                        // This is the type that select and getAppGroup filter on.
                        dao.setType(MonitorDao.TYPE_ACTIVITY);
                        // Memory is not sampled by this method and is stored as 0.
                        dao.setMemory(0);

                        result.add(info.packageName, dao);
                    }
                } catch (Exception e) {
                    Log.e("SampleDev", e.getMessage());
                }
            }

            // 今回のアプリケーションごとのCPU動作状態を保存
            app.setCpuUsageList(cpuUsageApps);

            // The result may be empty; the snapshot stored just above becomes the baseline for the
            // next call.
            return result;

        }
        return null;
    }

    /**
     * 各アプリのCPU動作状態取得
     *
     * @param pid アプリのPID
     * @return アプリのCPU動作状態
     */
    private String getCpuUsageItems(int pid) {

        // アプリのCPU動作状態を計算
        int cpu = getCpuUsage(pid);

        // Returned as a decimal string so it can be joined into the "total,process" snapshot
        // value.
        return String.valueOf(cpu);
    }


    /**
     * アプリのCPU動作状態を計算
     *
     * @param pid アプリのPID
     * @return アプリのCPU動作状態
     */
    private int getCpuUsage(int pid) {
        // Runs cat on the process's stat file and collects its standard output until the stream
        // ends.
        String[] cmd = new String[] { "cat", "/proc/" + pid + "/stat" };
        StringBuffer cpuBuffer = new StringBuffer();
        ProcessBuilder process = new ProcessBuilder(cmd);
        InputStream in = null;
        String[] cpuItems;
        Process pr = null;

        try {
            pr = process.start();

            in = pr.getInputStream();

            byte[] re = new byte[1024];
            while (in.read(re) != -1) {
                cpuBuffer.append(new String(re));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Ends the child and closes its remaining streams.
            if (pr != null) {
                pr.destroy();
            }
        }

        // Splitting on whitespace gives the stat fields by position: index 13 is utime and index
        // 14 is stime, both in clock ticks.
        cpuItems = cpuBuffer.toString().split("\\s");

        int cpu = 0;
        // Too few fields or a non-numeric field throws out of this method; monitor's per-process
        // catch handles that.
        if (cpuItems != null && cpuItems.length >= 1) {
            // utime + stime
            cpu = Integer.valueOf(cpuItems[13]) + Integer.valueOf(cpuItems[14]);
        }

        return cpu;
    }

    /**
     * CPU全体の動作状態取得
     *
     * @return 　動作状態の数値
     */
    private int getAllCpuUsage() {
        // Reads /proc/stat the same way. Its first line is the aggregate "cpu" line, and the
        // per-core "cpu0", "cpu1" lines follow it.
        String[] cmd = new String[] { "cat", "/proc/stat" };
        StringBuffer cpuBuffer = new StringBuffer();
        ProcessBuilder process = new ProcessBuilder(cmd);
        InputStream in = null;
        Process pr = null;

        try {
            pr = process.start();

            in = pr.getInputStream();

            byte[] re = new byte[1024];
            while (in.read(re) != -1) {
                cpuBuffer.append(new String(re));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Ends the child and closes its remaining streams.
            if (pr != null) {
                pr.destroy();
            }
        }

        String cpuLine = cpuBuffer.toString();
        // The text between the first "cpu" and "cpu0" is the aggregate line, for example "cpu
        // 4705 150 1120 16250 ...".
        int start = cpuLine.indexOf("cpu");
        int end = cpuLine.indexOf("cpu0");
        // Output without the per-core lines (for example /proc/stat not readable) gives no total.
        if (end < 0) {
            return 0;
        }

        String[] cpuItems = cpuLine.substring(start, end).split("\\s");

        // Index 0 is "cpu" and index 1 is empty because of the double space after it, so indexes 2
        // to 5 are user, nice, system and idle. For the example line the result is
        // 4705+150+1120+16250 = 22225.
        return Integer.valueOf(cpuItems[2]) + Integer.valueOf(cpuItems[3])
                + Integer.valueOf(cpuItems[4]) + Integer.valueOf(cpuItems[5]);
    }

    /**
     * 取得した監視情報をDBに保存する
     *
     * @param resultMonitor 監視データ
     */
    public void insert(EntityCollection resultMonitor) {
        // Null or empty input returns before the database is opened.
        if (resultMonitor == null || resultMonitor.count() < 1) {
            return;
        }
        // All rows are written in one transaction: either every INSERT is committed, or none is if
        // any of them throws.
        SQLiteDatabase db = _db.getWritableDatabase();
        db.beginTransaction();

        try {
            // Each value is the text getSqlParam returns for that column, placed into the
            // statement string as it is.
            for (Map.Entry<String, Entity> entity : resultMonitor.getRowCollection()) {
                StringBuilder sql = new StringBuilder();

                sql.append("INSERT INTO ");

                sql.append("monitor");
                sql.append(" ( ");
                sql.append("date").append(",");
                sql.append("display_name").append(",");
                sql.append("process_cls_name").append(",");
                sql.append("process_pkg_name").append(",");
                sql.append("app_type").append(",");
                sql.append("cpu").append(",");
                sql.append("memory");
                sql.append(" ) ");

                sql.append(" VALUES ");
                sql.append(" ( ");

                MonitorDao dao = (MonitorDao) entity.getValue();

                sql.append(dao.getSqlParam("date")).append(",");
                sql.append(dao.getSqlParam("display_name")).append(",");
                sql.append(dao.getSqlParam("process_cls_name")).append(",");
                sql.append(dao.getSqlParam("process_pkg_name")).append(",");
                sql.append(dao.getSqlParam("app_type")).append(",");
                sql.append(dao.getSqlParam("cpu")).append(",");
                sql.append(dao.getSqlParam("memory"));

                sql.append(" ); ");

                db.execSQL(sql.toString());
            }
            // Reached only when every row executed; otherwise endTransaction below ends the
            // transaction without committing.
            db.setTransactionSuccessful();

        } catch (Exception ex) {
            // 失敗時はコミットせずに終了する
        }  finally {
            // The database handle is closed at the end of every call, whether it succeeded or not.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 監視データ取得、選択されたアプリの監視情報のみ取得
     *
     * @param attribute 画面選択日付範囲
     * @param selectApp 選択されたアプリ
     * @return 監視データ
     */
    public EntityCollection select(AttributeDao attribute, ArrayList<MonitorDao> selectApp) {

        // The window runs from the start of the filter day to the end of today (offset 0), and
        // both bounds are compared directly with the stored date column.
        long startSec = DateUtil.getDayFirstSec(attribute.getFilterDay());
        long endSec = DateUtil.getDayLastSec(0);

        StringBuilder sql = new StringBuilder();

        sql.append(" SELECT ");
        sql.append("date").append(",");
        sql.append("display_name").append(",");
        sql.append("app_type").append(",");
        sql.append("process_pkg_name").append(",");
        sql.append("cpu");

        sql.append("  FROM ");
        sql.append("monitor");

        sql.append(" WHERE  ");
        sql.append(" ( ");
        sql.append("app_type").append("=").append(MonitorDao.TYPE_ACTIVITY);
        sql.append(" ) ");
        sql.append(" AND ");
        sql.append(" ( ");
        sql.append(" ( ").append("date").append(">=").append(startSec).append(" ) ");
        sql.append(" AND ");
        sql.append(" ( ").append("date").append("<=").append(endSec).append(" ) ");

        sql.append(" ) ");

        // With no apps selected, the name filter is left out and every app's rows in the window
        // are returned.
        if (selectApp != null && selectApp.size() > 0) {
            sql.append(" AND ( ");

            StringBuilder whereApp = new StringBuilder();
            // Builds display_name=a OR display_name=b and so on, so matching is by label, not by
            // package.
            for (MonitorDao daoMonitor : selectApp) {

                if (whereApp.length() > 0) {
                    whereApp.append(" OR ");
                }

                whereApp.append("display_name").append("=").append(daoMonitor.getSqlParam("display_name"));
            }
            sql.append(whereApp.toString());
            sql.append(" ) ");
        }

        // Newest rows come first, capped at 200, so a long window returns only its most recent
        // samples.
        sql.append(" ORDER BY  ");
        sql.append("date");
        sql.append(" DESC  ");

        sql.append("LIMIT 200");

        sql.append(";");

        return _db.select(sql, new MonitorDao());
    }

    /**
     * アプリリスト取得
     *
     * @param monitorDaoList アプリ リスト
     * @return 表示用アプリ名(CPU使用率)の配列
     */
    public String[] getAppGroupName(ArrayList<MonitorDao> monitorDaoList) {

        // One label per app: a dao named Maps with cpu 12.5 gives "Maps(12.5%)". For rows from
        // getAppGroup, cpu holds the per-app maximum. A null list gives null.
        if (monitorDaoList != null) {
            ArrayList<String> list = new ArrayList<String>();

            for (MonitorDao dao : monitorDaoList) {
                list.add(dao.getDisplayName() + "(" + dao.getCpu() + "%)");
            }

            return list.toArray(new String[0]);
        }

        return null;
    }

    /**
     * アプリのグループで監視データを取得
     * アプリごとの使用時間で、アプリ リストを取得
     *
     * @param attribute 選択日付範囲
     * @return アプリ リスト
     */
    public ArrayList<MonitorDao> getAppGroup(AttributeDao attribute) {
        // Uses the same window as select: start of the filter day to the end of today.
        long startSec = DateUtil.getDayFirstSec(attribute.getFilterDay());
        long endSec = DateUtil.getDayLastSec(0);

        ArrayList<MonitorDao> list = new ArrayList<MonitorDao>();
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");
        sql.append("display_name").append(",");
        sql.append("process_pkg_name").append(",");

        // Per app, the average CPU is rounded to two places (2.0, 3.5 and 4.0 give 3.17). The
        // maximum is aliased as cpu so it reads back under that column name, and the number of
        // samples comes back as USE_COUNT.
        sql.append(" round( ");
        sql.append(" avg( ").append("cpu").append(" )");
        sql.append(",2  ");
        sql.append(" ) AS AVG_CPU ");
        sql.append("");

        sql.append(" , ");
        sql.append(" max( ").append("cpu").append(" ) AS ")
                .append("cpu");

        sql.append(", count( ").append("display_name")
                .append(" ) AS USE_COUNT ");

        sql.append(" FROM ");
        sql.append("monitor");

        sql.append(" where  ");
        sql.append(" ( ");
        sql.append("app_type").append("=").append(MonitorDao.TYPE_ACTIVITY);
        sql.append(" ) ");
        sql.append(" AND ");
        sql.append(" ( ");
        sql.append(" ( ");
        sql.append("date").append(">=").append(startSec);
        sql.append(" ) ");
        sql.append(" AND ");
        sql.append(" ( ").append("date").append("<=").append(endSec);
        sql.append(" ) ");
        sql.append(" ) ");

        // Grouping by both label and package means one label under two packages gives two entries.
        sql.append(" GROUP BY ");
        sql.append("display_name");
        sql.append(",");
        sql.append("process_pkg_name");

        // date is neither grouped nor aggregated, so SQLite takes the value used for ordering from
        // one row of each group.
        sql.append(" ORDER BY  ");
        sql.append("date");
        sql.append(" DESC   ");

        sql.append(";");

        EntityCollection resultRow = _db.select(sql, new MonitorDao());

        // An empty result returns null rather than an empty list.
        if (resultRow != null && resultRow.count() >= 1) {

            for (Map.Entry<String, Entity> entity : resultRow.getRowCollection()) {
                MonitorDao dao = (MonitorDao) entity.getValue();
                list.add(dao);
            }
        } else {
            list = null;
        }
        return list;
    }

    /**
     * 選択されたアプリをCPU監視設定保存する
     *
     * @param attribute 日付範囲設定
     * @param selectApp 選択されたアプリ
     * @throws Exception
     */
    public void saveSelectedApp(AttributeDao attribute, ArrayList<MonitorDao> selectApp)
            throws Exception {
        // Joins display names with CPU_ITEM_SPLIT between them, as A, separator, B;
        // loadSelectedApp splits on the same string. An empty list stores an empty string, which
        // loading treats as nothing saved.
        StringBuilder selectAppString = new StringBuilder();
        for (MonitorDao dao : selectApp) {
            if (selectAppString.length() > 0) {
                selectAppString.append(CPU_ITEM_SPLIT);
            }
            selectAppString.append(dao.getDisplayName());
        }

        AttributeModel monitorAttribute = new AttributeModel(_context);

        // Replaces the attribute's stored selection, then persists the whole attribute through
        // AttributeModel.
        attribute.setCpuItems(selectAppString.toString());
        monitorAttribute.updateAttribute(attribute);
    }

    /**
     * 保存済みCPU監視設定を読み込む
     *
     * @param allApp          全体のアプリリスト
     * @param attribute       保存済みアプリ属性
     * @param selected_apps_boolean 画面にアプリリストを表示する用
     * @param select_app_dao  保存済みアプリリスト
     */
    public boolean[] loadSelectedApp(ArrayList<MonitorDao> allApp, AttributeDao attribute,
                                     boolean[] selected_apps_boolean, ArrayList<MonitorDao> select_app_dao) {

        // 保存済みのアプリの情報を取得する
        if (attribute.getCpuItems() != null && !attribute.getCpuItems().equals("")) {

            // split takes a regular expression; the separator has no special characters, so it
            // splits literally.
            String[] cpuItems = attribute.getCpuItems().split(CPU_ITEM_SPLIT);

            if (cpuItems != null) {
                int index = 0;

                // select_app_dao is refilled in place, so the caller's list acts as a second
                // output of this method.
                select_app_dao.clear();

                // For each saved name, the first app in allApp with that label is marked at its
                // position, so selected_apps_boolean must line up with allApp. Names that are no
                // longer in allApp are skipped.
                for (String targetCpu : cpuItems) {
                    index = 0;
                    for (MonitorDao dao : allApp) {
                        if (dao.getDisplayName().equals(targetCpu)) {
                            selected_apps_boolean[index] = true;
                            select_app_dao.add(dao);
                            index = 0;

                            break;
                        }
                        index++;
                    }
                }

                // If none of the saved names were found, the default selection is applied, while
                // select_app_dao stays empty.
                if (select_app_dao.size() < 1) {
                    selected_apps_boolean = getInitSelectBoolean(selected_apps_boolean);
                }

            }
        } else {
            // 初期のアプリを選択する
            selected_apps_boolean = getInitSelectBoolean(selected_apps_boolean);
        }

        // The array passed in is changed in place and also returned.
        return selected_apps_boolean;
    }

    /**
     * 初期のアプリを選択する
     *
     * @param selected_apps_boolean 画面にアプリリストを表示する用
     * @return 選択状態
     */
    private boolean[] getInitSelectBoolean(boolean[] selected_apps_boolean) {
        int cpuShowMax = 5;

        // The loop breaks after setting index cpuShowMax, so up to six entries (indexes 0 to 5)
        // become true; a shorter array is filled entirely.
        for (int index = 0; index < selected_apps_boolean.length; index++) {
            selected_apps_boolean[index] = true;

            if (index == cpuShowMax) {
                break;
            }
        }
        return selected_apps_boolean;
    }

    /**
     * アプリ管理アプリ詳細情報表示、選択されたアプリを表示する
     *
     * @param dao 選択されたアプリ の情報
     */
    public void startApplicationDetail(MonitorDao dao) {

        try {
            // FROYO and earlier open the settings app's details activity by class name, with the
            // package in a "pkg" extra. Newer versions use the public details action with a
            // package: URI.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                i.putExtra("pkg", dao.getProcessPkgName());
                _context.startActivity(i);
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + dao.getProcessPkgName()));
                _context.startActivity(intent);
            }
        } catch (ActivityNotFoundException exception) {
            // When no activity handles the intent, a short toast is shown instead.
            DialogUtil.showToast(_context, _context.getString(R.string.activity__not_find),
                    Toast.LENGTH_SHORT, Gravity.BOTTOM);
        }
    }

    /**
     * 選択されたアプリにプロセスをKILL
     *
     * @param dao 選択されたアプリ の情報
     */
    public void killProcess(MonitorDao dao) {

        // Stays -1 when no running process belongs to the package, and then nothing happens.
        int proceID = -1;

        // アクティブなアプリケーションプロセス取得
        List<ActivityManager.RunningAppProcessInfo> tasks = Manager.getRunningProcessInfo(_context);

        // Only the first process whose package matches is needed. Its pid is used only to confirm
        // the app is running; the kill below is by package name.
        for (ActivityManager.RunningAppProcessInfo task : tasks) {
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = _context.getPackageManager().getApplicationInfo(task.processName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // 場合他のアプリがアンインストールされたの対策
                continue;
            }

            if (applicationInfo.packageName.equals(dao.getProcessPkgName())) {
                proceID = task.pid;
                break;
            }
        }

        if (proceID != -1) {
            // The toast appears before the kill is attempted. Another app's process cannot be
            // signalled, so the system is asked to kill the package's background processes.
            DialogUtil.showToast(_context, _context.getString(R.string.kill_running_task),
                    Toast.LENGTH_SHORT, Gravity.BOTTOM);
            ((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(dao.getProcessPkgName());
        }
    }
}
