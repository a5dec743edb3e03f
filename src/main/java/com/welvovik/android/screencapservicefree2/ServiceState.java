/*
 * Controller phases: connecting, waiting for the echo, running, and stopped.
 */
package com.welvovik.android.screencapservicefree2;

enum ServiceState {

	Init, 
	Start, 
	Started, 
	Stopped;

}
