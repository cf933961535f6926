package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the FieldWorks model version from the project root and stops after the root start tag.
 */
public final class FlexModelVersion {
	/** Supported FieldWorks model version number. */
	public static final int SUPPORTED_VERSION = 7000072;

	/** Compatibility of a FieldWorks model version. */
	public enum Status {
		SUPPORTED,
		OLDER,
		NEWER,
		UNKNOWN
	}

	/** Stops parsing normally after the root element's attributes have been read. */
	private static final class StopParsingException extends SAXException {
		StopParsingException() {
			super("Stopped after the root element");
		}
	}

	/** Reads the <code>version</code> attribute from the project root. */
	private static final class VersionHandler extends DefaultHandler {
		private int mVersion;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Any root other than languageproject leaves the version at 0, which getStatus reports
			// as UNKNOWN.
			if ("languageproject".equals(qName)) {
				String version = attributes.getValue("version");
				// Missing, blank or non-numeric values become 0.
				mVersion = StringUtils.parseToInt(version == null ? null : version.trim(), 0);
			}
			// The handler throws at the first start tag, which is always the root, so the rest of
			// a large project is never parsed.
			throw new StopParsingException();
		}
	}

	/** The private constructor. */
	private FlexModelVersion() {
	}

	/** Reads the version from a FieldWorks XML project, or 0 when the root has no usable version. */
	public static int read(File projectFile) throws IOException {
		VersionHandler handler = new VersionHandler();
		try {
			XMLReader reader = FlexTextRoundTripper.createXmlReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(projectFile.toURI().toString()));
		} catch (StopParsingException e) {
			// The version has already been read from the root element.
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Could not read the FieldWorks project: " + e.getMessage(), e);
		}
		return handler.mVersion;
	}

	/** Compares a version number with the supported model. */
	public static Status getStatus(int version) {
		Status result;
		// Negative numbers are also UNKNOWN, because a read failure or a missing attribute gives 0
		// rather than an error.
		if (version <= 0)
			result = Status.UNKNOWN;
		else if (version < SUPPORTED_VERSION)
			result = Status.OLDER;
		else if (version > SUPPORTED_VERSION)
			result = Status.NEWER;
		else
			result = Status.SUPPORTED;
		return result;
	}

	/** Reads a FieldWorks project's version and compares it with the supported model. */
	public static Status getStatus(File projectFile) throws IOException {
		return getStatus(read(projectFile));
	}
}
