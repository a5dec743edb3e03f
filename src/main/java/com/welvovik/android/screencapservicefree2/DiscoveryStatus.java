/*
 * Message payload carrying a discovery state and event, plus the ServerDiscovery instance it
 * belongs to.
 */
package com.welvovik.android.screencapservicefree2;

public final class DiscoveryStatus {
	final ServerDiscovery discovery;
	public DiscoveryState state;
	public DiscoveryEvent event;

	public DiscoveryStatus(ServerDiscovery sd, DiscoveryState discState, DiscoveryEvent discEvent) {
		discovery = sd;
		state = discState;
		event = discEvent;
	}
}
