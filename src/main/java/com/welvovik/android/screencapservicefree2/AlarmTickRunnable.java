package com.welvovik.android.screencapservicefree2;

final class AlarmTickRunnable implements Runnable {
	private final ScreencapService.AlarmReceiver receiver;

	AlarmTickRunnable(ScreencapService.AlarmReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		// RTP on demand is turned off on every tick, before the limit check.
		receiver.service.enableRTPOnDemand(false);
		// Once elapsed reaches limit the stream stops. Before that, each tick pings discovery when
		// present.
		if (receiver.service.elapsed >= receiver.service.limit) {
			receiver.service.setStopping(true);
			try {
				receiver.service.streamer.stop();
				receiver.service.finishCapture();
			} catch (final Exception e) {
			}
		} else {
			if (receiver.service.discovery != null) {
				receiver.service.discovery.ping();
			}
		}
	}
}
