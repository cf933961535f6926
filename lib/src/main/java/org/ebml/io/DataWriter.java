package org.ebml.io;

import java.nio.ByteBuffer;

/**
 * A seekable destination for EBML elements.
 */
public interface DataWriter {
	/** Writes the remaining bytes of the buffer; returns the count written. */
	int write(ByteBuffer buf);

	long getFilePointer();

	void seek(long pos);
}
