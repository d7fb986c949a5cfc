/*
 * Tests UsbHandler with Robolectric against a simulated card reader, which each test places in the
 * UsbManager with or without permission. A Recorder, also used by the TTL tests, turns each
 * listener event into a "name:type:value" string, so expectations are plain lists. Broadcasts go
 * to the application context, and the main looper is idled so that the handler's receivers have
 * run before each check.
 */
package com.symevan.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.symevan.Constants;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.reader.CardReader;
import com.symevan.reader.ShadowReaderConnection;
import com.symevan.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbHandlerTest {

	/** Records each event as "name:type:value". */
	public static class Recorder implements SwipeListener {
		/**
		 * Synchronized because events can arrive from the handler's threads while the test reads
		 * the list.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<>());

		public void onConnected(SwipeEvent e) { add("connected", e); }
		public void onDisconnected(SwipeEvent e) { add("disconnected", e); }
		public void onParseData(SwipeEvent e) { add("data", e); }
		public void onStarted(SwipeEvent e) { add("started", e); }
		public void onStopped(SwipeEvent e) { add("stopped", e); }
		public void onPermission(SwipeEvent e) { add("permission", e); }

		private void add(String name, SwipeEvent e) {
			events.add(name + ":" + e.getType() + ":" + e.getValue());
		}

		/**
		 * Polls up to 100 times, 20 ms apart, so it gives up after about 2 seconds; it returns
		 * whether the event was seen.
		 */
		public boolean await(String event) throws InterruptedException {
			for (int i = 0; i < 100 && !events.contains(event); i++) {
				Thread.sleep(20);
			}
			return events.contains(event);
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = context.getSystemService(UsbManager.class);
	private final Recorder recorder = new Recorder();
	private final CardReader reader = new CardReader(0x0801, 0x0005);
	private UsbHandler handler;

	@Before
	public void setUp() {
		handler = new UsbHandler(context);
		handler.addSwipeListener(recorder);
	}

	@After
	public void tearDown() {
		handler.onDestroy();
	}

	/**
	 * Idling the main looper delivers the broadcast to the registered receivers before the
	 * caller's asserts run.
	 */
	private void broadcast(String action) {
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, reader.getDevice()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void permission(boolean granted) {
		context.sendBroadcast(new Intent("com.symevan.usb.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, reader.getDevice())
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void attachConnectsWithAutoConnAndDetachCloses() {
		reader.attach(usbManager, true);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// Without auto-connect, an attach only reports the connection and nothing is started.
		assertEquals(List.of("connected:1:Device is connected!"), recorder.events);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		assertEquals("disconnected:2:Device is disconnected!", recorder.events.get(1));

		handler.setAutoConn(true);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		assertTrue(recorder.events.contains("started:3:Device is started!"));
		assertTrue(handler.isConnected());
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		assertEquals(List.of("stopped:3:Device is stopped!", "disconnected:2:Device is disconnected!"),
				recorder.events.subList(recorder.events.size() - 2, recorder.events.size()));
		assertFalse(handler.isConnected());
		// The detach broadcast leaves the reader attached in the manager, so connect still opens
		// it.
		assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
	}

	@Test
	public void permissionAnswerReachesListeners() {
		reader.attach(usbManager, false);
		// checkPermission registers the receivers that turn each answer into a permission event,
		// either granted or denied.
		handler.checkPermission();
		permission(true);
		permission(false);
		assertEquals(List.of("permission:" + SwipeEvent.TYPE_PERMISSION_GRANTED + ":Usb Device permission!",
				"permission:" + SwipeEvent.TYPE_PERMISSION_DENIED + ":Usb Device permission!"), recorder.events);
	}

	@Test
	public void connectGivesEachResult() {
		assertEquals(USBConstants.USB_NO_USB_DEVICE, handler.connect());
		// A reader with another first id is present but not recognised.
		new CardReader(0x1234, 0x0005).attach(usbManager, true);
		assertEquals(USBConstants.USB_NOT_FIND_DEVICE, handler.connect());
		reader.attach(usbManager, false);
		assertEquals(USBConstants.USB_NO_PERMISSION, handler.connect());
		// checkPermission keeps the device it found; connect still opens it.
		reader.attach(usbManager, true);
		handler.checkPermission();
		assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
		assertTrue(recorder.events.contains("started:3:Device is started!"));
		// A second connect on an open device reports it as already connected.
		assertEquals(USBConstants.USB_HAS_CONNECTED, handler.connect());
	}

	@Test
	public void commandIsFramedAndAnswered() throws Exception {
		reader.attach(usbManager, true);
		handler.connect();
		// The reply comes back as hex; its data event may arrive later, hence the await.
		assertEquals("ff0000000000000000", handler.getDataWithCipherCode(Constants.IC_RESET + "00"));
		assertEquals("0200030201000000", reader.getFrames().get(0));
		assertTrue(recorder.await("data:3:ff0000000000000000"));

		// An error reply is sent again, and the last one comes back when every try fails.
		handler.setRetryCount(1);
		assertEquals(Constants.ERROR_COMMAND, handler.getDataWithCipherCode("7777"));
		// There are three frames: the reset from above, then "7777" sent once and retried once
		// with a retry count of 1.
		assertEquals(3, reader.getFrames().size());
	}

	@Test
	public void prnSwipeAndEsc() throws Exception {
		reader.attach(usbManager, true);
		handler.connect();
		handler.setPrn(true);
		handler.writeCipherCode("1b 40 41");
		// With prn on, the bytes go out raw and padded with zeros to 8 bytes, and no command frame
		// is sent.
		assertEquals("1b40410000000000", reader.getPrinted());
		assertTrue(reader.getFrames().isEmpty());

		// Data the reader sends unasked still reaches the listeners; the exit flag stays off until
		// the bytes of "ESC" arrive.
		reader.send("3b6f");
		assertTrue(recorder.await("data:3:3b6f"));
		assertFalse(handler.isExit());
		reader.send(StringUtils.convertBytesToHex("ESC".getBytes()));
		assertTrue(recorder.await("data:3:455343"));
		assertTrue(handler.isExit());
	}

	@Test
	public void closeClosesTheDeviceAndOnDestroyUnregistersReceivers() {
		reader.attach(usbManager, true);
		handler.connect();
		// The connection is private, so it is read by reflection; its shadow reports whether close
		// reached it.
		UsbDeviceConnection connection = ReflectionHelpers.getField(handler, "usbConnection");
		handler.close();
		assertTrue(((ShadowReaderConnection) Shadow.extract(connection)).isClosed());

		// The count is taken first, since the handler from setUp may already hold receivers; a
		// fresh handler's checkPermission adds two, and onDestroy removes both.
		int before = shadowOf(context).getRegisteredReceivers().size();
		UsbHandler other = new UsbHandler(context);
		other.checkPermission();
		assertEquals(before + 2, shadowOf(context).getRegisteredReceivers().size());
		other.onDestroy();
		assertEquals(before, shadowOf(context).getRegisteredReceivers().size());
	}
}
