/*
 * Finds capture servers on the local network by UDP broadcast. start clears earlier results,
 * records the target address and starts a thread on DiscoveryLooperRunnable. Events posted with
 * postEvent reach handleMessage, where an Init event opens a UDPClient and broadcasts a discovery
 * request. Replies arrive through ReportDataReceived and are kept once per sender address, and
 * getDevices hands out a copy. stop closes the client, quits the handler's looper and interrupts
 * the thread.
 */
package com.welvovik.android.screencapservicefree2;

import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class ServerDiscovery implements UDPClient.IUDPClientReport {
	
	UDPClient udpClient;
	
	InetAddress targetAddress;
	Handler handler;
	private ArrayList devices = new ArrayList();
    private Thread discoveryThread = null;
    
    private DiscoveryState state = DiscoveryState.Init;
    private Runnable discoveryRunnable = new DiscoveryLooperRunnable(this);

	static void handleMessage(ServerDiscovery discovery, Message message) {
		// Only messages with arg1 3 carrying an Init status do anything; other states and codes
		// are ignored.
		switch (message.arg1) {
		case 3: {
			DiscoveryStatus event = (DiscoveryStatus) message.obj;
			switch (event.state) {
			case Init:
				discovery.setState(DiscoveryState.Init);
				// The client is created once and reused by later Init events until stop clears it.
				if (discovery.udpClient == null) {
					discovery.udpClient = new UDPClient(discovery);
					discovery.udpClient.startReceiving();
				}
				discovery.setState(DiscoveryState.Discovery);
				// Send the discovery request up to three times, 500 ms apart
				for (int attempt = 0; attempt < 3; attempt++) {
					// A failed send moves to Stopped and ends the loop. After the third send the
					// loop ends without sleeping, so a full run waits 1000 ms in total.
					if (!UDPClient.sendBroadcast(discovery.targetAddress, PacketBuilder.buildDiscoveryRequest())) {
						discovery.setState(DiscoveryState.Stopped);
						break;
					}
					if (attempt == 2) {
						break;
					}
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						
					}
				}
				return;
			default:
				return;
			}
		}
		default:
			break;
		}
	}

	static void postEvent(ServerDiscovery discovery, DiscoveryStatus event) {
		Message message = Message.obtain();
		message.arg1 = 3;
		message.obj = event;
		// what 5 is the code that stop removes from the queue.
		message.what = 5;
		if (discovery.handler != null) {
			discovery.handler.sendMessage(message);
		}
	}
    
    private void setState(DiscoveryState newState) {
    	if (!this.state.equals(newState)) {
    		this.state = newState;    		
    	}
    }

	@Override
	public synchronized void ReportDataReceived(InetAddress addr,int port, byte[] data, int len) {
		
		// Only replies that arrive during Discovery, are reply packets, and hold the expected
		// values in bytes 1 and 2 are accepted. The method shares its lock with start and
		// getDevices, so the lists change under one lock.
		if (this.state == DiscoveryState.Discovery
			&& PacketBuilder.isReplyPacket(data, len)
			&& data[1] == 0x28
			&& data[2] == 2) {

			// devicesMap is keyed by sender address, so repeated replies from one host add a
			// single entry.
			if (!devicesMap.containsKey(addr)) {
				String id = PacketBuilder.bytesToHex(data);
				devicesMap.put(addr, id);
				devices.add(new DiscoveredServer(this, addr, id));
			}
		}
	}

	private HashMap devicesMap = new HashMap();

    public final synchronized void start(InetAddress targetIp) {
    	if (discoveryThread != null) {
        	this.stop();	
        }

    	// Earlier results are cleared below, so each scan starts from an empty list.
    	this.state = DiscoveryState.Init;
    	
    	if (devices.size() > 0) {
    		devices.clear();
    	}
    	if (devicesMap.size() > 0) {
    		devicesMap.clear();
    	}
    	
    	this.targetAddress = targetIp;
        discoveryThread = new Thread(discoveryRunnable);
        discoveryThread.start();
    }
    
    /**
     * Not synchronized itself; start calls it under its lock when a previous thread exists.
     */
    public final void stop() {
    	if (this.udpClient != null) {
    		this.udpClient.stopReceiving();
        	this.udpClient = null;
    	}
    	    	
    	if (this.handler != null) {
            this.handler.removeMessages(5);
            this.handler.getLooper().quit();
            this.handler = null;
        }
    	
    	if (this.discoveryThread != null) {
            if (this.discoveryThread.isAlive()) {
            	this.discoveryThread.interrupt();
            }
            this.discoveryThread = null;	
        }
    }
    
    public final synchronized ArrayList getDevices() {
    	// Returns a shallow copy so callers can read it while replies keep arriving.
    	return  (ArrayList) this.devices.clone();
    }

	public interface IServerFinderReport {
	
	}
}
