/*
 * Listens for UDP datagrams on port 36600 on its own thread. It hands each payload, with the
 * sender's address and port, to the client's report callback until the client's stopped flag is
 * set. If the bind fails, it reports the server port closed instead.
 */
package com.welvovik.android.screencapservicefree2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

final class UdpReceiveLoop implements Runnable {
	private final UDPClient client;

	UdpReceiveLoop(UDPClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		try {
			client.socket = new DatagramSocket(36600);
			client.socket.setReuseAddress(true);
		} catch (final SocketException e) {
			
		}
		
		// One 128-byte buffer serves every packet. A longer datagram is cut to 128 bytes, and the
		// callback must copy the data before the next receive overwrites it.
		final byte[] buffer = new byte[128];
		InetAddress address = null;
		int port = 0;
		if (client.socket != null) {
			while (!client.stopped) {
				final DatagramPacket packet = new DatagramPacket(buffer,
						buffer.length);
				try {
					client.socket.receive(packet);
				} catch (final IOException e) {
				}
				// Returning here skips both the report and the socket close below.
				if (client.stopped)
					return;
				final byte[] tmpBuffer = packet.getData();
				address = packet.getAddress();
				port = packet.getPort();
				if (tmpBuffer != null && client.report != null) {
					client.report.ReportDataReceived(address, port, tmpBuffer,
							packet.getLength());
				}
			}
			// A stop that came before the bind found no socket to close, so it is closed here.
			final DatagramSocket socket = client.socket;
			if (socket != null)
				socket.close();
			client.socket = null;
		} else {
			client.ReportServerPortClosed();
		}
	}
}
