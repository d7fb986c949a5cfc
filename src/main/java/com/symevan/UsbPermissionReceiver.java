package com.symevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.symevan.usb.UsbHandler;

/// <summary>
/// Represents USB Permission request handler
/// </summary>
public final class UsbPermissionReceiver extends BroadcastReceiver {
	/// <summary>
	/// The HANDLER
	/// </summary>
	private UsbHandler usbHandler;

    /**
	 * Creates a new instance of UsbPermissionReceiver.
	 *
	 * @param handler
	 *            the handler
	 */
	public UsbPermissionReceiver(UsbHandler handler) {
		this.usbHandler = handler;
	}

	/**
	 * perform receipt .
	 *
	 * @param context
	 *            the context
	 * @param intent
	 *            the intent
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Permission result
		if ("com.symevan.usb.USB_PERMISSION".equals(intent.getAction())) {
			// Synchronizing on the receiver makes it handle one permission result at a time.
			synchronized (this) {
				// Fetch device object
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				// Permission granted
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					// A grant that comes without a device extra reports nothing.
					if (usbDevice != null) {
						// The stored device is cleared on both grant and denial before the handler
						// is told the result.
						UsbHandler.clearDevice(this.usbHandler, null);
						this.usbHandler.onPermission(SwipeEvent.TYPE_PERMISSION_GRANTED);
						// Log
						Log.d(UsbHandler.getTag(), "usb permission granted.");
					}
				}
				// Permission denied
				else {
					// Denial is reported even when no device extra is present.
					UsbHandler.clearDevice(this.usbHandler, null);
					this.usbHandler.onPermission(SwipeEvent.TYPE_PERMISSION_DENIED);
					// Log
					Log.d(UsbHandler.getTag(), "usb permission denied.");
				}
			}
		}
	}
}
