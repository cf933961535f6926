/*
 * Builds the reversal index of a lexicon from one reversal XHTML file. The first span inside a
 * reversalform span whose lang maps to a known writing system picks the index, and that writing
 * system records this file's name. Text in spans nested inside the reversal form becomes index
 * items, and links add their target entries to the current item. Text in letter-heading spans goes
 * to the alphabet. When a reversalindexentry div closes, an item with no entries is dropped. At
 * document end, an alphabet is derived from the items if the writing system has none.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.xml.sax.Attributes;

public class XhtmlReversalHandler extends BaseXhtmlHandler
{
	/*----------------------------------------------------------------------------------------------
		Member Variables
	----------------------------------------------------------------------------------------------*/
	private Index mIndex = null;
	/**
	 * The item that the following links attach entries to. It is null outside a reversalindexentry
	 * div, so links found there are ignored.
	 */
	private IndexItem mCurrentIndexItem = null;
	private boolean mInReversalForm = false;
	private boolean mInLetterHeading = false;
	private String mFilename;

	/*----------------------------------------------------------------------------------------------
		Event Methods (Overrides of DefaultHandler methods)
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onStartElement(String pCamelCasedName, Attributes pAttrs) {
		Lexicon lexicon = getLexicon();

		if (pCamelCasedName.equalsIgnoreCase("div")) {
			String cls = pAttrs.getValue("class");
			cls = (cls != null) ? cls : "";
			mCurrentDivClass.add(cls);
			if (cls.equalsIgnoreCase("letHead"))
				mInLetterHeading = true;
		}
		else if (pCamelCasedName.equalsIgnoreCase("span")) {
			String cls = pAttrs.getValue("class");
			cls = (cls != null) ? cls : "";
			mCurrentSpanClass.add(cls);
			
			// This class test is exact and case-sensitive, unlike the letHead test above.
			if (cls.equals("reversalform"))
				mInReversalForm = true;
				
			String lang = pAttrs.getValue("lang");
			WritingSystem ws = lexicon.getWritingSystem(lang);
			// Recorded even when null, so there is one writing system per open span for
			// onEndElement to read and remove.
			mCurrentSpanLang.add(ws);
			if (mInReversalForm) {
				// Only the first resolvable writing system selects the index; later spans do not
				// change it.
				if (mIndex == null) {
					if (ws != null) {
						mIndex = lexicon.getIndexes().getIndex(ws);
						// Remember which file holds the reversal for this writing system
						if (mIndex != null) {
							ws.setReversalFilename(getFilename());
						}
					}
				}
			}
		}
		else if (pCamelCasedName.equalsIgnoreCase("a")) {
			if (mCurrentIndexItem != null) {
				String refId = pAttrs.getValue("href");
				if (StringUtils.isNotBlank(refId)) {
					// A fragment link such as "#e42" is looked up as "e42"; any other value is
					// used unchanged.
					refId = (refId.startsWith("#")) ? refId.substring(1) : refId;
					Entry entry = lexicon.getEntryById(refId);
					if (entry != null && !mCurrentIndexItem.hasEntry(entry)) {
						mCurrentIndexItem.getEntries().add(entry);
					}
				}
			}
		}
		
		clearElementValue();
	}

	@Override
	protected void onEndElement(String pCamelCasedName, String pContents)
	{
		if (pCamelCasedName.equalsIgnoreCase("span")) {
			String currentSpanClassName = getCurrentSpanClass();
			WritingSystem ws = getCurrentSpanLang();
			if (mInReversalForm) {
				// Closing the reversalform span itself ends the form, so only spans nested inside
				// it add items.
				if (currentSpanClassName.equals("reversalform"))
					mInReversalForm = false;
				else if (StringUtils.isNotBlank(pContents) && mIndex != null && mIndex.isItemAddedToIndex(pContents))
				{
					mCurrentIndexItem = mIndex.add(pContents);
				}
			}
			else if (mInLetterHeading)
			{
				if (ws != null)
					addLetterToAlphabet(ws, pContents);
			}
			removeCurrentSpanClass();
			removeCurrentSpanLang();
		}
		else if (pCamelCasedName.equalsIgnoreCase("div")) {
			String currentDivClassName = getCurrentDivClass();
			if (StringUtils.isNotBlank(currentDivClassName))
			{
				if (currentDivClassName.equals("reversalindexentry"))
				{
					if (mCurrentIndexItem != null)
					{
						// An item whose links matched no entry in the lexicon is removed here,
						// before the next entry starts.
						if (!mCurrentIndexItem.hasEntries())
							mIndex.removeItem(mCurrentIndexItem);
						mCurrentIndexItem = null;
					}
				}
				else if (currentDivClassName.equalsIgnoreCase("letHead"))
					mInLetterHeading = false;
			}
			removeCurrentDivClass();
		}
	}

	/*----------------------------------------------------------------------------------------------
		Other Public Overrides
	----------------------------------------------------------------------------------------------*/
	@Override
	public void endDocument() {
		super.endDocument();

		if (mIndex != null) {
			// An alphabet the writing system already has is kept. Otherwise the alpha buttons are
			// built from the first characters of the index items.
			if (!mIndex.getWritingSystem().hasAlphabet()) {
				List<String> alphaButtons = mIndex.getAlphaButtonsFromFirstChars();
				mIndex.getWritingSystem().setAlphabet(alphaButtons);
			}
		}
		
	}
	
	/*----------------------------------------------------------------------------------------------
		Public Methods
	----------------------------------------------------------------------------------------------*/
	public String getFilename() {
		return mFilename;
	}
	public void setFilename(String pFilename) {
		mFilename = pFilename;
	}
}
