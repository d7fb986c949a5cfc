// Stand-in for an EMV chip card, held by the CardReader once a caller inserts it. It answers
// SELECT, GET PROCESSING OPTIONS, READ RECORD, GET DATA (PIN try counter), VERIFY (plain PIN
// block), GENERATE AC and issuer script commands (CLA 84) from the data that the caller gives.
package com.symevan.reader;

import com.symevan.utils.StringUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IcCard {

	private final String atr;
	private final List<String[]> apps = new ArrayList<>();
	private final List<String> records = new ArrayList<>();
	private String pin = "";
	private int maxTries;
	private int tries;
	private int[] cryptograms = new int[0];
	private int acCount;
	private int atc;
	private String selected;
	private final List<String> scripts = new ArrayList<>();

	public IcCard(String atr) {
		this.atr = atr;
	}

	/** An application: its AID in hex, its label (FCI tag 50) and its priority (tag 87). */
	public IcCard addApp(String aid, String label, int priority) {
		apps.add(new String[] { aid, StringUtils.convertBytesToHex(label.getBytes()), String.format("%02x", priority) });
		return this;
	}

	/** One record's TLVs (5A, 5F20, 5F24, 5F30, 8F, 8E...) in hex; READ RECORD n gives the nth. */
	public IcCard addRecord(String tlvs) {
		records.add(tlvs);
		return this;
	}

	public IcCard setPin(String pin, int tries) {
		this.pin = pin;
		this.maxTries = tries;
		this.tries = tries;
		return this;
	}

	/** The cryptogram information (9F27) that the card answers to each GENERATE AC in turn. */
	public IcCard setCryptograms(int... cids) {
		this.cryptograms = cids;
		return this;
	}

	public int getTries() {
		return tries;
	}

	/** The issuer script commands the card took, in hex. */
	public List<String> getScripts() {
		return scripts;
	}

	String reset() {
		selected = null;
		acCount = 0;
		return atr;
	}

	void powerOff() {
		selected = null;
	}

	/** Takes CLA INS P1 P2 Lc data Le and gives the response data and SW1 SW2. */
	byte[] transmit(byte[] apdu) {
		int lc = apdu[4] & 0xff;
		String data = StringUtils.convertBytesToHex(Arrays.copyOfRange(apdu, 5, 5 + lc));
		int p1 = apdu[2] & 0xff;
		if ((apdu[0] & 0xff) == 0x84) {
			scripts.add(StringUtils.convertBytesToHex(apdu));
			return reply("", "9000");
		}
		switch (apdu[1] & 0xff) {
			case 0xA4:
				for (String[] app : apps) {
					if (app[0].equalsIgnoreCase(data)) {
						selected = app[0];
						return reply(tlv("6f", tlv("84", app[0]) + tlv("a5", tlv("50", app[1]) + tlv("87", app[2]))), "9000");
					}
				}
				return reply("", "6a82");
			case 0xA8:
				return selected == null ? reply("", "6985") : reply(tlv("80", "1c00"), "9000");
			case 0xB2:
				return p1 >= 1 && p1 <= records.size() ? reply(tlv("70", records.get(p1 - 1)), "9000") : reply("", "6a83");
			case 0xCA:
				return (p1 << 8 | (apdu[3] & 0xff)) == 0x9f17 ? reply(tlv("9f17", String.format("%02x", tries)), "9000") : reply("", "6a88");
			case 0x20:
				if (tries == 0) {
					return reply("", "6983");
				}
				// Plain PIN block: 2, the PIN's length, its digits, F padding.
				int len = Integer.parseInt(data.substring(1, 2), 16);
				if (data.substring(2, 2 + len).equals(pin)) {
					tries = maxTries;
					return reply("", "9000");
				}
				tries--;
				return reply("", String.format("63c%x", tries));
			case 0xAE:
				int cid = acCount < cryptograms.length ? cryptograms[acCount] : p1 & 0xc0;
				acCount++;
				atc++;
				String counter = String.format("%04x", atc);
				return reply(tlv("77", tlv("9f27", String.format("%02x", cid)) + tlv("9f36", counter)
						+ tlv("9f26", cryptogram(data + counter))), "9000");
			default:
				return reply("", "6d00");
		}
	}

	/** The first 8 bytes of the SHA-1 of what the terminal gave. */
	private static String cryptogram(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(StringUtils.convertHexToBytes(input));
			return StringUtils.convertBytesToHex(Arrays.copyOf(digest, 8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String tlv(String tag, String value) {
		return tag + String.format("%02x", value.length() / 2) + value;
	}

	private static byte[] reply(String data, String sw) {
		return StringUtils.convertHexToBytes(data + sw);
	}
}
