package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/// Parser for the contents XML file.
public class ContentsParser extends XmlParser {

	///////////////////////////////////////////////////////////////////////////////////////////
	// Private variables
	private Contents mContents;

	/**
	 * Create the XML Handler.
	 */
	protected XmlHandler createHandler() {
		// The handler gets whatever Contents is set at creation time, so call setContents before
		// parsing.
		ContentsHandler configHandler = new ContentsHandler();
		configHandler.setContents(mContents);
		return configHandler;
	}

	/**
	 * Get the Contents.
	 * @return
	 */
	public Contents getContents() {
		return mContents;
	}

	/**
	 * Set the Contents.
	 * @param contents
	 */
	public void setContents(Contents contents) {
		mContents = contents;
	}
}
