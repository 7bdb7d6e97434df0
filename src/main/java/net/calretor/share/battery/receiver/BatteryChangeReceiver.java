/*
 * Forwards each broadcast it receives to ReceiveManageService as an ACTION_BATTERY_CHANGED start
 * command, with the received intent attached as an extra for the service to read.
 */
package net.calretor.share.battery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.calretor.share.battery.service.ReceiveManageService;

public class BatteryChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent i = new Intent(ReceiveManageService.ACTION_BATTERY_CHANGED);
		i.setClass(context, ReceiveManageService.class);
		// ReceiveManageService.startAction reads this extra back under the same key and hands it
		// to BatteryController.
		i.putExtra(ReceiveManageService.INTENT_PARAM_BATTERY_CHANGED, intent);
		context.startService(i);
	}

}
