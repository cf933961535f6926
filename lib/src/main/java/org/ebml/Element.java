package org.ebml;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.ebml.io.DataWriter;

/**
 * An EBML element: its id (with the marker bit, as written, e.g. 0x1A45DFA3) and its data.
 * Holds the encoding of ids and sizes as variable-length integers.
 */
public class Element {
	protected final long id;
	protected byte[] data = new byte[0];

	public Element(long id) {
		this.id = id;
	}

	public Element(long id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public long getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	public static Element unsignedInteger(long id, long value) {
		int len = 1;
		// Big-endian with no leading zero bytes: 0 gives one byte 0x00, 300 gives 0x01 0x2C.
		// Negative values take all 8 bytes.
		while (len < 8 && (value >>> (8 * len)) != 0) {
			len++;
		}
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[len - 1 - i] = (byte) (value >>> (8 * i));
		}
		return new Element(id, bytes);
	}

	public static Element string(long id, String value) {
		return new Element(id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static Element floatingPoint(long id, double value) {
		return new Element(id, ByteBuffer.allocate(8).putDouble(value).array());
	}

	/** Size of the data, without id and size fields. */
	public long getDataSize() {
		return data.length;
	}

	/** Size of the whole element: id, size field and data. */
	public long getTotalSize() {
		long dataSize = getDataSize();
		// For example, a 4-byte id with 5 data bytes gives 4 + 1 + 5 = 10.
		return idLength(id) + sizeLength(dataSize) + dataSize;
	}

	public long writeElement(DataWriter writer) {
		long written = writeHeader(writer, getDataSize());
		written += writer.write(ByteBuffer.wrap(data));
		return written;
	}

	protected long writeHeader(DataWriter writer, long dataSize) {
		int idLen = idLength(id);
		// This leaves room for an id of up to 4 bytes and a size field of up to 8 bytes.
		ByteBuffer buf = ByteBuffer.allocate(idLen + 8);
		for (int i = idLen - 1; i >= 0; i--) {
			buf.put((byte) (id >>> (8 * i)));
		}
		buf.put(encodeSize(dataSize));
		buf.flip();
		return writer.write(buf);
	}

	public static int idLength(long id) {
		int len = 1;
		// Ids are capped at 4 bytes; writeHeader drops any higher bits.
		while (len < 4 && (id >>> (8 * len)) != 0) {
			len++;
		}
		return len;
	}

	/** Bytes needed for a size field: 7 value bits per byte, all-ones values being reserved. */
	public static int sizeLength(long size) {
		int len = 1;
		// Example: 126 fits one byte (0xFE), but 127 would be 0xFF, which is all ones and
		// reserved, so it takes 2 bytes. Sizes past the 8-byte range are still given 8.
		while (len < 8 && size >= (1L << (7 * len)) - 1) {
			len++;
		}
		return len;
	}

	public static byte[] encodeSize(long size) {
		return encodeSize(size, sizeLength(size));
	}

	public static byte[] encodeSize(long size, int len) {
		byte[] bytes = new byte[len];
		// This sets the length marker bit above the value bits. For 127 in 2 bytes, 0x407F is
		// written as 0x40 0x7F.
		long value = size | (1L << (7 * len));
		for (int i = 0; i < len; i++) {
			bytes[len - 1 - i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}
}
