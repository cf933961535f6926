/*
 * Serves DataSource reads from a read-only RandomAccessFile, forwarding each call unchanged, so
 * positions, the -1 end-of-file result and IOExceptions are those of RandomAccessFile. The file
 * stays open until close is called.
 */
package org.ebml.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A DataSource on a file, read through RandomAccessFile.
 */
public class FileDataSource implements DataSource, Closeable {
	private final RandomAccessFile file;

	public FileDataSource(String filename) throws IOException {
		// Mode "r" opens the file read-only; a missing file makes the constructor throw.
		file = new RandomAccessFile(filename, "r");
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		return file.read(buf, off, len);
	}

	@Override
	public long length() throws IOException {
		return file.length();
	}

	@Override
	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	@Override
	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
