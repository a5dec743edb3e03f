/*
 * Static settings shared across the app: the server selection fields, a status flag, the first-run
 * flag and the chosen pixel format. The two reset methods clear the selection, and the format
 * names come from VideoLib.
 */
package com.welvovik.android.screencapservicefree2;

public final class AppSettings {

	public static int status = 0;
	public static String remoteIp = "";
	public static String deviceId = "";
	public static int initialized = 0;

	public static int pendingIndex = -1;
	
	/**
	 * Index into VideoLib.pixelFormatNames; SettingOkListener stores 0..3 here, and
	 * SettingActivity checks list row pixelFormat + 1 because row 0 is a header.
	 */
	public static int pixelFormat = 0;
	
	public static void resetSelection() {
		remoteIp = "";
		deviceId = "";
		pendingIndex = -1;
	}

	/**
	 * Unlike resetSelection, this also resets status. Neither touches pixelFormat or
	 * initialized.
	 */
	public static void resetAll() {
		status = 0;
		remoteIp = "";
		deviceId = "";
		pendingIndex = -1;
	}

	public static String[] getFormatNames() {
		return VideoLib.pixelFormatNames;
	}
	
	public static int getFormatCount() {
		return VideoLib.pixelFormatNames.length;
	}

}
