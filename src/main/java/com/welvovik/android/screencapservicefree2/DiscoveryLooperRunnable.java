/*
 * Runs on its own thread. It prepares a Looper, creates the discovery handler there so the handler
 * binds to this thread, queues the Init status, then blocks dispatching messages.
 */
package com.welvovik.android.screencapservicefree2;

import android.os.Looper;

final class DiscoveryLooperRunnable implements Runnable {
	final ServerDiscovery discovery;

	DiscoveryLooperRunnable(ServerDiscovery discovery) {
		this.discovery = discovery;
	}

	@Override
	public final void run() {
		Looper.prepare();
		discovery.handler = new DiscoveryHandler(this);
		ServerDiscovery.postEvent(discovery, new DiscoveryStatus(discovery, DiscoveryState.Init,
				DiscoveryEvent.None));
		Looper.loop();
	}
}
