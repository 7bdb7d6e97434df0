/*
 * Writes to the Android log under one shared tag, with the thread name as a prefix where a thread
 * is given; errors always print, and debug lines print only after setLevel raises the static level
 * to 1 or more.
 */
package net.calretor.framework.io;

import android.util.Log;

/**
 * ログ出力
 * level 0 : error only, 1 : error and debug
 */
public class LogWriter {
	private static final String TAG = "calretor";
	private static int _level = 0;

	public static void setLevel(int level) {
		_level = level;
	}

	public static void error(Exception e) {
		Log.e(TAG, e.toString(), e);
	}

	public static void error(Thread thread, String msg) {
		Log.e(TAG, thread.getName() + ":" + msg);
	}

	public static void debug(Thread thread, String msg) {
		if (_level >= 1)
			Log.d(TAG, thread.getName() + ":" + msg);
	}
}
