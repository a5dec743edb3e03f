/*
 * Body of ServiceController's worker thread: it prepares a Looper, installs the handler, queues
 * the Init event and runs the loop until shutdown quits it.
 */
package com.welvovik.android.screencapservicefree2;

import android.os.Looper;

final class ServiceLooperTask implements Runnable {
	final ServiceController controller;

	ServiceLooperTask(ServiceController serviceController) {
		controller = serviceController;
	}

	@Override
	public final  void run() {
		// prepare must come first, because the ServiceHandler binds to this thread's Looper.
		Looper.prepare();
		controller.handler = new ServiceHandler(this);
		ServiceStatus status = new ServiceStatus(controller, ServiceState.Init, ServiceEvent.None);
		controller.postEvent(status);
		Looper.loop();
	}
}
