package com.symevan;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that appends what it is given to an Appendable.
 */
final class AppendableWriter extends Writer {

	private Appendable appendable;

	AppendableWriter(Appendable appendable, byte marker) {
		this.appendable = appendable;
	}

	@Override
	public void write(char[] chars, int offset, int length) throws IOException {
		appendable.append(new String(chars, offset, length));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
