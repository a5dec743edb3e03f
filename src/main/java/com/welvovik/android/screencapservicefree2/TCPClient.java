/*
 * Blocking TCP connection to the server on port 36600 with 8 KB buffered streams. startReading
 * runs a TcpReadLoop on its own thread, and ITCPClientReport receives incoming data and failures.
 * If the constructor fails, it reports ReportInitFailed and connected stays false.
 */
package com.welvovik.android.screencapservicefree2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

final public class TCPClient {

	BufferedInputStream input;
	BufferedOutputStream output;
	Socket socket;
	boolean connected = false;
	ITCPClientReport report = null;
	Thread readerThread = null;

	int packetSize = PacketBuilder.PACKET_SIZE;

	/**
	 * Connects synchronously, so the constructor blocks the calling thread (the controller's
	 * looper thread) until the connection succeeds or fails.
	 */
	public TCPClient(String serverAddress, ITCPClientReport mgr) {
		report = mgr;
		packetSize = PacketBuilder.PACKET_SIZE;

		try {
			socket = new Socket(serverAddress, 36600);
			socket.setReuseAddress(true);
		} catch (Exception e) {
			if (report != null)
				report.ReportInitFailed();
			return;
		}

		try {
			input = new BufferedInputStream(socket.getInputStream(), 8192);
			output = new BufferedOutputStream(socket.getOutputStream(), 8192);
		} catch (IOException e) {
			if (report != null)
				report.ReportInitFailed();
			return;
		}
		connected = true;

	}

	private final Runnable readerTask = new TcpReadLoop(this);

	public final void startReading() {
		readerThread = new Thread(readerTask);
		readerThread.start();
	}

	/**
	 * Writes and flushes immediately. Before the streams exist it does nothing, and write errors
	 * are dropped without notice.
	 */
	public final void send(byte[] data) {
		if (output != null) {
			try {
				output.write(data);
				output.flush();
			} catch (IOException e) {
			}
		}
	}

	public interface ITCPClientReport {

		void ReportDataArrival(byte[] data, int count);

		void ReportInitFailed();

		void ReportNetworkLost();
	}
}
