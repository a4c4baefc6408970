// Stand-in for the AppBrain SDK's background task helper: a() runs off the main thread and
// its result goes to a(Object) on the main thread, by way of android.os.AsyncTask.
package cmn;

import android.os.AsyncTask;

@SuppressWarnings("deprecation")
public abstract class w {
	/** Runs in the background. */
	protected abstract Object a();

	/** Runs on the main thread with what a() returned. */
	protected abstract void a(Object result);

	public final w a(Void... params) {
		new Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return this;
	}

	private final class Task extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			return w.this.a();
		}

		@Override
		protected void onPostExecute(Object result) {
			w.this.a(result);
		}
	}
}
