/*
 * Handler that passes each message it receives to ServerDiscovery.handleMessage, together with the
 * discovery held by the runner it was built with.
 */
package com.welvovik.android.screencapservicefree2;

import android.os.Handler;
import android.os.Message;

final class DiscoveryHandler extends Handler {
	final DiscoveryLooperRunnable runner;

	DiscoveryHandler(DiscoveryLooperRunnable discoveryLooperRunnable) {
		// The no-argument Handler constructor binds to the calling thread's Looper, so
		// Looper.prepare must run first on that thread.
		super();
		runner = discoveryLooperRunnable;
	}

	@Override
	public final void handleMessage(Message msg) {
		ServerDiscovery.handleMessage(runner.discovery, msg);
	}
}
