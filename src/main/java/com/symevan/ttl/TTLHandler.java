/*
 * Runs a serial device through a SerialReader thread and a SerialWriter, framing outgoing commands
 * and telling listeners about connect, data and disconnect. Callers set the device with
 * setParameters, then call connect, then send with getDataWithCipherCode, writeCipherCode or
 * write, and end with close or onDestroy. The reader thread hands each frame's payload to
 * onParseData, which stores it in SharedPreferences through setLast. getDataWithCipherCode clears
 * that stored value, sends, and polls getLast until a reply shows up or time runs out.
 */
package com.symevan.ttl;

import android.content.Context;
import android.content.SharedPreferences;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVHandler;
import com.symevan.serialport.SerialPort;
import com.symevan.utils.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TTLHandler extends EMVHandler {
    private static final String TAG = "TTLHandler";

    /**
     * A copy-on-write list lets listeners be added or removed while the reader thread is iterating
     * during a notification.
     */
    private List<SwipeListener> listeners = new CopyOnWriteArrayList<>();
    
    private int retryCount = 2;
    /**
     * Counted in seconds; getDataWithCipherCode waits up to timeout * 1000 ms per attempt.
     */
    private int timeout = 3;
    private SerialPort serialPort;
    
    /**
     * Separate from the value kept under LAST; setting it has no effect on what
     * getDataWithCipherCode returns.
     */
    private String lastResponse = null;
    private boolean connected = false;
    /**
     * When true, commands go out unframed and getDataWithCipherCode returns null without waiting
     * for a reply.
     */
    private boolean isPrn = false;
    private boolean isExit = false;
    private boolean showFlag = false;

    private String escHex = "";

    private SerialReader reader;
    private SerialWriter writer;
    private String devName;
    private int baudrate;

	private SharedPreferences preferences = null;
	private String LAST = "lastResponse";
    
    public TTLHandler(Context context) {
    	super(context);
    	preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	// Each incoming response is compared against this string, and an exact match sets the exit
    	// flag.
    	escHex = StringUtils.convertBytesToHex("ESC".getBytes());
    }
    
    @Override
    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }
    
    @Override
    public int getRetryCount() {
    	return retryCount;
    }
    
    @Override
    public void setRetryCount(int retryCount) {
    	this.retryCount = retryCount;
    }
    
    @Override
    public int getTimeout() {
    	return timeout;
    }
    
    @Override
    public void setTimeout(int timeout) {
    	this.timeout = timeout;
    }

    public String getLastResponse() {
        return lastResponse;
    }
    
    public void setLastResponse(String lastResponse) {
    	this.lastResponse = lastResponse;
    }
    
    @Override
    public boolean isConnected() {
        return connected;
    }
    
    public void setConnected(boolean connected) {
    	this.connected = connected;
    }
    
    @Override
    public boolean isPrn() {
    	return isPrn;
    }

    @Override
    public void setPrn(boolean isPrn) {
    	this.isPrn = isPrn;
    }

    @Override
    public boolean isExit() {
    	return isExit;
    }
    
    @Override
    public void setExit(boolean isExit) {
    	this.isExit = isExit;
    }
	
	@Override
	public void setShowLog(boolean show){
		showFlag = show;
	}
	
	@Override
	public boolean isShowLog(){
		return showFlag;
	}
	
	/**
	 * Must be called before connect, which opens devName as a file path at this baud rate.
	 */
	public void setParameters(String devName, int baudrate) {
		this.devName = devName;
		this.baudrate = baudrate;
	}
    
    /**
     * Synchronized with close so a connect and a teardown never interleave. Any failure is
     * rethrown as IllegalArgumentException, so the method either returns true or throws.
     */
    public synchronized boolean connect() {
    	try {
    		// A port that is already open is closed first, without telling the listeners.
    		if (reader != null) reader.stop();
    		if (writer != null) writer.stop();
    		if (serialPort != null) serialPort.close();
    		serialPort = new SerialPort(new File(devName), baudrate, 0);
    		
    		// The reader gets this handler so it can deliver payloads to onParseData and call
    		// close when a read fails.
    		reader = new SerialReader(this, serialPort.getInputStream());
    		reader.start();
    		
    		writer = new SerialWriter(this, serialPort.getOutputStream());
    		writer.start();
    		
    		onConnected();
    		
    		return true;
    	} catch (Exception ex) {
    		throw new IllegalArgumentException("TTL Connection Failed!", ex);
    	}
    }
    
    private void onConnected() {
    	// Listeners hear only the change from disconnected to connected, so reconnecting while
    	// already connected tells them nothing.
    	if (!connected) {
        	connected = true;
        	for (Iterator<SwipeListener> listenerIterator = listeners.iterator();listenerIterator.hasNext();) {
                listenerIterator.next().onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
            }
        }
    }
    
    public boolean isPowerOn() {
		return isConnected();
	}
    
    @Override
    public void onParseData(String response) {
    	if(response.equals(escHex)) {
    		setExit(true);
    	}
    	// The response is stored before listeners run, so a caller polling in
    	// getDataWithCipherCode can see it; commit writes synchronously.
    	setLast(response);
    	for (Iterator<SwipeListener> listenerIterator = listeners.iterator(); listenerIterator .hasNext();) {
            listenerIterator.next().onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, response));
        }
    }
    
    @Override
    public void writeCipherCode(String command) {
    	// Commands are dropped silently when there is no connection or no writer.
    	if (isConnected()) { 
	    	if (writer != null) {
	    		if (!isPrn()) {
	    			// The frame is 02, a two-byte big-endian count of data bytes, the data, then
	    			// an XOR check byte. For example "A1 B2" gives len 4 and count 0002; bcc is
	    			// 00^02^A1^B2 = 11, so "020002A1B211" goes out, which matches the reader's
	    			// dataLen + 4 framing.
	    			String repStr = command.replaceAll(" ", "");
	    			int len = repStr.length();
	    			int ln = 0;
	    			int bcc = 0;// 校验码
	    			StringBuffer sbuf = new StringBuffer();
	    			sbuf.append("02");
	    			
	    			// The byte cast keeps only the low 8 bits, so the high count byte wraps once
	    			// there are more than 65535 data bytes.
	    			String l = StringUtils.convertBytesToHex(new byte[]{(byte) (len / 2 / 256)})
	    					+ StringUtils.convertBytesToHex(new byte[]{(byte) (len / 2 % 256)});
	    			sbuf.append(l);
	    			sbuf.append(repStr);
	    			String body = l + repStr;
	    			// 长度域加数据域的字符数
	    			ln = 4 + len;
	    			for(int i = 0 ;i < ln ;i = i+2) {
	    				if (i == 0) { // 从长度域开始，到数据末尾
	    					bcc = Integer.parseInt(body.substring(i, i + 2), 16);
	    				} else {
	    					bcc = bcc ^ Integer.parseInt(body.substring(i, i + 2), 16);
	    				}
	    			}
	    			// The check value is a single byte from 0 to 255; one-digit results are
	    			// padded, for example 0xf becomes "0f".
	    			if (Integer.toHexString(bcc).length() != 1) {
	    				writer.send(sbuf.toString() + Integer.toHexString(bcc));
	    			} else {
	    				writer.send(sbuf.toString() + "0" + Integer.toHexString(bcc));
	    			}
	    		} else {
	    			writer.send(command.replaceAll(" ", ""));
	    		}
	    	}
    	} 
    }
    
    /**
     * Always sends the command unframed, whatever isPrn says.
     */
    public void write(String command) {
    	if (isConnected()) { 
	    	if (writer != null) {
	    		String repStr = command.replaceAll(" ", "");
				writer.send(repStr);
	    	}
    	} 
    }
    
    @Override
    public String getDataWithCipherCode(String command) {
		// Makes retryCount + 1 attempts, each waiting up to timeout seconds in 100 ms steps; with
		// the defaults 2 and 3 that is three attempts, about 9 s. An interrupt ends the wait and
		// keeps the thread's interrupt status.
		for (int i = retryCount + 1; i > 0; i--) {
			// The connection is checked on every attempt, so a close caused by a read failure ends
			// the retries with null.
			if (!isConnected()) {
				return null;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return null;
			}
			// The stored reply is cleared before sending, so a reply from an earlier command is
			// not taken as the answer.
			setLast(null);
			writeCipherCode(command);
			if (isPrn) {
				return null;
			}
			int timeRecord = 0;
			while (getLast() == null) {
				if (timeRecord >= timeout * 1000) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return getLast();
				}
				timeRecord += 100;
			}
			if(getLast() != null) {
				return getLast();
			}
		}
		return getLast();
    }
    
    @Override
    public synchronized void close() {
    	try {
    		if (reader != null) 
    			reader.stop();
    	} catch (Exception ex) {}
    	reader = null;
    	
    	try {
    		if (writer != null)
    			writer.stop();
    	} catch (Exception ex) {}
    	writer = null;
    	
    	try {
    		if (serialPort != null) {
	    		serialPort.close();
	    		serialPort = null;
    		}
    	} catch (Exception ex) {}
    		
    	connected = false;
    	for (Iterator<SwipeListener> listenerIterator = listeners.iterator();listenerIterator.hasNext();) {
            listenerIterator.next().onDisconnected(new SwipeEvent(this, SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
        }
    }
    
    public void onDestroy() {
    	close();
    }

    /**
     * Android's editor treats putString with null as a removal, so getLast then returns its
     * default of null.
     */
    public void setLast(String last) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(LAST, last);
		edit.commit();
	}
	
	/**
	 * The value is read from SharedPreferences, so it outlives this handler instance until it is
	 * overwritten or cleared.
	 */
	public String getLast() {
		return preferences.getString(LAST, null);
	}

}
