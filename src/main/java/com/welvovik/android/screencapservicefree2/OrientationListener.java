/*
 * Watches sensor orientation at the normal rate but acts only when the display's reported rotation
 * changes. It then passes the new rotation to the service's controller, if one exists.
 */
package com.welvovik.android.screencapservicefree2;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

final class OrientationListener extends OrientationEventListener {
	private final ScreencapService service;
	/**
	 * This starts at 0, so an initial rotation of 0 sends nothing. Only a change to another
	 * rotation is forwarded.
	 */
	int lastOrientation = 0;

	public OrientationListener(ScreencapService service, final Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.service = service;
	}

	@Override
	public final void onOrientationChanged(final int orientation) {
		int rotation;
		final WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		rotation = wm.getDefaultDisplay().getOrientation();
		if (rotation != lastOrientation) {
			lastOrientation = rotation;
			if (service.controller != null) {
				service.controller.updateOrientation(rotation);
			}
		}
	}
}
