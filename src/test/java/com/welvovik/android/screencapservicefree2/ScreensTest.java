/*
 * Checks the main and settings screens with no receiver involved. With no saved Initialized flag,
 * the main screen hands off to the settings screen and closes. The menu opens the settings, or is
 * refused while the saved Status marks the service as running. Saving a pixel format stores it
 * and, on the first save only, opens the main screen. List position and stored value differ by one
 * because row 0 is a header: position 2 saves 1, position 4 saves 3, and a saved 2 is shown
 * checked at position 3.
 */
package com.welvovik.android.screencapservicefree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void mainScreenOpensReadyToSearch() {
		MainActivity activity = Host.openMain();

		assertEquals("Search device\n", ((TextView) activity.findViewById(R.id.hintTxt)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnScan).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOff).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buttonOn).getVisibility());
		assertTrue(WelvovikApplication.getInstance().rootGranted);
		// Opening the main screen shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstStartOnAnUnknownDeviceOpensTheSettings() {
		// The activity is built directly, not through Host.openMain, so no Initialized flag is
		// saved.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensTheSettingsWithTheSavedFormatChecked() {
		Host.prefs().edit().putInt("PixFmt", 2).commit();
		MainActivity activity = Host.openMain();
		// The menu must hold the settings item before the click can open it.
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));

		shadowOf(activity).clickMenuItem(Menu.FIRST);

		Intent next = shadowOf(activity).getNextStartedActivity();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
		// Five rows: the header plus four formats.
		assertEquals(5, setting.formatList.getCount());
		assertEquals("Choose a pixel format:", ((TextView) setting.formatList.getAdapter().getView(0, null, setting.formatList)).getText().toString());
		assertEquals("3. ARGB", setting.formatList.getItemAtPosition(3));
		assertEquals(3, setting.formatList.getCheckedItemPosition());
	}

	@Test
	public void menuRefusesWhileTheServiceRuns() {
		// Status 1, together with a saved IP and device ID, makes the main screen treat the
		// service as running.
		Host.prefs().edit().putInt("Status", 1).putString("RemoteIP", "127.0.0.1").putString("DeviceID", Host.RECEIVER_ID).commit();
		MainActivity activity = Host.openMain();

		shadowOf(activity).clickMenuItem(Menu.FIRST);

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Can't adjust setting while service is running", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstSaveStoresTheFormatAndOpensTheMainScreen() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Position 2 is stored as PixFmt 1; as this is the first save, Initialized is set and the
		// main screen is opened.
		setting.formatList.setItemChecked(2, true);

		setting.findViewById(R.id.BtnSettingOK).performClick();

		assertEquals(1, Host.prefs().getInt("PixFmt", -1));
		assertEquals(1, Host.prefs().getInt("Initialized", 0));
		assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void laterSaveOnlyCloses() {
		// With Initialized already saved, OK stores the format and only finishes the screen.
		Host.prefs().edit().putInt("Initialized", 1).commit();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.formatList.setItemChecked(4, true);

		setting.findViewById(R.id.BtnSettingOK).performClick();

		assertEquals(3, Host.prefs().getInt("PixFmt", -1));
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void okWithoutAFormatAsksForOneAndSavesNothing() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// With no row checked, OK only shows a prompt.
		setting.formatList.clearChoices();

		setting.findViewById(R.id.BtnSettingOK).performClick();

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please choose a pixel format!", shadowOf(prompt).getMessage().toString());
		assertFalse(Host.prefs().contains("PixFmt"));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's dismissal, which is posted to the main looper, run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		assertFalse(setting.isFinishing());
	}
}
