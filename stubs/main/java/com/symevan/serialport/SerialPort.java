// Stand-in for the native serial-port library: opens the device file for reading and writing,
// without creating it and without setting a line speed.
package com.symevan.serialport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class SerialPort {

    private FileChannel in;
    private FileChannel out;

    /** Throws when the device does not exist or can't be opened. */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        // One channel each way, so that a read waiting for data holds up no write; closing the
        // channel ends the wait.
        in = FileChannel.open(device.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        out = FileChannel.open(device.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    public InputStream getInputStream() {
        return Channels.newInputStream(in);
    }

    public OutputStream getOutputStream() {
        return Channels.newOutputStream(out);
    }

    public void close() throws IOException {
        in.close();
        out.close();
    }
}
