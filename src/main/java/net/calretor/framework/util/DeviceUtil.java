/*
 * Asks the connectivity service for the active network; having none at all, or one not yet
 * connected, both count as offline.
 */
package net.calretor.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtil {
	Context _context = null;

	public DeviceUtil(Context context) {
		_context = context;
	}

	/**
	 * ネットワーク接続中か
	 */
	public boolean isConnect() {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
