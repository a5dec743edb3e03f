package com.welvovik.android.screencapservicefree2;

/**
 * Callbacks from TCPClient, implemented by ServiceController.
 */
public interface TCPClient$ITCPClientReport {

	void ReportDataArrival(byte[] data, int count);

	void ReportInitFailed();

	void ReportNetworkLost();
}
