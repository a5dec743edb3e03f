/*
 * Drives a full stream to the stub and checks what it sends. Powering on saves the status, IP and
 * device ID, sends a config packet and RTP frames; powering off sends a disconnect and restores
 * the stopped screen. Pressing back while running stops the service and closes the screen, and
 * pressing power with no receiver picked only asks for one. The remaining tests check the exact
 * byte layout of the config and orientation packets, the rounding and scaling of the encode size,
 * and the pixel format chosen for known phones.
 */
package com.welvovik.android.screencapservicefree2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ReceiverStub;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	private ReceiverStub receiver;

	@After
	public void closeReceiver() throws Exception {
		if (receiver != null)
			receiver.close();
	}

	/**
	 * Reads four bytes at the offset as a little-endian int, the way the config packet stores its
	 * sizes.
	 */
	private static int littleEndian(byte[] data, int at) {
		return ByteBuffer.wrap(data, at, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void powerStreamsToThePickedReceiverAndStopsIt() throws Exception {
		receiver = new ReceiverStub(Host.RECEIVER_ID);
		// Saved pixel format 2 goes with the 2 expected at RTP byte 20 below.
		Host.prefs().edit().putInt("PixFmt", 2).commit();
		MainActivity activity = Host.openMain();

		ServiceController<ScreencapService> service = Host.startStreaming(activity, receiver);

		assertEquals(1, Host.prefs().getInt("Status", 0));
		assertEquals("127.0.0.1", Host.prefs().getString("RemoteIP", ""));
		assertEquals(Host.RECEIVER_ID, Host.prefs().getString("DeviceID", ""));
		assertEquals("Starting Service", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		byte[] config = receiver.awaitPacket(0x29, 0);
		// 480 by 800 comes from the scrcap.screen property set in Host.startStreaming; byte 18 is
		// rotation 0.
		assertEquals(480, littleEndian(config, 2));
		assertEquals(800, littleEndian(config, 6));
		assertEquals(1000, littleEndian(config, 10));
		assertEquals(600, littleEndian(config, 14));
		assertEquals(0, config[18]);
		// ByteBuffer reads big-endian by default, so the RTP fields at 12, 16 and 20 are read in
		// network order, unlike the config fields.
		ByteBuffer rtp = ByteBuffer.wrap(receiver.lastRtp());
		assertEquals(280, rtp.getInt(12));
		assertEquals(466, rtp.getInt(16));
		assertEquals(2, rtp.get(20));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOn).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnScan).getVisibility());

		// The click stops the service; the test then destroys it itself so its teardown runs.
		activity.findViewById(R.id.buttonOn).performClick();
		assertEquals(ScreencapService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		// The disconnect arrives on another thread, so this waits up to 5 s.
		assertNotNull(receiver.awaitPacket(0x24, 5000));
		assertEquals("Stopping Service", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		Host.waitUntil(() -> !MainActivity.isBusy(), 5000);
		Host.assertStoppedScreen(activity);
	}

	@Test
	public void backWhileRunningStopsTheServiceAndCloses() throws Exception {
		// A saved Status of 1 makes the main screen open in the running state with no stream
		// behind it.
		Host.prefs().edit().putInt("Status", 1).putString("RemoteIP", "127.0.0.1").putString("DeviceID", Host.RECEIVER_ID).commit();
		MainActivity activity = Host.openMain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOn).getVisibility());

		activity.onBackPressed();

		assertEquals(ScreencapService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// Back clears the saved Status at once, shows the stopping dialog, and the screen finishes
		// later.
		assertEquals(0, Host.prefs().getInt("Status", -1));
		assertEquals("Stopping Service", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		Host.waitUntil(activity::isFinishing, 5000);
	}

	@Test
	public void powerWithNoReceiverPickedAsksForOne() {
		MainActivity activity = Host.openMain();

		activity.findViewById(R.id.buttonOff).performClick();

		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please select a device", shadowOf(message).getMessage().toString());
		// With no receiver picked, no service is started.
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void configAndOrientationPacketsAreLaidOutByteForByte() {
		PacketBuilder.setSizes(992, 558, 450, 800);
		// After 75 29 come four little-endian ints (992 as e0 03 00 00, 558 as 2e 02, 450 as c2
		// 01, 800 as 20 03), then the argument 3 at byte 18, with zeros up to 24 bytes.
		assertArrayEquals(new byte[] { 0x75, 0x29, (byte) 0xe0, 0x03, 0, 0, 0x2e, 0x02, 0, 0, (byte) 0xc2, 0x01, 0, 0,
				0x20, 0x03, 0, 0, 3, 0, 0, 0, 0, 0 }, PacketBuilder.buildConfigPacket(3));
		// After 75 26 come rotation 1 at byte 2 and the count 0x01020304 at bytes 3 to 6 as 04 03
		// 02 01.
		assertArrayEquals(new byte[] { 0x75, 0x26, 1, 0x04, 0x03, 0x02, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0 }, PacketBuilder.buildOrientationPacket(1, 0x01020304));
	}

	/**
	 * Reads a private int field of VideoLib by reflection.
	 */
	private static int field(VideoLib lib, String name) throws Exception {
		Field field = VideoLib.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(lib);
	}

	/**
	 * Builds a config with rotation 0 and reads its four sizes, showing what setEncodeSize handed
	 * to PacketBuilder.
	 */
	private static void assertSizes(int... expected) {
		byte[] config = PacketBuilder.buildConfigPacket(0);
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], littleEndian(config, 2 + 4 * i));
	}

	@Test
	public void encodeSizeIsEvenAndScaledDownAboveTheThreshold() throws Exception {
		VideoLib lib = new VideoLib();

		// Odd sizes are rounded up to even: 301x401 becomes 302x402, and the config lists 302, 402
		// and then the swapped 402, 302.
		lib.setEncodeSize(301, 401);
		assertEquals(302, field(lib, "encWidth"));
		assertEquals(402, field(lib, "encHeight"));
		assertSizes(302, 402, 402, 302);

		// 1281x721 is 183:103; 130000 / (183 * 103) = 6, whose root gives a multiple of 2.
		lib.setEncodeSize(1281, 721);
		assertEquals(366, field(lib, "encWidth"));
		assertEquals(206, field(lib, "encHeight"));
		// The config packet carries sizes of its own here, not the 366x206 encode size.
		assertSizes(916, 516, 412, 732);
	}

	@Test
	public void knownPhonesGetTheirOwnPixelFormat() throws Exception {
		VideoLib lib = new VideoLib();
		// Manufacturer and model are matched without regard to case; HTC with GT-I9000 falls back
		// to the default 3, so both must match, and only the fallback marks the device unknown.
		String[][] phones = { { "Samsung", "GT-I9000", "1" }, { "samsung", "gt-i9100", "1" }, { "HTC", "HTC Desire", "0" },
				{ "HTC", "GT-I9000", "3" }, { "Samsung", "Nexus S", "3" } };
		for (String[] phone : phones) {
			lib.setPixelFormatForDevice(DeviceDetector.detectDevice(phone[0], phone[1]), 3);
			assertEquals(phone[1], Integer.parseInt(phone[2]), field(lib, "PixelFormat"));
			assertEquals(phone[2].equals("3"), DeviceDetector.isUnknownDevice());
		}
	}
}
