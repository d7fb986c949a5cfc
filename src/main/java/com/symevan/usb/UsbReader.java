/*
 * Polls the device's interrupt IN endpoint on a background thread, gathering 8-byte packets as hex
 * until a read returns nothing. Each burst is joined, checked for the 02 start byte and the
 * declared length, and its payload is passed to UsbHandler.onParseData. Start and stop control the
 * loop through the volatile running flag.
 */
package com.symevan.usb;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.symevan.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi") public class UsbReader implements Runnable {

	private static String TAG = "UsbReader";
	
    private volatile boolean running = false;
    private StringBuffer sb = new StringBuffer();
    /**
     * Synchronized because stop clears it from another thread while run is adding to it.
     */
    private List received = Collections.synchronizedList(new LinkedList());
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    private UsbHandler handler;

    public UsbReader(UsbHandler handler, UsbEndpoint endpoint, UsbDeviceConnection connection) {
    	this.endpoint = endpoint;
    	this.connection = connection;
    	this.handler = handler;
        
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
        if (received != null) {
        	received.clear();
        }
    }
    
    public boolean isRunning() {
    	return running;
    }

    @Override
    public void run() {
    	byte[] data8 = new byte[8];
    	int datalength = data8.length;
        while (running && (handler != null && endpoint != null && connection != null)) {
            try {
            	int bCnt = 0;
            	// Reads continue until a read returns zero or less within 30 ms, so a pause marks
            	// the end of a burst; all 8 bytes are converted even when fewer arrived.
            	while((bCnt = connection.bulkTransfer(endpoint, data8, datalength, 30)) > 0){
            		received.add(StringUtils.convertBytesToHex(data8));
            		Thread.sleep(5);
    			}
    			if (received != null && received.size() > 0) {
    				sb.setLength(0);
    				for (int index = 0 ; index < received.size(); index++) {
    					sb.append(received.get(index));
    				}
    				String str =  sb.toString().trim();
    				// frame: 02, two length bytes, payload
    				if (str.startsWith("02")) {
    					// The length is the two bytes after 02 read big-endian; for example
    					// "020005..." declares 5 payload bytes.
    					int len = Integer.parseInt(str.substring(2, 4), 16) * 256 + Integer.parseInt(str.substring(4, 6), 16);
    					// A complete frame needs start, two length bytes, the payload and one byte
    					// more, so 5 payload bytes need at least 18 hex characters.
    					if (str.length() < (4 + len) * 2) {
    						Log.d(TAG, "length error," + str);
    					} else {
    						if (handler.isShowLog()) {
    							Log.d(TAG, str);
    						}
    						// Keeps only the payload, dropping the start byte, the length bytes
    						// and everything after the payload.
    						str = str.substring(6, len*2 + 6);
    						handler.onParseData(str);
    					}
    				} else {
    					Log.d(TAG, "start error," + str);
    				}
    				// The buffer is emptied whether or not the frame was valid, so a frame split
    				// across two bursts is discarded.
    				received.clear();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.d(TAG, e.toString());
    		}
    		try {
				// A 10 ms pause between polling passes.
				Thread.sleep(10);
			} catch (Exception e) {
			}
    	}
    }
}
