/*
 * Runs a screen capture session as a service driven by the saved "Status" preference. onCreate
 * stops at once when Status is 0. When it is 1, the service goes to the foreground, takes wake and
 * Wi-Fi locks and starts a worker thread on CaptureStartRunnable. ServiceController reports back
 * through the IServiceManagerReport callbacks, which set ready and rtpEnabled, start and cancel a
 * 30 second keep-alive alarm, or mark a user stop. onDestroy tears all of this down and, depending
 * on stoppedByUser and playCounted, broadcasts an event to MainActivity and clears the saved
 * session.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class ScreencapService extends Service implements ServiceController.IServiceManagerReport {
	private boolean alarmRegistered = false;
	private AlarmReceiver alarmReceiver;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	
	private final int ALARM_REQUEST_CODE = 10;
	private final int EVENT_STARTED = 2;
	private final int EVENT_STOPPED = 3;
	String remoteIp = "";
	private Thread workerThread;
	/**
	 * Count of counted plays, loaded from "UserPlayTimes" and capped at 10 by saveSession.
	 */
	private int playTimes = 0;
	ServiceController controller = null;
	VideoLib videoLib;

	int pixelFormat;		
	private OrientationListener orientationListener;
    private int status;

    boolean stoppedByUser = false;
    boolean ready = false;

	final synchronized void setReady(boolean isTrue) {
		this.ready = isTrue;
	}
	
	private synchronized void enableRtp() {
		rtpEnabled = true;
	}

	boolean rtpEnabled = false;
    boolean playCounted = false;
    
    final synchronized void setPlayCounted(boolean isPlaying) {
		this.playCounted = isPlaying;
	}

	/**
	 * Static bridges give the helper runnables and receiver access to this service's members.
	 */
	static void clearReady(ScreencapService service) {
		service.setReady(false);
	}

	static void trackFailure(ScreencapService service, boolean reset) {
		service.updateFailCount(reset);
	}

	static void clearVideoLib(ScreencapService service) {
		service.videoLib = null;
	}

	static void markStoppedByUser(ScreencapService service) {
		service.stoppedByUser = true;
	}
    
    /**
     * Clears the saved status, IP and device ID so MainActivity shows the stopped state on its
     * next resume; commit writes synchronously.
     */
    private void saveSession(boolean increaseCount) {
    	try {
    		SharedPreferences data = getSharedPreferences("WelvovikPrefs", Context.MODE_PRIVATE);
    		if (data != null) {
            	//Save value
        		SharedPreferences.Editor editor=data.edit();
        		editor.putInt("Status", 0);
        		editor.putString("RemoteIP", "");
        		editor.putString("DeviceID", "");
        		// Increments only while below 10, so the stored count stops at 10. A count of 9
        		// becomes 10 and is saved, while a count of 10 leaves "UserPlayTimes" untouched.
        		if (increaseCount && playTimes < 10) {          
                	playTimes++;
                    editor.putInt("UserPlayTimes", playTimes);
                }
                editor.commit();
        	}
    	} catch (Exception e) {
    		
    	}        		
	}
    
    /**
     * Puts the code under "SCREEN_SERVICE_EVENT" with the action MainActivity listens for. Only
     * types 1 and 2 are sent; any other type sends nothing.
     */
    private void broadcastEvent(int type) {
    	try {
    		Intent i = new Intent();

        	i.setAction("screencapservice.ACTION");

    		if (type == 1) {
    			i.putExtra("SCREEN_SERVICE_EVENT", 1);
    			sendBroadcast(i);
    		} else if (type == 2){
    			i.putExtra("SCREEN_SERVICE_EVENT", 2);
    			sendBroadcast(i);
    		}
        	
    	} catch (Exception e) {
    		
    	}
    }

    
    private Handler handler = new Handler();
    private Runnable workerRunnable = new CaptureStartRunnable(this);
    
	@Override
	public IBinder onBind(Intent arg0) {		
		return null;
	}
	
	@Override
	public void onCreate() {
		controller = new ServiceController(this);		
		this.videoLib = new VideoLib();
		
		alarmReceiver = new AlarmReceiver(this);
		
		orientationListener = new OrientationListener(this,this);
		// Enabled only when orientation can be detected; onDestroy disables it and drops the
		// reference.
		if ((orientationListener != null)&&(orientationListener.canDetectOrientation() == true)){
			orientationListener.enable();
		}
		
		try {
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);			
			// A partial wake lock keeps the CPU running with the screen off. Both locks are
			// released in onDestroy.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "welvovikWakeLock");
			wakeLock.acquire();
		} catch (Exception e) {
			
		}

		try {
			WifiManager wm= (WifiManager) this.getSystemService(Context.WIFI_SERVICE);			
			wifiLock = wm.createWifiLock("welvovikWifiLock");
			wifiLock.acquire();
		} catch (Exception e) {
			
		}
        
		try {
			SharedPreferences data = getSharedPreferences("WelvovikPrefs", Context.MODE_PRIVATE);
			if (data != null) {
				this.status = data.getInt("Status", 0);
	        	this.remoteIp = data.getString("RemoteIP", "");
	        	this.pixelFormat = data.getInt("PixFmt", 0);
	        	this.playTimes = data.getInt("UserPlayTimes", 0);
		    }
		} catch (Exception e) {
			
		}
        
        // Status 1 makes the service foreground with an ongoing notification that reopens
        // MainActivity. Status 0 stops the service and returns before the worker or super.onCreate
        // run. Any other value skips both branches and still starts the worker.
        if (status == 1) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent displayIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			Notification serviceNotification = new Notification();
			serviceNotification.icon = R.drawable.notification_icon;
			serviceNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			serviceNotification.setLatestEventInfo(this, "Welvovik Free", "Service is running", displayIntent);
			startForeground(11797, serviceNotification);
		} else if (status == 0) {
			stopSelf();
			return;
		}
        
        // Interrupts a worker that is still alive before a new one is created.
        this.stopWorker();
        
        workerThread = new Thread(workerRunnable);
        workerThread.start();
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Encoding stops first, then the worker is interrupted and the controller is stopped and
		// shut down. Each step has its own try, so a failure does not skip the rest.
		try {
			videoLib.stopEncoding();
		} catch (Exception e) {

		}
		
		stopWorker();
		
		try {
			controller.stop();
		} catch (Exception e) {
			
		}
		
		try {
			controller.shutdown();	
		} catch (Exception e) {
			
		} finally {
			controller = null;
		}
			
		try {
			if (orientationListener != null) {
				orientationListener.disable();
			}
		} catch (Exception e) {
			
		} finally {
			orientationListener = null;
		}
		

		
		// A user stop broadcasts event 1 and clears the session without counting a play.
		// Otherwise, and only if playCounted was set, event 2 is broadcast, the play count rises
		// and stopRunnable is posted to the handler. When neither holds, nothing is broadcast and
		// the preferences stay as they were.
		if (stoppedByUser) {
			broadcastEvent(1);
			this.saveSession(false);			
		} else {
			if (playCounted) {
				broadcastEvent(2);
				this.saveSession(true);

				try {
					if (handler != null) {
						handler.post(this.stopRunnable);
					}
				} catch (Exception e) {
					
				}
			}
		}
		
		alarmReceiver = null;
		
		try {
			// Released only while held; a lock that is no longer held keeps its reference.
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
					wakeLock = null;
				}
			}
		} catch (Exception e) {
			
		}
		
		try {
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
					wifiLock = null;
				}
			}
		} catch (Exception e) {
			
		}
			
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service on
		// its own.
		return START_NOT_STICKY;
	}
	
	private final Runnable stopRunnable = new FreeVersionToastRunnable(this);

	@Override
	public final void onServiceStopped() {
		this.stoppedByUser = true;
		
		try {
			this.videoLib.stopEncoding();			
			this.stopWorker();
		} catch (Exception e) {
			
		}
	}

	final void stopWorker() {
		// Only a live thread is interrupted and dropped. interrupt is just a request, which the
		// worker has to notice.
		if (workerThread != null) {
			if (workerThread.isAlive()) {
				workerThread.interrupt();
				workerThread = null;
			}
		}
	}
	
	@Override
	public final void onServiceInit() {
		this.enableRtp();
				
		this.setReady(true);
	}

	@Override
	public final void onServiceReady() {
		// Registers the alarm receiver and starts a repeating RTC alarm every 30000 ms, first due
		// now. RTC alarms do not wake the device, and each firing is handled by AlarmReceiver.
		try {
			IntentFilter alarmIntentFilter=new IntentFilter("com.fonejector.android.screencapservice.AlarmReceiver");
			registerReceiver(alarmReceiver,alarmIntentFilter);
			alarmRegistered = true;

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			
			//Interval in milliseconds
			long interval = 30000;
			
			Intent serverKeepAliveIntent = new Intent("com.fonejector.android.screencapservice.AlarmReceiver");
			 
			// Request code 12770 and the action must match those in onServiceCleanup, because
			// cancel only finds a PendingIntent equal to this one.
			PendingIntent sender = PendingIntent.getBroadcast(
			 	this, 12770, serverKeepAliveIntent, 0);
			 
			alarmManager.setRepeating(			
				  AlarmManager.RTC,
				  System.currentTimeMillis(), 
				  interval,
				  sender
				);
		} catch (Exception e) {
			
		}	
	}

	@Override
	public final void onServiceCleanup() {
		try {
			// alarmRegistered guards unregisterReceiver, which throws when the receiver is not
			// registered.
			if (alarmRegistered) {
				unregisterReceiver(alarmReceiver);
				
				Intent serverKeepAliveIntent = new Intent(
			         "com.fonejector.android.screencapservice.AlarmReceiver");
				 
				PendingIntent sender = PendingIntent.getBroadcast(
				 	this, 12770, serverKeepAliveIntent, 0);
	
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				
				alarmManager.cancel(sender);
			}
			alarmRegistered = false;			  
		} catch (Exception e) {
			
		}
	}

	/**
	 * reset true sets failCount to 0 and false adds one, both under the service's lock.
	 */
	private synchronized void updateFailCount(boolean reset) {
		if (reset) {
			failCount = 0;
		} else {
			failCount++;
		}
	}
	
	int failCount = 0;
	int restartDelay = 2;

	public static class AlarmReceiver extends BroadcastReceiver {
		final ScreencapService service;
	
		public AlarmReceiver(ScreencapService service) {
			super();			
			this.service = service;
		}

		@Override
		public void onReceive(Context context,Intent intent){
			  // Each alarm starts a new thread running AlarmTickRunnable, keeping that work off
			  // the main thread where onReceive runs.
			  new Thread(new AlarmTickRunnable(this)).start();
	       }
	}
}
