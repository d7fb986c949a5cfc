package com.symevan;

/**
 * The reader's command codes, each the first two bytes of a frame's data, and its one-byte error
 * replies. All in hex.
 */
public class Constants {

	/** Handshake: the kernel's challenge follows, the reader answers with its response. */
	public static final String SYS_SHAKE = "0101";

	/** Powers the card in the slot that follows and answers its ATR. */
	public static final String IC_RESET = "0201";

	/** Sends slot, CLA INS P1 P2, Lc, data and Le to the card; answers length, data, SW1 SW2. */
	public static final String IC_APDU = "0202";

	/** Powers the card in the slot that follows off. */
	public static final String IC_OFF = "0203";

	public static final String ERROR_TIMEOUT = "e1";
	public static final String ERROR_COMMAND = "e2";
	public static final String ERROR_DATA = "e3";
}
