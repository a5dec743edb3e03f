/*
 * Event payload posted to the controller's handler, holding the target state and the event that
 * caused it.
 */
package com.welvovik.android.screencapservicefree2;

public final class ServiceStatus {
	final ServiceController controller;
	public ServiceState state;
	public ServiceEvent event;

	public ServiceStatus(ServiceController c, ServiceState s, ServiceEvent e) {
		controller = c;
		state = s;
		event = e;
	}
}
