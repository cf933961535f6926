/*
 * Decides whether one entry's XHTML matches a search pattern, and records how strongly it matches.
 * Span start tags record the span's class and turn on a headword, gloss or example flag. End tags
 * for span and a elements test the element's text against the pattern, and the first hit sets the
 * entry's match kind and weighting from those flags. After a match, every later element is
 * ignored, so the first matching text decides the result. Call setEntry and setSearchParameters
 * before parsing.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.SearchMatch;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;
import org.xml.sax.Attributes;

public class XhtmlSearchEntryHandler extends BaseXhtmlHandler 
{
	/*----------------------------------------------------------------------------------------------
		Member Variables
	----------------------------------------------------------------------------------------------*/
	private Entry mEntry;
	/**
	 * Set by setSearchParameters and never null after it. Each text test reads it to decide
	 * whether accents are stripped.
	 */
	private DictionarySearchParameters mSearchParams;
	private boolean mInHeadword = false;
	private boolean mInGloss = false;
	private boolean mInExample = false;
	private boolean mMatched = false;
	/**
	 * Taken from the search parameters when they are set, so every text test uses this same
	 * compiled pattern.
	 */
	private Pattern mPattern;
	

	/*----------------------------------------------------------------------------------------------
		Properties
	----------------------------------------------------------------------------------------------*/
	public Entry getEntry() {
		return mEntry;
	}
	
	public void setEntry(Entry pEntry) {
		mEntry = pEntry;
	}
	
	public void setSearchParameters(DictionarySearchParameters pParams) {
		mSearchParams = pParams;
		mPattern = pParams.getPattern();
	}
	
	/*----------------------------------------------------------------------------------------------
		Event Methods (Overrides of DefaultHandler methods)
	----------------------------------------------------------------------------------------------*/
	@Override
	public void startDocument() {
		// Reset for each document so a reused handler can match again. The entry stays unmatched
		// until some text hits the pattern.
		mMatched = false;
		mEntry.setSearchMatch(SearchMatch.MATCHED_NONE);
	}

	@Override
	protected void onStartElement(String pCamelCasedName, Attributes pAttrs) {
		if (!mMatched) {
			if (pCamelCasedName.equalsIgnoreCase("span")) {
				String cls = pAttrs.getValue("class");
				cls = (cls != null) ? cls : "";
				// Recorded even when empty, so there is one class per open span for onEndElement
				// to read and then remove.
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
	}

	@Override
	protected void onEndElement(String pCamelCasedName, String pContents) {
		if (!mMatched) {
			if (pCamelCasedName.equalsIgnoreCase("span")) {
				// The text is tested before the flags are cleared, so a headword span's own text
				// still counts as a headword match.
				searchElementValueForMatch(pContents);
					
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
				searchElementValueForMatch(pContents);
			}
		}
	}

	private void searchElementValueForMatch(String pContents) {
		if (StringUtils.isNotBlank(pContents)) {
			// When accent matching is off, accents are stripped from the text only, not from the
			// pattern. find() accepts a hit anywhere in the text, not only on the whole string.
			String searchIn = (mSearchParams.isMatchAccents()) ? pContents : StringUtils.stripAccents(pContents);
			boolean isFound = mPattern.matcher(searchIn).find();
			if (isFound) {
				// The flags are checked in this order, so text inside both a headword span and a
				// gloss span scores as a headword. The weightings are headword 200, gloss 150,
				// example 100 and anything else 50.
				if (mInHeadword) {
					mEntry.setSearchMatch(SearchMatch.MATCHED_LEXICAL_NAME);
					mEntry.setSearchWeighting(200);
				}
				else if (mInGloss) {
					mEntry.setSearchMatch(SearchMatch.MATCHED_GLOSS);
					mEntry.setSearchWeighting(150);
				}
				else if (mInExample) {
					mEntry.setSearchMatch(SearchMatch.MATCHED_EXAMPLE);
					mEntry.setSearchWeighting(100);
				}
				else {
					mEntry.setSearchMatch(SearchMatch.MATCHED_OTHER);
					mEntry.setSearchWeighting(50);
				}
				mMatched = true;
			}
		}
	}
	
	@Override
	public void endDocument() {
		super.endDocument();
	}
	

}
