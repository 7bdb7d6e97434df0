/*
 * Static helpers over Android system services: storage and memory sizes, running and recent tasks,
 * processes and services, launcher activity lookup, vibration, starting activities, display
 * scaling and the app's version string. Each call fetches its service from the given Context and
 * returns the data directly. The launcher lookup also stores its results in static fields.
 * getResolveInfoMap fills both static maps, so getResolveInfoMapByKeyPkg returns null until it has
 * run once, and each later call replaces the contents.
 */
package net.calretor.framework.system;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.calretor.framework.util.NumberUtil;

public class Manager {

	/**
	 * Overwritten by each getResolveInfo call, including the one inside getResolveInfoMap.
	 */
	static List<ResolveInfo> listResult = null;
	static HashMap<String, ResolveInfo> resultMap = null;
	static HashMap<String, ResolveInfo> resultMapBeanByPkgKey = null;
	static HashMap<String, ResolveInfoBean> resultMapBean = null;

	/**
	 * Returns four human-readable sizes in a fixed order: internal total, internal free, external
	 * total, external free.
	 */
	public static ArrayList<String> getFreeSize() {

		ArrayList<String> freeInfo = new ArrayList<String>();

		// インストール済みのファイルディレクトリ
		String pathIn = Environment.getDataDirectory().getPath();
		String pathEx = Environment.getExternalStorageDirectory().getAbsolutePath();

		long exAvailableSize = getAvailableSize(pathEx); // device外部のメモリ空き容量を取り込む
		long exALLSize = getSize(pathEx); // device外部のメモリ容量を取り込む

		long inAvailableSize = getAvailableSize(pathIn); // 内部のメモリ空き容量を取り込む
		long inALLSize = getSize(pathIn); // 内部のメモリ容量を取り込む

		// byte数をそれぞれKBとMBの単位に変換する
		String totalIn = NumberUtil.convertToFileSize(inALLSize);
		String freeIn = NumberUtil.convertToFileSize(inAvailableSize);
		String totalSd = NumberUtil.convertToFileSize(exALLSize);
		String freeSd = NumberUtil.convertToFileSize(exAvailableSize);
		freeInfo.add(totalIn);
		freeInfo.add(freeIn);
		freeInfo.add(totalSd);
		freeInfo.add(freeSd);
		return freeInfo;
	}

	/**
	 * getAvailableBlocks counts only blocks usable by ordinary applications, which can be fewer
	 * than all free blocks.
	 */
	private static long getAvailableSize(String strPath) {
		StatFs stat = new StatFs(strPath);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		// blockSize is already a long, so the product cannot overflow int. For example, 4096 bytes
		// times 1,000,000 blocks is 4,096,000,000.
		return blockSize * availableBlocks;
	}

	private static long getSize(String strPath) {
		StatFs stat = new StatFs(strPath);
		long blockSize = stat.getBlockSize();
		long aLBlocks = stat.getBlockCount();

		return blockSize * aLBlocks;
	}

	public static int getFreeMemory(Context context) {

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		actManager.getMemoryInfo(mi);
		// The int cast drops the fractional megabytes that getFreeMemoryDouble keeps.
		return (int) NumberUtil.ConvertToMegaByte(mi.availMem);
	}

	public static double getFreeMemoryDouble(Context context) {

		// get Free Memory
		System.gc();
		// System.gc() above is only a request and affects this process, while availMem is the
		// device-wide figure.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		actManager.getMemoryInfo(mi);
		return NumberUtil.ConvertToMegaByte(mi.availMem);
	}

	/**
	 * running task count
	 *
	 * @param context
	 * @return if(0):error, others: success
	 */
	public static int getRunnningTaskCnt(Context context) {

		// Adds up to 50 running tasks to the number of running processes, so the result is a
		// combined total. A result of 0 only means the process list was null.
		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = actManager.getRunningTasks(50);
		List<ActivityManager.RunningAppProcessInfo> process = actManager
				.getRunningAppProcesses();

		if (process == null) {
			return 0;
		} else {
			// return information
			return list.size() + process.size();
		}
	}

	/**
	 * running task count
	 *
	 * @param context
	 * @return if(0):error, others: success
	 */
	public static int getRunnningTaskCnt(Context context, int dummy) {

		// The int parameter is ignored and only selects this overload, which counts processes
		// alone.
		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> process = actManager
				.getRunningAppProcesses();

		if (process == null) {
			return 0;
		} else {
			// return information
			return process.size();
		}
	}

	/**
	 * list<RunningAppProcessInfo>
	 *
	 * @param context
	 * @return
	 */
	public static List<ActivityManager.RunningAppProcessInfo> getRunnningTask(
			Context context) {

		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null, which the counting methods above turn into 0.
		return actManager.getRunningAppProcesses();
	}

	public static List<ActivityManager.RunningTaskInfo> getRunningTaskInfo(
			Context tContext) {
		ActivityManager activityManager = (ActivityManager) tContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Capped at 20 tasks. Use the overload with cnt for a different limit.
		return activityManager.getRunningTasks(20);
	}

	public static List<ActivityManager.RunningTaskInfo> getRunningTaskInfo(
			Context tContext, int cnt) {
		ActivityManager actManager = (ActivityManager) tContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		return actManager.getRunningTasks(cnt);
	}

	public static List<ActivityManager.RunningAppProcessInfo> getRunningProcessInfo(
			Context tContext) {
		ActivityManager actManager = (ActivityManager) tContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		return actManager.getRunningAppProcesses();
	}

	public static List<ActivityManager.RecentTaskInfo> getRecentTaskInfo(
			Context tContext, int cnt) {
		ActivityManager activityManager = (ActivityManager) tContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// RECENT_WITH_EXCLUDED includes tasks hidden from the recents list, so the single entry
		// that getFrontTaskName asks for is the latest task of any kind.
		return activityManager.getRecentTasks(cnt, ActivityManager.RECENT_WITH_EXCLUDED);
	}

	public static String getFrontTaskName(Context context) {

		// 最前面のアプリ名
		List<ActivityManager.RecentTaskInfo> infoList = getRecentTaskInfo(
				context, 1);
		String frontAppName = "";

		if (infoList == null || infoList.isEmpty()) {
			// error
		} else {

			ActivityManager.RecentTaskInfo info = infoList.get(0);
			// The result stays "" when there is no recent task or its base intent no longer
			// resolves to an activity.
			ActivityInfo aInfo = info.baseIntent.resolveActivityInfo(
					context.getPackageManager(), 0);
			String taskLabel = "";
			if (aInfo != null) {
				taskLabel = aInfo.loadLabel(context.getPackageManager()).toString();
			}
			frontAppName = taskLabel;
		}

		return frontAppName;
	}

	/**
	 * list<RunningServiceInfo>
	 *
	 * @param context
	 * @return
	 */
	public static List<ActivityManager.RunningServiceInfo> getRunningServiceInfo(
			Context context, int maxcnt) {

		ActivityManager actManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// maxcnt caps how many services the system returns.
		return actManager.getRunningServices(maxcnt);
	}

	public static List<ActivityManager.RunningServiceInfo> getRunningServiceInfo(
			Context context) {
		// The default limit is 30, so getRunningServiceInfoCnt never reports more than 30.
		return getRunningServiceInfo(context, 30);
	}

	public static int getRunningServiceInfoCnt(Context context) {
		List<ActivityManager.RunningServiceInfo> processList = getRunningServiceInfo(context);
		return (processList == null) ? 0 : processList.size();
	}

	/**
	 * Resolve Info
	 *
	 * Intent.ACTION_MAIN Intent.CATEGORY_LAUNCHER
	 *
	 * @param context
	 * @return
	 */
	public static List<ResolveInfo> getResolveInfo(Context context,
			String category, boolean isSort) {

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

		// A null or empty category queries every ACTION_MAIN activity, not only launcher ones.
		if (category != null && !category.equals("")) {
			mainIntent.addCategory(category);
		}

		PackageManager pm = context.getApplicationContext().getPackageManager();
		listResult = pm.queryIntentActivities(mainIntent, 0);

		if (isSort) {
			// Sorts the list returned by the package manager in place, by display label.
			Collections.sort(listResult,
					new ResolveInfo.DisplayNameComparator(pm));
		}

		return listResult;
	}

	/**
	 * Resolve Info map
	 *
	 * @param context
	 * @return
	 */
	public static HashMap<String, ResolveInfo> getResolveInfoMap(
			Context context, String category, boolean isSort) {

		listResult = getResolveInfo(context, category, isSort);
		resultMap = new HashMap<String, ResolveInfo>();
		resultMapBeanByPkgKey = new HashMap<String, ResolveInfo>();

		// add map element

		for (int i = 0, size = listResult.size(); i < size; i++) {

			// Package and class name are joined without a separator: "com.example.app" and
			// "com.example.app.Main" give "com.example.appcom.example.app.Main".
			String key = listResult.get(i).activityInfo.packageName
					+ listResult.get(i).activityInfo.name;
			// resultMap keeps every activity. The by-package map keeps only the last activity of
			// each package in list order.
			resultMap.put(key, listResult.get(i));

			// build map for pakckage
			resultMapBeanByPkgKey.put(listResult.get(i).activityInfo.packageName,
					listResult.get(i));
		}
		return resultMap;
	}

	public static HashMap<String, ResolveInfo> getResolveInfoMapByKeyPkg() {
		return resultMapBeanByPkgKey;
	}

	/**
	 * Intent.ACTION_MAIN Intent.CATEGORY_LAUNCHER
	 *
	 * @param context
	 * @return
	 */
	public static List<ResolveInfo> getResolveInfo(Context context) {
		return getResolveInfo(context, Intent.CATEGORY_LAUNCHER, false);
	}

	/**
	 * Vibrate
	 *
	 * @param context
	 */
	public static void vibrate(Context context) {
		// Vibrates for 35 milliseconds.
		vibrate(context, 35);
	}

	/**
	 * Vibrate
	 *
	 * @param context
	 * @param time
	 */
	public static void vibrate(Context context, long time) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(time);

	}

	/**
	 * Start activity
	 *
	 * @param activityname
	 */
	public static void startActivity(Context context,
			Class<ListActivity> activityname) {
		Intent i = new Intent(context, activityname);
		context.startActivity(i);
	}

	/**
	 * Start preference activity
	 *
	 * @param activityname
	 */
	public static void startPreferenceActivity(Context context,
			Class<PreferenceActivity> activityname) {
		Intent i = new Intent(context, activityname);
		context.startActivity(i);
	}

	/**
	 * Start other package activity
	 *
	 * @param packagename
	 *            type:com.example.app
	 * @param classname
	 *            type:"com.example.app.setting.SettingActivity";
	 */
	public static void startActivityOther(Context context, String packagename,
			String classname) {

		try {

			Intent intent = new Intent();
			intent.setClassName(packagename, classname);

			// FLAG_ACTIVITY_NEW_TASK lets a non-activity Context, such as a service, start the
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// If no such activity exists, the ActivityNotFoundException is swallowed and the call
			// does nothing.
			context.startActivity(intent);

		} catch (ActivityNotFoundException e) {
		}

	}

	/**
	 * Is installed package
	 *
	 * @param context
	 * @param packagename
	 * @return
	 */
	public static boolean isInstalledPackage(Context context, String packagename) {

		PackageManager pm = context.getApplicationContext().getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.setPackage(packagename);
		List<ResolveInfo> listResult = pm.queryIntentActivities(mainIntent, 0);

		// True only when the package has at least one ACTION_MAIN activity, so an installed
		// package without one reports false.
		return (listResult == null || listResult.size() < 1) ? false : true;
	}

	/**
	 * is service Running
	 *
	 * @param context
	 * @param cls
	 * @return
	 */
	public static boolean isServiceRunning(Context context, Class<?> cls) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so this check has no cap like the
		// default of 30 in getRunningServiceInfo.
		List<ActivityManager.RunningServiceInfo> rs = am
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo r : rs) {
			// Only the class name is compared, so a service with the same class name in any
			// package counts as running.
			if (cls.getName().equals(r.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static float getDisplayScale(Context context) {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);

		// scaledDensity includes the user's font scale, so every size helper below grows with the
		// font setting as well as with screen density.
		return outMetrics.scaledDensity;

	}

	public static float getDisplayHeight(Context context) {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Height of the default display in pixels, widened to float.
		return wm.getDefaultDisplay().getHeight();
	}

	public static float getDisplayWidth(Context context) {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	public static int getIconSize(Context context) {

		float scale = Manager.getDisplayScale(context);
		// Truncates toward zero: a scale of 1.33 gives 53.2, which becomes 53.
		return (int) (40 * scale);
	}

	public static int getScaleSize(Context context, int val) {

		float scale = Manager.getDisplayScale(context);
		// floor differs from a plain cast only for negative results: -3 at scale 1.5 gives -5
		// rather than -4.
		return (int) Math.floor(val * scale);
	}

	public static float getScaleSizeFloat(Context context, float val) {

		float scale = Manager.getDisplayScale(context);
		return val * scale;
	}

	public static int getQuickActionIconSize(Context context) {

		float scale = Manager.getDisplayScale(context);
		// A scale of 2.0 gives 70.
		return (int) (35 * scale);
	}

	// "versionName(versionCode)"
	public static String getAppVersion(Context context) {
		PackageInfo packageInfo = null;
		String pkgName;
		try {
			pkgName = context.getPackageName();
			packageInfo = context.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName "1.2" and versionCode 5 give "1.2(5)".
		return "" + packageInfo.versionName + "(" + packageInfo.versionCode
				+ ")";
	}

}
