// Stand-in for the card reader device (a USB HID reader with interrupt endpoints), which can't be
// had here. It reads the frames that UsbHandler sends (02, two length bytes, data, BCC, zero
// padding to 8-byte reports), answers each command in a frame of the same form, and holds the
// IcCard that a caller inserts.
package com.symevan.reader;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.symevan.Constants;
import com.symevan.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CardReader {

	private static final Map<UsbEndpoint, CardReader> byEndpoint = new IdentityHashMap<>();

	private final UsbDevice device;
	private final UsbEndpoint epIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1);
	private final UsbEndpoint epOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1);
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
	private final List<String> frames = new ArrayList<>();
	private volatile boolean answering = true;
	private IcCard card;

	public CardReader(int vendorId, int productId) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] { epIn, epOut });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		// Each reader has a bus address of its own, so that several can be attached at once.
		device = new UsbDevice.Builder("/dev/bus/usb/001/" + (100 + byEndpoint.size()), vendorId, productId, 0, 0, 0, "symevan", "reader",
				"1.0", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		synchronized (byEndpoint) {
			byEndpoint.put(epIn, this);
			byEndpoint.put(epOut, this);
		}
	}

	/** Plugs the reader in, with or without the app's permission to open it. */
	public void attach(UsbManager manager, boolean permission) {
		shadowOf(manager).addOrUpdateUsbDevice(device, permission);
	}

	public UsbDevice getDevice() {
		return device;
	}

	public synchronized void insert(IcCard card) {
		this.card = card;
	}

	/** A reader that stops answering drops every frame it gets. */
	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/** The frames received, in hex, with their padding. */
	public synchronized List<String> getFrames() {
		return new ArrayList<>(frames);
	}

	/** What arrived unframed (prn mode), in hex. */
	public synchronized String getPrinted() {
		return StringUtils.convertBytesToHex(printed.toByteArray());
	}

	/** Sends a frame by itself, as a card swipe or a key does. */
	public void send(String data) {
		byte[] body = StringUtils.convertHexToBytes(data);
		byte[] out = new byte[(body.length + 4 + 7) / 8 * 8];
		out[0] = 0x02;
		out[1] = (byte) (body.length >> 8);
		out[2] = (byte) body.length;
		System.arraycopy(body, 0, out, 3, body.length);
		for (int i = 1; i < body.length + 3; i++) {
			out[body.length + 3] ^= out[i];
		}
		for (int i = 0; i < out.length; i += 8) {
			byte[] report = new byte[8];
			System.arraycopy(out, i, report, 0, 8);
			reports.add(report);
		}
	}

	static CardReader of(UsbEndpoint endpoint) {
		synchronized (byEndpoint) {
			return byEndpoint.get(endpoint);
		}
	}

	/** The reader's side of an OUT transfer: one report. */
	synchronized void receive(byte[] report) {
		if (frame.size() == 0 && report[0] != 0x02) {
			printed.write(report, 0, report.length);
			return;
		}
		frame.write(report, 0, report.length);
		byte[] f = frame.toByteArray();
		int len = (f[1] & 0xff) << 8 | (f[2] & 0xff);
		if (f.length < len + 4) {
			return;
		}
		frame.reset();
		frames.add(StringUtils.convertBytesToHex(f));
		if (!answering) {
			return;
		}
		int bcc = 0;
		for (int i = 1; i < len + 3; i++) {
			bcc ^= f[i];
		}
		if ((byte) bcc != f[len + 3]) {
			send(Constants.ERROR_DATA);
			return;
		}
		byte[] data = new byte[len];
		System.arraycopy(f, 3, data, 0, len);
		send(answer(StringUtils.convertBytesToHex(data)));
	}

	/** The reader's side of an IN transfer: the next report of its answer, or null. */
	byte[] nextReport(int timeout) throws InterruptedException {
		return reports.poll(timeout, TimeUnit.MILLISECONDS);
	}

	private String answer(String data) {
		String code = data.length() < 4 ? "" : data.substring(0, 4);
		String args = data.length() < 4 ? "" : data.substring(4);
		if (code.equals(Constants.SYS_SHAKE)) {
			// No key: the answer is only a digest of the challenge, which no kernel accepts.
			try {
				return StringUtils.convertBytesToHex(MessageDigest.getInstance("SHA-1").digest(StringUtils.convertHexToBytes(args)));
			} catch (Exception e) {
				return Constants.ERROR_COMMAND;
			}
		} else if (code.equals(Constants.IC_RESET)) {
			return card == null ? "ff0000000000000000" : card.reset();
		} else if (code.equals(Constants.IC_APDU)) {
			if (card == null) {
				return "ff3f00000000";
			}
			byte[] response = card.transmit(StringUtils.convertHexToBytes(args.substring(2)));
			int len = response.length - 2;
			return StringUtils.convertBytesToHex(new byte[] { (byte) (len >> 8), (byte) len, })
					+ StringUtils.convertBytesToHex(response);
		} else if (code.equals(Constants.IC_OFF)) {
			if (card != null) {
				card.powerOff();
			}
			return "9000";
		}
		return Constants.ERROR_COMMAND;
	}
}
