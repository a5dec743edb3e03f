package com.welvovik.android.screencapservicefree2;

/**
 * Process-wide static state. pixelFormat indexes VideoLib.pixelFormatNames, 0..3.
 */
public final class AppSettings {

	public static int selectedIndex = 0;
	public static String selectedName = "";
	public static String selectedFormat = "";
	public static int initialized = 0;

	public static int pendingIndex = -1;
	
	public static int pixelFormat = 0;
	
	public static void resetSelection() {
		selectedName = "";
		selectedFormat = "";
		pendingIndex = -1;
	}

	/**
	 * Unlike resetSelection, this also resets selectedIndex. Neither touches pixelFormat or
	 * initialized.
	 */
	public static void resetAll() {
		selectedIndex = 0;
		selectedName = "";
		selectedFormat = "";
		pendingIndex = -1;
	}

	public static String[] getFormatNames() {
		return VideoLib.pixelFormatNames;
	}
	
	public static int getFormatCount() {
		return VideoLib.pixelFormatNames.length;
	}

}
