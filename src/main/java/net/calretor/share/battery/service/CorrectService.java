/*
 * Runs a battery correction on the IntentService worker thread for each intent whose action is
 * ACTION_BATTERY_CHANGED. ReceiveManageService sends these intents through a repeating alarm.
 * Intents with no action or any other action are ignored.
 */
package net.calretor.share.battery.service;

import android.app.IntentService;
import android.content.Intent;

import net.calretor.share.battery.controller.BatteryController;

/**
 * 補正用サービス
 * 
 * 
 * 
 */
public class CorrectService extends IntentService {

	public static final String INTENT_PARAM_BATTERY_CHANGED = "INTENT_PARAM_BATTERY_CHANGED";
	public static final String ACTION_BATTERY_CHANGED = "ACTION_BATTERY_CHANGED";
	BatteryController batteryController = null;

	public CorrectService() {
		super("CorrectService");
	}

	public CorrectService(String name) {
		super(name);

	}

	/*
	 * intentに対する処理
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// intent　=　nullの場合の考慮とアクションなしのintentの場合は処理に行かない
		if (intent != null && intent.getAction() != null)
			startAction(intent);
	}

	private void startAction(Intent intent) {
		String action = intent.getAction();

		if (action != null && action.equals(ACTION_BATTERY_CHANGED)) { // バッテリー情報変更時
			// Created on first use and reused for later intents while this service instance lives.
			if (batteryController == null)
				batteryController = new BatteryController(
						getApplicationContext());
			batteryController.correct(null); // 詳細情報画面に表示されている補正データがnull(＝新しく補正)
		}
	}
}
