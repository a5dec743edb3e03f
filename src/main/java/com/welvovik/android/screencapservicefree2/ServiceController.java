/*
 * Drives one connection to a screen-capture server through the states Init, Start, Started and
 * Stopped. start launches a looper thread whose handler receives every ServiceStatus passed to
 * postEvent, so state transitions run on that thread; TCP replies and the echo timer only post
 * events. In Start the controller sends the config packet and waits for an echo reply, and
 * EchoTimerTask resends it. In Started, checkConnection sends status packets and counts replies
 * that don't arrive. Results go to the IServiceManagerReport given at construction.
 */
package com.welvovik.android.screencapservicefree2;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;

public class ServiceController implements TCPClient.ITCPClientReport {
	/**
	 * Set on the looper thread by ServiceLooperTask and cleared by shutdown; while it is null,
	 * postEvent drops events.
	 */
	Handler handler;

	/**
	 * Created on the first Init event and released by stop; EchoTimerTask also sends through it.
	 */
	TCPClient tcpClient;

	private Thread thread = null;

	ServiceState state = ServiceState.Init;
	InetAddress serverAddress = null;
	private IServiceManagerReport managerReport = null;

	private Timer echoTimer = null;
	/**
	 * Config resends made by EchoTimerTask since handleStartEvent last reset the count.
	 */
	int noResponseCount = 0;

	/**
	 * Status packets sent without a 0x25 reply since the last reset; checkConnection declares the
	 * network lost when this reaches 3.
	 */
	private int failureCount = 0;
	int orientation = 0;
	/**
	 * Rises with each accepted orientation update; neither start nor stop resets it.
	 */
	private int updateCount = 0;

	public ServiceController(IServiceManagerReport mgr) {
		managerReport = mgr;

	}

	private Runnable looperTask = new ServiceLooperTask(this);

	// runs on the looper thread and dispatches posted status events by state
	static void handleServiceMessage(ServiceController controller, Message msg) {
		switch (msg.arg1) {
		case 3:
			ServiceStatus status = (ServiceStatus) msg.obj;
			switch (status.state) {
			// Init opens the TCP connection and its reader only if there is no client yet, then
			// moves straight into Start. If the connection fails, send does nothing because the
			// client has no output stream, and the queued NetworkLost event is handled next.
			case Init: {
				controller.setState(ServiceState.Init);
				if (controller.tcpClient == null) {
					controller.tcpClient = new TCPClient(controller.serverAddress.getHostAddress(), controller);
					controller.tcpClient.startReading();
				}
				controller.handleStartEvent(new ServiceStatus(controller, ServiceState.Start, ServiceEvent.None));
			}
				break;
			// A posted Start event is acted on only while still in Start, so a late echo or
			// no-response event is dropped after the state has moved on.
			case Start:
				if (controller.state.equals(ServiceState.Start))
					controller.handleStartEvent(status);
				break;
			case Started:
				controller.handleStartedEvent(status);
				break;
			default:
				break;
			}
		default:
			break;
		}
	}

	/**
	 * The None event begins the handshake: it sends config, resets the miss count and runs
	 * EchoTimerTask at once and then every 5000 ms. EchoReceived stops the timer and moves to
	 * Started with Init; ServerNoResponse stops the timer and moves to Started with ServerStopped.
	 */
	private void handleStartEvent(ServiceStatus status) {
		setState(ServiceState.Start);
		if (status.event.equals(ServiceEvent.None)) {
			tcpClient.send(PacketBuilder.buildConfigPacket(orientation));
			noResponseCount = 0;

			echoTimer = new Timer();
			echoTimer.schedule(new EchoTimerTask(this), 0, 5000);

		} else if (status.event.equals(ServiceEvent.EchoReceived)) {
			stopEchoTimer();
			handleStartedEvent(new ServiceStatus(this, ServiceState.Started, ServiceEvent.Init));

		} else if (status.event.equals(ServiceEvent.ServerNoResponse)) {
			stopEchoTimer();
			handleStartedEvent(new ServiceStatus(this, ServiceState.Started, ServiceEvent.ServerStopped));
		}
	}

	private void setState(ServiceState newState) {
		if (!state.equals(newState)) {
			state = newState;
		}
	}

	/**
	 * Locks the same monitor as the synchronized methods, so increments from checkConnection and
	 * resets from reply handling don't interleave.
	 */
	private void updateFailureCount(boolean reset) {
		synchronized (this) {
			if (reset)
				failureCount = 0;
			else
				failureCount++;

		}
	}

	/**
	 * Init calls onServiceInit, clears the failure count and then calls onServiceReady.
	 * NetworkLost calls onServiceCleanup before onServiceStopped, while ServerStopped calls
	 * onServiceStopped only. Both of those end in Stopped, after which postEvent drops events.
	 */
	private void handleStartedEvent(ServiceStatus status) {
		setState(ServiceState.Started);

		if (status.event.equals(ServiceEvent.Init)) {
			if (managerReport != null)
				managerReport.onServiceInit();
			updateFailureCount(true);
			if (managerReport != null)
				managerReport.onServiceReady();

		} else if (status.event.equals(ServiceEvent.NetworkLost)) {

			cleanupManager();

			if (managerReport != null)
				managerReport.onServiceStopped();

			setState(ServiceState.Stopped);

		} else if (status.event.equals(ServiceEvent.ServerStopped)) {
			if (managerReport != null)
				managerReport.onServiceStopped();

			setState(ServiceState.Stopped);
		}
	}

	final void postEvent(ServiceStatus status) {
		// arg1 3 selects the status branch in handleServiceMessage, and what 5 lets shutdown
		// remove pending events with removeMessages(5). Send errors are swallowed.
		if (!state.equals(ServiceState.Stopped)) {
			Message msg;
			msg = Message.obtain();
			msg.arg1 = 3;
			msg.obj = status;
			msg.what = 5;
			try {
				if (handler != null)
					handler.sendMessage(msg);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Called from both the timer thread and the looper thread, hence synchronized. cancel prevents
	 * further runs, even when called from inside the running task.
	 */
	final synchronized void stopEchoTimer() {
		if (echoTimer != null) {
			echoTimer.cancel();
			echoTimer.purge();
			echoTimer = null;
		}
	}

	private void cleanupManager() {

		if (managerReport != null)
			managerReport.onServiceCleanup();

	}

	/**
	 * In Started, reply type 0x25 answers a status packet and clears failures, and type 0x24 posts
	 * ServerStopped. In Start, type 0x28 with byte 2 equal to 1 is the echo to the config packet.
	 * Replies in any other state are ignored.
	 */
	@Override
	public void ReportDataArrival(byte[] data, int count) {
		if (PacketBuilder.isReplyPacket(data, count)) {
			if (state.equals(ServiceState.Started)) {
				if (data[1] == 0x25)
					updateFailureCount(true); // received status
				else if (data[1] == 0x24)
					postEvent(new ServiceStatus(this, ServiceState.Started, ServiceEvent.ServerStopped));

			} else if ((state.equals(ServiceState.Start)) && (data[1] == 0x28)) {
				if (data[2] == 0x01)
					postEvent(new ServiceStatus(this, ServiceState.Start, ServiceEvent.EchoReceived));
			}
		}
	}

	/**
	 * Posted as a Started event, this ends in Stopped through handleStartedEvent whatever the
	 * current state is.
	 */
	@Override
	public void ReportInitFailed() {
		postEvent(new ServiceStatus(this, ServiceState.Started, ServiceEvent.NetworkLost));
	}

	@Override
	public void ReportNetworkLost() {
		postEvent(new ServiceStatus(this, ServiceState.Started, ServiceEvent.NetworkLost));
	}

	/**
	 * Sends the disconnect packet only when fully Started, then switches to Stopped so postEvent
	 * drops later events. Each stream is closed in its own try so that one failure doesn't skip
	 * the rest. Clearing tcpClient makes the next Init event build a new client. This method
	 * neither quits the looper nor stops the echo timer.
	 */
	public final  void stop() {
		if (state.equals(ServiceState.Started))
			tcpClient.send(PacketBuilder.buildDisconnectPacket());

		setState(ServiceState.Stopped);
		if (tcpClient != null) {
			// close the connection and stop its reader thread
			TCPClient client = tcpClient;
			try {
				client.input.close();
				client.input = null;
			} catch (Exception ex) {
			}
			try {
				client.output.close();
				client.output = null;
			} catch (Exception ex) {
			}
			try {
				if (client.socket != null) {
					client.socket.close();
					client.socket = null;
				}
			} catch (IOException e) {
			}
			client.connected = false;
			if (client.readerThread != null && client.readerThread.isAlive())
				client.readerThread.interrupt();
			client.readerThread = null;
			tcpClient = null;
		}
	}

	public final void setOrientation(int newOrientation) {
		orientation = newOrientation;
	}

	/**
	 * A second start first shuts down the earlier looper thread. The new thread's
	 * ServiceLooperTask posts the first Init event.
	 */
	public final void start(InetAddress svrAddress) {
		if (thread != null)
			shutdown();

		updateFailureCount(true);

		setState(ServiceState.Init);
		serverAddress = svrAddress;
		thread = new Thread(looperTask);
		thread.start();

	}

	/**
	 * Runs the cleanup callback, stops the echo timer, drops pending status events, quits the
	 * looper so that Looper.loop returns, and interrupts the thread. tcpClient is left open; only
	 * stop closes it.
	 */
	public final void shutdown() {
		cleanupManager();

		stopEchoTimer();

		try {
			if (handler != null) {
				handler.removeMessages(5);
				handler.getLooper().quit();
				handler = null;
			}
		} catch (Exception e) {
		}

		if (thread != null && thread.isAlive())
			thread.interrupt();
		thread = null;
	}

	final public synchronized void updateOrientation(int newOrientation) {

		// Only in Started and only for rotations 0..3. updateCount rises once per update and is
		// written into the packet.
		if (state.equals(ServiceState.Started)) {
			if (PacketBuilder.isValidOrientation(newOrientation)) {
				orientation = newOrientation;
				updateCount++;
				byte[] packet = PacketBuilder.buildOrientationPacket(orientation, updateCount);
				tcpClient.send(packet);
			}
		}
	}

	/**
	 * Each call made in Started first counts a failure. With no replies, the first two calls send
	 * status packets and the third, at count 3, posts NetworkLost and runs cleanup. A 0x25 reply
	 * in between resets the count to 0.
	 */
	final public synchronized void checkConnection() {

		if (state.equals(ServiceState.Started)) {

			updateFailureCount(false);
			if ((failureCount >= 3) && state.equals(ServiceState.Started)) {
				postEvent(new ServiceStatus(this, ServiceState.Started, ServiceEvent.NetworkLost));
				cleanupManager();

			} else if ((failureCount < 3) && state.equals(ServiceState.Started)) {
				tcpClient.send(PacketBuilder.buildStatusPacket());

			}
		}
	}

	/**
	 * Callbacks from handleStartedEvent run on the looper thread; onServiceCleanup also runs on
	 * whatever thread calls shutdown or checkConnection.
	 */
	public interface IServiceManagerReport {

		void onServiceInit();
		void onServiceReady();
		void onServiceStopped();
		void onServiceCleanup();

	}
}
