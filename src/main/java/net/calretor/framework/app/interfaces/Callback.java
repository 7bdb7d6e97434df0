/*
 * Groups callback interfaces: one reports whether GPS reception succeeded, the other delivers a
 * request's result Bundle or error Bundle.
 */
package net.calretor.framework.app.interfaces;

import android.os.Bundle;

public class Callback {
	public static interface GpsReceiveCallback {
		void received(boolean success);
    }
	
	/**
	 * リクエスト完了コールバック
	 */
	public static interface RequestCallback {
		void complete(Bundle res);
		void errord(Bundle req);
	}
}
