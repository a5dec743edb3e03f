package com.welvovik.android.screencapservicefree2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceEventReceiver extends BroadcastReceiver {
	private final MainActivity activity;

	ServiceEventReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Event 1 means the service stopped on the user's stop or a failure, and 2 that it stopped at
		// the time limit. The default 0 and any other value are ignored.
		final int eventType = intent.getIntExtra("SCREEN_SERVICE_EVENT", 0);
		if (eventType == 1) {
			// stopped by the user
			AppSettings.resetSelection();
			MainActivity.clearSavedStatus(activity, "", "");
			if (activity.stopTask != null) {
				activity.stopTask.cancel(true);
			}
			if (activity.playTask != null) {
				activity.playTask.cancel(true);
			}
			// While busy, no state runnable is posted, but the selection is still cleared and both
			// tasks are cancelled.
			if (!MainActivity.isBusy())
				activity.handler.post(activity.deviceSelectTask);
		} else if (eventType == 2) {
			// stopped at the time limit
			AppSettings.resetSelection();
			MainActivity.clearSavedStatus(activity, "", "");
			if (activity.stopTask != null) {
				activity.stopTask.cancel(true);
			}
			if (activity.playTask != null) {
				activity.playTask.cancel(true);
			}
			if (!MainActivity.isBusy())
				activity.handler.post(activity.searchingTask);
		}
	}
}
