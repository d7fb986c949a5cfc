/*
 * Drives TTLHandler over a named pipe that loops back whatever is written, so each command returns
 * as its own reply. A Recorder from the USB tests logs the listener events, and tearDown closes
 * the handler so no test leaves a reader running.
 */
package com.symevan.ttl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symevan.usb.UsbHandlerTest.Recorder;
import com.symevan.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TTLHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Recorder recorder = new Recorder();
	private final TTLHandler handler = new TTLHandler(RuntimeEnvironment.getApplication());
	private File line;

	@Before
	public void setUp() throws Exception {
		// A named pipe opened for reading and writing at once: what the handler writes, it reads.
		line = new File(folder.getRoot(), "ttyS1");
		// mkfifo must exist and succeed; a non-zero exit fails setUp before any test runs.
		assertEquals(0, new ProcessBuilder("mkfifo", line.getPath()).start().waitFor());
		handler.addSwipeListener(recorder);
		handler.setTimeout(1);
		handler.setParameters(line.getPath(), 115200);
	}

	@After
	public void tearDown() {
		handler.close();
	}

	@Test
	public void commandComesBackThroughTheLoopback() throws Exception {
		assertTrue(handler.connect());
		assertTrue(handler.isConnected());
		assertEquals("connected:1:Device is connected!", recorder.events.get(0));
		assertEquals("a1b2", handler.getDataWithCipherCode("a1 b2"));
		// The data event (type 3) may come after the reply has returned, so it is polled for, for
		// up to about 2 seconds.
		assertTrue(recorder.await("data:3:a1b2"));

		// The hex of the ASCII bytes of "ESC" (455343) loops back and sets the exit flag.
		handler.getDataWithCipherCode(StringUtils.convertBytesToHex("ESC".getBytes()));
		assertTrue(handler.isExit());
	}

	@Test
	public void framedAndPrnBytesOnTheLine() throws Exception {
		File file = folder.newFile("ttyS2");
		handler.setParameters(file.getPath(), 9600);
		handler.connect();
		handler.writeCipherCode("a1 b2");
		handler.setPrn(true);
		assertNull(handler.getDataWithCipherCode("1b 40"));
		// The file holds the framed command from writeCipherCode (02 0002 a1b2 11), then 1b40
		// exactly as given, since prn was on for the second call.
		assertEquals("020002a1b2111b40", StringUtils.convertBytesToHex(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void missingDeviceFails() {
		// SerialPort opens the path without creating it, so a missing file makes connect throw.
		handler.setParameters(new File(folder.getRoot(), "none").getPath(), 9600);
		try {
			handler.connect();
			throw new AssertionError("connected to a missing device");
		} catch (IllegalArgumentException e) {
			assertEquals("TTL Connection Failed!", e.getMessage());
		}
	}

	@Test
	public void closeDisconnectsAndStopsTheReader() throws Exception {
		handler.connect();
		handler.close();
		assertFalse(handler.isConnected());
		assertEquals("disconnected:2:Device is disconnected!", recorder.events.get(1));
		assertNull(handler.getDataWithCipherCode("a1b2"));
		// Bytes that a second handle writes into the pipe must raise no data event now; proving
		// that costs the full wait.
		try (RandomAccessFile other = new RandomAccessFile(line, "rw")) {
			other.write(StringUtils.convertHexToBytes("020001c3c2"));
		}
		assertFalse(recorder.await("data:3:c3"));
	}
}
