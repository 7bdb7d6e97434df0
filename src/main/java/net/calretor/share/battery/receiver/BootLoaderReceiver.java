/*
 * Starts ReceiveManageService when a broadcast arrives, unless the auto-start preference is
 * switched off. That preference defaults to true, so a device with no saved setting starts the
 * service.
 */
package net.calretor.share.battery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.calretor.share.battery.R;
import net.calretor.share.battery.service.ReceiveManageService;

public class BootLoaderReceiver extends BroadcastReceiver {
	Context _context = null;

	/*
	 * 受信
	 * 
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Kept in a field because isAutoStart reads the preferences and string resource
			// through it, so it must be set before that call.
			_context = context;
			// コンテキストの取得してサービス起動
			if (isAutoStart()) {
				Intent i = new Intent(context, ReceiveManageService.class);
				context.startService(i);
			}

		} catch (Exception e) {
		}
	}

	/*
	 * 自動起動するか
	 * 
	 * @return
	 */
	private boolean isAutoStart() {
		return PreferenceManager.getDefaultSharedPreferences(
				_context).getBoolean(
				_context.getString(R.string.ids_enable_auto_start), true);
	}
}
