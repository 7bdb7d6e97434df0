/*
 * Connects to the market billing service and carries out billing requests. When started with an
 * intent from BillingReceiver, it does one of two things. It either asks for the purchase details
 * of a notification id, using a fresh nonce from PurchaseAnalyzer, or it passes signed purchase
 * data to PurchaseAnalyzer and confirms the purchases returned. The connection lives in a static
 * field that onServiceConnected sets and onServiceDisconnected clears, so every instance shares
 * it. The Context constructor starts the binding; the support check and the info request send
 * nothing until the connection exists.
 */
package net.calretor.framework.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;

import net.calretor.framework.io.LogWriter;

/**
 * 課金サービス
 * 
 */
public class BillingService extends Service implements ServiceConnection {

	public static final String ACTION_GET_PURCHASE_INFO = "ACTION_GET_PURCHASE_INFO";
	public static final String ACTION_ANALYZE_PURCHASE_INFO = "ACTION_ANALYZE_PURCHASE_INFO";
	/**
	 * Static, so every instance of this service in the process shares the binder set by whichever
	 * instance is connected.
	 */
	private static IMarketBillingService _billingService = null;
	private PurchaseAnalyzer _purchaseAnalyz = null;

	/**
	 * コンストラクタ
	 */
	public BillingService() {
		_purchaseAnalyz = new PurchaseAnalyzer();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public BillingService(Context context) {
		// Chains to the no-argument constructor to get the analyzer, then attaches the given
		// context so that getBaseContext and bindService work on an object the system did not
		// create.
		this();
		attachBaseContext(context);
		bindBillingService();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStart passes every start intent to action; a null intent does nothing.
		action(intent);
	}

	private void action(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			LogWriter.debug(Thread.currentThread(), "Action:" + action);

			if (action.equals(ACTION_GET_PURCHASE_INFO)) {
				/** 渡された通知IDを元にしてサーバーから情報の取得をリクエスト */
				String notyId = intent.getStringExtra("notification_id");
				LogWriter.debug(Thread.currentThread(), "notyId:" + notyId);
				try {
					sendRequestGetOrderInfo(notyId);
				} catch (RemoteException err) {
					LogWriter.error(err);
				}
			} else if (action.equals(ACTION_ANALYZE_PURCHASE_INFO)) {
				/** 購入情報を解析し、課金済みかをチェックする */
				String json = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");

				// Only a non-null list is confirmed, and the notify id of each purchase in it is
				// acknowledged.
				ArrayList<PurchaseItem> purchaseList = _purchaseAnalyz.analyze(json, signature);

				if (purchaseList != null && purchaseList != null) {
					try {
						sendRequestConfirmNotifications(purchaseList);
					} catch (RemoteException err) {
						LogWriter.error(err);
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding to this service is not offered; it is driven through start intents and direct
		// calls.
		return null;
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound,
			// e.g. when unbind is called twice; that case is ignored.
			unbindService(this);
		} catch (IllegalArgumentException err) {
		}
	}

	/**
	 * ヴィリングサービスにバインドする
	 */
	private void bindBillingService() {
		// Binds with BIND_AUTO_CREATE; the binder arrives later in onServiceConnected, so
		// _billingService can still be null right after this call.
		bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 課金サポート確認リクエスト
	 * 
	 * @return
	 * @throws RemoteException
	 */
	public boolean sendRequestBillingSuppoted() throws RemoteException {
		// Returns true only when connected and the reply's RESPONSE_CODE equals
		// RES_CODE_RESPONSE_OK; any other code is logged and gives false.
		boolean result = false;

		if (_billingService != null) {
			BillingRequest request = new BillingRequest(getBaseContext());
			Bundle bundle = request.buildBillingSupptRequest();
			int resCode = _billingService.sendBillingRequest(bundle)
					.getInt("RESPONSE_CODE");
			if (resCode != BillingResponse.RES_CODE_RESPONSE_OK) {
				LogWriter.debug(Thread.currentThread(), "sendRequestBillingSuppoted res:"
															+ resCode);
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 購入情報取得リクエスト
	 * 
	 * @param notyId
	 * @throws RemoteException
	 */
	private void sendRequestGetOrderInfo(String notyId) throws RemoteException {
		LogWriter.debug(Thread.currentThread(), "sendRequestGetOrderInfo start: " + notyId);
		// A new nonce comes from the analyzer before the request is built and is sent as NONCE.
		long nonce = _purchaseAnalyz.getNewNonce();
		LogWriter.debug(Thread.currentThread(), "new nonce:" + nonce);

		BillingRequest request = new BillingRequest(getBaseContext());
		Bundle bundle = request.buildGetOrderRequest(notyId, nonce);

		// With no connection the request is built but not sent, and the caller is not told.
		if (_billingService != null) {
			int resCode = _billingService.sendBillingRequest(bundle).getInt(
					BillingResponse.RES_KEY_RESPONSE_CODE);

			LogWriter.debug(Thread.currentThread(), "sendRequestGetOrderInfo" + resCode);

			if (resCode != BillingResponse.RES_CODE_RESPONSE_OK) {
				LogWriter.error(Thread.currentThread(), "ResponseCode: " + resCode);
			} else {
				LogWriter.debug(Thread.currentThread(), "sendRequestGetOrderInfo end: " +notyId);
			}
		}
	}

	/**
	 * リクエストオーダー
	 * 
	 * @throws RemoteException
	 * @throws CanceledException
	 */
	public void sendRequestOrderDebug() throws RemoteException,
											PendingIntent.CanceledException {
		// Uses a fixed test item id; the next two methods do the same for the canceled and
		// refunded test items.
		sendRequestOrder("android.test.purchased");
	}

	/**
	 * リクエストオーダー
	 * 
	 * @throws RemoteException
	 * @throws CanceledException
	 */
	public void sendRequestCancelDebug() throws RemoteException,
											PendingIntent.CanceledException {
		sendRequestOrder("android.test.canceled");
	}

	/**
	 * リクエストオーダー
	 * 
	 * @throws RemoteException
	 * @throws CanceledException
	 */
	public void sendRequestRevertDebug() throws RemoteException,
											PendingIntent.CanceledException {
		sendRequestOrder("android.test.refunded");
	}

	/**
	 * リクエストオーダー
	 * 
	 * @throws RemoteException
	 * @throws CanceledException
	 */
	public void sendRequestOrder(String notyId) throws RemoteException, PendingIntent.CanceledException {

		LogWriter.debug(Thread.currentThread(), "sendRequestOrder start: " + notyId);

		BillingRequest request = new BillingRequest(getBaseContext());
		Bundle bundle = request.buildOrderRequest(notyId);

		Bundle response = _billingService.sendBillingRequest(bundle);

		int resCode = response.getInt(BillingResponse.RES_KEY_RESPONSE_CODE);
		LogWriter.debug(Thread.currentThread(), "sendRequestOrder:resCode" + resCode);

		if (resCode != BillingResponse.RES_CODE_RESPONSE_OK) {
			LogWriter.error(Thread.currentThread(), "ResponseCode: " + resCode);
		} else {
			// On OK the reply carries a PendingIntent under PURCHASE_INTENT; sending it with the
			// base context starts the purchase flow.
			PendingIntent pintent = (PendingIntent) response.getParcelable(BillingResponse.RES_KEY_ORDER_PURCHASE_INTENT);

			Intent intent = new Intent();
			// A PendingIntent that has been canceled throws CanceledException, which passes up to
			// the caller.
			pintent.send(getBaseContext(), 0, intent);
			LogWriter.debug(Thread.currentThread(), "sendRequestOrder end");
		}
	}

	/**
	 * 購入情報を正常に受け取ったことをGoogle側へ連絡
	 * 
	 * @param purchaseList
	 * @throws RemoteException
	 */
	private void sendRequestConfirmNotifications(ArrayList<PurchaseItem> purchaseList) throws RemoteException {

		LogWriter.debug(Thread.currentThread(), "sendRequestConfirmNotifications start: ");

		BillingRequest request = new BillingRequest(getBaseContext());
		// The request lists the notify id of each analyzed purchase; the reply code is only
		// logged.
		Bundle bundle = request.buildConfirmNotifyRequest(purchaseList);

		int resCode = _billingService.sendBillingRequest(bundle).getInt(BillingResponse.RES_KEY_RESPONSE_CODE);
		LogWriter.debug(Thread.currentThread(), "sendRequestConfirmNotifications:resCode:" + resCode);

		if (resCode != BillingResponse.RES_CODE_RESPONSE_OK) {
			LogWriter.error(Thread.currentThread(), "ResponseCode: " + resCode);
		} else {
			LogWriter.debug(Thread.currentThread(), "sendRequestConfirmNotifications end: ");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentname) {
		// Clearing the field makes the guarded request methods skip sending until the next
		// connection.
		_billingService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Converts the raw binder into the IMarketBillingService proxy that every request method
		// uses.
		_billingService = IMarketBillingService.Stub.asInterface(service);
	}

}
