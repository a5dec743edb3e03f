/*
 * Looper-thread handler that passes each message to ServiceController.handleServiceMessage and
 * swallows any exception, so an exception can't end Looper.loop and the thread.
 */
package com.welvovik.android.screencapservicefree2;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {
	final ServiceLooperTask runner;

	ServiceHandler(ServiceLooperTask serviceLooperTask) {
		super();
		runner = serviceLooperTask;
	}

	@Override
	public final  void handleMessage(Message msg) {
		try {
			ServiceController.handleServiceMessage(runner.controller, msg);
		} catch (Exception ex) {
		}
	}
}
