/*
 * Fills a TermLocalizations collection from XML. A Localization start element adds an entry keyed
 * by its trimmed Id, holding its trimmed Gloss attribute. The element's text becomes the
 * definition at the matching end element.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class TermLocalizationsXmlHandler extends XmlHandler {
	private TermLocalizations mLocalizations;
	private TermLocalization mCurrentLocalization;
	
	@Override
	protected void onStartElement(String elementName, Attributes atts) {
		
		if (elementName.equals("Localization")) {
			String id = atts.getValue("Id");
			String gloss = atts.getValue("Gloss");
			mCurrentLocalization = mLocalizations.add(id.trim(), gloss.trim());
		} 
	}

	@Override
	protected void onEndElement(String elementName, String elementValue) {
		if (elementName.equals("Localization")) {
			// A lone "-" is not stored as a definition
			if (!elementValue.equalsIgnoreCase("-"))
				mCurrentLocalization.setDefinition(elementValue.trim());
			// Clearing the current entry marks the end of one Localization before the next start
			// element creates another.
			mCurrentLocalization = null;
		}
	}

	public void setLocalizations(TermLocalizations localizations) {
		mLocalizations = localizations;
	}
}
