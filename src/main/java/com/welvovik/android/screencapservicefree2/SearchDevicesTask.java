/*
 * Runs one device search. A progress dialog shows while a background thread starts discovery,
 * waits five seconds for replies, stores the devices on the activity and stops. The UI thread then
 * posts the reset task if nothing was found, or the show-devices task otherwise.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;

final class SearchDevicesTask extends AsyncTask<Object, Object, Object> {
	private final MainActivity activity;
	private ProgressDialog progressDialog;

	SearchDevicesTask(MainActivity activity) {
		this.activity = activity;
	}

	private Void searchDevices() {
		// A failed start is ignored. The wait still runs, and getDevices is read anyway.
		try {
			activity.discovery
					.start(MainActivity.getBroadcastAddress(activity));
		} catch (final IOException e) {
		}
		try {
			Thread.sleep(5000L);
		} catch (final InterruptedException e) {
		}
		activity.devices = activity.discovery.getDevices();
		activity.discovery.stop();
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return searchDevices();
	}

	@Override
	protected final void onPostExecute(Object result) {
		progressDialog.dismiss();
		progressDialog = null;
		// A null list and an empty list are treated alike as nothing found.
		if (activity.devices == null || activity.devices.size() == 0) {
			activity.handler.post(activity.resetUiTask);
		} else {
			activity.handler.post(activity.showDeviceTask);
		}
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, "Searching for devices",
				"Please wait...", true);
	}
}
