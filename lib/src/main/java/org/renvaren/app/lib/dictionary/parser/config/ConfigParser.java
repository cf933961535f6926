/*
 * Parses dictionary configuration XML into the Lexicon set here. That lexicon is handed to each
 * new DictionaryConfigHandler, so setLexicon must be called before createHandler runs.
 */
package org.renvaren.app.lib.dictionary.parser.config;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class ConfigParser extends XmlParser {
	private Lexicon mLexicon;

	public Lexicon getLexicon() {
		return mLexicon;
	}

	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
	}

	@Override
	protected XmlHandler createHandler() {
		DictionaryConfigHandler confHand = new DictionaryConfigHandler();
		confHand.setLexicon(mLexicon);
		return confHand;
	}
}
