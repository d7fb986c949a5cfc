// Stand-in for the USB link to the CardReader: the reader answers, where Robolectric's own
// connection only records what is written.
package com.symevan.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

	private boolean closed;

	@Implementation
	protected void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	/** OUT hands one report to the reader; IN gives its next report, or -1 after the timeout. */
	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		CardReader reader = CardReader.of(endpoint);
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] report = new byte[length];
			System.arraycopy(buffer, offset, report, 0, length);
			reader.receive(report);
			return length;
		}
		try {
			byte[] report = reader.nextReport(timeout);
			if (report == null) {
				return -1;
			}
			System.arraycopy(report, 0, buffer, offset, Math.min(length, report.length));
			return Math.min(length, report.length);
		} catch (InterruptedException e) {
			return -1;
		}
	}
}
