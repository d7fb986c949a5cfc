package com.symevan;

import android.bluetooth.BluetoothSocket;

import com.symevan.ble.BluetoothHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/// <summary>
/// Represents the final reflective class
/// </summary>
public final class ReflectiveBluetoothSocket extends BluetoothSocketWrapper
{
    /// <summary>
    /// The RFCOMM socket created via reflection
    /// </summary>
    private BluetoothSocket rfcommSocket;

    /// <summary>
    /// Initializes a new instance of the <see cref="ReflectiveBluetoothSocket"/> class.
    /// </summary>
    /// <param name="bluetoothHandler">The bluetooth handler.</param>
    /// <param name="socket">The socket.</param>
    /// <exception cref="com.symevan.BluetoothConnectException"></exception>
    public ReflectiveBluetoothSocket(BluetoothHandler bluetoothHandler, BluetoothSocket socket)
        throws BluetoothConnectException {
        // The passed socket is kept only so getSocket() can return it; streams, connect and close
        // below all go to rfcommSocket instead.
        super(socket);

        try {
            // createRfcommSocket(int) is looked up by reflection on the remote device's runtime
            // class and invoked with channel 1.
            Method m = socket.getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            this.rfcommSocket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), 1);
        } catch (Exception e) {
            // Any failure to find or invoke the method becomes a BluetoothConnectException, so no
            // instance exists without an rfcommSocket.
            throw new BluetoothConnectException(e);
        }
    }

    /// <summary>
    /// Opens the input stream.
    /// </summary>
    /// <returns>InputStream.</returns>
    /// <exception cref="System.IOException"></exception>
    @Override
    public final InputStream openInputStream() throws IOException {
        return rfcommSocket.getInputStream();
    }

    /// <summary>
    /// Opens the output stream.
    /// </summary>
    /// <returns>OutputStream.</returns>
    /// <exception cref="System.IOException"></exception>
    @Override
    public final OutputStream openOutputStream() throws IOException {
        return rfcommSocket.getOutputStream();
    }

    /// <summary>
    /// Connects this instance.
    /// </summary>
    /// <exception cref="System.IOException"></exception>
    @Override
    public final void connect() throws IOException {
        rfcommSocket.connect();
    }

    /// <summary>
    /// Closes this instance.
    /// </summary>
    /// <exception cref="System.IOException"></exception>
    @Override
    public final void close() throws IOException {
        // Only rfcommSocket is closed; the socket passed to the constructor is left as it is.
        rfcommSocket.close();
    }
}
