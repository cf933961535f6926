/*
 * Creates a handler that adds parsed renderings to the TermRenderings set through
 * setTermRenderings. getTermRenderings returns that same collection once parsing is done, so the
 * setter must come first.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class TermRenderingsParser extends XmlParser {

	private TermRenderings mTermRenderings;
	
	@Override
	protected XmlHandler createHandler() {
		TermRenderingsXmlHandler termRenderingsXmlHandler = new TermRenderingsXmlHandler();
		termRenderingsXmlHandler.setTermRenderings(mTermRenderings);
		
		return termRenderingsXmlHandler;
	}
	
	public TermRenderings getTermRenderings() {
		return mTermRenderings;
	}
	
	public void setTermRenderings(TermRenderings renderings) {
		mTermRenderings = renderings;
	}

}
