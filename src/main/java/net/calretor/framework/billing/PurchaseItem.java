/*
 * Holds one purchase record as plain fields behind getters and setters, with no validation and no
 * defaults beyond Java's: strings start null, and the time and state start at 0.
 */
package net.calretor.framework.billing;

/**
 * 購入情報
 */
public class PurchaseItem {
	private String _notifyId;
	private String _orderId;
	private String _productId;
	private String _packageName;
	private String _option;
	/**
	 * A long, so a millisecond epoch value fits without overflow; this class fixes no unit.
	 */
	private long _purchaseTime;
	/**
	 * An int code; nothing here limits or names its values.
	 */
	private int _purchaseState;

	public String getNotifyId() { return _notifyId; }
	public void setNotifyId(String notifyId) { _notifyId = notifyId; }
	public String getOrderId() { return _orderId; }
	public void setOrderId(String orderId) { _orderId = orderId; }
	public String getProductId() { return _productId; }
	public void setProductId(String productId) { _productId = productId; }
	public String getPackageName() { return _packageName; }
	public void setPackageName(String packageName) { _packageName = packageName; }
	public String getOption() { return _option; }
	public void setOption(String option) { _option = option; }
	public long getPurchaseTime() { return _purchaseTime; }
	public void setPurchaseTime(long purchaseTime) { _purchaseTime = purchaseTime; }
	public int getPurchaseState() { return _purchaseState; }
	public void setPurchaseState(int purchaseState) { _purchaseState = purchaseState; }
}
