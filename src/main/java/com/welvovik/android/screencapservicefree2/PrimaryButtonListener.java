package com.welvovik.android.screencapservicefree2;

import android.view.View;

final class PrimaryButtonListener implements View.OnClickListener {
	private final MainActivity activity;

	PrimaryButtonListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Same action as SecondaryButtonListener, since both buttons call toggleService.
		activity.toggleService();
	}
}
