/*
 * Event handed to SwipeListener callbacks: its source, one of the type codes 1 to 5, and a string
 * value.
 */
package com.symevan;

import java.util.EventObject;

public class SwipeEvent extends EventObject {

	public static final int TYPE_CONNECTED = 1;
	public static final int TYPE_DISCONNECTED = 2;
	public static final int TYPE_PARSEDATA = 3;
	public static final int TYPE_PERMISSION_GRANTED = 4;
	public static final int TYPE_PERMISSION_DENIED = 5;

	private int type;
	private String value;

	public SwipeEvent(Object source, int type, String value) {
		super(source);
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
