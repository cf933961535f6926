/*
 * Parses a plist-style XML file into the Dictionary given at construction. Each handler it creates
 * receives that same dictionary, so parsed entries land directly in the caller's object.
 */
package org.renvaren.app.builder.common.settings;

import java.util.Dictionary;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class PListParser extends XmlParser {
	
	private final Dictionary<String, Object> dict;
	
	public PListParser(Dictionary<String, Object> dict) {
		this.dict = dict;
	}
	
	@Override
	protected XmlHandler createHandler() {
		PListHandler newHandler = new PListHandler();
		// The dictionary is attached before the handler is returned, because PListHandler writes
		// into it without a null check.
		newHandler.setDict(this.dict);
		return newHandler;
	}
	
	public void readFromFile(String pListFilename) {
		FileManager.parseFile(this, pListFilename);
	}
}
