/*
 * Creates a handler that adds parsed terms to the BiblicalTerms set through setBiblicalTerms.
 * getTermRenderings returns that same collection, so results are read from it after parsing.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class BiblicalTermsParser extends XmlParser {

	private BiblicalTerms mTerms;
	
	@Override
	protected XmlHandler createHandler() {
		
		BiblicalTermsXmlHandler biblicalTermsXmlHandler = new BiblicalTermsXmlHandler();
		biblicalTermsXmlHandler.setBiblicalTerms(mTerms);
		
		return biblicalTermsXmlHandler;
	}
	
	public BiblicalTerms getTermRenderings() {
		return mTerms;
	}
	
	public void setBiblicalTerms(BiblicalTerms terms) {
		mTerms = terms;
	}

}
