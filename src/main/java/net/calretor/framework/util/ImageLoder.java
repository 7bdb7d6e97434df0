/*
 * Runs a listener's steps around a new AsyncTask on each run(): init on the caller's thread,
 * doInBackground on a worker, and onPostExecute back on the UI thread with its result.
 */
package net.calretor.framework.util;

import android.content.Context;
import android.os.AsyncTask;

public class ImageLoder {
	ImageLoadListener _listener = null;
	Context _context = null;
	boolean _parallel = false;

	/**
	 * @param parallel true : 並列実行, false : 順次実行
	 */
	public ImageLoder(Context context, ImageLoadListener listener, boolean parallel) {
		_context = context;
		_listener = listener;
		_parallel = parallel;
	}

	public void run() {
		_listener.init();
		Task task = new Task();
		// THREAD_POOL_EXECUTOR lets loads overlap; execute() queues them one after another.
		if (_parallel)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	private class Task extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			return _listener.doInBackground();
		}

		@Override
		protected void onPostExecute(Object result) {
			_listener.onPostExecute(result);
		}
	}
}
