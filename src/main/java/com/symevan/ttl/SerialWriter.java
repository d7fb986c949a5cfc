/*
 * Turns a hex string into raw bytes on a serial output stream, two hex characters per byte,
 * flushing after each send.
 */
package com.symevan.ttl;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class SerialWriter {

	private OutputStream outputStream;
	/**
	 * Set by start and stop only; send never checks it.
	 */
	private boolean running = false;
	
	public SerialWriter(TTLHandler ttlHandler, OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	
	public void start() {
		running = true;
	}
	
	public void stop() {
		running = false;
		try {
			outputStream.close();
		} catch (IOException ex) {
		}
		outputStream = null;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void send(String data) {
		Log.d("TTL SerialWriter", "Command ==>" + data);
		try {
			if (data != null) {
				// 每两个十六进制字符分割一个空格
				String[] temp = data.replaceAll("..", "$0 ").split(" ");
				int k = 0;
				for (int i = 0; i < temp.length; i++) {
					k = Integer.parseInt(temp[i], 16);
					outputStream.write(k);
				}
			}
			outputStream.flush();
		} catch (Exception ex) {
			System.out.println("Write data fail! " + ex.getMessage());
		}
	}
}
