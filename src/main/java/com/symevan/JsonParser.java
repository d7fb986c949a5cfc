/*
 * Wraps one Gson whose double and float adapters refuse NaN and the infinities. fromJson and
 * toJson pass straight through to it, and checkNumber is the shared test the adapters apply.
 */
package com.symevan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson with the double and float adapters, which refuse NaN and the infinities.
 */
public class JsonParser {

	private Gson gson;

	public JsonParser() {
		// Each adapter is registered for both the primitive and the boxed type, so a double or
		// Float field is checked either way.
		DoubleTypeAdapter doubleAdapter = new DoubleTypeAdapter(this);
		FloatTypeAdapter floatAdapter = new FloatTypeAdapter(this);
		gson = new GsonBuilder()
				.registerTypeAdapter(double.class, doubleAdapter)
				.registerTypeAdapter(Double.class, doubleAdapter)
				.registerTypeAdapter(float.class, floatAdapter)
				.registerTypeAdapter(Float.class, floatAdapter)
				.create();
	}

	public <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public String toJson(Object value) {
		return gson.toJson(value);
	}

	/**
	 * Throws IllegalArgumentException for NaN or either infinity, with the value in the message;
	 * 12.5 passes.
	 */
	static void checkNumber(JsonParser parser, double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException(value + " is not a valid double value as per JSON specification.");
		}
	}
}
