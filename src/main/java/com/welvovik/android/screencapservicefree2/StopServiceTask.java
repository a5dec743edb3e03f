/*
 * Works like the start task but for stopping. A progress dialog shows, a background thread waits
 * two seconds and sets Stop, and the dialog is dismissed in onPostExecute, or in onCancelled after
 * a cancel.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.ProgressDialog;
import android.os.AsyncTask;

final class StopServiceTask extends AsyncTask<Object, Object, Object> {
	private final MainActivity activity;
	private ProgressDialog progressDialog;

	StopServiceTask(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * An interrupt from cancel(true) only shortens the wait, and Stop is still set afterward.
	 */
	private Void delayThenStop() {
		try {
			Thread.sleep(2000L);
		} catch (final InterruptedException e) {
		}
		MainActivity.changePlayState(activity, PlayState.Stop, true);
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return delayThenStop();
	}

	@Override
	protected final void onCancelled() {
		progressDialog.dismiss();
		progressDialog = null;
		super.onCancelled();
	}

	@Override
	protected final void onPostExecute(Object result) {
		progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, "Stopping Service",
				"Please wait...", true);
	}
}
