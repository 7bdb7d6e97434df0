/*
 * A long-running service that, when created, registers a receiver for the system battery-changed
 * broadcast. If the correction-log and CPU preferences are both on, it also sets a repeating alarm
 * that starts CorrectService. Each broadcast comes back through BatteryChangeReceiver as an
 * ACTION_BATTERY_CHANGED start command carrying the system intent, which goes to
 * BatteryController. On destruction it stops the controller's notifications, unregisters the
 * receiver and cancels the alarm.
 */
package net.calretor.share.battery.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import net.calretor.share.battery.R;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.receiver.BatteryChangeReceiver;

/**
 * 画面情報取得サービス
 * 
 * 
 * 
 */
public class ReceiveManageService extends Service {

	BatteryController batteryController = null;

	// constant definition
	public static final String ACTION_BATTERY_CHANGED = "ACTION_BATTERY_CHANGED";
	public static final String INTENT_PARAM_BATTERY_CHANGED = "INTENT_PARAM_BATTERY_CHANGED";

	public static final String ACTION_BATTERY_CORRECT = "ACTION_BATTERY_CORRECT";

	// Override Methods
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// intent　=　nullの場合の考慮とアクションなしのintentの場合は処理に行かない
		if (intent != null && intent.getAction() != null)
			startAction(intent);
	}

	private void startAction(Intent intent) {
		String action = intent.getAction();

		if (action != null && action.equals(ACTION_BATTERY_CHANGED)) { // バッテリー情報変更時
			if (batteryController == null)
				batteryController = new BatteryController(
						getApplicationContext());
			// Precondition: the intent carries the extras put there by BatteryChangeReceiver;
			// getExtras returns null for an intent without extras.
			Intent batteryIntent = (Intent) intent.getExtras().get(
					INTENT_PARAM_BATTERY_CHANGED); // パラメータからインテント（BatteryIntent）を取り出す
			batteryController.changeBatteryInfo(batteryIntent);
		}

	}

	private BatteryChangeReceiver _receiverBatteryChange = null;

	@Override
	public void onDestroy() {
		// A controller is created here if no broadcast has arrived yet, so StopNotifications
		// always has a target.
		if (batteryController == null)
			batteryController = new BatteryController(getApplicationContext());
		batteryController.StopNotifications();
		super.onDestroy();
		stopReceiver();

	}

	private void startReceiver() {
		startReceiverBatteryChange();
	}

	// Private Methods
	private void startReceiverBatteryChange() {
		// ReceiverのIntentFilterにアクションを設定（指定）
		stopReceiver();// 停止
		// stopReceiver has just unregistered any earlier receiver and cancelled the alarm, so
		// calling this again does not leave a second registration or alarm behind.
		_receiverBatteryChange = new BatteryChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);

		registerReceiver(_receiverBatteryChange, filter);

		// CPU情報取得
		Context context = getApplication();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Correction logging defaults to on, but the CPU item defaults to off, so the alarm is set
		// only after the CPU item has been enabled.
		if (pref.getBoolean(getApplication().getString(R.string.ids_correct_log), true)) {
			boolean isCorrectCpu = pref.getBoolean(context
					.getString(R.string.ids_correct_log_item_cpu), false);
			if(isCorrectCpu)
			{
				long defaultInterval = 600;
				String settingInterval = pref.getString(context.getString(R.string.ids_correct_log_item_cpu_sec),
						String.valueOf(defaultInterval));
				// The setting holds seconds as a string: the default "600" becomes 600000 ms, ten
				// minutes. Text that is not a number makes Long.valueOf throw
				// NumberFormatException.
				long interval = Long.valueOf(settingInterval)*1000;
				// The first alarm fires 10 s from now on the elapsed-realtime clock and wakes the
				// device.
				long startTime =  SystemClock.elapsedRealtime()+10000;
				
				PendingIntent pintent = getALarmIntent(context);
				//アラームマネージャーを取得
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, interval, pintent);
				
			}
		}
	}

	/**
	 * Builds an equal PendingIntent on each call (same class, action, category and request code
	 * 0), which is how stopReceiver's cancel matches the alarm set earlier.
	 */
	private PendingIntent getALarmIntent(Context context)
	{

		// タイマー用　インテント
		Intent intentTimer = new Intent(context, CorrectService.class);
		intentTimer.addCategory("batteryshared");
		intentTimer.setAction(CorrectService.ACTION_BATTERY_CHANGED);

		return PendingIntent.getService(
			    getApplicationContext(), 0,
			    intentTimer,
			    0);
	}
	/*
	 * Receiver停止
	 */
	private void stopReceiver() {
		// The receiver is unregistered only if one was registered, but the alarm is cancelled on
		// every call.
		if (_receiverBatteryChange != null)
			unregisterReceiver(_receiverBatteryChange);

		PendingIntent pintent = getALarmIntent(getApplicationContext());
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pintent);
	}

	// End: Private Methods

	// System interface

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// 開始
		startReceiver();

	}

	// End: System interface

}
