package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This class parses a contents XML file into a Contents object.
 */
public class ContentsParser extends XmlParser {
	private Contents			mContents;
	
	/**
	 * This is used internally to create the XML handler used for parsing
	 * the contents XML file.
	 */
	@Override
	protected XmlHandler createHandler() {
		ContentsHandler configHandler = new ContentsHandler();
		configHandler.setContents(mContents);
		return configHandler;
	}

	/**
	 * Get the current Contents object.
	 * @return Contents object that was set using {setContents}.
	 */
	public Contents getContents() {
		return mContents;
	}
	
	/**
	 * Set the current Contents object.
	 * @param contents The Contents object to set.
	 */
	public void setContents(Contents contents) {
		mContents = contents;
	}
}
