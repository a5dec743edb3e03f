package com.welvovik.android.screencapservicefree2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreencapService$AlarmReceiver extends BroadcastReceiver {
	final ScreencapService service;
	
	public ScreencapService$AlarmReceiver(ScreencapService service) {
		super();			
		this.service = service;
	}

	@Override
	public void onReceive(Context context,Intent intent){
		  new Thread(new AlarmTickRunnable(this)).start();
       }
}
