/*
 * Saves the tapped list position as the pending device index in shared AppSettings. It then posts
 * the activity's device-list task, which reads that index.
 */
package com.welvovik.android.screencapservicefree2;

import android.content.DialogInterface;

final class DeviceSelectListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;

	DeviceSelectListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int whichButton) {
		AppSettings.pendingIndex = whichButton; // save pending button
		activity.handler.post(activity.deviceListTask);
	}
}
