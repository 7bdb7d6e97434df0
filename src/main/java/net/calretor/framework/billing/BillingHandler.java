/*
 * Holds a single process-wide billing observer in a static field and forwards refresPage calls to
 * it; setObserver must be called first.
 */
package net.calretor.framework.billing;

/**
 * 課金ハンドラークラス
 *  
 */
public class BillingHandler {
	/** Orderオブザーバー */
	static AbstractBillingObserver _observer = null;

	public static void setObserver(AbstractBillingObserver observer) {
		_observer = observer;
	}
	
	/**
	 * 画面の更新処理を行う
	 * 
	 * @param purchaseState
	 */
	public static void refresPage(int purchaseState) {
		_observer.refresh(purchaseState);
	}
}
