/*
 * Checks device discovery end to end and in parts. A scan broadcasts to the stub, lists each
 * receiver that replies, and shows the picked one on the main screen. With no reply it says "Not
 * found!", and Cancel closes the device list. ServerDiscovery's reply filter and
 * PacketBuilder.bytesToHex are also tested with replies built by hand.
 */
package com.welvovik.android.screencapservicefree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ReceiverStub;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private ReceiverStub receiver;

	@After
	public void closeReceiver() throws Exception {
		// receiver stays null in the tests that run without a stub.
		if (receiver != null)
			receiver.close();
	}

	private static MainActivity scan() throws InterruptedException {
		// Pointing Wi-Fi at this machine lets the scan's broadcast reach the stub's discovery
		// port.
		Host.pointWifiAtThisMachine();
		MainActivity activity = Host.openMain();
		activity.findViewById(R.id.btnScan).performClick();
		ProgressDialog searching = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Searching for devices", shadowOf(searching).getTitle().toString());
		// The scan ends once its progress dialog closes and the main screen is no longer busy.
		Host.waitUntil(() -> !searching.isShowing() && !MainActivity.isBusy(), 10000);
		return activity;
	}

	@Test
	public void scanListsTheReceiverAndPickingItShowsIt() throws Exception {
		receiver = new ReceiverStub(Host.RECEIVER_ID);
		MainActivity activity = scan();

		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device list", shadowOf(list).getTitle().toString());
		assertEquals(1, list.getListView().getCount());
		// The stub's id bytes ab 12 are listed in upper case with the sender's address.
		assertEquals("ID: AB12 (IP:127.0.0.1)", list.getListView().getItemAtPosition(0).toString());
		shadowOf(list.getListView()).performItemClick(0);
		Host.waitUntil(() -> !list.isShowing(), 2000);

		TextView shown = activity.findViewById(R.id.inputTxt);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals("ID: AB12\nIP: 127.0.0.1", shown.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.hintTxt).getVisibility());
	}

	@Test
	public void scanWithNoReceiverSaysNotFound() throws Exception {
		// No stub is listening, so the broadcast gets no reply.
		MainActivity activity = scan();

		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not found!", shadowOf(message).getMessage().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hintTxt).getVisibility());
	}

	@Test
	public void cancelClosesTheDeviceList() {
		MainActivity activity = Host.openMain();
		// The device list is filled by hand, so the dialog is shown without a scan.
		activity.devices = new java.util.ArrayList<>();
		activity.devices.add(new DiscoveredServer(activity.discovery, InetAddress.getLoopbackAddress(), Host.RECEIVER_ID));
		MainActivity.showDeviceListDialog(activity, activity.devices);

		activity.deviceDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertFalse(activity.deviceDialog.isShowing());
		assertEquals(View.GONE, activity.findViewById(R.id.inputTxt).getVisibility());
	}

	/**
	 * Builds a reply with three given header bytes and a given length; bytes 3 and 4 always hold
	 * 0a ff as the id.
	 */
	private static byte[] reply(int first, int second, int third, int length) {
		byte[] data = new byte[length];
		data[0] = (byte) first;
		data[1] = (byte) second;
		data[2] = (byte) third;
		data[3] = 0x0a;
		data[4] = (byte) 0xff;
		return data;
	}

	@Test
	public void onlyOneProperReplyAnAddressIsListed() throws Exception {
		ServerDiscovery discovery = new ServerDiscovery();
		InetAddress first = InetAddress.getByName("127.0.0.2");
		discovery.start(InetAddress.getLoopbackAddress());
		try {
			// Replies count only once the looper thread has moved discovery into its Discovery state.
			Host.waitUntil(() -> {
				discovery.ReportDataReceived(first, 36600, reply(0x74, 0x28, 2, 24), 24);
				return discovery.getDevices().size() == 1;
			}, 5000);
			// Each of these is rejected: header 75 instead of 74, a length of 23 instead of 24,
			// and type 1 instead of 2.
			discovery.ReportDataReceived(InetAddress.getByName("127.0.0.3"), 36600, reply(0x75, 0x28, 2, 24), 24);
			discovery.ReportDataReceived(InetAddress.getByName("127.0.0.4"), 36600, reply(0x74, 0x28, 2, 23), 23);
			discovery.ReportDataReceived(InetAddress.getByName("127.0.0.5"), 36600, reply(0x74, 0x28, 1, 24), 24);
			byte[] second = reply(0x74, 0x28, 2, 24);
			second[3] = 0x11;
			// A second proper reply from the first address, carrying a different id, adds no
			// second entry and keeps the first name.
			discovery.ReportDataReceived(first, 36600, second, 24);

			assertEquals(1, discovery.getDevices().size());
			DiscoveredServer server = (DiscoveredServer) discovery.getDevices().get(0);
			assertEquals(first, server.address);
			// The name is the hex of reply bytes 3 and 4.
			assertEquals("0aff", server.name);
		} finally {
			discovery.stop();
		}
	}

	@Test
	public void bytesToHexReadsTheIdBytes() {
		// The id bytes are read only from a 24-byte reply; the same header in 23 bytes, or null,
		// gives an empty string.
		assertEquals("0aff", PacketBuilder.bytesToHex(reply(0x74, 0x28, 2, 24)));
		assertEquals("", PacketBuilder.bytesToHex(reply(0x74, 0x28, 2, 23)));
		assertEquals("", PacketBuilder.bytesToHex(null));
	}
}
