package com.welvovik.android.screencapservicefree2;

import android.widget.Toast;

final class FreeVersionToastRunnable implements Runnable {
	private final ScreencapService service;

	FreeVersionToastRunnable(ScreencapService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		// The 30 second figure is only text. The actual cutoff comes from service.restartDelay.
		Toast.makeText(service.getApplicationContext(),
				"Free version only supports 30 seconds each time, please download ExampleCast Full",
				Toast.LENGTH_LONG).show();
	}
}
