package com.welvovik.android.screencapservicefree2;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class CaptureStartRunnable implements Runnable {
	private final ScreencapService service;
	
	CaptureStartRunnable(ScreencapService service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		service.setStopping(false);
		service.enableOrientationDetection();

		try {
			final WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			final int orientation = wm.getDefaultDisplay().getOrientation();
			service.discovery.setOrientation(orientation);
		} catch (final Exception e) { // just in case
		}
		
		service.enableRTPOnDemand(true);

		// -1 marks no framebuffer. rtp stays 0 unless RTP is enabled and start succeeds.
		long framebuffer = -1L;
		long rtp = 0L;
		boolean streamerReady = false;

		try {
			framebuffer = ScreenCapture.getFramebufferInfo();
			if (framebuffer != -1L) {
				final int height = ScreenCapture.getHeight(framebuffer);
				final int width = ScreenCapture.getWidth(framebuffer);
				ScreenCapture.getBitsPerPixel(framebuffer);
				service.streamer.setResolution(width, height);
				service.streamer.setDevice(DeviceDetector.detectDevice(
						Build.MANUFACTURER, Build.MODEL), service.port);
				// A host that cannot be resolved leaves streamerReady false, which shuts discovery
				// and stops the service.
				service.discovery.setServerAddress(InetAddress.getByName(service.hostAddress));
				streamerReady = true;
			}
		} catch (final UnknownHostException e) {
		} catch (final Exception e) {
		}
		if (streamerReady && framebuffer != -1L) {
			ScreenCapture.ReleaseObj(framebuffer);
			try {
				// Polls every 5 ms with no timeout. An interrupt ends the wait and streaming is
				// tried anyway.
				while (!service.ready) {
					Thread.sleep(5L);
				}
			} catch (final InterruptedException e) {
			}
			try {
				if (service.rtpEnabled)
					rtp = service.streamer.start("rtp://"
							+ service.hostAddress + ":5454");
			} catch (final Exception e) {
			}
			service.afterStreamStart();
			// Only a start result of 1, with no restart or stop pending, keeps the service
			// running. Anything else stops it.
			if (rtp == 1L && !service.restarting && !service.stopRequested)
			{
				
			} else {
				// The stop timer is disabled only when this stop was neither requested nor part of
				// a restart.
				if (!service.stopRequested && !service.restarting) {
					service.disableStopTimer();
				}
				service.stopSelf();
			}
		} else {
			service.discovery.stop();
			service.discovery.close();
			service.stopSelf();
		}
	}
}
