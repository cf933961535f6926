/*
 * Fills a BiblicalTerms collection from XML. A Term start element adds a term under its trimmed Id
 * and makes it current. Until the Term end element clears it, the Language, Transliteration and
 * Verse end callbacks write to that term.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class BiblicalTermsXmlHandler extends XmlHandler {
	private BiblicalTerms mTerms;
	private BiblicalTerm mCurrentTerm;
	
	@Override
	protected void onStartElement(String elementName, Attributes atts) {
		
		if (elementName.equals("Term")) {
			String id = atts.getValue("Id");
			mCurrentTerm = mTerms.add(id.trim());
		} 
	}

	@Override
	protected void onEndElement(String elementName, String elementValue) {
		
		switch(elementName) {
		case "Term":
			mCurrentTerm = null;
			break;
		case "Language":
			// Language text is compared case-insensitively; any other value leaves the language
			// unchanged.
			if (elementValue.equalsIgnoreCase("Hebrew"))
				mCurrentTerm.setLanguage(BiblicalLanguage.HEBREW);
			else if (elementValue.equalsIgnoreCase("Greek"))
				mCurrentTerm.setLanguage(BiblicalLanguage.GREEK);
			else if (elementValue.equalsIgnoreCase("Aramaic"))
				mCurrentTerm.setLanguage(BiblicalLanguage.ARAMAIC);
			break;
		case "Transliteration":
			mCurrentTerm.setTransliteration(elementValue);
			break;
		case "Verse":
			// Each Verse appends one reference, keeping document order and duplicates.
			mCurrentTerm.getReferences().add(elementValue);
			break;
		}
	}

	public void setBiblicalTerms(BiblicalTerms terms) {
		mTerms = terms;
	}
}
