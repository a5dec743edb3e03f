package com.welvovik.android.screencapservicefree2;

final class TcpReadLoop implements Runnable {
	private final TCPClient client;

	TcpReadLoop(TCPClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		int len;
		final byte[] buffer = new byte[client.packetSize];
		while (client.connected) {
			try {
				len = client.input.read(buffer, 0, client.packetSize);
				// A read of -1 means the peer closed the stream, so the loop clears connected,
				// reports the loss once and exits. A read that throws does the same.
				if (len == -1) {
					client.connected = false;
					if (client.report != null)
						client.report.ReportNetworkLost();
					break;
				}
				if (client.report != null)
					client.report.ReportDataArrival(buffer, len);
			} catch (final Exception e) {
				client.connected = false;
				if (client.report != null)
					client.report.ReportNetworkLost();
			}
			try {
				Thread.sleep(1);
			} catch (final InterruptedException e) {
			}
		}
	}
}
