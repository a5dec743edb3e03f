/*
 * Events that tag a discovery status update alongside its DiscoveryState.
 */
package com.welvovik.android.screencapservicefree2;

enum DiscoveryEvent {

	None, 
	Init, 
	DataReceived, 
	SendPacketFailed;

}
