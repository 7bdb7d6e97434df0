/*
 * Builds the request Bundles sent to the market billing service. Each public builder starts from
 * buildRequest, which sets API version 1 and this app's package name. It then adds a
 * BILLING_REQUEST kind and the fields that kind needs.
 */
package net.calretor.framework.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 課金リクエストクラス
 * 
 */
public class BillingRequest {
	Bundle _request = null;
	Context _contex = null;

	public BillingRequest(Context context) {
		_contex = context;
	}

	/**
	 * 基本リクエスト情報作成
	 * 
	 * @return bundle
	 */
	private Bundle buildRequest() {
		// Each call replaces _request with a fresh Bundle, so a Bundle already returned is not
		// changed by a later build.
		_request = new Bundle();
		_request.putInt("API_VERSION", 1);
		_request.putString("PACKAGE_NAME", _contex.getPackageName());

		return _request;
	}

	/**
	 * 課金対象かチェックリクエスト
	 * 
	 * @return bundle
	 */
	public Bundle buildBillingSupptRequest() {
		Bundle request =  buildRequest();
		request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
		return request;
	}

	/**
	 * オーダーリクエスト
	 * 
	 * @param notyId
	 * @return bundle
	 */
	public Bundle buildOrderRequest(String notyId) {
		Bundle request =  buildRequest();
		request.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
		request.putString("ITEM_ID", notyId);
		return request;
	}

	/**
	 * 購入情報取得リクエスト
	 * 
	 * @param notyId
	 * @param nonce
	 * @return bundle
	 */
	public Bundle buildGetOrderRequest(String notyId, long nonce) {
		Bundle request = buildRequest();
		request.putString("BILLING_REQUEST", "GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", nonce);
		// Sends a one-element array, so one call asks about exactly one notification.
		request.putStringArray("NOTIFY_IDS", new String[] { notyId });

		return request;
	}
	
	
	/**
	 * 通知確認リクエスト
	 * 
	 * @param purchaseList
	 * @return bundle
	 */
	public Bundle buildConfirmNotifyRequest(ArrayList<PurchaseItem> purchaseList) {
		Bundle request = buildRequest();
		request.putString("BILLING_REQUEST", "CONFIRM_NOTIFICATIONS");
		
		
		// Collects the notify id of each purchase in list order; an empty list yields an empty
		// NOTIFY_IDS array.
		ArrayList<String> notifyList = new ArrayList<String>();
		int max = purchaseList.size();
		for(int i = 0 ; i < max ; i++) {
			PurchaseItem item = purchaseList.get(i);
			String notify = item.getNotifyId();  
			notifyList.add(notify);
		}
		request.putStringArray("NOTIFY_IDS", notifyList.toArray(new String[notifyList.size()]));
		
		return request;
	}
}
