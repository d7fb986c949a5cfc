package com.symevan;

import com.google.gson.TypeAdapter;

final class TypeAdapters {
	static final TypeAdapter jsonElementAdapter = com.google.gson.internal.bind.TypeAdapters.JSON_ELEMENT;
}
