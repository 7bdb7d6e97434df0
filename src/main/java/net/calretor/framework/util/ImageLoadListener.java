package net.calretor.framework.util;

public interface ImageLoadListener {
	/** UIスレッド、読込前 */
	void init();

	/** ワーカースレッド、Bitmap か null */
	Object doInBackground();

	/** UIスレッド、読込後 */
	void onPostExecute(Object result);
}
