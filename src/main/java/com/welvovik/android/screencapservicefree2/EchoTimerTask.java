/*
 * Timer task that ServiceController schedules at delay 0 and then every 5000 ms while it waits for
 * the server's echo. Each run resends the config packet and counts one missed reply.
 */
package com.welvovik.android.screencapservicefree2;

import java.util.TimerTask;

final class EchoTimerTask extends TimerTask {
	final ServiceController controller;

	EchoTimerTask(ServiceController controller) {
        super();
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.tcpClient.send(PacketBuilder.buildConfigPacket(controller.orientation));
		controller.noResponseCount++;
		// The count is reset to 0 when the timer starts, so it reaches 2 on the run about 5
		// seconds later. That run alone posts ServerNoResponse, provided the controller is still
		// in Start, and cancels the timer.
		if ((controller.noResponseCount == 2) && controller.state.equals(ServiceState.Start)) {
			ServiceStatus status = new ServiceStatus(controller, ServiceState.Start, ServiceEvent.ServerNoResponse);
			controller.postEvent(status);
			controller.stopEchoTimer();
		}
	}
}
