/*
 * Receives billing broadcasts and routes them by action. A response code is only logged. A
 * notification hands its notification id to BillingService, which fetches the purchase details. A
 * purchase-state change hands the signed data and signature to BillingService for analysis.
 */
package net.calretor.framework.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.calretor.framework.io.LogWriter;

/**
 * 課金受信
 * 
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		LogWriter.debug(Thread.currentThread(), "BillingReceiver action:" + action);
		
		if (action.equals("com.android.vending.billing.RESPONSE_CODE")) {
			long reqId = intent.getLongExtra("request_id", -1);
			// A broadcast without a response code is treated as RES_CODE_RESPONSE_NG.
			int resId = intent.getIntExtra("response_code", BillingResponse.RES_CODE_RESPONSE_NG);
			LogWriter.debug(Thread.currentThread(), "reqId:" + reqId);
			LogWriter.debug(Thread.currentThread(), "resId:" + resId);
		} else if (action.equals("com.android.vending.billing.IN_APP_NOTIFY")) {
			String itemId = intent.getStringExtra("notification_id");
			LogWriter.debug(Thread.currentThread(), "itemId:" + itemId);
			/** 購入情報受信リクエスト */
			Intent intentNotify = new Intent(BillingService.ACTION_GET_PURCHASE_INFO);
			// setClass makes the intent explicit, so it reaches this app's BillingService, whose
			// action() switches on the action string set above.
			intentNotify.setClass(context, BillingService.class);
			intentNotify.putExtra("notification_id", itemId);

			context.startService(intentNotify);
		} else if (action.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")) {
			String json = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			/** 購入情報チェックリクエスト */
			Intent intentStateChange = new Intent(BillingService.ACTION_ANALYZE_PURCHASE_INFO);
			intentStateChange.setClass(context, BillingService.class);
			// Both extras are passed on unchanged, under the same keys that BillingService reads.
			intentStateChange.putExtra("inapp_signed_data", json);
			intentStateChange.putExtra("inapp_signature", signature);

			context.startService(intentStateChange);
		}
	}

}
