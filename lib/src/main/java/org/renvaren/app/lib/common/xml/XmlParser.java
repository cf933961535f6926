package org.renvaren.app.lib.common.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.renvaren.app.lib.common.utils.FileUtilsCommon;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Base for parsers that feed UTF-8 XML from a string, stream or file to the handler supplied by
 * createHandler().
 */
public abstract class XmlParser
{
	private InputStream mInputStream;
	private String mErrorMessage;
	private static final String UTF8_ENCODING = "UTF-8";
	private BufferedReader mReader;

	/**
	 * Parse according to the parser handler returned by the implementor (i.e.
	 * by createHandler())
	 * 
	 * @return true if parsing was successful
	 */
	public boolean parse()
	{
		boolean success = false;
		try
		{
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			configureParserFactory(saxPF);
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();

			XmlHandler xmlHandler = createHandler();

			// A reader set by parseFile takes precedence over the input stream; the stream is
			// wrapped as UTF-8 only when no reader is set.
			Reader reader = mReader;
			if (reader == null)
				reader = new InputStreamReader(mInputStream, UTF8_ENCODING);
			InputSource is = new InputSource(reader);
			is.setEncoding(UTF8_ENCODING);
			// The following prevents the trying to access a resource we don't
			// have access to.
			xmlR.setEntityResolver(new DummyEntityResolver());
			xmlR.setContentHandler(xmlHandler);
			xmlR.parse(is);
			// Reached only if the whole document parsed; any failure leaves false and stores a
			// message instead of throwing.
			success = true;
		}
		catch (SAXParseException e)
		{
			mErrorMessage = getErrorMessage(e);
		}
		catch (Exception e)
		{
			mErrorMessage = e.getMessage();
		}
		
		return (success);
	}
	
	/**
	 * @param input The input string to parse
	 * @return true unless the stream could not be created from the string
	 */
	public boolean parseString(String input)
	{
		boolean success = false;
		try (InputStream is = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)))
		{
			setInputStream(is);
			// The return value of parse() is ignored, so this returns true even when the XML is
			// malformed; check getErrorMessage() for parse errors.
			parse();
			success = true;
		} 
		catch (IOException e)
		{
			mErrorMessage = "Unable to create stream from string. Error: " + e.getMessage();
		}

		return (success);
	}
	
	/**
	 * @param filename The input file to parse
	 * @return true unless the file is missing or could not be opened
	 */
	public boolean parseFile(String filename)
	{
		boolean success = false;
		try
		{
			if (!FileUtilsCommon.fileExists(filename))
			{
				mErrorMessage = "File does not exist: " + filename;
				return (success);
			}
			
			try (
				InputStream is = new FileInputStream(filename);
				InputStreamReader isr = new InputStreamReader(is, UTF8_ENCODING);
				BufferedReader reader = new BufferedReader(isr);
				)
			{
				// skip a leading byte order mark, if present
				reader.mark(1);
				int firstChar = reader.read();
				if (firstChar != 0xfeff)
					reader.reset();
				// mReader is cleared once parsing finishes, so later calls to parse() on this
				// instance use the input stream instead of the closed reader.
				mReader = reader;
				
				// As with parseString, success means the file was opened, not that it parsed.
				parse();
				mReader = null;
				success = true;
			}			
		}
		catch (IOException e)
		{
			mErrorMessage = "Unable to create stream from file: " + filename + ". Error: " + e.getMessage();
		}
		
		return (success);
	}

	/**
	 * These parsers need a parser handler derived from XmlHandler to do the dirty deeds for.
	 * @return Implementor's handler for handling parsed events 
	 */
	protected abstract XmlHandler createHandler();

	/**
	 * Lets a parser set features of the factory before the SAX parser is created.
	 */
	protected void configureParserFactory(SAXParserFactory parserFactory) throws Exception
	{
	}
	
	/**
	 * Sets the input stream for the parser. Don't call this if you set a reader.
	 * 
	 * @param is Input stream
	 */
	public void setInputStream(InputStream is)
	{
		mInputStream = is;
	}
	
	/**
	 * @return An error message
	 */
	public String getErrorMessage()
	{
		return (mErrorMessage);
	}
	
	/**
	 * @param e SAX Parse exception holding information about error
	 * @return Returns a formatted error string
	 */
	private String getErrorMessage(SAXParseException e)
	{
		String msg = "";
		// Line and column are -1 when unknown, e.g. "Line 3 Column 7: msg", or just "msg" if
		// neither is known.
		if (e.getLineNumber() >= 0)
			msg = "Line " + e.getLineNumber() + " ";
		if (e.getColumnNumber() >= 0)
			msg += "Column " + e.getColumnNumber();
		if (!msg.isEmpty())
			msg += ": ";
		
		msg += e.getMessage();
		return (msg);
	}
	
	/**
	 * Resolves every external entity to empty content, so the parser never
	 * tries to open an outside resource.
	 */
	protected static class DummyEntityResolver implements EntityResolver
	{
		@Override
		public InputSource resolveEntity(String publicID, String systemID)
				throws SAXException
		{
			return new InputSource(new StringReader(""));
		}
	}
}
