/*
 * Reasons attached to a ServiceStatus alongside its target ServiceState.
 */
package com.welvovik.android.screencapservicefree2;

enum ServiceEvent {

	None, 
	Init, 
	DataReceived, 
	EchoReceived, 
	ServerStopped, 
	NetworkLost, 
	ServerNoResponse, 
	SendPacketFailed;

}
