/*
 * Checks IDUtil on records built byte by byte. A 1295-byte array holds fixed-width UTF-16LE text
 * at offset 14, and every field getUserInfo decodes is compared with the text put in. The tests
 * also check the mapping of sex and nation codes, null for records of any other length, and the
 * nation lookup for known and unlisted codes.
 */
package com.renrazo.android.IDCReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IDUtilTest {

	/**
	 * Right-pads with spaces and never shortens: pad("ab", 4) gives "ab  ".
	 */
	private static String pad(String text, int length) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/** A 1295-byte record with its 128 characters of text in UTF-16LE at offset 14. */
	private static byte[] record(String sex, String nation) {
		// The field widths are 15, 1, 2, 8, 35, 18, 15, 8, 8 and 18 characters, 128 in all. In
		// UTF-16LE that is 256 bytes, ending at byte 270, and the rest of the record stays zero.
		String text = pad("张三", 15) + sex + nation + "19800101" + pad("北京市东城区某街1号", 35) + "11010119800101123X"
				+ pad("北京市公安局", 15) + "20200101" + "20400101" + pad("", 18);
		byte[] record = new byte[1295];
		byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(bytes, 0, record, 14, bytes.length);
		return record;
	}

	@Test
	public void decodesEveryField() {
		UserIDCardInfo user = IDUtil.getUserInfo(record("1", "01"), null);
		assertEquals(pad("张三", 15), user.getuName());
		assertEquals("男", user.getuSex());
		assertEquals("汉", user.getuNation());
		assertEquals("19800101", user.getuBirthday());
		assertEquals(pad("北京市东城区某街1号", 35), user.getuAddress());
		assertEquals("11010119800101123X", user.getuID());
		assertEquals(pad("北京市公安局", 15), user.getuAuthor());
		assertEquals("20200101", user.getuExpDateStart());
		assertEquals("20400101", user.getuExpDateEnd());
		assertEquals(pad("", 18), user.getuRemark());
		// The photo SDK holds no licence.
		assertNull(user.getuImage());

		// The same record with other codes and a directory argument: only the sex and nation
		// fields change.
		user = IDUtil.getUserInfo(record("2", "05"), "/sdcard");
		assertEquals("女", user.getuSex());
		assertEquals("维吾尔", user.getuNation());
	}

	@Test
	public void otherLengthsGiveNull() {
		// One byte short of 1295 gives null, and so does an empty array.
		assertNull(IDUtil.getUserInfo(new byte[1294], null));
		assertNull(IDUtil.getUserInfo(new byte[0], null));
	}

	@Test
	public void decodesNation() {
		assertEquals("蒙古", IDUtil.decodeNation(2));
		assertEquals("其他", IDUtil.decodeNation(97));
		// A code with no entry gives an empty string, not null.
		assertEquals("", IDUtil.decodeNation(57));
	}
}
