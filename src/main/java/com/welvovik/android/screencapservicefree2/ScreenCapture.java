/*
 * Thin JNI binding to the native scrcap library: getFramebufferInfo returns a handle that the size
 * and depth getters read and ReleaseObj frees.
 */
package com.welvovik.android.screencapservicefree2;

public class ScreenCapture {
	static {
		System.loadLibrary("scrcap");
	}

    static native long getFramebufferInfo();
    
    static native int getWidth(long handle);
    static native int getHeight(long handle);
    static native int getBitsPerPixel(long handle);

    static native int ReleaseObj(long handle);
    
}
