/*
 * Scores one dictionary entry's XHTML against a search pattern while it is parsed, and stops at
 * the first hit. Opening div and span tags push their class onto the inherited class stacks and
 * raise a flag when a headword, minor headword, allomorph, gloss or example span begins. Closing
 * span and a tags test their text against the pattern before the span flags are cleared. The first
 * match sets the entry's match kind and weighting from whichever flag is set, and mMatched then
 * halts all further handling. setEntry and setSearchParameters must both be called before parsing
 * begins.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.SearchMatch;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;
import org.xml.sax.Attributes;

public class XhtmlSearchEntryHandler extends BaseXhtmlHandler {
        
    // main search info
    /** gets or sets the entry being processed */
    public Entry            getEntry() { return mEntry; }
    public void             setEntry(Entry value) { mEntry = value; }
    private Entry           mEntry;

    /** sets the search parameters to search with */
    public void             setSearchParameters(DictionarySearchParameters searchParams) {
                                mSearchParams = searchParams;
                                mPattern = searchParams.getPattern();
                            }
    private DictionarySearchParameters  mSearchParams;
 
    // other stuff
    private Pattern         mPattern;
    private boolean         mInHeadword = false;
    private boolean         mInMinorHeadword = false;
    private boolean         mInAllomorph = false;
    private boolean         mInGloss = false;
    private boolean         mInExample = false;
    /**
     * Set by the first successful find; once true, the start and end callbacks return at once, so
     * the first match in document order decides the result.
     */
    private boolean         mMatched = false;
    
    public XhtmlSearchEntryHandler() { super(); }

    /**
     * Resets the match state for each document and marks the entry as unmatched, so an entry with
     * no hit ends as MATCHED_NONE; mEntry must already be set.
     */
    @Override
    public void startDocument() { 
        mMatched = false;
        mEntry.setSearchMatch(SearchMatch.MATCHED_NONE); 
    }

    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (mMatched)
            return;
        
        if (tag.equalsIgnoreCase("div")) {
            String className = attributes.getValue("class");
            // A missing class becomes an empty string so every div start still pushes one item,
            // keeping the stack in step with the pop at the matching end tag.
            className = (className != null) ? className : "";
            mCurrentDivClass.add(className);
        }
        else if (tag.equalsIgnoreCase("span")) {
            String className = attributes.getValue("class");
            className = (className != null) ? className : "";
            mCurrentSpanClass.add(className);
            
            // The minor headword flag is raised only when the inherited context check agrees; any
            // other class falls through to the fixed class names, compared ignoring case.
            HeadwordClass headwordClass = classifyHeadwordClass(className);
            if (headwordClass == HeadwordClass.MAIN)
                mInHeadword = true;
            else if (headwordClass == HeadwordClass.MINOR && isInMinorHeadwordContext())
                mInMinorHeadword = true;
            else if (className.equalsIgnoreCase("allomorph"))
                mInAllomorph = true;
            else if (className.equalsIgnoreCase("definitionorgloss"))
                mInGloss = true;
            else if (className.equalsIgnoreCase("examplescontents"))
                mInExample = true;
        }
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        if (mMatched)
            return;
        
        if (tag.equalsIgnoreCase("div")) {
            removeCurrentDivClass();
        }
        else if (tag.equalsIgnoreCase("span")) {
            // The text is searched before the flags are cleared, so a span's own text is scored
            // under its own class; a hit inside a definitionorgloss span is still recorded as a
            // gloss match.
            searchElementValueForMatch(elementValue);

            // Read before removeCurrentSpanClass pops it, so this is the class pushed by the
            // matching start tag; the minor flag is cleared here without the context check used
            // when it was set.
            String currentSpanClassName = getCurrentSpanClass();
            if (StringUtils.isNotBlank(currentSpanClassName)) {
                HeadwordClass headwordClass = classifyHeadwordClass(currentSpanClassName);
                if (headwordClass == HeadwordClass.MAIN)
                    mInHeadword = false;
                else if (headwordClass == HeadwordClass.MINOR)
                    mInMinorHeadword = false;
                else if (currentSpanClassName.equalsIgnoreCase("allomorph"))
                    mInAllomorph = false;
                else if (currentSpanClassName.equalsIgnoreCase("definitionorgloss"))
                    mInGloss = false;
                else if (currentSpanClassName.equalsIgnoreCase("examplescontents"))
                    mInExample = false;
            }
            removeCurrentSpanClass();
        }
        else if (tag.equalsIgnoreCase("a")) {
            searchElementValueForMatch(elementValue);
        }
    }
    
    private void searchElementValueForMatch(String elementValue) {
        if (StringUtils.isNotBlank(elementValue)) {
            // if we're not matching accents, then strip all the accents off the given string
            String searchIn = mSearchParams.isMatchAccents() ? elementValue : StringUtils.stripAccents(elementValue);
            // check for a pattern find
            boolean isFound = mPattern.matcher(searchIn).find();
            // if found then update the search match class found with the value
            if (isFound) {
                // Flags are tested from most to least specific, and the first true one picks the
                // kind and weight: text inside both a headword and a gloss span scores
                // MATCHED_LEXICAL_NAME with 200, while text in no tracked span falls to
                // MATCHED_OTHER with 50.
                if (mInHeadword) {
                    mEntry.setSearchMatch(SearchMatch.MATCHED_LEXICAL_NAME);
                    mEntry.setSearchWeighting(200);
                }
                else if (mInMinorHeadword || mInAllomorph) {
                    mEntry.setSearchMatch(SearchMatch.MATCHED_LEXICAL_NAME);
                    mEntry.setSearchWeighting(175);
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
