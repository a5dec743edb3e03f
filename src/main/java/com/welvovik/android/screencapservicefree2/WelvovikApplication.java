/*
 * Holds process-wide state on the Application object; onCreate stores the instance so getInstance
 * returns it, and getInstance gives null before that.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.Application;

public class WelvovikApplication extends Application {
	public long lastTimestamp = -1;
	public int maxWidth = 500;
	public int maxHeight = 300;
	public int bitsPerPixel = 32;
	public boolean initialized = false;
	/**
	 * Set by MainActivity.onCreate after it checks access to the framebuffer device.
	 */
	public boolean rootGranted = false;
	
	private static WelvovikApplication instance;
	
	public static WelvovikApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		this.initialized = true;
		instance = this;
		super.onCreate();
	}
}
