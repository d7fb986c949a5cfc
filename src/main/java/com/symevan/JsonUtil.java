/*
 * Static helpers around Gson: non-null and argument checks, reading and writing a JsonElement tree
 * through TypeAdapters.JSON_ELEMENT with reader failures turned into Gson's unchecked exceptions,
 * wrapping an Appendable as a Writer, and a substring that accepts negative and out-of-range
 * indices.
 */
package com.symevan;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;

public class JsonUtil {
	public static Object requireNonNull(Object param) {
		if (param == null) {
			throw new NullPointerException();
		}

		return param;
	}

	// An empty document is read as JsonNull
	public static JsonElement read(JsonReader param) {
		boolean isEmpty = true;
		JsonElement element;
		try {
			param.peek();
			// isEmpty is cleared only after peek succeeds, so an EOFException from peek means the
			// input held no value, while one thrown later means a truncated document and becomes a
			// JsonSyntaxException.
			isEmpty = false;
			element = TypeAdapters.JSON_ELEMENT.read(param);
			return element;
		} catch (EOFException e) {
			if (isEmpty) {
				element = JsonNull.INSTANCE;
				return element;
			} else {
				throw new JsonSyntaxException(e);
			}
		} catch (MalformedJsonException e) {
			throw new JsonSyntaxException(e);
		} catch (IOException e) {
			throw new JsonIOException(e);
		} catch (NumberFormatException e) {
			throw new JsonSyntaxException(e);
		}
	}

	public static void checkArgument(boolean param) {
		if (!param) {
			throw new IllegalArgumentException();
		}
	}

	public JsonUtil(Field field) {
		requireNonNull(field);
	}

	public static void write(JsonElement param, JsonWriter writer) throws IOException {
		TypeAdapters.JSON_ELEMENT.write(writer, param);
	}

	public static Writer asWriter(Appendable param) {
		// An Appendable that is already a Writer is returned as is; any other is wrapped.
		return param instanceof Writer ? (Writer) param : new AppendableWriter(param, (byte) 0);
	}

	public static String substring(String str, int start, int end) {
		// 若字符串为空，则直接返回空null
		if (str == null) {
			str = null;
		} else {
			// 计算特殊下标的具体位置
			// 若负值，则表示负向位移
			if (end < 0) {
				// Negative indices count from the end: for "abcdef" with start -3 and end -1, end
				// becomes 5 and start 3, giving "de".
				end = str.length() + end;
			}
			if (start < 0) {
				start = str.length() + start;
			}
			// 若下标超过实际长度，则下标为最大长度位置
			if (end > str.length()) {
				end = str.length();
			}
			// 保证开始下标比第二个下标小，否则直接返回空字符串
			if (start > end) {
				str = "";
			} else {
				// 若第一个下标小于0，则为从头开始
				if (start < 0) {
					start = 0;
				}
				// Both indices can still be negative here: for "abc" with start -7 and end -5 they
				// become -4 and -2, pass the start > end check, and clamp to 0, giving "".
				if (end < 0) {
					end = 0;
				}
				// 获取新字符串
				str = str.substring(start, end);
			}
		}
		return str;
	}

}
