/*
 * Handles SettingActivity's OK button. It turns the checked row into a format index and shows a
 * warning if none is valid; otherwise it saves the index to preferences and AppSettings, opens
 * MainActivity on first use and closes the screen.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

final class SettingOkListener implements View.OnClickListener {
	final SettingActivity activity;

    SettingOkListener(SettingActivity settingActivity) {
        activity = settingActivity;
    }

	@Override
	public final  void onClick(View view) {
			// Row 0 is the header, and with nothing checked the position is
			// ListView.INVALID_POSITION (-1), so only rows 1..count map to a format; for example,
			// row 3 gives index 2.
			int checked = activity.formatList.getCheckedItemPosition();
			
			// format's index should be from 0
			int trueIndex = 
				   (checked > 0 && checked <= AppSettings.getFormatCount())
						? checked - 1
						: -1;
			
			if (trueIndex < 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage("Please choose a pixel format!").setCancelable(false)
						
						.setPositiveButton("OK", new DialogDismissListener(activity));

				AlertDialog alert = builder.create();

				alert.show();
			} else {

				// 保存一些东西
				SharedPreferences sp = activity.getSharedPreferences("WelvovikPrefs", Context.MODE_PRIVATE);
				// The Initialized flag is read before it is set to 1, so only the first save, when
				// the stored flag is still 0, opens MainActivity.
				int initialized = 0;
				if (sp != null) {
					initialized = sp.getInt("Initialized", 0);
					AppSettings.initialized = initialized;
					AppSettings.pixelFormat = trueIndex;


					SharedPreferences.Editor editor = sp.edit();

					editor.putInt("PixFmt", AppSettings.pixelFormat);
					AppSettings.initialized = 1;
					editor.putInt("Initialized", AppSettings.initialized);
					// commit writes synchronously, so both values are stored before MainActivity
					// starts.
					editor.commit();

				}

				if (initialized == 0) {
					Intent intent = new Intent();
					
						intent.setClass(activity, MainActivity.class);
						activity.startActivity(intent);

				}
				
				activity.finish();
			}
	}
}
