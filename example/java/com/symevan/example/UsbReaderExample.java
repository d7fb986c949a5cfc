/*
 * Runs one chip-card sale through UsbHandler as an app would, under Robolectric. A CardReader is
 * built with a card already inserted. The handler gets listeners that print every callback. The
 * reader is then attached, first without and then with permission, and each step is followed by
 * the broadcast the system would send. The steps must come in this order: connect, then
 * kernelInit, then icReset, then process, then icOff and onDestroy.
 */
package com.symevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVApp;
import com.symevan.emv.EMVListener;
import com.symevan.emv.EMVParam;
import com.symevan.emv.EMVResponse;
import com.symevan.emv.EMV_Param;
import com.symevan.emv.EMV_TransData;
import com.symevan.reader.CardReader;
import com.symevan.reader.IcCard;
import com.symevan.usb.UsbHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * An app's use of the library: a USB reader with a chip card, from attach to detach. Robolectric
 * is the host: the reader and the kernel are the stand-ins from stubs/, and the example sends the
 * system's broadcasts itself.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderExample {

	/**
	 * The Robolectric application, which supplies the UsbManager and delivers the broadcasts.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Delivers a broadcast and then idles the main looper, so that every receiver has run before
	 * the next step starts.
	 */
	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() {
		UsbManager usbManager = context.getSystemService(UsbManager.class);
		CardReader reader = new CardReader(0x0801, 0x0005);
		// The card goes in before the handler exists, so icReset later finds an ATR to return;
		// with an empty slot, icReset gives null.
		reader.insert(new IcCard("3b6d00000081318665b0830100").addApp("a000000333010101", "DEBIT", 1)
				.addRecord("5a0862258800123456785f24032812315f30020220").setCryptograms(0x40));

		// Listeners are registered before any broadcast is sent, so events raised while attaching
		// and granting permission are printed too.
		UsbHandler handler = new UsbHandler(context);
		handler.addSwipeListener(new SwipeListener() {
			public void onConnected(SwipeEvent e) { System.out.println("  onConnected: " + e.getValue()); }
			public void onDisconnected(SwipeEvent e) { System.out.println("  onDisconnected: " + e.getValue()); }
			public void onParseData(SwipeEvent e) { System.out.println("  onParseData: " + e.getValue()); }
			public void onStarted(SwipeEvent e) { System.out.println("  onStarted: " + e.getValue()); }
			public void onStopped(SwipeEvent e) { System.out.println("  onStopped: " + e.getValue()); }
			// Prints the type rather than the value; SwipeEvent's permission types are 4 for
			// granted and 5 for denied.
			public void onPermission(SwipeEvent e) { System.out.println("  onPermission: type " + e.getType()); }
		});
		handler.addEMVListener(new EMVListener() {
			// Returning 0 picks the first app offered, returning true lets the transaction go on
			// after the read, and the null answers mean no PIN and no host reply.
			public int onSelectApp(List apps) { System.out.println("  onSelectApp: " + apps); return 0; }
			public boolean onReadData() { System.out.println("  onReadData"); return true; }
			public String onReadPin(int type, int count) { System.out.println("  onReadPin"); return null; }
			public EMVResponse onSubmitData() { System.out.println("  onSubmitData"); return null; }
			public void onConfirmData() { System.out.println("  onConfirmData"); }
			public void onReversalData() { System.out.println("  onReversalData"); }
		});

		System.out.println("Reader plugged in (attach broadcast)");
		// Attaches without permission; the later attach with true is what lets connect succeed.
		reader.attach(usbManager, false);
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.getDevice()));

		System.out.println("checkPermission(), and the system grants it");
		handler.checkPermission();
		reader.attach(usbManager, true);
		// The permission reply carries the same device and the granted flag, as the system's reply
		// would.
		broadcast(new Intent("com.symevan.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, reader.getDevice())
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));

		System.out.println("connect() = " + handler.connect());

		// These kernel settings match the ones EMVHandlerTest uses. The slot is left at its
		// default of 0, and the single app's AID matches the one on the inserted card.
		EMV_Param kernelParam = new EMV_Param();
		kernelParam.setCapability("e0f8c8");
		kernelParam.setExCapability("6000f0a001");
		EMV_TransData transData = new EMV_TransData();
		transData.setAmount(1000);
		EMVApp app = new EMVApp();
		app.setAID("a000000333010101");
		app.setName("DEBIT");
		EMVParam param = new EMVParam();
		param.setKernelParam(kernelParam);
		param.setTransData(transData);
		param.getApps().add(app);
		System.out.println("kernelInit()");
		handler.kernelInit(param);
		System.out.println("icReset() = " + handler.icReset());

		System.out.println("process() = " + handler.process() + " (EMV_SIG_ERR: the kernel has no licence here)");
		System.out.println("getStatus() = " + handler.getStatus() + ", getMessage() = \"" + handler.getMessage() + "\"");

		System.out.println("icOff()");
		// Powers the card down while the handler can still send commands, before onDestroy
		// releases it.
		handler.icOff();
		System.out.println("onDestroy()");
		handler.onDestroy();
		System.out.println("Reader unplugged (detach broadcast, no receiver left)");
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.getDevice()));
	}
}
