/*
 * Covers service startup with a progress dialog. A background thread waits five seconds and sets
 * the play state to Playing, then the dialog is dismissed. Cancelling skips onPostExecute, so
 * onCancelled dismisses it instead.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.ProgressDialog;
import android.os.AsyncTask;

final class StartServiceTask extends AsyncTask<Object, Object, Object> {
	private final MainActivity activity;
	private ProgressDialog progressDialog;

	StartServiceTask(MainActivity activity) {
		this.activity = activity;
	}

	private Void delayThenPlay() {
		try {
			Thread.sleep(5000L);
		} catch (final InterruptedException e) {
		}
		// This runs on the background thread. An interrupt from cancel(true) only shortens the
		// sleep, so Playing is still set.
		MainActivity.changePlayState(activity, PlayState.Playing, true);
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return delayThenPlay();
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
		progressDialog = ProgressDialog.show(activity, "Starting Service",
				"Please wait...\nPress \"Home\" button after it finished",
				true);
	}
}
