/*
 * Fills a TermRenderings collection from XML. A TermRendering start element adds an entry under
 * its trimmed Id and reads its Guess attribute. A Renderings end element stores its text on the
 * current entry until the TermRendering end element clears it.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class TermRenderingsXmlHandler extends XmlHandler {
	private TermRenderings mTermRenderings;
	private TermRendering mCurrentTermRendering;
	
	@Override
	protected void onStartElement(String elementName, Attributes atts) {
		
		if (elementName.equals("TermRendering")) {
			String id = atts.getValue("Id");
			mCurrentTermRendering = mTermRenderings.add(id.trim());
			String guess = atts.getValue("Guess");
			// A blank or missing Guess leaves the flag at its default false; an unparsable value
			// also gives false through the fallback argument.
			if (StringUtils.isNotBlank(guess)) {
				boolean isGuess = StringUtils.getBooleanFromString(guess, false);
				mCurrentTermRendering.setGuess(isGuess);
			}
		} 
	}

	@Override
	protected void onEndElement(String elementName, String elementValue) {
		if (elementName.equals("TermRendering")) {
			mCurrentTermRendering = null;
		} else if (elementName.equals("Renderings")) {
			// Renderings text found outside an open TermRendering is dropped.
			if (mCurrentTermRendering != null)
			mCurrentTermRendering.setRenderings(elementValue);
		}
	}

	public void setTermRenderings(TermRenderings renderings) {
		mTermRenderings = renderings;
	}
}
