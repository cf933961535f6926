/*
 * Feeds the words of one entry's XHTML into a shared SearchWords collection, weighted by where in
 * the entry they appear. Span start tags record the class and set the headword, gloss or example
 * flag. End tags for span and a elements pass the element text to SearchWords with the entry index
 * and a weight; span end tags then clear their flag. Unlike the entry search handler, it never
 * stops early, so every non-blank span or link text is added.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.search.SearchWords;
import org.xml.sax.Attributes;

public class XhtmlSearchWordHandler extends BaseXhtmlHandler 
{
	/*----------------------------------------------------------------------------------------------
		Member Variables
	----------------------------------------------------------------------------------------------*/
	private Entry mEntry;
	private SearchWords mSearchWords;
	private boolean mInHeadword = false;
	private boolean mInGloss = false;
	private boolean mInExample = false;

	/*----------------------------------------------------------------------------------------------
		Properties
	----------------------------------------------------------------------------------------------*/
	public Entry getEntry() {
		return mEntry;
	}
	public void setEntry(Entry pEntry) {
		mEntry = pEntry;
	}
	public void setSearchWords(SearchWords pSearchWords) {
		mSearchWords = pSearchWords;
	}
	/*----------------------------------------------------------------------------------------------
		Event Methods (Overrides of DefaultHandler methods)
	----------------------------------------------------------------------------------------------*/
	@Override
	public void startDocument() {
	}

	@Override
	protected void onStartElement(String pCamelCasedName, Attributes pAttrs) {
		if (pCamelCasedName.equalsIgnoreCase("span")) {
			String cls = pAttrs.getValue("class");
			cls = (cls != null) ? cls : "";
			mCurrentSpanClass.add(cls);

			if (cls.equalsIgnoreCase("mainheadword")) {
				mInHeadword = true;
			}
			else if (cls.equalsIgnoreCase("definitionorgloss")) {
				mInGloss = true;
			}
			else if (cls.equalsIgnoreCase("examplescontents")) {
				mInExample = true;
			}
		}
	
	}

	@Override
	protected void onEndElement(String pCamelCasedName, String pContents) {
		if (pCamelCasedName.equalsIgnoreCase("span")) {
			addWordsFromString(pContents);
			// Words are added before the flags are cleared, so a headword span's own text gets the
			// headword weight.
			String currentSpanClassName = getCurrentSpanClass();
			if (StringUtils.isNotBlank(currentSpanClassName)) {
				if (currentSpanClassName.equalsIgnoreCase("mainheadword")) {
					mInHeadword = false;
				}
				else if (currentSpanClassName.equalsIgnoreCase("definitionorgloss")) {
					mInGloss = false;
				}
				else if (currentSpanClassName.equalsIgnoreCase("examplescontents")) {
					mInExample = false;
				}
			}
			removeCurrentSpanClass();
		}
		else if (pCamelCasedName.equalsIgnoreCase("a")) {
			addWordsFromString(pContents);
		}
	}
	
	private void addWordsFromString(String pString) {
		if (StringUtils.isNotBlank(pString)) {
			// An entry must be set beforehand, because its index ties each added word back to this
			// entry.
			mSearchWords.addWordsFromString(getEntry().getEntryIndex(), pString, getWeight());
		}
	}
	
	private int getWeight() {
		// The flag order sets the priority. Text in a headword span nested inside a gloss span
		// gets 100, not 50, and text in no tracked span gets 10.
		int weight = 0;
		if (mInHeadword) {
			weight = 100;
		}
		else if (mInGloss) {
			weight = 50;
		}
		else if (mInExample) {
			weight = 20;
		}
		else
			weight = 10;
		return weight;
	}
	
	@Override
	public void endDocument() {
		super.endDocument();
	}
}
