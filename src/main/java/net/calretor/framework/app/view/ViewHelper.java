/*
 * Hands a text, the message and url joined by one space, to whichever app takes a plain-text send;
 * NEW_TASK lets a non-activity context start it.
 */
package net.calretor.framework.app.view;

import android.content.Context;
import android.content.Intent;

public class ViewHelper {
	/**
	 * 他アプリでつぶやく
	 */
	public static void tweet(Context appContext, String msg, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg + " " + url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
}
