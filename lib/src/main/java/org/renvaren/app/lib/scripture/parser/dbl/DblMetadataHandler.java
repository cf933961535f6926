package org.renvaren.app.lib.scripture.parser.dbl;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.xml.sax.Attributes;

public class DblMetadataHandler extends XmlHandler {
	private DblMetadata			mMetadata;
	private DblBookName			mCurrentName;
	private DblLanguage			mCurrentLanguage;
	private DblPublication		mCurrentPublication;
	private DblStatement		mCurrentStatement;
	/**
	 * Only used while a statement is open; each statement start resets it to empty so appends
	 * never start from null.
	 */
	private String				mTextValue = null;

	/**
	 * This gets called when the XML tag is first seen.
	 * @param tag The XML tag
	 * @param attributes Any attributes for the tag
	 */
	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		if (tag.equals("DBLMetadata")) {
			String sVersion = attributes.getValue("version");
			if (StringUtils.isNotBlank(sVersion)) {
				mMetadata.setVersion(sVersion);
			}
			
		} else if (tag.equals("book") && getParentTag().equals("bookNames")) {
			String sCode = attributes.getValue("code");
			// Both a book under bookNames and a name under names add a book name; the first sets a
			// code, the second an id.
			mCurrentName = mMetadata.getBookNames().addBookName();
			mCurrentName.setCode(sCode);
			
		} else if (tag.equals("name") && getParentTag().equals("names")) {
			String sId = attributes.getValue("id");
			mCurrentName = mMetadata.getBookNames().addBookName();
			mCurrentName.setId(sId);
			
		} else if (tag.equals("language")) {
			mCurrentLanguage = mMetadata.getLanguage();
						
		} else if (getParentTag().equals("publications") && tag.equals("publication")) {
			String sId = attributes.getValue("id");
			String sDefault = attributes.getValue("default");
			mCurrentPublication = mMetadata.getPublications().addPublication(sId,
					StringUtils.getBooleanFromString(sDefault, false));
		} else if (mCurrentPublication != null) {
			// We are inside a publication.
			if (getParentTag().equals("structure") && tag.equals("content")) {
				String sName = attributes.getValue("name");
				String sRole = attributes.getValue("role");
				String sSource = attributes.getValue("src");
				mCurrentPublication.getStructure().addItem(sName, sRole, sSource);
			}
			
		} else if (getParentTag().equals("copyright") && (tag.equals("fullStatement") ||
				tag.equals("statement"))) {
			// Both fullStatement and statement fill the same full statement object.
			mCurrentStatement = mMetadata.getCopyright().getFullStatement();
			mTextValue = "";
			
		} else if (getParentTag().equals("manifest") && tag.equals("resource")) {
			String sMimeType = attributes.getValue("mimeType");
			String sUri = attributes.getValue("uri");
			mMetadata.getManifest().addResource(sMimeType, sUri);
			
		} else if (mCurrentStatement != null) {
			// inside statement
			if (tag.equals("statementContent")) {
				// Starting statementContent discards any text gathered since the statement began.
				mTextValue = "";
				
			} else if (!tag.equals("p") && XmlUtils.isValidHtmlTag(tag)) {
				// Copy any valid HTML tag.
				String sBeforeTag = getElementValue();
				if (StringUtils.isWhiteSpace(sBeforeTag))
					sBeforeTag = "";
				// Whitespace-only text before the tag is dropped, then the tag is rebuilt; p is
				// left out because its end tag adds a newline instead.
				mTextValue += sBeforeTag + getStartElement(tag, attributes);
			}
		}
	}

	/**
	 * This gets called when the XML close tag is seen.
	 * @param tag The XML tag
	 * @param elementValue The value of the tag settings
	 */
	@Override
	protected void onEndElement(String tag, String elementValue) {
		String sCurTag = tag;
		// Identification children are matched by parent tag first, so a name there is not taken as
		// a book or language name.
		if (getParentTag().equals("identification")) {
			DblIdentification identification = mMetadata.getIdentification();
			if (tag.equals("name")) {
				identification.setName(elementValue);
			} else if (tag.equals("nameLocal")) {
				identification.setNameLocal(elementValue);
			} else if (tag.equals("description")) {
				identification.setDescription(elementValue);
			} else if (tag.equals("abbreviation")) {
				identification.setAbbreviation(elementValue);
			}
			
		} else if (mCurrentName != null) {
			// While a book name is open, every end tag is routed here until its book or name tag
			// closes.
			if (sCurTag.equals("long")) {
				mCurrentName.setLongName(elementValue);
			} else if (sCurTag.equals("short")) {
				mCurrentName.setShortName(elementValue);
			} else if (sCurTag.equals("abbr")) {
				mCurrentName.setAbbrev(elementValue);
			} else if (sCurTag.equals("book")) {
				mCurrentName = null;
			} else if (sCurTag.equals("name")) {
				mCurrentName = null;
			}
			
		} else if (sCurTag.equals("language")) {
			mCurrentLanguage = null;
			
		} else if (mCurrentLanguage != null) {
			if (sCurTag.equals("iso")) {
				mCurrentLanguage.setIso(elementValue);
			} else if (sCurTag.equals("name")) {
				mCurrentLanguage.setName(elementValue);
			} else if (sCurTag.equals("script")) {
				mCurrentLanguage.setScript(elementValue);
			} else if (sCurTag.equals("scriptDirection")) {
				mCurrentLanguage.setScriptDirection(elementValue);
			} else if (sCurTag.equals("ldml")) {
				mCurrentLanguage.setLdml(elementValue);
			} else if (sCurTag.equals("numerals")) {
				mCurrentLanguage.setNumerals(elementValue);
			}
		} else if (sCurTag.equals("publication")) {
			mCurrentPublication = null;
			
		} else if (getParentTag().equals("publication") && mCurrentPublication != null) {
			if (sCurTag.equals("description")) {
				mCurrentPublication.setDescription(elementValue);
			} else if (sCurTag.equals("descriptionLocal")) {
				mCurrentPublication.setDescriptionLocal(elementValue);
			}
			
		} else if (mCurrentStatement != null) {
			// inside copyright statement
			if (sCurTag.equals("statementContent") ||
					sCurTag.equals("statement")) {
				// End of the statement: add the remaining text, strip the
				// XML tags and store the result.
				mTextValue += elementValue;
				// Tag removal runs on the whole accumulated text, including tags rebuilt at their
				// start.
				mTextValue = XmlUtils.removeXmlTags(mTextValue);
				// For example, paragraphs whose text is "A " and "B" add "A\n" and "B\n", and the
				// trim leaves "A\nB".
				mCurrentStatement.setContent(mTextValue.trim());
				// Clearing the statement stops later end tags from appending to the text.
				mCurrentStatement = null;
			} else if (sCurTag.equals("p")) {
				// Each paragraph goes on a line of its own.
				mTextValue += getElementValue().trim() + "\n";
			} else if (XmlUtils.isValidHtmlTag(tag)) {
				// Copy any valid HTML tag.
				mTextValue += getElementValue() + "</" + tag + ">";
			}
		}
	}
	
	/**
	 * Set the parent Metadata object.
	 * @param metadata The Metadata object to set as the parent.
	 */
	public void setMetadata(DblMetadata metadata) {
		// Must be set before parsing; the handlers use it without a null check.
		mMetadata = metadata;
	}
}
