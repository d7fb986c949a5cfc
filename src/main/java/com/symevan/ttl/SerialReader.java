package com.symevan.ttl;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SerialReader implements Runnable {
	private TTLHandler handler;
	private InputStream inputStream;
	private volatile boolean running = false;
	
	private StringBuffer payload = new StringBuffer();
	private List<String> frameBytes = Collections.synchronizedList(new LinkedList<>());
	
	public SerialReader(TTLHandler ttlHandler, InputStream inputStream) {
		handler = ttlHandler;
		this.inputStream = inputStream;
	}
	
	public void start() {
		running = true;
		new Thread(this).start();
	}
	
	public void stop() {
		running = false;
		try {
			inputStream.close();
		} catch (IOException ex) {
		}
		inputStream = null;
		frameBytes.clear();
	}
	
	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[256];
		while (running) {
			try {
				while (inputStream != null) {
	                int size = inputStream.read(buffer);
	                if (size <= 0) break;
	                for (int i=0; i<size; i++) {
	                	// A negative byte sign-extends, e.g. -128 gives "ffffff80", so only the
	                	// last two digits are kept.
	                	String hex = Integer.toHexString(buffer[i]);
	                	if (hex.length() == 1) {
	                		frameBytes.add("0" + hex);
	                	} else if (hex.length() == 2) {
	                		frameBytes.add(hex);
	                	} else {
	                		frameBytes.add(hex.substring(hex.length() - 2, hex.length()));
	                	}
	                	// A frame must start with 02; otherwise the buffer is dropped and the next
	                	// byte of this read may start one.
	                	if (!frameBytes.get(0).equals("02")) {
	                		frameBytes.clear();
	                	}
	                }
	                // Bytes 1 and 2 hold the data length, high byte first. The frame is whole once
	                // it holds 02, the length, the data and one trailing byte: length 0003 needs 7
	                // bytes.
	                if (frameBytes.size() >= 5) {
	                	int first = Integer.parseInt(frameBytes.get(1), 16) * 256;
	                	int last = Integer.parseInt(frameBytes.get(2), 16);
	                	int dataLen = first + last;
						if (frameBytes.size() >= dataLen + 4) {
							// Only the data bytes reach the handler; bytes read past the frame stay
							// for the next one.
							for (int i=0; i<dataLen; i++) {
								payload.append(frameBytes.get(i+3));
							}
							if (handler.isShowLog()) 
		                		Log.d("TTL Reader:", payload.toString());
		                	handler.onParseData(payload.toString().trim());
		                	frameBytes.subList(0, dataLen + 4).clear();
		                	payload.setLength(0);
						}
					}
				}
			} catch (IOException ex) {
				System.out.println("Read data fail! " + ex.getMessage());
				// A line that fails, not one that stop() closed, ends the reader and closes the
				// handler, which tells the listeners.
				if (running) {
					running = false;
					handler.close();
				}
			}
			try {
				Thread.sleep(20);
			} catch(Exception ex) {
				
			}
		}
	}

}
