/*
 * Maps a manufacturer and model pair, compared case-insensitively, to a DeviceType. It remembers
 * the result so that isUnknownDevice can report it later without arguments.
 */
package com.welvovik.android.screencapservicefree2;

public final class DeviceDetector {
	private static DeviceType lastDetectedDevice = DeviceType.UnKnownDevice;
	
	public static DeviceType detectDevice(final String brand, final String product) {
		DeviceType retVal = DeviceType.UnKnownDevice;
		// A null brand throws here. A null product throws only when the brand matches.
		if (brand.toLowerCase().equals("samsung")) {
			if (product.toLowerCase().equals("gt-i9000")) {
				retVal = DeviceType.SamsungGalaxy_I9000;
			} else if (product.toLowerCase().equals("gt-i9100")) {
				retVal = DeviceType.SamsungGalaxy_I9100;
			}
		} else if (brand.toLowerCase().equals("htc")) {
			if (product.toLowerCase().equals("htc desire"))
				retVal = DeviceType.HTCDesire_A8181;
		}
		// Each call overwrites the stored result, even with UnKnownDevice. For example, brand
		// "Samsung" with model "GT-X" ends as unknown.
		lastDetectedDevice = retVal;
		return retVal;
	}
	
	public static boolean isUnknownDevice() {
		return lastDetectedDevice.equals(DeviceType.UnKnownDevice);
	}
}
