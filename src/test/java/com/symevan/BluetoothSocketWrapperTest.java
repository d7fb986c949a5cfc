/*
 * Exercises the Bluetooth socket wrappers against Robolectric's shadow sockets. socket() makes an
 * RFCOMM socket for a shadow device. exchange drives a wrapper through connect, one byte out, one
 * byte in and close, checking each step on the underlying socket. The plain wrapper, the
 * reflective wrapper's channel 1 socket, and the reflective wrapper's failure with the adapter off
 * are each tested.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.symevan.ble.BluetoothHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSocketWrapperTest {

	private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

	private BluetoothSocket socket() throws Exception {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Sets the socket's mDevice field directly, so the socket carries this device.
		ReflectionHelpers.setField(socket, "mDevice", device);
		return socket;
	}

	/** Connects, sends and receives a byte each way, and closes. */
	private static void exchange(BluetoothSocketWrapper wrapper, BluetoothSocket socket) throws Exception {
		wrapper.connect();
		assertTrue(socket.isConnected());
		wrapper.openOutputStream().write(0x41);
		// The shadow's output sink yields what the wrapper's output stream wrote.
		assertEquals(0x41, shadowOf(socket).getOutputStreamSink().read());
		// Bytes written to the shadow's input feeder are what the wrapper's input stream reads.
		shadowOf(socket).getInputStreamFeeder().write(0x42);
		assertEquals(0x42, wrapper.openInputStream().read());
		wrapper.close();
		assertFalse(socket.isConnected());
	}

	@Test
	public void wrapsTheSocket() throws Exception {
		BluetoothSocket socket = socket();
		exchange(new BluetoothSocketWrapper(socket), socket);
	}

	@Test
	public void reflectiveSocketUsesChannelOne() throws Exception {
		// The adapter must be on; with it off, construction throws, as the last test expects.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReflectiveBluetoothSocket wrapper = new ReflectiveBluetoothSocket(new BluetoothHandler(), socket());
		// The reflective wrapper keeps its own socket in rfcommSocket, so the checks run on that
		// socket rather than on the one passed in.
		BluetoothSocket rfcomm = ReflectionHelpers.getField(wrapper, "rfcommSocket");
		assertEquals(1, (int) ReflectionHelpers.getField(rfcomm, "mPort"));
		exchange(wrapper, rfcomm);
	}

	@Test(expected = BluetoothConnectException.class)
	public void reflectiveSocketFailure() throws Exception {
		// With the adapter off, the device makes no RFCOMM socket.
		new ReflectiveBluetoothSocket(new BluetoothHandler(), socket());
	}
}
