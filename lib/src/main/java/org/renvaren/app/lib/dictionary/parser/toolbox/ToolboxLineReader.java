/*
 * Reads a Toolbox file line by line in the given charset and removes a UTF-8 byte order mark from
 * the first line only, so the first marker's backslash sits at position 0 for
 * ToolboxLine.fromText. The reader owns the underlying stream and must be closed, as
 * ToolboxImportPreview does with try-with-resources.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.renvaren.app.lib.common.utils.StringUtils;

	public class ToolboxLineReader implements Closeable
	{
		// ------------------------------------------------------------------------------------
		// Member variables
		// ------------------------------------------------------------------------------------

		private final BufferedReader mReader;
		/**
		 * Cleared after the first non-null line, so the BOM check runs once.
		 */
		private boolean mIsFirstLine = true;

		// ------------------------------------------------------------------------------------
		// Member functions
		// ------------------------------------------------------------------------------------

		public ToolboxLineReader(File sourceFile, Charset charset) throws IOException
		{
			// The file stream is opened here and is closed only through close().
			this(new InputStreamReader(new FileInputStream(sourceFile), charset));
		}

		public ToolboxLineReader(Reader reader)
		{
			// Reuses an existing BufferedReader instead of wrapping it in a second buffer.
			mReader = (reader instanceof BufferedReader) ?
				(BufferedReader)reader : new BufferedReader(reader);
		}

		public String readLine() throws IOException
		{
			// Returns lines without their terminators, or null at end of input.
			String sLine = mReader.readLine();
			if (mIsFirstLine && sLine != null)
			{
				sLine = StringUtils.removeUTF8BOM(sLine);
				mIsFirstLine = false;
			}
			return sLine;
		}

		// ------------------------------------------------------------------------------------
		// Member function overrides
		// ------------------------------------------------------------------------------------

		@Override
		public void close() throws IOException
		{
			mReader.close();
		}
	}
