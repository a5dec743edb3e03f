package com.welvovik.android.screencapservicefree2;

final class AlarmTickRunnable implements Runnable {
	private final ScreencapService.AlarmReceiver receiver;

	AlarmTickRunnable(ScreencapService.AlarmReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		// Every tick is counted, before the limit check.
		ScreencapService.trackFailure(receiver.service, false);
		// Once the count reaches the limit the stream stops. Before that, each tick pings the
		// receiver when the controller is present.
		if (receiver.service.failCount >= receiver.service.restartDelay) {
			receiver.service.setPlayCounted(true);
			try {
				receiver.service.videoLib.stopEncoding();
				receiver.service.stopSelf();
			} catch (final Exception e) {
			}
		} else {
			if (receiver.service.controller != null) {
				receiver.service.controller.checkConnection();
			}
		}
	}
}
