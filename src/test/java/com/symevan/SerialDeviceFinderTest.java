/*
 * Checks that SerialDeviceFinder lists the files under a directory whose paths start with a
 * prefix: on the host, "/dev/nul" matches only /dev/null, and a prefix matching nothing gives an
 * empty list.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symevan.serialport.SerialPortFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialDeviceFinderTest {

	@Test
	public void listsDevicesByPrefix() {
		assertEquals(List.of(new File("/dev/null")), new SerialDeviceFinder(new SerialPortFinder(), "/dev", "/dev/nul").listDevices());
		assertTrue(new SerialDeviceFinder(new SerialPortFinder(), "/dev", "/dev/none-such").listDevices().isEmpty());
	}
}
