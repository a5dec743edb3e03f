package com.welvovik.android.screencapservicefree2;

/**
 * Callbacks from ServiceController, mostly on its looper thread.
 */
public interface ServiceController$IServiceManagerReport {

	void onServiceInit();
	void onServiceReady();
	void onServiceStopped();
	void onServiceCleanup();

}
