package com.welvovik.android.screencapservicefree2;

import java.net.InetAddress;

/**
 * Gets each datagram with its sender address, port and byte count.
 */
public interface UDPClient$IUDPClientReport {

	void ReportDataReceived(InetAddress addr, int port, byte[] data, int count);

}
