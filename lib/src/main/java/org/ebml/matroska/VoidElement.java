package org.ebml.matroska;

import java.nio.ByteBuffer;

import org.ebml.Element;
import org.ebml.io.DataWriter;

/**
 * A Void element that fills exactly the given number of bytes, header included, keeping the
 * space free for a later rewrite.
 */
public class VoidElement extends Element {
	private final long totalSize;
	private final int sizeLength;

	public VoidElement(long totalSize) {
		super(MatroskaDocTypes.VOID);
		if (totalSize < 2) {
			throw new IllegalArgumentException("A void element needs at least 2 bytes");
		}
		this.totalSize = totalSize;
		// 1 id byte, a size field big enough for the rest, and zero bytes as data
		this.sizeLength = Element.sizeLength(totalSize - 2);
		this.data = new byte[(int) (totalSize - 1 - sizeLength)];
	}

	@Override
	public long getTotalSize() {
		return totalSize;
	}

	@Override
	protected long writeHeader(DataWriter writer, long dataSize) {
		ByteBuffer buf = ByteBuffer.allocate(1 + sizeLength);
		buf.put((byte) MatroskaDocTypes.VOID);
		buf.put(Element.encodeSize(dataSize, sizeLength));
		buf.flip();
		return writer.write(buf);
	}
}
