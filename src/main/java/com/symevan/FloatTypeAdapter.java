package com.symevan;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/// <summary>
/// Float type adapter
/// </summary>
final class FloatTypeAdapter extends TypeAdapter{
    private JsonParser parent;

    FloatTypeAdapter(JsonParser parent) {
        this.parent = parent;
    }

    /// <summary>
    /// Reads a float value.
    /// </summary>
    /// <param name="reader">The reader.</param>
    /// <returns>System.Object.</returns>
    /// <exception cref="System.io.IOException">
    /// </exception>
    @Override
    public final Object read(JsonReader reader) throws IOException {
        Float value = null;
        // A JSON null token is consumed and returned as null, not as 0.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            // The number is read as a double and then narrowed, so any precision beyond float is
            // lost.
            value = Float.valueOf((float)reader.nextDouble());
        }

        return value;
    }

    /// <summary>
    /// Writes a float value.
    /// </summary>
    /// <param name="writer">The writer.</param>
    /// <param name="value">The value.</param>
    /// <exception cref="System.io.IOException">
    /// </exception>
    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        Number number = (Number)value;
        if (number == null) {
            writer.nullValue();
        } else {
            float floatValue = number.floatValue();
            // The check uses the narrowed float value, while the original Number is written
            // unchanged.
            JsonParser.checkNumber(this.parent,floatValue);
            writer.value(number);
        }
    }
}
