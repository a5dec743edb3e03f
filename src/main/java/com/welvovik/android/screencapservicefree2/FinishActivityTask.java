/*
 * Shows an indeterminate "Stopping Service" progress dialog and waits two seconds on a background
 * thread. Back on the UI thread, it dismisses the dialog, requests garbage collection and finishes
 * the activity.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.ProgressDialog;
import android.os.AsyncTask;

final class FinishActivityTask extends AsyncTask<Object, Object, Object> {
	private final MainActivity activity;
	private ProgressDialog progressDialog;
	
	FinishActivityTask(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * An interrupt only ends the wait early. The activity is still finished afterward.
	 */
	private static Void pauseBeforeFinish() {
		try {
			Thread.sleep(2000L);
		} catch (final InterruptedException e) {
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return pauseBeforeFinish();
	}

	@Override
	protected final void onPostExecute(Object result) {
		progressDialog.dismiss();
		progressDialog = null;
		System.gc();
		activity.finish();
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, "Stopping Service",
				"Please wait...", true);
	}
}
