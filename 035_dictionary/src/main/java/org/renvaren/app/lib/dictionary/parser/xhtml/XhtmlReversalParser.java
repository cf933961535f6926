/*
 * Parser that gives each XhtmlReversalHandler it creates the lexicon and filename currently set on
 * it. Call both setters before a handler is created, since the values are copied into the handler
 * when it is made.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class XhtmlReversalParser extends XmlParser {
	private Lexicon mLexicon;
	private String mFilename;
	
	public Lexicon getLexicon() {
		return mLexicon;
	}
	public void setLexicon(Lexicon pLexicon) {
		mLexicon = pLexicon;
	}
	
	public void setFilename(String pFilename) {
		mFilename = pFilename;
	}
	
	@Override
	protected XmlHandler createHandler() {
		XhtmlReversalHandler rh = new XhtmlReversalHandler();
		rh.setLexicon(mLexicon);
		rh.setFilename(mFilename);
		return rh;
	}

}
