// Stand-in for the native serial-port library's device finder; SerialDeviceFinder calls none of it.
package com.symevan.serialport;

public class SerialPortFinder {
}
