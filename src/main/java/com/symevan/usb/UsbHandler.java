/*
 * Drives one card reader through the Android USB host API and turns its asynchronous input into a
 * blocking request and reply call. The constructor registers for attach and detach broadcasts,
 * checkPermission asks for access, and connect finds the device, marks it connected, opens it,
 * claims interface 0, picks interrupt endpoints and starts a UsbReader thread. writeCipherCode
 * frames a hex command and sendFrame sends it in 8-byte packets. The reader thread calls
 * onParseData, which stores lastData for getDataWithCipherCode to poll and passes events to
 * listeners. close releases the interface and stops the reader, and onDestroy also unregisters
 * both receivers.
 */
package com.symevan.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.symevan.Constants;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.UsbDeviceReceiver;
import com.symevan.UsbPermissionReceiver;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the reader with vendor 0x0801 and product 0x0005 over interrupt endpoints. connected
 * tracks presence, claimed tracks an open interface, and usbDevice being non-null with an open
 * interface blocks a second connect.
 */
@SuppressLint("NewApi") public class UsbHandler extends EMVHandler {

	private static String TAG = "UsbHandler";
	
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	private UsbDeviceConnection usbConnection;
	private UsbEndpoint epOut;
	private UsbEndpoint epIn;
	/**
	 * Copy-on-write so that listeners can be added or removed while events are dispatched from the
	 * reader thread; each dispatch loop walks a snapshot and cannot throw
	 * ConcurrentModificationException.
	 */
	private List<SwipeListener> swipeListeners = new CopyOnWriteArrayList<>();
	private UsbReader reader;
	private UsbDeviceReceiver usbReceiver;
	/**
	 * Extra sends after the first in getDataWithCipherCode, so the default of 2 allows three sends
	 * in all.
	 */
	private int retryCount = 2;
	/**
	 * Milliseconds, used both as the per-attempt reply wait in getDataWithCipherCode and as the
	 * per-packet transfer timeout in sendFrame.
	 */
	private int timeout = 3000;
	/**
	 * 1 once openDevice has claimed interface 0, found both endpoints and started the reader, and
	 * back to 0 when close releases the interface.
	 */
	private int claimed = 0;
	/**
	 * Set by onConnected and cleared only by notifyDisconnected, so it reports presence rather
	 * than an open connection.
	 */
	private boolean connected = false;
	/**
	 * Volatile because the reader thread writes it through onParseData while the caller of
	 * getDataWithCipherCode polls it on another thread.
	 */
	private volatile String lastData = null;
	private boolean autoConn = false;
	/**
	 * When true, writeCipherCode sends the caller's hex as given, with no start byte, length or
	 * checksum.
	 */
	private boolean prn = false;
	/**
	 * Set by onParseData when a payload equals escHex; nothing in this class clears it except
	 * setExit.
	 */
	private boolean exit = false;
	private boolean showLog = false;
	/**
	 * Hex of the ASCII bytes of "ESC", computed once in the constructor and compared with each
	 * parsed payload.
	 */
	private String escHex = "";
	private Context context;
	/**
	 * Created on the first checkPermission call; being non-null also tells onDestroy that
	 * permissionReceiver was registered.
	 */
	private PendingIntent permissionIntent = null;
	

	public UsbHandler(Context context) {
		super(context);
		this.context = context;
		// Registration happens at construction, so every handler must reach onDestroy or
		// unregisterReceiver to release the receiver.
		initReceiver();
		escHex = StringUtils.convertBytesToHex("ESC".getBytes());
	}

    public void initReceiver() {
    	usbReceiver = new UsbDeviceReceiver(this, (byte) 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(usbReceiver, filter);
    }
    
    public void unregisterReceiver() {
    	try {
    		// Unregistering a receiver that is not registered throws IllegalArgumentException, so
    		// a second call is caught and only logged.
    		context.unregisterReceiver(usbReceiver);
    	} catch (Exception e) {
    		Log.d(TAG, e.getMessage());
    	}
    }
	
    @Override
    public void addSwipeListener(SwipeListener listener) {
    	swipeListeners.add(listener);
    }
    
    @Override
    public void removeSwipeListener(SwipeListener listener) {
    	swipeListeners.remove(listener);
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

	@Override
	public boolean isPrn() {
		return prn;
	}

	@Override
	public void setPrn(boolean prn) {
		this.prn = prn;
	}

	@Override
	public boolean isExit() {
		return exit;
	}

	@Override
	public void setExit(boolean exit) {
		this.exit = exit;
	}
	
	@Override
	public void setShowLog(boolean showLog) {
		this.showLog = showLog;
	}
	
	@Override
	public boolean isShowLog() {
		return showLog;
	}

	public boolean isAutoConn() {
		return autoConn;
	}

	public void setAutoConn(boolean autoConn) {
		this.autoConn = autoConn;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Clears the flag before notifying, so listeners already see isConnected false, and then close
	 * releases the interface, drops the device, stops the reader and closes the connection.
	 */
	public static void notifyDisconnected(UsbHandler usbHandler) {
		usbHandler.connected = false;
		Iterator<SwipeListener> iter = usbHandler.swipeListeners.iterator();
		while (iter.hasNext()) {
			SwipeListener swipeListener = iter.next();
			swipeListener.onDisconnected(new SwipeEvent(usbHandler, SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
		}
		usbHandler.close();
	}
	
	public static void notifyConnected(UsbHandler usbHandler) {
		usbHandler.onConnected();
	}
	
	/**
	 * The guard makes repeated calls fire onConnected only once, until notifyDisconnected clears
	 * the flag.
	 */
	private void onConnected() {
		if (!connected) {
			connected = true;
			Iterator<SwipeListener> iter = swipeListeners.iterator();
			while (iter.hasNext()) {
				SwipeListener swipeListener = iter.next();
				swipeListener.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
			}
		}
	}
	
	public boolean isPowerOn() {
		return isConnected();
	}

	@Override
	public void onParseData(String data) {
		// An ESC payload sets exit but is still stored in lastData and delivered to listeners like
		// any other payload.
		if (data.equals(escHex)) {
			setExit(true);
		}
		lastData = data;
		Iterator<SwipeListener> iter = swipeListeners.iterator();
		while (iter.hasNext()) {
			SwipeListener swipeListener = iter.next();
			swipeListener.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, data));
		}
	}

	public void onStarted() {
		Iterator<SwipeListener> iter = swipeListeners.iterator();
		while (iter.hasNext()) {
			SwipeListener swipeListener = iter.next();
			swipeListener.onStarted(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, "Device is started!"));
		}
	}

	public void onStopped() {
		Iterator<SwipeListener> iter = swipeListeners.iterator();
		while (iter.hasNext()) {
			SwipeListener swipeListener = iter.next();
			swipeListener.onStopped(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, "Device is stopped!"));
		}
	}
	
	public void onPermission(int status) {
		Iterator<SwipeListener> iter = swipeListeners.iterator();
		while (iter.hasNext()) {
			SwipeListener swipeListener = iter.next();
			swipeListener.onPermission(new SwipeEvent(this, status, "Usb Device permission!"));
		}
	}
	
	public static String getTag() {
		return TAG;
	}
	
	/**
	 * Only usbDevice is dropped, which makes checkPermission rescan the device list; claimed and
	 * the open connection are left as they are.
	 */
	public static void clearDevice(UsbHandler usbHandler, UsbDevice device) {
		usbHandler.usbDevice = null;
	}
	
	/**
	 * Returns claimed: 1 while an interface is held, 0 otherwise.
	 */
	public static int getState(UsbHandler usbHandler) {
		return usbHandler.claimed;
	}
	
	public static boolean isDeviceConnected(UsbHandler usbHandler) {
		return usbHandler.connected;
	}

	/**
	 * 检测是否具有USB操作权限<br>
	 */
	public void checkPermission() {
		// The first call builds the PendingIntent for the custom permission action and registers
		// permissionReceiver for it; later calls reuse both.
		if (permissionIntent == null) {
			permissionIntent = PendingIntent.getBroadcast(context, 0,new Intent("com.symevan.usb.USB_PERMISSION"), 0);
			IntentFilter filter = new IntentFilter("com.symevan.usb.USB_PERMISSION");
			context.registerReceiver(permissionReceiver, filter);
		}
		// With no cached device or manager the device list is scanned; otherwise the request goes
		// straight to the cached device.
		if(usbDevice ==null||usbManager==null){
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if(usbManager==null){
				Log.d(TAG, "checkPermission:get usb service failure");
				return;
			}
			HashMap<String, UsbDevice> map = usbManager.getDeviceList();
			Iterator<UsbDevice> iterator = map.values().iterator();
			if(map.size()>0){
				// The loop does not stop at a match, so with several matching devices the last one
				// in iteration order is kept.
				while (iterator.hasNext()) {
					UsbDevice device = iterator.next();
		            if(device.getVendorId() == 0x0801&&device.getProductId() == 0x0005){
		            	usbDevice = device;
				    	Log.d(TAG, "checkPermission:get:find vendor=0x0801, productId=0x0005");
		            }else{
		            	Log.d(TAG, String.format("VendorId:%d,ProductId:%d", device.getVendorId(),device.getProductId()));
		            }
				}
				if(usbDevice==null){
					Log.d(TAG, "checkPermission:get:not find vendor=0x0801, productId=0x0005");
					return;
				}
				// The answer comes back asynchronously as a broadcast to permissionReceiver; this
				// method returns before it arrives.
				usbManager.requestPermission(usbDevice, permissionIntent);
			}else{
				Log.d(TAG, "checkPermission:get:do not find any usb device");
			}
		}else{
			usbManager.requestPermission(usbDevice, permissionIntent);
		}
	}
	
    /**
     * Built in a field initializer bound to this handler, but registered only when checkPermission
     * first runs.
     */
    private final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);

	
	/**
	 * 检测并连接USB设备<br>
	 * 可以避免重复的连接<br>
	 * 返回值具体参考 USBConstants 里的 USB_xx，当返回USB_STATUS_OK代表连接已成功接上设备并可进行下一步操作
	 */
	@SuppressLint("InlinedApi") 
	public synchronized int connect() {
		// usbDevice is reset only by close or clearDevice. Until then, connect does nothing once
		// the interface is claimed; a device that checkPermission cached is still opened.
		if (usbDevice != null && claimed > 0) { 
			Log.d(TAG, "usb device has been connected");
			return USBConstants.USB_HAS_CONNECTED;
		}
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if(usbManager==null){
			Log.d(TAG, "get usb service failure");
			return USBConstants.USB_GET_SERVICE_FAIL;
		}
		HashMap<String, UsbDevice> map = usbManager.getDeviceList();
		Iterator<UsbDevice> iterator = map.values().iterator();
		if(map.size()>0){
			while (iterator.hasNext()) {
				UsbDevice device = iterator.next();
	            if(device.getVendorId() == 0x0801&&device.getProductId() == 0x0005){
	            	usbDevice = device;
			    	Log.d(TAG, "find vendor=0x0801, productId=0x0005");
	            }else{
	            	Log.d(TAG, String.format("VendorId:%d,ProductId:%d", device.getVendorId(),device.getProductId()));
	            }
			}
			if(usbDevice==null){
				Log.d(TAG, "not find vendor=0x0801, productId=0x0005");
				return USBConstants.USB_NOT_FIND_DEVICE;
			}
			// Must run before openDevice, which refuses to open unless connected is true.
			onConnected();
			// Claimed can still be positive here when clearDevice dropped usbDevice while the
			// interface stayed claimed; the open connection is then kept and OK returned.
			if (claimed <= 0) {
				int ret = openDevice();
				if (ret != USBConstants.USB_STATUS_OK) {
					// On any open failure close closes the connection and drops usbDevice so the
					// next connect rescans; connected stays true, and listeners have already had
					// onConnected.
					close();
				}
				return ret;
			}
		}else{
			Log.d(TAG, "do not find any usb device");
			return USBConstants.USB_NO_USB_DEVICE;
		}
		return USBConstants.USB_STATUS_OK;
	}
	
	private int openDevice() {
		if (!isConnected()) {
			Log.d(TAG, "pls insert usb device");
			return USBConstants.USB_DEVICE_DISCONN;
		}
		Log.d(TAG, "open usb device...");
		try {
			// No permission request is made here, so checkPermission must have been granted first
			// or this returns USB_NO_PERMISSION.
			if (!usbManager.hasPermission(usbDevice)) {
				Log.d(TAG, "usb no permission");
				return USBConstants.USB_NO_PERMISSION;
			}
			usbConnection = usbManager.openDevice(usbDevice);
			if(usbConnection==null){
				Log.d(TAG, "usbManager.openDevice error");
				return USBConstants.USB_DEVICE_OPENERR;
			}
		} catch (Exception e1) {
	    	Log.d(TAG, e1.getMessage());
	    	return USBConstants.USB_DEVICE_OPENERR;
		}
		int intf = usbDevice.getInterfaceCount();
		Log.d(TAG, "usbManager.openDevice ,Interface Count=" + intf);
		// Only the first interface is used, whatever getInterfaceCount reports.
		usbInterface = usbDevice.getInterface(0);
		if(usbInterface==null){
			Log.d(TAG, "getInterface(0) error");
			return USBConstants.USB_OPEN_INTERERR;
		}
		// Passing true forces any kernel driver off the interface before it is claimed.
		usbConnection.claimInterface(usbInterface, true);
	    int ecnt = usbInterface.getEndpointCount();
		if(intf > 0){
			// Every endpoint of interface 0 is scanned; if two interrupt endpoints share a
			// direction, the later one is kept.
			for (int index = 0; index < ecnt; index++) {
				UsbEndpoint ep0 = usbInterface.getEndpoint(index);
				if ((ep0.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
						&& (ep0.getDirection() == UsbConstants.USB_DIR_OUT)) {
					epOut = ep0;
					Log.d(TAG, "get EndPoint epOut");
				}
				if ((ep0.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
						&& (ep0.getDirection() == UsbConstants.USB_DIR_IN)) {
					epIn = ep0;
					Log.d(TAG, "get EndPoint epIn");
				}
			}
			// Returning here leaves claimed at 0, so the close that connect then calls skips
			// releaseInterface but still closes the connection.
			if(epIn==null||epOut==null){
				Log.d(TAG, "epIn or epOut is null");
				return USBConstants.USB_POINT_NULL;
			}
			// Claimed is set before the reader starts, so a concurrent connect sees the device as
			// open and returns USB_HAS_CONNECTED.
			claimed = 1;
			onStarted();
			// The reader reads epIn on its own thread and delivers each decoded payload through
			// onParseData.
			reader = new UsbReader(this, epIn, usbConnection);
		    reader.start();
		}else{
			Log.d(TAG, "getEndpointCount() < 1");
			return USBConstants.USB_NO_ENDPOINT;
		}
		return USBConstants.USB_STATUS_OK;
	}

	@Override
	public void writeCipherCode(String data) {
		// Without a connected device or an OUT endpoint the command is dropped silently.
		if (!isConnected() || epOut == null) {
			return ;
		}
		if (!isPrn()) {
			String cmd = "";
			final int LEN1 = 255;
			// Payload length in bytes is half the hex character count after trimming; the
			// untrimmed data is what gets appended.
			int len = data.trim().length() / 2;
			StringBuilder sb = new StringBuilder();
			// Below 255 the two length bytes are 00 and the length, so 5 bytes give "0005"; from
			// 255 up the first byte is FF and the second is the excess, so 300 gives "ff2d".
			if (len >= LEN1) {
				cmd += sb.append(toHexByte(LEN1)).append(toHexByte(len - LEN1));
			} else {
				cmd += sb.append("00").append(toHexByte(len));
			}
			cmd += data;
			// checksum: XOR over length and payload bytes, start byte excluded
			int length = cmd.length();
			int bcc = 0x00;
			// Example: data "A1B2" gives cmd "0002A1B2" and bcc 00^02^A1^B2 = 0x11, so the frame
			// sent is "020002A1B211".
			for (int i = 0; i < length; i += 2) {
				if (i == 0) {
					bcc = Integer.parseInt(cmd.substring(i, i + 2), 16);
				} else {
					bcc ^= Integer.parseInt(cmd.substring(i, i + 2), 16);
				}
			}
			// Integer.toHexString drops leading zeros, so a one-digit checksum such as 0x5 is
			// padded to "05".
			if (Integer.toHexString(bcc).length() != 0x01) {
				sendFrame("02" + cmd + Integer.toHexString(bcc));
			} else {
				sendFrame("02" + cmd + "0" + Integer.toHexString(bcc));
			}
		} else {
			// In print mode only spaces are removed before the raw hex is sent.
			data = data.replaceAll(" ", "");
			sendFrame(data);
		}
	}

	@Override
	public String getDataWithCipherCode(String data) {
		String ret = null;
		// Up to retryCount+1 sends. Each waits up to timeout ms, polling every 100 ms. With
		// defaults 2 and 3000, that is at most 3 sends and about 9 s. An interrupt ends the wait,
		// keeps the thread's interrupt status and returns what a failed attempt would.
		int count = timeout;
		int interval = 100;
		int tryCount = retryCount + 1;
		while (tryCount > 0) {
			// A disconnect between attempts ends the call with null, even if an earlier attempt
			// stored an error reply.
			if (!isConnected()) {
				return null;
			}
			try {
				// A 50 ms pause precedes every send, including the first.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return ret;
			}
			// LastData is cleared before writing so that a reply stored earlier does not end this
			// attempt's wait.
			lastData = null;
			writeCipherCode(data);
			count = 0;
			while (true) {
				if (lastData == null && count < timeout) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return ret;
					}
					count += interval;
				} else {
					// No reply or one of the three error replies, matched without case, counts as
					// a failed attempt; ret keeps it, so after the last try the result is null or
					// the last error string.
					if (lastData == null || lastData.equalsIgnoreCase(Constants.ERROR_TIMEOUT) || lastData.equalsIgnoreCase(Constants.ERROR_COMMAND) || lastData.equalsIgnoreCase(Constants.ERROR_DATA)) {
						tryCount--;
						ret = lastData;
					} else {
						Log.d(TAG, "Receive ==> " + lastData);
						ret = lastData;
						tryCount = 0;
					}
					break;
				}
			}
		}
		return ret;
	}
	
	private void sendFrame(String data) {
		Log.d(TAG, "Send ==> " + data);
		StringBuffer sb = new StringBuffer(data);
		// The hex is padded with "00" to a multiple of 16 characters, that is 8 bytes; for example
		// 12 characters get two "00" and go out as one 8-byte packet.
		if ( sb.length() % 16 != 0) {
			int addbytes = 16 - sb.length() % 16;
			for (int i = 0; i < addbytes / 2; i++) {
				sb.append("00");
			}
		}
		byte[] cmds = StringUtils.convertHexToBytes(sb.toString());
		byte[] data8 = new byte[8];
        int mCnt;
        int i = 0;
        mCnt = cmds.length / 8;
        for (i = 0; i < mCnt; i++) {
        	System.arraycopy(cmds, i * 8, data8, 0, 8);
            // Each 8-byte chunk is one transfer on the interrupt OUT endpoint; a failed chunk is
            // only logged and the remaining chunks are still sent.
            int cnt = usbConnection.bulkTransfer(epOut, data8, data8.length, timeout);
            if (cnt < 0) {
            	Log.d(TAG, "cmd send error,cnt =" + cnt + ",i=" + i);
            }
        }
	}
	
	/**
	 * Left-pads to two lowercase hex digits, so 5 gives "05" and 26 gives "1a"; values above 255
	 * give more than two digits.
	 */
	private static String toHexByte(int len) {
		String prefix = Integer.toHexString(len);
		if (prefix.length() == 0x01) {
			return "0" + prefix;
		} else {
			return prefix;
		}
	}
    
    public void onDestroy() {
    	unregisterReceiver();
    	// A non-null permissionIntent means checkPermission registered permissionReceiver, so it
    	// is unregistered only in that case.
    	if (permissionIntent != null) {
    		context.unregisterReceiver(permissionReceiver);
		}
    	close();
    }
	
	@Override
	public synchronized void close() {
		// connected is left unchanged here. Only notifyDisconnected clears it. The connection is
		// closed even when no interface was claimed.
		if (claimed > 0 && usbConnection != null) {
			// Releases interface 0, which openDevice claimed.
			usbConnection.releaseInterface(usbInterface);
			claimed = 0;
		}
		if (usbDevice != null) {
			usbDevice = null;
		}
		if (reader != null) {
        	// Stop only clears the reader's flag and its buffer; the thread ends after its current
        	// pass.
        	reader.stop();
        }
		if (usbConnection != null) {
			// The connection is closed but the field keeps the closed object until the next
			// openDevice replaces it.
			usbConnection.close();
		}
	}
}
