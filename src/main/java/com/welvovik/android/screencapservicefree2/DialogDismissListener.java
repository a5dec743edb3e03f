/*
 * Click listener for the OK button of SettingOkListener's warning alert; clicking only closes the
 * dialog the button belongs to.
 */
package com.welvovik.android.screencapservicefree2;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
	final SettingActivity activity;

    DialogDismissListener(SettingActivity settingActivity) {
        activity = settingActivity;
    }

	@Override
    public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
