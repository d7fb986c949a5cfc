package com.symevan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.symevan.usb.UsbHandler;

/// <summary>
/// Represents USB device handler
/// </summary>
public final class UsbDeviceReceiver extends BroadcastReceiver {
	/// <summary>
	/// The HANDLER
	/// </summary>
	private UsbHandler usbHandler;

	/**
	 * This is private; instances come from the public constructor below, which ignores its marker
	 * byte.
	 */
	private UsbDeviceReceiver(UsbHandler handler) {
		this.usbHandler = handler;
	}

	/**
	 * perform receipt.
	 * 
	 * @param context
	 *            the context
	 * @param intent
	 *            the intent
	 */
	@Override
	@SuppressLint("InlinedApi")
	public final void onReceive(Context context, Intent intent) {

		// Get result
		String action = intent.getAction();

		Log.d(UsbHandler.getTag(), "action:" + action);

		// Detached
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			// onStopped() runs only when the state is above zero, but the disconnect is reported
			// either way.
			if (UsbHandler.getState(this.usbHandler) > 0) {
				this.usbHandler.onStopped();
			}

			// Call disconnected
			UsbHandler.notifyDisconnected(this.usbHandler);

		}
		// Attached
		else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			// An attach while already connected is ignored; otherwise the connect is reported and,
			// with auto-connect on, a connection is started.
			if (!UsbHandler.isDeviceConnected(this.usbHandler)) {
				// Call connected
				UsbHandler.notifyConnected(this.usbHandler);

				// Check auto connect
				if (this.usbHandler.isAutoConn()) {
					this.usbHandler.connect();
				}
			}
		}
	}

	public UsbDeviceReceiver(UsbHandler handler, byte marker) {
		this(handler);
	}
}
