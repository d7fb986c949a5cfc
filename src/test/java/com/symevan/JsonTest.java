/*
 * Tests JsonParser and JsonUtil. JsonParser must read and write ordinary numbers and nulls but
 * refuse NaN and infinite values. JsonUtil must copy a tree from a reader to a writer, give
 * JsonNull for empty input and throw on malformed input. Its writer adapter, substring bounds and
 * argument checks are covered as well.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public class JsonTest {

	/**
	 * One primitive double and one boxed Float, so both adapter registrations are exercised.
	 */
	static class Sample {
		double amount;
		Float rate;
	}

	private static Sample sample(double amount, Float rate) {
		Sample sample = new Sample();
		sample.amount = amount;
		sample.rate = rate;
		return sample;
	}

	/**
	 * Passes only if toJson throws the number error. If toJson returns, the AssertionError is
	 * raised, and the catch cannot swallow it because it is an Error.
	 */
	private static void assertRefused(Sample sample) {
		try {
			new JsonParser().toJson(sample);
			throw new AssertionError("written");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not a valid double value"));
		}
	}

	@Test
	public void parserReadsAndWritesNumbers() {
		JsonParser parser = new JsonParser();
		Sample sample = (Sample) parser.fromJson("{\"amount\":12.5,\"rate\":null}", Sample.class);
		assertEquals(12.5, sample.amount, 0);
		// A JSON null for the boxed field stays null and is not refused.
		assertNull(sample.rate);
		assertEquals(0.25f, ((Sample) parser.fromJson("{\"rate\":0.25}", Sample.class)).rate, 0);
		// Fields are written in Sample's declared order, amount first.
		assertEquals("{\"amount\":1.5,\"rate\":0.5}", parser.toJson(sample(1.5, 0.5f)));
		assertRefused(sample(Double.NaN, null));
		// An amount of 0 passes, so the refusal here comes from the Float adapter.
		assertRefused(sample(0, Float.POSITIVE_INFINITY));
	}

	private static JsonElement read(String json) {
		return JsonUtil.read(new JsonReader(new StringReader(json)));
	}

	@Test
	public void readAndWrite() throws Exception {
		StringWriter out = new StringWriter();
		JsonUtil.write(read("{\"a\":[1,\"b\",null]}"), new JsonWriter(out));
		assertEquals("{\"a\":[1,\"b\",null]}", out.toString());
		// Empty input gives the JsonNull singleton rather than throwing.
		assertSame(JsonNull.INSTANCE, read(""));
		// A truncated object and a missing colon must each throw JsonSyntaxException.
		for (String bad : new String[] { "{\"a\":", "{\"a\" 1}" }) {
			try {
				read(bad);
				throw new AssertionError(bad);
			} catch (JsonSyntaxException expected) {
			}
		}
	}

	@Test
	public void asWriterAppends() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Wrapping a StringBuilder gives a Writer whose write and append both add to the builder.
		Writer writer = JsonUtil.asWriter(sb);
		writer.write("ab");
		writer.append('c');
		assertEquals("abc", sb.toString());
		StringWriter out = new StringWriter();
		// A Writer is returned as it is, not wrapped.
		assertSame(out, JsonUtil.asWriter(out));
	}

	@Test
	public void substring() {
		// Negative bounds count from the end: -3 and -1 on six characters become 3 and 5, which
		// gives "de".
		assertEquals("de", JsonUtil.substring("abcdef", -3, -1));
		// An end past the length is clamped, a start past the end gives "", and a null string
		// gives null.
		assertEquals("cdef", JsonUtil.substring("abcdef", 2, 99));
		assertEquals("ab", JsonUtil.substring("abcdef", -99, 2));
		assertEquals("", JsonUtil.substring("abcdef", 4, 2));
		assertNull(JsonUtil.substring(null, 0, 1));
	}

	@Test
	public void checks() {
		// checkArgument throws IllegalArgumentException only on false, and requireNonNull returns
		// its argument or throws NullPointerException.
		JsonUtil.checkArgument(true);
		assertEquals("x", JsonUtil.requireNonNull("x"));
		try {
			JsonUtil.checkArgument(false);
			throw new AssertionError();
		} catch (IllegalArgumentException expected) {
		}
		try {
			JsonUtil.requireNonNull(null);
			throw new AssertionError();
		} catch (NullPointerException expected) {
		}
	}
}
