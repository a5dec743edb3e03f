package com.welvovik.android.screencapservicefree2;

public interface ServerDiscovery$IServerFinderReport {
	
}
