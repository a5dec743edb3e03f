/*
 * Dialog button handler that dismisses the clicked dialog on any button. Unlike cancel, dismiss
 * fires no cancel listener.
 */
package com.welvovik.android.screencapservicefree2;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;

	DismissDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
	}
}
