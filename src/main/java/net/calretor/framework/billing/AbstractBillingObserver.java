/*
 * Base for observers that receive a purchase state through refresh and keep the Handler given at
 * construction for subclasses.
 */
package net.calretor.framework.billing;

import android.os.Handler;

/**
 * 課金オブザーバー
 * 
 */
public abstract class AbstractBillingObserver {
	protected Handler _handler = null; 

	public AbstractBillingObserver(Handler handler) {
		_handler = handler;
	}

	public abstract void refresh(int purchaseState);
}
