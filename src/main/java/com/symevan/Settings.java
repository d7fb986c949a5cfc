package com.symevan;

import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

/**
 * The card commands, each framed and sent through the handler's reader.
 */
public class Settings {

	private EMVHandler handler;

	public Settings(EMVHandler handler) {
		this.handler = handler;
	}

	/**
	 * Gives the card's ATR in hex, or the reader's "ff0000000000000000" when no card answers.
	 */
	public String reset(int slot) {
		return handler.getDataWithCipherCode(Constants.IC_RESET + slotHex(slot));
	}

	/**
	 * Gives the card's answer as two length bytes, the data and SW1 SW2, or null when the reader
	 * does not answer.
	 */
	public String getDataWithAPDU(int slot, Apdu_Send send) {
		byte[] dataIn = new byte[send.getLC()];
		System.arraycopy(send.getDataIn(), 0, dataIn, 0, dataIn.length);
		return handler.getDataWithCipherCode(Constants.IC_APDU + slotHex(slot)
				+ StringUtils.convertBytesToHex(send.getCommand()).substring(0, 8)
				+ StringUtils.convertBytesToHex(new byte[] { (byte) send.getLC() })
				+ StringUtils.convertBytesToHex(dataIn)
				+ StringUtils.convertBytesToHex(new byte[] { (byte) send.getLE() }));
	}

	public String icOff() {
		return handler.getDataWithCipherCode(Constants.IC_OFF + slotHex(EMVHandler.getParam(handler).getSlot()));
	}

	private static String slotHex(int slot) {
		return StringUtils.convertBytesToHex(new byte[] { (byte) slot });
	}
}
