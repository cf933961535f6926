package org.ebml.io;

import java.io.IOException;

/**
 * Random-access bytes to read an EBML file from.
 */
public interface DataSource {
	/** The next byte (0-255), or -1 at the end. */
	int read() throws IOException;

	/** Reads up to buf.length bytes; the count read, or -1 at the end. */
	int read(byte[] buf, int off, int len) throws IOException;

	long length() throws IOException;

	long getFilePointer() throws IOException;

	void seek(long pos) throws IOException;
}
