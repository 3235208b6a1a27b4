/*
 * Parses a decimal SP value into the raw bytes of its named datatype, in a buffer sized exactly to
 * that type (1, 2, 4 or 8 bytes), and exposes those bytes and their order.
 */
package com.velralio.rxop.app.rxspServletSop;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A numeric SP value from the SOP app, as the bytes of its datatype (byte, short, int or long).
 */
public class SOPResult {

	private final ByteBuffer buffer;

	/**
	 * The datatype is matched ignoring case, and any other name throws; a value out of the type's
	 * range, such as "300" for byte, throws NumberFormatException instead.
	 */
	public SOPResult(String value, String datatype) {
		if ("byte".equalsIgnoreCase(datatype)) {
			buffer = ByteBuffer.allocate(1).put(Byte.parseByte(value));
		} else if ("short".equalsIgnoreCase(datatype)) {
			buffer = ByteBuffer.allocate(2).putShort(Short.parseShort(value));
		} else if ("int".equalsIgnoreCase(datatype)) {
			buffer = ByteBuffer.allocate(4).putInt(Integer.parseInt(value));
		} else if ("long".equalsIgnoreCase(datatype)) {
			buffer = ByteBuffer.allocate(8).putLong(Long.parseLong(value));
		} else {
			throw new IllegalArgumentException("Unknown datatype: " + datatype);
		}
	}

	public byte[] getByteResult() {
		return buffer.array();
	}

	public ByteOrder getOrder() {
		// No order is ever set on the buffer, so this is always ByteBuffer's default, BIG_ENDIAN.
		return buffer.order();
	}

}
