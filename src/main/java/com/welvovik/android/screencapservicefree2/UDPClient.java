/*
 * UDP side of server discovery. sendBroadcast sends one-off packets to port 35535, while
 * startReceiving runs a UdpReceiveLoop built with this client on its own thread. That loop shares
 * the socket, stopped and report fields, and stopReceiving sets stopped, closes the socket and
 * interrupts the thread.
 */
package com.welvovik.android.screencapservicefree2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

final public class UDPClient {

	private Runnable receiverTask = new UdpReceiveLoop(this);

	private Thread thread = null;

	DatagramSocket socket = null;
	boolean stopped = false;
	IUDPClientReport report = null;

	public UDPClient(IUDPClientReport mgr) {

		report = mgr;
	}

	/**
	 * Opens a separate broadcast-enabled socket for each call and closes it in finally. Returns
	 * true only if send returned without an exception.
	 */
	public static boolean sendBroadcast(InetAddress address, byte[] data) {

		DatagramSocket socket = null;

		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			try {
				socket.send(new DatagramPacket(data, data.length, address, 35535));
				return true;
			} catch (UnknownHostException e) {

			} catch (IOException e) {
			} finally {
				socket.close();
			}
		} catch (SocketException e) {
		}

		return false;
	}

	public final void startReceiving() {

		thread = new Thread(receiverTask);
		thread.start();
	}

	// The receive port could not be bound: nothing more can arrive, so the client counts as stopped.
	final void ReportServerPortClosed() {
		stopped = true;
	}

	public final void stopReceiving() {

		// Closing the socket makes a receive blocked on it throw, which, together with stopped,
		// lets the receiving thread end.
		stopped = true;

		if (socket != null) {
			socket.close();
			socket = null;
		}

		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			thread = null;
		}

	}

	public interface IUDPClientReport {

		void ReportDataReceived(InetAddress addr, int port, byte[] data, int count);

	}
}
