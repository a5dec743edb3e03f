/*
 * Reopens the device list dialog with the activity's current discovery results, then sets the play
 * state to Stop with its flag true.
 */
package com.welvovik.android.screencapservicefree2;

final class ReconnectRunnable implements Runnable {
	private final MainActivity activity;

	ReconnectRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		MainActivity.showDeviceListDialog(activity, activity.devices);
		MainActivity.changePlayState(activity, PlayState.Stop, true);
	}
}
