package com.symevan.utils;

public class StringUtils {

	/**
	 * Lowercase hex, two digits a byte: {0x02, (byte) 0xAB} gives "02ab".
	 */
	public static String convertBytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Two hex digits a byte, either case: "02AB" gives {0x02, (byte) 0xAB}.
	 */
	public static byte[] convertHexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
