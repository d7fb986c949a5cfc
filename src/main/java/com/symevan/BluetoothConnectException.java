/*
 * Checked exception that carries only the cause of a failed Bluetooth connect.
 */
package com.symevan;

public class BluetoothConnectException extends Exception {

	public BluetoothConnectException(Throwable cause) {
		super(cause);
	}
}
