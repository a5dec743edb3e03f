package com.welvovik.android.screencapservicefree2;

import android.view.View;

final class StartButtonListener implements View.OnClickListener {
	private final MainActivity activity;

	StartButtonListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Kept separate from the primary and secondary buttons, which share toggleService.
		MainActivity.startDiscovery(activity);
	}
}
