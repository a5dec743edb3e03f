/*
 * Device kinds DeviceDetector can return. UnKnownDevice covers every unmatched brand or model.
 */
package com.welvovik.android.screencapservicefree2;

public enum DeviceType {
	HTCDesire_A8181, SamsungGalaxy_I9000, SamsungGalaxy_I9100, UnKnownDevice
}
