package com.welvovik.android.screencapservicefree2;

final class StopServiceRunnable implements Runnable {
	private final MainActivity activity;

	StopServiceRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.showSearching();
		MainActivity.changePlayState(activity, PlayState.Stop, false);
		// Unlike ResetStateRunnable, this also tells the user in a message dialog that the service stopped.
		MainActivity.createMessageDialog(activity, "Service is Stopped").show();
	}
}
