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
		service.setPlayCounted(false);
		ScreencapService.clearReady(service);

		try {
			final WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			final int orientation = wm.getDefaultDisplay().getOrientation();
			service.controller.setOrientation(orientation);
		} catch (final Exception e) { // just in case
		}
		
		ScreencapService.trackFailure(service, true);

		// -1 marks no framebuffer. rtp stays 0 unless the controller reported init and start returns.
		long framebuffer = -1L;
		long rtp = 0L;
		boolean streamerReady = false;

		try {
			framebuffer = ScreenCapture.getFramebufferInfo();
			if (framebuffer != -1L) {
				final int height = ScreenCapture.getHeight(framebuffer);
				final int width = ScreenCapture.getWidth(framebuffer);
				ScreenCapture.getBitsPerPixel(framebuffer);
				service.videoLib.setEncodeSize(width, height);
				service.videoLib.setPixelFormatForDevice(DeviceDetector.detectDevice(
						Build.MANUFACTURER, Build.MODEL), service.pixelFormat);
				// A host that cannot be resolved leaves streamerReady false, which shuts the
				// controller and stops the service.
				service.controller.start(InetAddress.getByName(service.remoteIp));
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
					rtp = service.videoLib.startEncoding("rtp://"
							+ service.remoteIp + ":5454");
			} catch (final Exception e) {
			}
			ScreencapService.clearVideoLib(service);
			// Only a start result of 1, with neither the time limit nor a stop pending, keeps the
			// service running. Anything else stops it.
			if (rtp == 1L && !service.playCounted && !service.stoppedByUser)
			{
				
			} else {
				// The stop is marked as stopped by the user only when it was neither that nor the
				// time limit, so onDestroy still tells the screen.
				if (!service.stoppedByUser && !service.playCounted) {
					ScreencapService.markStoppedByUser(service);
				}
				service.stopSelf();
			}
		} else {
			if (framebuffer != -1L)
				ScreenCapture.ReleaseObj(framebuffer);
			service.controller.stop();
			service.controller.shutdown();
			service.stopSelf();
		}
	}
}
