/*
 * Dialog button handler that closes the dialog before finishing the activity, whichever button was
 * pressed, so the dialog window does not outlive its activity.
 */
package com.welvovik.android.screencapservicefree2;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;

	ExitDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
		activity.finish();
	}
}
