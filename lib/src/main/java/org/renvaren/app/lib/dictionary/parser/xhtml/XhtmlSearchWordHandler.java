/*
 * Builds a word index for one dictionary entry by walking its XHTML and handing the text of every
 * closing span and a tag to a SearchWords collector. Opening div and span tags push their class
 * onto the inherited stacks and raise a flag when a headword, minor headword, allomorph, gloss or
 * example span begins. Closing spans feed their text before clearing that flag. Each batch of
 * words is tagged with the entry's index and a weight chosen from the open flags. setEntry and
 * setSearchWords must be called before parsing.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.search.SearchWords;
import org.xml.sax.Attributes;

public class XhtmlSearchWordHandler extends BaseXhtmlHandler {
        
    // main word info
    /** gets or sets the entry being processed */
    public Entry            getEntry() { return mEntry; }
    public void             setEntry(Entry value) { mEntry = value; }
    private Entry           mEntry;

   /** sets the SearchWords object that collects the words */
    public void             setSearchWords(SearchWords searchWords) {
                                mSearchWords = searchWords;
                            }
    private SearchWords     mSearchWords;
 
    // other stuff
    private boolean         mInHeadword = false;
    private boolean         mInMinorHeadword = false;
    private boolean         mInAllomorph = false;
    private boolean         mInGloss = false;
    private boolean         mInExample = false;
    
    public XhtmlSearchWordHandler() { super(); }

    @Override
    public void startDocument() { }

    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equalsIgnoreCase("div")) {
            String className = attributes.getValue("class");
            // A missing class becomes an empty string so each start still pushes one item for the
            // pop at the end tag.
            className = (className != null) ? className : "";
            mCurrentDivClass.add(className);
        }
        else if (tag.equalsIgnoreCase("span")) {
            String className = attributes.getValue("class");
            className = (className != null) ? className : "";
            mCurrentSpanClass.add(className);
            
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
        if (tag.equalsIgnoreCase("div")) {
            removeCurrentDivClass();
        }
        else if (tag.equalsIgnoreCase("span")) {
            // Words are added before the flags are cleared, so a span's own text gets its own
            // weight, for example 50 for text closing a definitionorgloss span.
            addWordsFromString(elementValue);

            // Read before removeCurrentSpanClass pops it, so this is the class pushed by this
            // span's start tag; the minor flag is cleared without the context check used when it
            // was set.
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
            // Link text is weighted by the spans currently open, since a tags push no class.
            addWordsFromString(elementValue);
        }
    }
    
    private void addWordsFromString(String elementValue) {
        // Blank text is skipped so no empty strings reach the collector; getEntry must return a
        // non-null entry here.
        if (StringUtils.isNotBlank(elementValue)) {
            mSearchWords.addWordsFromString(getEntry().getEntryIndex(), elementValue, getWeight());
        }
    }
    
    /**
     * Picks the weight from the first true flag in order of specificity: text inside both an
     * allomorph and an example span gets 75, and text outside every tracked span gets 10.
     */
    private int getWeight() {
        int weight;
        if (mInHeadword)
            weight = 100;
        else if (mInMinorHeadword || mInAllomorph)
            weight = 75;
        else if (mInGloss)
            weight = 50;
        else if (mInExample)
            weight = 20;
        else
            weight = 10;
        return weight;
    }
    
    @Override
    public void endDocument() { 
        super.endDocument();
    }
        
}
