/*
 * Builds canon entries in a shared Canons collection from XML start and end callbacks. A Canon
 * start element adds a new canon and makes it current. The end callbacks of its children (Book,
 * Abbreviation, Description, Name, Range, Tradition) then fill that canon until the Canon end
 * element clears it. setCanons must run before parsing, because the start callback adds to that
 * collection directly.
 */
package org.renvaren.app.lib.scripture.parser.paratext.canons;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.library.Canon;
import org.renvaren.app.lib.scripture.library.Canons;
import org.xml.sax.Attributes;

public class CanonsHandler extends XmlHandler {
	private Canons mCanons;
	private Canon mCurrentCanon = null;
	
	@Override
	protected void onStartElement(String elementName, Attributes atts) {
		if (elementName.equals("Canon")) {
			// The canon is added before its children are read, so a Canon with no usable children
			// still stays in the list.
			mCurrentCanon = mCanons.addCanon();
			String id = atts.getValue("Id");
			if (StringUtils.isNotBlank(id))
				mCurrentCanon.setId(id);
		}
	}

	@Override
	protected void onEndElement(String elementName, String elementValue) {
		// The start callback matches "Canon" by exact case, but end names are compared in lower
		// case, so "BOOK" and "book" are treated alike.
		String lowerCaseElementName = elementName.toLowerCase();
		if (lowerCaseElementName.equals("book")) {
			if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue))
				mCurrentCanon.getBooks().add(elementValue);
		} else if (lowerCaseElementName.equals("canon")) {
			// With no current canon, values met after the closing tag fail the null checks below
			// and are dropped.
			mCurrentCanon = null;
		} else if (lowerCaseElementName.equals("abbreviation")) {
			if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue))
				mCurrentCanon.setAbbreviation(elementValue);
		} else if (lowerCaseElementName.equals("description")) {
			if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue))
				mCurrentCanon.setDescription(elementValue);
		} else if (lowerCaseElementName.equals("name")) {
			if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue))
				mCurrentCanon.setName(elementValue);
		} else if (lowerCaseElementName.equals("range")) {
			if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue))
				mCurrentCanon.setRange(elementValue);
		} else if (lowerCaseElementName.equals("tradition")) {
			if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue))
				mCurrentCanon.setTradition(elementValue);
		} 
	}

	public void setCanons(Canons canons) {
		mCanons = canons;
	}

}
