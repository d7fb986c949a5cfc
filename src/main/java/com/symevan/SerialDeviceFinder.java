package com.symevan;

import android.util.Log;

import com.symevan.serialport.SerialPortFinder;

import java.io.File;
import java.util.Vector;

public final class SerialDeviceFinder {
	/**
	 * devices.
	 */
	private Vector<File> devices = null;
	/**
	 * path.
	 */
	public String path;
	private String devicePrefix;

	/**
	 * Creates a new instance of SerialDeviceFinder.
	 * 
	 * @param serfinder
	 *            the serfinder
	 * @param devicePath
	 *            the path
	 * @param devicePrefix
	 *            the prefix of the device files
	 */
	public SerialDeviceFinder(SerialPortFinder serfinder, String devicePath, String devicePrefix) {
		this.path = devicePath;
		this.devicePrefix = devicePrefix;
	}

	/**
	 * @return gets devices listed
	 */
	public final Vector<File> listDevices() {
		// /dev is scanned only on the first call; later calls return the cached Vector, so devices
		// added afterwards are not seen.
		if (this.devices == null) {
			this.devices = new Vector<File>();
			File dirs = new File("/dev");
			File[] arrFiles = dirs.listFiles();
			for (int i = 0; i < arrFiles.length; ++i) {
				// The prefix is matched against the absolute path, so it must include the leading
				// "/dev/".
				if (arrFiles[i].getAbsolutePath().startsWith(this.devicePrefix)) {
					Log.d("SerialPort", "Found new device: " + arrFiles[i]);
					this.devices.add(arrFiles[i]);
				}
			}
		}
		return this.devices;
	}
}
