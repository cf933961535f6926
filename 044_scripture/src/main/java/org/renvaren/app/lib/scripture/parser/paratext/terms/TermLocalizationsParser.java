/*
 * Creates a handler that adds parsed localizations to the TermLocalizations set through
 * setLocalizations. getLocalizations returns that same collection once parsing is done, so the
 * setter must be called before createHandler.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class TermLocalizationsParser extends XmlParser {

	private TermLocalizations mLocalizations;
	
	@Override
	protected XmlHandler createHandler() {
		
		TermLocalizationsXmlHandler termLocalizationsXmlHandler = new TermLocalizationsXmlHandler();
		termLocalizationsXmlHandler.setLocalizations(mLocalizations);
		
		return termLocalizationsXmlHandler;
	}
	
	public TermLocalizations getLocalizations() {
		return mLocalizations;
	}
	
	public void setLocalizations(TermLocalizations terms) {
		mLocalizations = terms;
	}

}
