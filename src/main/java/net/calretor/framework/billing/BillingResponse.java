/*
 * Response Bundle keys and response codes used by the billing classes. Replies are compared
 * against codes 0 to 5. RES_CODE_RESPONSE_NG is the fallback that BillingReceiver uses when a
 * broadcast carries no response code.
 */
package net.calretor.framework.billing;

/**
 * 課金レスポンスクラス
 * 
 */
public class BillingResponse {
	public final static String RES_KEY_REQUEST_ID = "REQUEST_ID";
	public final static String RES_KEY_RESPONSE_CODE = "RESPONSE_CODE";
	public final static String RES_KEY_ORDER_PURCHASE_INTENT = "PURCHASE_INTENT";

	public final static int RES_CODE_RESPONSE_OK = 0;
	public final static int RES_CODE_RESPONSE_CANCEL = 1;
	public final static int RES_CODE_RESPONSE_SERVICE_UNAVAILABLE = 2;
	public final static int RES_CODE_RESPONSE_BILLING_UNAVAILABLE = 3;
	public final static int RES_CODE_RESPONSE_ITEM_UNAVAILABLE = 4;
	public final static int RES_CODE_RESPONSE_DEVELOPER_ERROR = 5;
	public static final int RES_CODE_RESPONSE_NG = 6;

}
