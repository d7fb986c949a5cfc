package com.symevan.ble;

/**
 * The Bluetooth link that a ReflectiveBluetoothSocket is made for.
 */
public class BluetoothHandler {
}
