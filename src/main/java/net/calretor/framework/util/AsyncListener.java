/*
 * Background work reporting success, then that result handed back boxed.
 */
package net.calretor.framework.util;

public interface AsyncListener {
	boolean doInBackground();

	void onPostExecute(Boolean result);
}
