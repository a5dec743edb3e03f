package com.welvovik.android.screencapservicefree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ReceiverStub;

/** What the phone and the user do for the app in these tests. */
final class Host {
	static final String RECEIVER_ID = "ab12";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("WelvovikPrefs", Context.MODE_PRIVATE);
	}

	/** Runs what the app's threads post to the main thread until done holds. */
	static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The Wi-Fi's address and netmask, as Android stores them, put the broadcast on this machine. */
	static void pointWifiAtThisMachine() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Opens the main screen after the first start's settings were saved. */
	static MainActivity openMain() {
		prefs().edit().putInt("Initialized", 1).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The service's status is cleared and the screen offers power-off and scan again. */
	static void assertStoppedScreen(MainActivity activity) {
		assertEquals(0, prefs().getInt("Status", -1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOff).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buttonOn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnScan).getVisibility());
	}

	/**
	 * With the receiver picked from the list, presses power and builds the service that the app
	 * started, then waits for the stream to reach the receiver and the start dialog to close.
	 */
	static org.robolectric.android.controller.ServiceController<ScreencapService> startStreaming(
			MainActivity activity, ReceiverStub receiver) throws InterruptedException {
		System.setProperty("scrcap.screen", "480x800x32");
		AppSettings.deviceId = RECEIVER_ID;
		AppSettings.remoteIp = "127.0.0.1";
		activity.findViewById(R.id.buttonOff).performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		org.robolectric.android.controller.ServiceController<ScreencapService> service =
				Robolectric.buildService(ScreencapService.class, started).create();
		waitUntil(() -> receiver.rtpPackets() > 0 && !MainActivity.isBusy(), 15000);
		return service;
	}
}
