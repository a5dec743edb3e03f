/*
 * Screen for picking a pixel format from VideoLib's list. It checks the saved choice when it opens
 * or resumes, and SettingOkListener stores the new choice on OK.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class SettingActivity extends Activity {

	ListView formatList;
	private ImageButton okButton;

	/**
	 * The header row takes list position 0, so format index n sits at row n + 1; for example,
	 * saved format 0 checks row 1.
	 */
	private void selectCurrentFormat() {
		int pixFmt = AppSettings.pixelFormat + 1; // use AppSettings saved value
		formatList.setItemChecked(pixFmt, true);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.setting);

		formatList = (ListView) findViewById(R.id.PixfmtListView);
		okButton = (ImageButton) findViewById(R.id.BtnSettingOK);
		okButton.setOnClickListener(new SettingOkListener(this));
		
		TextView headerView = new TextView(this);
		headerView.setText("Choose a pixel format:");
		headerView.setTextSize(22);
		formatList.addHeaderView(headerView);
		
		formatList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				AppSettings.getFormatNames()));

		formatList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		formatList.setItemsCanFocus(true);
		// Checks the first format as a default. In single-choice mode, selectCurrentFormat then
		// moves the check to the saved row.
		formatList.setItemChecked(1, true);
		selectCurrentFormat(); // use stored value

	}

	@Override
	protected void onResume() {
		// Re-applies the saved format each time the screen returns, discarding any selection that
		// was not confirmed.
		selectCurrentFormat(); // use stored value
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

}
