/*
 * Gson adapter that reads JSON numbers as Double and writes any Number, mapping JSON null to Java
 * null in both directions; before writing, the value's double form is passed to
 * JsonParser.checkNumber together with the owning parser.
 */
package com.symevan;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class DoubleTypeAdapter extends TypeAdapter {
    private JsonParser parent;

	DoubleTypeAdapter(JsonParser parent) {
		this.parent = parent;
	}

	@Override
	public final Object read(JsonReader reader) throws IOException {
		Object value = null;
		// Peeking first lets a null token be consumed with nextNull instead of reaching
		// nextDouble.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
		} else {
			value = Double.valueOf(reader.nextDouble());
		}

		return value;
	}

	@Override
	public final void write(JsonWriter writer, Object value) throws IOException {
		Number number = (Number) value;
		if (number == null) {
			writer.nullValue();
		} else {
			double doubleValue = number.doubleValue();
			JsonParser.checkNumber(this.parent, doubleValue);
			writer.value(number);
		}

	}
}
