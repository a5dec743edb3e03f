/*
 * Finishes device selection on the UI thread. When a discovery list exists, it copies the chosen
 * entry's name and host address into shared AppSettings and onto the screen, then drops the list.
 * In every case it dismisses and clears the device dialog.
 */
package com.welvovik.android.screencapservicefree2;

final class ConnectDeviceRunnable implements Runnable {
	private final MainActivity activity;

	ConnectDeviceRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.devices != null && activity.devices.size() > 0) {
			// A negative pending index leaves the saved device unchanged. An index past the end of
			// the list would throw from get.
			if (AppSettings.pendingIndex >= 0) {
				AppSettings.deviceId = activity.devices
						.get(AppSettings.pendingIndex).name;
				AppSettings.remoteIp = activity.devices
						.get(AppSettings.pendingIndex).address.getHostAddress();
				MainActivity.displayDeviceInfo(activity, activity.devices
						.get(AppSettings.pendingIndex).name, activity.devices
						.get(AppSettings.pendingIndex).address
						.getHostAddress());
			}
			activity.devices = null;
			activity.deviceDialog.dismiss();
			MainActivity.clearDeviceDialog(activity);
			return;
		}
		activity.deviceDialog.dismiss();
		MainActivity.clearDeviceDialog(activity);
	}
}
