/*
 * Dialog button handler that cancels whichever dialog was clicked, on any button, so an
 * OnCancelListener set on that dialog also runs.
 */
package com.welvovik.android.screencapservicefree2;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;

	CancelDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int whichButton) {
		dialog.cancel();
	}
}
