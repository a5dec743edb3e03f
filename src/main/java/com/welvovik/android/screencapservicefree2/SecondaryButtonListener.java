/*
 * Click handler for the secondary button. It toggles the service through the activity, the same
 * action as the primary button.
 */
package com.welvovik.android.screencapservicefree2;

import android.view.View;

final class SecondaryButtonListener implements View.OnClickListener {
	private final MainActivity activity;

	SecondaryButtonListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.toggleService();
	}
}
