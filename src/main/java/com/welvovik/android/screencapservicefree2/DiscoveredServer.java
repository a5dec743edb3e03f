/*
 * Value holder pairing a server address with its name, plus the ServerDiscovery instance passed in
 * when it is built.
 */
package com.welvovik.android.screencapservicefree2;

import java.net.InetAddress;

public final class DiscoveredServer {
	final ServerDiscovery discovery;
	public InetAddress address;
	public String name;

	public DiscoveredServer(ServerDiscovery sd, InetAddress serverIp, String serverName) {
		discovery = sd;
		address = serverIp;
		name = serverName;
	}
}
