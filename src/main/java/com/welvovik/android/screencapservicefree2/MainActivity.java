/*
 * Drives the one screen where the user scans for capture servers, picks one, and starts or stops
 * ScreencapService. A static PlayState shared by every instance gates the buttons. The two Popup
 * states mark an operation in progress, and while one holds, isBusy turns both scanning and
 * toggling into no-ops until the state is changed again. The chosen device and the running status
 * live in AppSettings and are mirrored to the "WelvovikPrefs" preferences, which the service reads
 * when it starts, so status must be saved before the service is launched. On creation the activity
 * checks whether it can read the framebuffer device and asks for root if it cannot.
 */
package com.welvovik.android.screencapservicefree2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class MainActivity extends Activity {	
	/**
	 * Static, so the state outlives this activity instance and is what the static isBusy reads; it
	 * is Stop when the class is first loaded.
	 */
	private static PlayState playState = PlayState.Stop;
	
	private TextView inputText;
	private TextView hintText;
	private ImageButton onButton;
	private ImageButton offButton;
	private ImageButton scanButton;
	
	/**
	 * Held so the selection and cancel listeners can reach the open device list; clearDeviceDialog
	 * sets it back to null.
	 */
	AlertDialog deviceDialog = null;
    
    /**
     * onDestroy sets this to null, and startDiscovery checks for that before scanning.
     */
    ServerDiscovery discovery = new ServerDiscovery();
    ArrayList<DiscoveredServer> devices = null;
    Handler handler = new Handler();
    StartServiceTask playTask;
    /**
     * Set when the back key stops a running service and cleared again on every onResume.
     */
    boolean stopRequested = false;
    StopServiceTask stopTask;
    
    /**
     * Created in onStart and unregistered in onStop, so service events only arrive while the
     * activity is visible.
     */
    private ServiceEventReceiver statusReceiver;
   
    
    final Runnable resetUiTask = new ShowNotFoundRunnable(this);
    
    final Runnable showDeviceTask = new ReconnectRunnable(this);

    final Runnable searchingTask = new StopServiceRunnable(this);
    
    final Runnable deviceSelectTask = new ResetStateRunnable(this);

    final Runnable deviceListTask = new ConnectDeviceRunnable(this);

	/**
	 * Static bridges like this one let the helper listener, task and runnable classes reach
	 * private members of the activity.
	 */
	static AlertDialog createMessageDialog(MainActivity activity, String message) {
		return activity.buildMessageDialog(message);
	}

	static void changePlayState(MainActivity activity, PlayState state, boolean stateOnly) {
		activity.setPlayState(state, stateOnly);
	}

	static void displayDeviceInfo(MainActivity activity, String id, String ip) {
		activity.showDeviceInfo(id, ip);
	}

	static void showDeviceListDialog(MainActivity activity, ArrayList<DiscoveredServer> list) {
		// Each entry reads "ID: <NAME> (IP:a.b.c.d)", and entries keep the order of list, so a
		// chosen index maps back to the same position in list.
		String[] items = new String[list.size()];
		int size = list.size();
		for (int index = 0; index < size; index++) {
			DiscoveredServer server = list.get(index);
			items[index] = "ID: " + server.name.toUpperCase() + " (IP:" + server.address.getHostAddress() + ")";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Device list");
		// A checked index of -1 opens the list with no entry preselected.
		builder.setSingleChoiceItems(items, -1, new DeviceSelectListener(activity));
		builder.setNegativeButton("Cancel", new CancelDialogListener(activity));
		activity.deviceDialog = builder.create();
		activity.deviceDialog.show();
	}

	static void clearSavedStatus(MainActivity activity, String deviceId, String remoteIp) {
		activity.saveStatus(true, deviceId, remoteIp);
	}

	static void clearDeviceDialog(MainActivity activity) {
		activity.deviceDialog = null;
	}

	// Computes the broadcast address of the current Wi-Fi network
	static InetAddress getBroadcastAddress(MainActivity activity) throws UnknownHostException {
		// A null DhcpInfo makes the method return null, so callers must handle that result.
		DhcpInfo dhcp = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
		if (dhcp != null) {
			int broadcast = dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;
			byte[] quads = new byte[4];
			// The lowest byte of the int becomes the first octet, matching the order in which
			// DhcpInfo packs addresses.
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) (broadcast >> k * 8 & 0xff);
			}
			return InetAddress.getByAddress(quads);
		}
		return null;
	}

	static void startDiscovery(MainActivity activity) {
		// Skipped while an operation is pending, or after onDestroy has cleared discovery.
		if (!isBusy() && activity.discovery != null) {
			// stateOnly is true, so the buttons stay as they are. isBusy now returns true, though,
			// so toggles and further scans are ignored until the state changes again.
			activity.setPlayState(PlayState.Stop_Popup, true);
			new SearchDevicesTask(activity).execute();
		}
	}
	
    /**
     * Writes the shared state first. Unless stateOnly is set, it then swaps the buttons: the
     * Playing states show the on button and hide scan, and the Stop states do the reverse.
     */
    private void setPlayState(PlayState state, boolean stateOnly) {
    	MainActivity.playState = state;
    	if (!stateOnly) {
	    	if (playState.equals(PlayState.Playing) || playState.equals(PlayState.Playing_Popup)) {
	    		showPowerButton(true);
	    		setScanVisible(false);
	    	} else if (playState.equals(PlayState.Stop) || playState.equals(PlayState.Stop_Popup)) {
	    		showPowerButton(false);
	    		setScanVisible(true);
	    	}
    	}
    }
    
    /**
     * Synchronized on the activity instance. Because of the isBusy check, a tap during a pending
     * start or stop does nothing.
     */
    final synchronized void toggleService() {
		if(!isBusy()) {
			// Status 1 means running: the saved device and status are cleared, the service is
			// stopped, and then StopServiceTask runs.
			if (AppSettings.status == 1) {
				setPlayState(PlayState.Stop_Popup,false);
				saveStatus(true,"","");
				stopScreencapService();
				stopTask = new StopServiceTask(this);
				stopTask.execute();
			} else if (AppSettings.status == 0 && !AppSettings.remoteIp.equals("") && !AppSettings.deviceId.equals("")) {
				setPlayState(PlayState.Playing_Popup,false);
				// Must come before startService, because ScreencapService.onCreate reads "Status"
				// from the same preferences and stops itself when it finds 0. commit writes
				// synchronously, so the value is stored by then.
				saveStatus(false,AppSettings.deviceId,AppSettings.remoteIp);
				try {
					Intent i = new Intent(this, ScreencapService.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(i);
				} catch (Exception e) {
					
				}
				playTask = new StartServiceTask(this);
				playTask.execute();
			} else {
				// Reached when status is 0 but no device ID or IP is stored, or when status holds
				// any value other than 0 or 1.
				buildMessageDialog("Please select a device").show();
			}
		}
	}

	private void showDeviceInfo(String id, String ip) {
    	inputText.setVisibility(View.VISIBLE);
    	hintText.setVisibility(View.GONE);
    	inputText.setText("ID: " + id.toUpperCase() + "\n" + "IP: " + ip);
    }
    
    final void showSearching() {
    	hintText.setVisibility(View.VISIBLE);
    	inputText.setVisibility(View.GONE);
    	hintText.setText("Search device\n");
    }
    
    private void showPowerButton(boolean show) {

    	if (show) {
    		onButton.setVisibility(View.VISIBLE);
    		offButton.setVisibility(View.GONE);
    	} else {
    		onButton.setVisibility(View.GONE);
    		offButton.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * isEmpty true sets status 0 and blanks the stored IP and ID. False sets status 1 and stores
     * the given pair in both AppSettings and the preferences. The empty branch leaves the
     * AppSettings remoteIp and deviceId fields as they were until onResume reloads them.
     */
    final void saveStatus(boolean isEmpty, String deviceId, String remoteIp) {
		SharedPreferences data = getSharedPreferences("WelvovikPrefs", Context.MODE_PRIVATE);
		
		if (data != null) {
			if (isEmpty) {				
				AppSettings.status = 0;	            
	            SharedPreferences.Editor editor=data.edit();
	            editor.putInt("Status", AppSettings.status);
	            editor.putString("RemoteIP", "");
	            editor.putString("DeviceID", "");
	            editor.commit();
			} else {				
				AppSettings.status = 1;

				AppSettings.remoteIp = remoteIp;
				AppSettings.deviceId = deviceId;

	            SharedPreferences.Editor editor=data.edit();
	            editor.putInt("Status", AppSettings.status);
	            editor.putString("RemoteIP", AppSettings.remoteIp);
	            editor.putString("DeviceID", AppSettings.deviceId);
	            editor.commit();
			} 	
		}
    }
    
    private void stopScreencapService() {
		try {
    		Intent i = new Intent(this, ScreencapService.class);
        	stopService(i);
    	} catch (Exception e) {
    		
    	}
	}
   
    private void setScanVisible(boolean show) {
    	if (show) {
    		scanButton.setVisibility(View.VISIBLE);
    	} else {
    		scanButton.setVisibility(View.INVISIBLE);
    	}
    }

	private AlertDialog buildMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK", new DismissDialogListener(this));
		return builder.create();
	}
    
    /**
     * Starts su, writes the command and then exit to its stdin, and waits for the shell to end. It
     * returns true whenever this sequence finishes without an exception; the exit value of su is
     * not read.
     */
    private static boolean runRootCommand(String command){
    	try{    	
    		Process process = Runtime.getRuntime().exec("su");

    		DataOutputStream os = new DataOutputStream(process.getOutputStream()); 
    		os.writeBytes(command + "\nexit\n"); 
    		os.flush();
    		
    		process.waitFor();
    		process.destroy();
    		
    		return true;
    	}catch(IOException e){
    		return false;
    	}catch (InterruptedException e) {
            // Handle process interruption
    		return false;
        }
    }
      
    private void openSettings() {
		Intent intent = new Intent();
		intent.setClass(this, SettingActivity.class);
		intent.putExtra("Init", false);
		startActivity(intent);
	}
    
    /**
     * True only for the two Popup states, which mark a start, stop or scan in progress.
     */
    static boolean isBusy() {
		return playState.equals(PlayState.Playing_Popup) 
			|| playState.equals(PlayState.Stop_Popup);
	}

	@Override
	public void onBackPressed() {
		// While the service runs, back stops it and clears the saved status. Closing the screen is
		// then left to FinishActivityTask instead of the default back handling.
		if (AppSettings.status == 1) {
			stopRequested = true;
			stopScreencapService();
			saveStatus(true,"","");
			new FinishActivityTask(this).execute();
		} else {
			super.onBackPressed();
		}		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DeviceDetector.detectDevice(Build.MANUFACTURER, Build.MODEL);
		
		setContentView(R.layout.main);
		
		inputText = (TextView) findViewById(R.id.inputTxt);
		hintText = (TextView) findViewById(R.id.hintTxt);

		this.offButton = (ImageButton) findViewById(R.id.buttonOff);
		this.onButton = (ImageButton) findViewById(R.id.buttonOn);
		this.scanButton = (ImageButton) findViewById(R.id.btnScan);
		
		scanButton.setOnClickListener(new StartButtonListener(this));
		offButton.setOnClickListener(new PrimaryButtonListener(this));
		onButton.setOnClickListener(new SecondaryButtonListener(this));

		WelvovikApplication app = WelvovikApplication.getInstance();
		
		try {
			// When the framebuffer device cannot be read, su is used to chown it to this app's
			// uid, and rootGranted records whether that command completed. When the file is
			// already readable, rootGranted is simply true. An exception leaves rootGranted
			// unchanged.
			File deviceFile = new File("/dev/graphics/fb0");
			
			if (!deviceFile.canRead()) {
				app.rootGranted = runRootCommand("chown " + android.os.Process.myUid() + " /dev/graphics/fb0");				
			} else {
				app.rootGranted = true;
			}
		} catch (Exception e) {
			
		}		
		
		// Without root the dialog cannot be cancelled, and its only button goes to
		// ExitDialogListener.
		if (!app.rootGranted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage("Root Required")
				.setCancelable(false)
				.setPositiveButton("OK", new ExitDialogListener(this));
			AlertDialog alert = builder.create();

			alert.show();
		} 
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings entry is only added for devices that DeviceDetector reports as unknown.
		if (DeviceDetector.isUnknownDevice()) {
			MenuItem item = menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, "");
			item.setIcon(R.drawable.setting);			
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		discovery = null;

		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
	    case Menu.FIRST:	    	
	    	// Settings open only while status is 0, that is, while the service is not marked as
	    	// running.
	    	if (AppSettings.status == 0) {
	    		openSettings();
	    	} else {
	    		Toast.makeText(MainActivity.this, "Can't adjust setting while service is running", Toast.LENGTH_SHORT).show();
	    	}
	    	
	        break;
		default:
			break;
		}
	    return super.onOptionsItemSelected(item);
	}
    
	@Override
	protected void onResume() {
		// AppSettings is reset and reloaded from the preferences on every resume. Changes the
		// service made there while the activity was away, such as clearing Status, therefore show
		// up here.
		AppSettings.resetAll();

		SharedPreferences data = getSharedPreferences("WelvovikPrefs", Context.MODE_PRIVATE);
        if (data != null) {
        	AppSettings.status = data.getInt("Status", 0);
			AppSettings.remoteIp = data.getString("RemoteIP", "");
        	AppSettings.deviceId = data.getString("DeviceID", "");
        	AppSettings.initialized = data.getInt("Initialized", 0);
        	AppSettings.pixelFormat = data.getInt("PixFmt", 0);
        }
        
        if ((AppSettings.initialized == 0) && (DeviceDetector.isUnknownDevice())) {
        	this.openSettings();
        	// finish only schedules the close, so the UI update below still runs for this call.
        	this.finish();
        }
        
        // Rebuilds the UI from the saved status: 1 shows the device and Playing, and any other
        // value shows the search hint and Stop. Both branches replace any pending Popup state.
        if (AppSettings.status == 1) {
        	showDeviceInfo(AppSettings.deviceId,AppSettings.remoteIp);
        	setPlayState(PlayState.Playing,false);
        } else {
        	showSearching();
        	setPlayState(PlayState.Stop,false);
        }
		        
        stopRequested = false;
        
		super.onResume();
	}

	@Override
	protected void onStart() {
        statusReceiver = new ServiceEventReceiver(this);
        
        IntentFilter filter = new IntentFilter();
        // Matches the action that ScreencapService.broadcastEvent sends.
        filter.addAction("screencapservice.ACTION");
        registerReceiver(statusReceiver, filter);

		super.onStart();
	}
	
	@Override
	protected void onStop() {
		unregisterReceiver(statusReceiver);
        statusReceiver = null;
        
		super.onStop();
	}
}
