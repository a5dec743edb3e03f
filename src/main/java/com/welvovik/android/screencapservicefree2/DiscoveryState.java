/*
 * Phases of server discovery: initial, actively discovering, and stopped.
 */
package com.welvovik.android.screencapservicefree2;

enum DiscoveryState {

	Init, 
	Discovery, 
	Stopped;

}
