package com.symevan;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/// <summary>
/// Represents the device stream (data) class
/// </summary>
public class BluetoothSocketWrapper {
	/// <summary>
	/// The m socket
	/// </summary>
	BluetoothSocket socket;
	
	/// <summary>
	/// Initializes a new instance of the <see cref="BluetoothSocketWrapper"/> class.
	/// </summary>
	/// <param name="socket">The socket.</param>
	public BluetoothSocketWrapper(BluetoothSocket socket) {
		// The socket is stored without a null check, so a null socket only fails when a method
		// below first uses it.
		this.socket = socket;
	}

	/// <summary>
	/// Opens the input stream.
	/// </summary>
	/// <returns>InputStream.</returns>
	/// <exception cref="System.IOException"></exception>
	public InputStream openInputStream() throws IOException {
			return socket.getInputStream();
	}

	/// <summary>
	/// Opens the output stream.
	/// </summary>
	/// <returns>OutputStream.</returns>
	/// <exception cref="System.IOException"></exception>
	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/// <summary>
	/// Connects this instance.
	/// </summary>
	/// <exception cref="System.IOException"></exception>
	public void connect() throws IOException {
			socket.connect();
	}

	/// <summary>
	/// Closes this instance.
	/// </summary>
	/// <exception cref="System.IOException"></exception>
	public void close() throws IOException {
		socket.close();
	}

	/// <summary>
	/// Gets the socket.
	/// </summary>
	/// <value>The socket.</value>
	public BluetoothSocket getSocket() {
		// Returns the socket given to the constructor; a subclass may do its I/O through a
		// different socket, so this is not always the one in use.
		return socket;
	}
}
