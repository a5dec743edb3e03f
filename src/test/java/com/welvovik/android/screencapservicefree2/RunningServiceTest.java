/*
 * Runs the streaming service and its controller against a local ReceiverStub and checks each way a
 * run can end: the free-version alarm, the receiver's own stop packet, unanswered echo or status
 * checks, and a failed TCP read. Other tests cover the rotation packets, a repeated echo and the
 * cap on the free play counter. Each test gets a fresh stub and a main screen whose first-start
 * settings are already saved.
 */
package com.welvovik.android.screencapservicefree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.ReceiverStub;

@RunWith(RobolectricTestRunner.class)
public class RunningServiceTest {
	private ReceiverStub receiver;
	private MainActivity activity;

	@Before
	public void openReceiverAndMainScreen() throws Exception {
		receiver = new ReceiverStub(Host.RECEIVER_ID);
		activity = Host.openMain();
	}

	/**
	 * The stub holds fixed local ports, so it is closed after every test to let the next test's
	 * stub bind them again.
	 */
	@After
	public void closeReceiver() throws Exception {
		receiver.close();
	}

	/**
	 * Checks the same stopped screen as Host, and also that the search hint is shown again.
	 */
	private void assertStoppedScreen() {
		Host.assertStoppedScreen(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hintTxt).getVisibility());
	}

	@Test
	public void freeRunEndsAtTheSecondAlarmTick() throws Exception {
		org.robolectric.android.controller.ServiceController<ScreencapService> service = Host.startStreaming(activity, receiver);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) service.get().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The service's alarm repeats every 30 s, matching the 30-second free limit in the toast
		// checked below.
		assertEquals(30000, alarm.getIntervalMs());

		// After the first tick the receiver has seen exactly one status request (0x28), and the
		// service is still running.
		alarms.fireAlarm(alarm);
		Host.waitUntil(() -> receiver.packets(0x28).size() == 1, 5000);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// The second tick is the one that makes the service stop itself.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);
		// Under Robolectric, stopSelf only records the stop, so the test runs the service's
		// teardown itself by destroying it.
		service.destroy();

		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Service is Stopped".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Free version only supports 30 seconds each time"));
		// The free run counts as one play.
		assertEquals(1, Host.prefs().getInt("UserPlayTimes", 0));
		// With 0 ms, awaitPacket does not wait: its end time is already reached, so the disconnect
		// (0x24) must have arrived during teardown.
		assertNotNull(receiver.awaitPacket(0x24, 0));
		assertStoppedScreen();
	}

	@Test
	public void receiverThatStopsEndsTheServiceSilently() throws Exception {
		org.robolectric.android.controller.ServiceController<ScreencapService> service = Host.startStreaming(activity, receiver);
		// The number of dialogs is taken before the stop, so the test can prove that no new dialog
		// appears.
		int dialogs = ShadowDialog.getShownDialogs().size();

		// Sends 74 24 on the phone's TCP connection.
		receiver.sendStop();
		Host.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);
		service.destroy();

		// The screen update is posted to the main thread, so the test waits for the power-on
		// button to be hidden before checking.
		Host.waitUntil(() -> activity.findViewById(R.id.buttonOn).getVisibility() == View.GONE, 5000);
		assertStoppedScreen();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// A stop from the receiver neither counts a play nor sends a disconnect back.
		assertFalse(Host.prefs().contains("UserPlayTimes"));
		assertTrue(receiver.packets(0x24).isEmpty());
	}

	@Test
	public void rotationIsSentWithARisingCount() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the sensor manager before streaming starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		org.robolectric.android.controller.ServiceController<ScreencapService> service = Host.startStreaming(activity, receiver);
		WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

		// Pairs display rotation 1 with gravity along x and rotation 2 with gravity along -y; the
		// timestamps 1 and 2 keep the two events apart.
		float[][] tilts = { { 9.8f, 0, 0 }, { 0, -9.8f, 0 } };
		for (int rotation = 1; rotation <= 2; rotation++) {
			shadowOf(window.getDefaultDisplay()).setRotation(rotation);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, tilts[rotation - 1]).setTimestamp(rotation).build());
		}

		Host.waitUntil(() -> receiver.packets(0x26).size() == 2, 5000);
		List<byte[]> sent = receiver.packets(0x26);
		// In each rotation packet, byte 2 is the rotation and byte 3 is the low byte of the
		// little-endian count, so packet i carries i + 1 in both: 1,1 then 2,2.
		for (int i = 0; i < 2; i++) {
			assertEquals(i + 1, sent.get(i)[2]);
			assertEquals(i + 1, sent.get(i)[3]);
		}
		service.destroy();
	}

	@Test
	public void echoTimeoutStopsTheControllerAtTheSecondTimerRun() throws Exception {
		receiver.answerEcho = false;
		// The controller runs here with no report listener and talks to the stub over loopback.
		ServiceController controller = new ServiceController(null);
		controller.start(InetAddress.getLoopbackAddress());
		try {
			// The test expects 2 s to fall after the first unanswered echo check and before the
			// second.
			Thread.sleep(2000);
			assertEquals(ServiceState.Start, controller.state);
			assertEquals(1, controller.noResponseCount);
			Host.waitUntil(() -> controller.state == ServiceState.Stopped, 8000);
			assertEquals(2, controller.noResponseCount);
		} finally {
			// Stopping and shutting down in finally ends the controller's threads even when an
			// assertion fails.
			controller.stop();
			controller.shutdown();
		}
	}

	@Test
	public void thirdUnansweredCheckLosesTheReceiverAndLaterEventsAreDropped() throws Exception {
		// The stub records status requests but never answers them; the one reply below is fed in
		// by hand.
		receiver.answerStatus = false;
		ServiceController controller = new ServiceController(null);
		controller.start(InetAddress.getLoopbackAddress());
		try {
			Host.waitUntil(() -> controller.state == ServiceState.Started, 5000);
			controller.checkConnection();
			controller.checkConnection();
			// A 24-byte 74 25 packet is the status reply the stub would send; it resets the count
			// of unanswered checks.
			byte[] statusReply = new byte[24];
			statusReply[0] = 0x74;
			statusReply[1] = 0x25;
			controller.ReportDataArrival(statusReply, 24);
			// Checks 1 and 2 go unanswered, the reply resets the count, checks 3 and 4 go
			// unanswered again, so four requests are sent and the controller is still Started.
			controller.checkConnection();
			controller.checkConnection();
			Host.waitUntil(() -> receiver.packets(0x28).size() == 4, 5000);
			assertEquals(ServiceState.Started, controller.state);

			// This fifth check is the third one unanswered since the reset, and it ends the
			// controller.
			controller.checkConnection();
			Host.waitUntil(() -> controller.state == ServiceState.Stopped, 5000);
			// An Init event posted after the stop is dropped: the state stays Stopped and no fifth
			// status request goes out.
			controller.postEvent(new ServiceStatus(controller, ServiceState.Started, ServiceEvent.Init));
			Thread.sleep(300);
			assertEquals(ServiceState.Stopped, controller.state);
			assertEquals(4, receiver.packets(0x28).size());
		} finally {
			controller.stop();
			controller.shutdown();
		}
	}

	@Test
	public void readThatFailsReportsTheLossOnceAndEndsTheReader() throws Exception {
		// A one-element array lets the anonymous listener count the losses it is told about.
		int[] lost = new int[1];
		TCPClient client = new TCPClient("127.0.0.1", new TCPClient.ITCPClientReport() {
			public void ReportDataArrival(byte[] data, int count) { }
			public void ReportInitFailed() { }
			public void ReportNetworkLost() { lost[0]++; }
		});
		client.startReading();
		// Closing the socket under the blocked reader makes its read fail.
		client.socket.close();

		// The join is bounded, so a reader thread that never ends fails the test instead of
		// hanging it.
		client.readerThread.join(2000);
		assertFalse(client.readerThread.isAlive());
		assertEquals(1, lost[0]);
	}

	@Test
	public void secondEchoPostedInStartDoesNotReadyTheServiceAgain() {
		int[] calls = new int[2];
		ServiceController controller = new ServiceController(new ServiceController.IServiceManagerReport() {
			public void onServiceInit() { calls[0]++; }
			public void onServiceReady() { calls[1]++; }
			public void onServiceStopped() { }
			public void onServiceCleanup() { }
		});
		// handleServiceMessage is called directly with the state already Start, so no network or
		// looper thread is involved.
		controller.state = ServiceState.Start;
		for (int i = 0; i < 2; i++) {
			Message msg = Message.obtain();
			msg.arg1 = 3;
			msg.obj = new ServiceStatus(controller, ServiceState.Start, ServiceEvent.EchoReceived);
			ServiceController.handleServiceMessage(controller, msg);
		}

		// The first echo moves the controller to Started and calls init and ready once each; the
		// second echo must call neither again.
		assertEquals(ServiceState.Started, controller.state);
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
	}

	@Test
	public void countOfFreeRunsStopsAtTen() {
		// The stored play count is already 10 before a counted run ends.
		Host.prefs().edit().putInt("UserPlayTimes", 10).commit();
		org.robolectric.android.controller.ServiceController<ScreencapService> service =
				Robolectric.buildService(ScreencapService.class).create();
		service.get().setPlayCounted(true);

		service.destroy();

		// Destroying a counted service does not raise the count past 10.
		assertEquals(10, Host.prefs().getInt("UserPlayTimes", 0));
	}
}
