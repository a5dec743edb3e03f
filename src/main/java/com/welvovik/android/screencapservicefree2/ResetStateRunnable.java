package com.welvovik.android.screencapservicefree2;

final class ResetStateRunnable implements Runnable {
	private final MainActivity activity;

	ResetStateRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Same as StopServiceRunnable but silent, with no message shown.
		activity.showSearching();
		MainActivity.changePlayState(activity, PlayState.Stop, false);
	}
}
