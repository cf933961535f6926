/*
 * Builds the in-memory lexicon from an exported dictionary XHTML document, as a SAX-style handler
 * driven by the base class's start and end element callbacks. On the way in, onStartElement opens
 * an entry for each entry or minorentry div, starts senses, and sets mode flags for headword,
 * definition, part of speech, letter heading, media file and semantic domain spans. onEndElement
 * then commits the collected text to the current entry, sense or writing system and clears those
 * flags. Meanwhile the tags are re-serialized into mEntryHtml, which is stored as the entry's HTML
 * when its div closes, and endDocument finishes main entries, index types and the alphabet.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import java.util.List;
import java.util.Set;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.dictionary.config.SubscriptSuperscript;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.Trait;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Span and div state lives in the inherited stacks mCurrentSpanClass, mCurrentSpanLang and
 * mCurrentDivClass, which the start handler pushes to for every span and div and the end handler
 * pops, so the two handlers must stay paired.
 */
public class XhtmlHandler extends BaseXhtmlHandler {
    /**
     * Set when an entry div opens and reset to null when it closes; while null, spans are neither
     * recorded into the lexicon nor copied into HTML.
     */
    private Entry mCurrentEntry = null;
    /**
     * Null outside a sense span, which turns definition, part of speech and semantic domain
     * additions into no-ops.
     */
    private Sense mCurrentSense = null;
    /**
     * Mode flags are set by the opening span or div of the matching class and cleared by its
     * close. The end handler tests them in order headword, definition, part of speech, letter
     * heading, semantic domain, so only the first flag that is set receives a span's text.
     */
    private boolean mInHeadword = false;
    private boolean mInDefinition = false;
    private boolean mInPartOfSpeech = false;
    private boolean mInLetterHeading = false;
    private boolean mInMediaFile = false;
    private boolean mInSemanticDomain = false;
    /**
     * Number and name of the open semantic domain; startSemanticDomain resets them and
     * endSemanticDomain joins them into a trait.
     */
    private final StringBuilder mSemanticDomainNumber = new StringBuilder();
    private final StringBuilder mSemanticDomainName = new StringBuilder();
    /**
     * Text between tags is added through getElementValue ahead of each new tag, then the whole
     * buffer is flushed into the entry by addHtmlToCurrentEntry.
     */
    private final StringBuilder mEntryHtml;
    /**
     * Fetched from the lexicon config on first use and reused afterwards.
     */
    private Set<String> mUsedStyleNames;
    /**
     * Fetched once, for the first newly added audio clip, and reused for every later clip in this
     * document.
     */
    private String mAudioSourceId = null;
    /**
     * Stack index of the definition-or-gloss span that opened most recently; addDefinition uses it
     * to tell that span's direct child from deeper nesting.
     */
    private int mDefinitionGlossClassIndex = -1;
    /**
     * True only when the lexicon has no writing systems at startDocument, and cleared at the first
     * superscript detection so the format is set only once.
     */
    private boolean mLookingForHomonymNumberFormat = false;
    
    public XhtmlHandler() {
        mEntryHtml = new StringBuilder();
        mEntryHtml.setLength(0);
    }

    @Override
    public void startDocument ()
    {
        super.startDocument();
        // Homonym format is only sniffed for a lexicon that has no writing systems when parsing
        // starts.
        mLookingForHomonymNumberFormat = getLexicon().getWritingSystems().isEmpty();
        // Empties the lexicon's image name list before the img elements of this document add to
        // it.
        getLexicon().getImageFilenames().clear();
    }
    
    @Override
    protected void onStartElement (String tag, Attributes attributes)
    {
        Lexicon lexicon = getLexicon();
        if (tag.equalsIgnoreCase("div"))
        {
            String className = attributes.getValue("class");
            // The class is pushed even when null or blank, because the end handler pops one item
            // for every div.
            mCurrentDivClass.add(className);
            addToUsedStyles(className);
            // Divs with a blank class are neither copied nor closed in the HTML, and the end
            // handler skips them in the same way.
            if (StringUtils.isNotBlank(className))
            {
                // The id gives the entry its key and GUID, and is then removed from the attributes
                // that are copied into the HTML.
                if (isStartOfEntryClassName(className))
                {
                    String id = attributes.getValue("id");
                    mCurrentEntry = getLexicon().addEntry(id);
                    mCurrentEntry.setGuid(Entry.extractGuidFromId(id));
                    attributes = processAttributesForEntry(attributes);
                    appendToEntryHtml(tag, attributes);
                }
                else if (className.equalsIgnoreCase("letHead"))
                {
                    // Letter heading divs are not copied; while inside one, span text is routed to
                    // the alphabet.
                    mInLetterHeading = true;
                }
                else
                {
                    appendToEntryHtml(tag, attributes);
                }
            }
        }
        else if (tag.equalsIgnoreCase("span"))
        {
            String className = attributes.getValue("class");
            // A missing class becomes an empty string, so the stack and the comparisons below
            // never see null.
            className = (className != null) ? className : "";

            mCurrentSpanClass.add(className);
            
            // Runs before the class checks and pushes a language even for spans without lang, so
            // mCurrentSpanLang stays in step with mCurrentSpanClass.
            readSpanLanguage(attributes, lexicon);
            
            if (mCurrentEntry != null)
            {
                if (mInHeadword || mInDefinition)
                {
                    // Inside a headword or definition, nested span markup also goes into
                    // mCurrentText; it stays there until getStringWithoutFormatting strips it on
                    // commit.
                    String element = getStartElement(tag, attributes);
                    mCurrentText.append(getElementValue()).append(element);
                    // A nested span whose markup holds top:-0.6em; is taken as a raised homonym
                    // number, so the homonym number format becomes superscript.
                    if (mLookingForHomonymNumberFormat && element.contains("top:-0.6em;"))
                    {
                        // homonym number is superscript
                        lexicon.getConfig().setHomonymNumberFormat(SubscriptSuperscript.SUPERSCRIPT);
                        mLookingForHomonymNumberFormat = false;
                    }
                }
                addToUsedStyles(className);
                HeadwordClass headwordClass = classifyHeadwordClass(className);
                if (headwordClass == HeadwordClass.MAIN)
                {
                    mInHeadword = true;
                    mCurrentText.setLength(0); // init mCurrentText for headword
                }
                else if (headwordClass == HeadwordClass.MINOR)
                {
                    // handle this case: reversalform without a main headword form
                    if (mCurrentEntry != null && !mCurrentEntry.getLexicalName().hasText())
                    {
                        // A minor headword is captured only when the entry has no headword text
                        // yet.
                        mInHeadword = true;
                        mCurrentText.setLength(0);
                    }
                }
                else if (isDefinitionOrGlossClassName(className))
                {
                    mInDefinition = true;
                    mCurrentText.setLength(0); // init mCurrentText for definition
                    // Because the span was just pushed, this is its own index, which addDefinition
                    // compares against.
                    mDefinitionGlossClassIndex = mCurrentSpanClass.size() - 1;
                }
                else if (className.equalsIgnoreCase("partofspeech"))
                {
                    mInPartOfSpeech = true;
                    mCurrentText.setLength(0); // init mCurrentText for part of speech
                }
                else if (className.equalsIgnoreCase("sense"))
                {
                    // The sense is started from the original attributes, which still carry its id,
                    // before entryguid is stripped for the copy.
                    startSense(attributes);
                    attributes = processAttributesForSense(attributes);
                }
                else if (className.equalsIgnoreCase("mediafile"))
                {
                    mInMediaFile = true;
                }
                else if (className.equalsIgnoreCase("semanticdomain"))
                {
                    startSemanticDomain();
                }
                
                // Every span inside an entry is copied, whatever its class.
                appendToEntryHtml(tag, attributes);
            }
        }
        else if (tag.equalsIgnoreCase("a"))
        {
            // Links inside a media file span are left out of the HTML, and the end handler skips
            // their closing tag to match.
            if (!mInMediaFile)
            {
                appendToEntryHtml(tag, attributes);
            }
        }
        else if (tag.equalsIgnoreCase("audio"))
        {
            // the audio element itself is not copied; its source elements are handled below
        }
        else if (tag.equalsIgnoreCase("source"))
        {
            String src = attributes.getValue("src");
            if (StringUtils.isNotBlank(src))
            {
                // A clip already registered under this src is not added again, yet each occurrence
                // still gets its own link below.
                if (!lexicon.getAudioClips().hasAudioClipFilename(src))
                {
                    if (mAudioSourceId == null)
                    {
                        AudioSources sources = getLexicon().getAppConfig().getAudioSources();
                        sources.ensureAtLeastOneAudioSource();
                        mAudioSourceId = sources.getDefaultId();
                    }
                    AudioFileInfo afi = lexicon.getAudioClips().addAudioClip(src);
                    afi.setAudioSourceId(mAudioSourceId);
                }
                // Audio appears in the entry HTML as a custom audio-link element whose src is the
                // value returned by StringUtils.filenameWithoutPath.
                mEntryHtml.append("<audio-link src=\"").append(StringUtils.filenameWithoutPath(src)).append("\"/>");
            }
        }
        else if (tag.equalsIgnoreCase("img"))
        {
            String src = attributes.getValue("src");
            if (StringUtils.isNotBlank(src))
            {
                // The src is recorded as given, while the copied element is pointed under
                // illustrations/.
                getLexicon().getImageFilenames().add(src);
                attributes = processAttributesForImage(attributes);
                appendToEntryHtml(tag, attributes);
            }
        }
        // Pending text was either written ahead of the new tag or is deliberately dropped, so
        // clearing it here keeps the same text from being counted twice.
        clearElementValue();
    }

    /**
     * A lang seen for the first time is added with a type chosen from the open span classes, and
     * automatic sorting is turned off for it. A known lang that is not yet a gloss is switched
     * from formatting to gloss once it appears in a gloss context. Spans without lang push null.
     */
    private void readSpanLanguage(Attributes attributes, Lexicon lexicon)
    {
        String lang = attributes.getValue("lang");
        WritingSystem currentLang = null;
        if (StringUtils.isNotBlank(lang))
        {
            currentLang = lexicon.getWritingSystem(lang);
            if (currentLang == null)
            {
                // first occurrence of this writing system, so add it
                WritingSystemType wsType = getWritingSystemTypeForCurrentSpan();
                currentLang = lexicon.addOrGetWritingSystem(lang, wsType);
                // for now, prevent this from automatically sorting words
                currentLang.getSortMethod().setSortType(SortMethodType.NONE);
            }
            else if (!currentLang.isGloss())
            {
                WritingSystemType wsType = getWritingSystemTypeForCurrentSpan();
                if (wsType == WritingSystemType.GLOSS)
                {
                    currentLang.addType(WritingSystemType.GLOSS);
                    currentLang.removeType(WritingSystemType.FORMATTING);
                }
            }
        }
        mCurrentSpanLang.add(currentLang);
    }

    /**
     * Vernacular classes are searched in the whole open span stack, so text nested inside a
     * headword or example counts as vernacular even when its own class does not. Sensenumber or
     * partofspeech come next, and anything else defaults to gloss.
     */
    private WritingSystemType getWritingSystemTypeForCurrentSpan()
    {
        WritingSystemType wsType;
        if (isVernacularSpan())
        {
            wsType = WritingSystemType.VERNACULAR;
        }
        else if (isInSpanClass("sensenumber") || isInSpanClass("partofspeech"))
        {
            wsType = WritingSystemType.FORMATTING;
        }
        else
        {
            // for the time being, default to gloss for unknown languages
            wsType = WritingSystemType.GLOSS;
        }
        return wsType;
    }

    private boolean isStartOfEntryClassName(String className)
    {
        // The entry match ignores case but the minorentry prefix test does not, so
        // minorentryvariant qualifies and MinorEntry does not.
        return className.equalsIgnoreCase("entry") || className.startsWith("minorentry");
    }
    
    private boolean isDefinitionOrGlossClassName(String className)
    {
        // The definitionorgloss_ prefix admits suffixed variants, and that prefix test is
        // case-sensitive.
        return className.equalsIgnoreCase("definitionorgloss") || className.startsWith("definitionorgloss_") || className.equalsIgnoreCase("definition-or-gloss");
    }
    
    private Attributes processAttributesForEntry(Attributes attributes)
    {
        // strip out the following attributes: id
        return removeAttribute(attributes, "id");
    }
    
    private Attributes processAttributesForSense(Attributes attributes)
    {
        // strip out the following attributes: entryguid
        return removeAttribute(attributes, "entryguid");
    }
    
    private Attributes processAttributesForImage(Attributes attributes)
    {
        // Rebuilds the list with src rewritten to illustrations/ plus the reduced file name and id
        // dropped; every other attribute keeps its URI, qualified name, type and value.
        AttributesImpl newAttributes = new AttributesImpl();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            String name = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (name.equals("src"))
            {
                value = "illustrations/" + StringUtils.filenameWithoutPath(value);
                newAttributes.addAttribute(attributes.getURI(i), name, 
                    attributes.getQName(i), attributes.getType(i), value);
            }
            else if (! name.equals("id"))
            {
                newAttributes.addAttribute(attributes.getURI(i), name, 
                    attributes.getQName(i), attributes.getType(i), value);
            }
        }
        return newAttributes;
    }
    
    private Attributes removeAttribute(Attributes attributes, String attributeName)
    {
        // Builds a new list, so the input attributes are left unchanged.
        AttributesImpl newAttributes = new AttributesImpl();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            String name = attributes.getLocalName(i);
            // Matching uses the local name exactly, so case matters.
            if (! name.equals(attributeName))
            {
                newAttributes.addAttribute(attributes.getURI(i), name, 
                    attributes.getQName(i), attributes.getType(i), attributes.getValue(i));
            }
        }
        return newAttributes;
    }
    
    private void addToUsedStyles(String className)
    {
        if (StringUtils.isNotBlank(className))
        {
            getUsedStyleNames().add(className);
        }
    }
    
    private Set<String> getUsedStyleNames()
    {
        if (mUsedStyleNames == null)
        {
            mUsedStyleNames = getLexicon().getConfig().getUsedStyleNames();
        }
        return mUsedStyleNames;
    }

    /**
     * If any of these classes is open anywhere in the span stack, the span's language is treated
     * as vernacular.
     */
    private static final String[] VERNACULAR_SPAN_CLASSES = {"letter", "mainheadword", "headword", "headword-minor", "example", "sense-crossref"};
    
    private boolean isVernacularSpan()
    {
        boolean result = false;
        for (String className : VERNACULAR_SPAN_CLASSES)
        {
            if (mCurrentSpanClass.contains(className))
            {
                result = true;
                break;
            }
        }
        return result;
    }
    
    private void appendToEntryHtml(String tag, Attributes attributes)
    {
        String element = getStartElement(tag, attributes);
        // Pending text goes before the new tag so the HTML keeps document order.
        mEntryHtml.append(getElementValue()).append(element);
    }
    
    private void addHtmlToCurrentEntry()
    {
        if (mCurrentEntry != null)
        {
            String xhtml = mEntryHtml.toString();
            // Newlines and tabs are removed rather than turned into spaces, so the source file's
            // indentation never reaches the stored HTML.
            xhtml = xhtml.replaceAll("\n", "");
            xhtml = xhtml.replaceAll("\t", "");
            mCurrentEntry.setHtml(xhtml);
            // Emptied so the next entry starts from blank HTML.
            mEntryHtml.setLength(0);
        }
    }
    
    @Override
    protected void onEndElement (String tag, String elementValue)
    {
        if (tag.equalsIgnoreCase("span"))
        {
            if (mCurrentEntry != null)
            {
                // The closing tag pairs with the unconditional copy of the start tag inside an
                // entry.
                mEntryHtml.append(elementValue).append("</span>");
            }
            
            // The base value is cleared, but the elementValue argument still holds this span's
            // text for the steps below.
            clearElementValue();
            
            // This span's class and language are still on top of the stacks and are only popped at
            // the end of this branch.
            String currentSpanClassName = getCurrentSpanClass();
            WritingSystem currentLang = getCurrentSpanLang();
            if (mInHeadword || mInDefinition || mInPartOfSpeech)
            {
                // mCurrentText gets the same text and closing tag, so the captured markup stays
                // balanced.
                mCurrentText.append(elementValue).append("</span>");
            }
            // Only spans that have a language commit; text in a span without lang waits in
            // mCurrentText until an enclosing span with a language closes.
            if (mInHeadword && currentLang != null)
            {
                addHeadwordToEntry(currentLang);
            }
            else if (mInDefinition && currentLang != null)
            {
                addDefinition(currentLang, elementValue);
            }
            else if (mInPartOfSpeech && currentLang != null)
            {
                addPartOfSpeech(currentLang, elementValue);
            }
            else if (mInLetterHeading && currentLang != null)
            {
                addLetterToAlphabet(currentLang, elementValue);
            }
            else if (mInSemanticDomain)
            {
                addSemanticDomainText(elementValue);
            }
            
            // Flags are cleared only after the commit above, so a headword or definition span's
            // own close still commits its text.
            if (StringUtils.isNotBlank(currentSpanClassName))
            {
                if (classifyHeadwordClass(currentSpanClassName) != HeadwordClass.NONE)
                {
                    mInHeadword = false;
                }
                else if (isDefinitionOrGlossClassName(currentSpanClassName))
                {
                    mInDefinition = false;
                }
                else if (currentSpanClassName.equalsIgnoreCase("partofspeech"))
                {
                    mInPartOfSpeech = false;
                }
                else if (currentSpanClassName.equalsIgnoreCase("sense"))
                {
                    mCurrentSense = null;
                }
                else if (currentSpanClassName.equalsIgnoreCase("mediafile"))
                {
                    mInMediaFile = false;
                }
                else if (currentSpanClassName.equalsIgnoreCase("semanticdomain"))
                {
                    endSemanticDomain();
                }
            }
            // Every span with a language adds its text to that writing system's character
            // inventory, whatever its class.
            if (currentLang != null)
            {
                addTextToCharInventory(currentLang, elementValue);
            }
            // Popping last keeps both stacks aligned with the pushes made by the start handler.
            removeCurrentSpanClass();
            removeCurrentSpanLang();
        }
        else if (tag.equalsIgnoreCase("div"))
        {
            // The innermost div class is read here and removed at the end of this branch.
            String currentDivClassName = mCurrentDivClass.get(mCurrentDivClass.size() - 1);
            if (StringUtils.isNotBlank(currentDivClassName))
            {
                if (isStartOfEntryClassName(currentDivClassName))
                {
                    // The closing div is appended before the HTML is stored, and nulling
                    // mCurrentEntry stops recording until the next entry div.
                    mEntryHtml.append("</div>");
                    addHtmlToCurrentEntry();
                    mCurrentEntry = null;
                }
                else if (currentDivClassName.equalsIgnoreCase("letHead"))
                {
                    mInLetterHeading = false;
                }
                else
                {
                    mEntryHtml.append("</div>");
                }
            }
            removeCurrentDivClass();
        }
        else if (tag.equalsIgnoreCase("a"))
        {
            if (mCurrentEntry != null)
            {
                if (mInHeadword)
                {
                    mCurrentText.append(elementValue).append("</a>");
                    // A link whose text is a positive integer after headword text, such as 2 after
                    // bank, sets homonym index 2; a number before any headword text is ignored.
                    if (mCurrentEntry.getLexicalName().hasText() && StringUtils.isPositiveInteger(elementValue))
                    {
                        // a number following the headword text is the homonym index
                        mCurrentEntry.setHomonymIndex(StringUtils.getIntFromString(elementValue));
                    }
                }

                if (!mInMediaFile)
                {
                    mEntryHtml.append(elementValue).append("</a>");
                }
                clearElementValue();
            }
        }
        else if (tag.equalsIgnoreCase("audio"))
        {
            clearElementValue();
        }
        else if (tag.equalsIgnoreCase("img"))
        {
            mEntryHtml.append("</img>");
        }
    }
    
    private void startSense(Attributes attrs)
    {
        // Relies on mCurrentEntry being set, which holds because the start handler only reaches
        // here inside an entry. The sense goes into both the entry and the lexicon-wide sense
        // list.
        mCurrentSense = mCurrentEntry.addSense();
        getLexicon().getSenses().add(mCurrentSense);
        String attr = attrs.getValue("id");
        if (attr != null)
        {
            mCurrentSense.setId(attr);
        }
    }
    
    private void startSemanticDomain()
    {
        mInSemanticDomain = true;
        mSemanticDomainNumber.setLength(0);
        mSemanticDomainName.setLength(0);
    }
    
    private void addSemanticDomainText(String text)
    {
        // Text is sorted by its enclosing abbreviation or name span, and only the first non-blank
        // value of each is kept.
        String value = getStringWithoutFormatting(text);
        if (StringUtils.isNotBlank(value))
        {
            if (isInSpanClass("abbreviation"))
            {
                if (mSemanticDomainNumber.length() == 0)
                {
                    // only the first abbreviation is kept as the domain number
                    mSemanticDomainNumber.append(value);
                }
            }
            else if (isInSpanClass("name"))
            {
                // we only keep the first semantic domain name
                if (mSemanticDomainName.length() == 0)
                {
                    mSemanticDomainName.append(value);
                }
            }
        }
    }
    
    private void endSemanticDomain()
    {
        // A number of 1.2 with the name World gives the trait value 1.2 World, and with no name
        // the trim leaves 1.2. A domain with no number, or one outside a sense, adds nothing.
        if (mCurrentSense != null && mSemanticDomainNumber.length() > 0)
        {
            String value = (mSemanticDomainNumber + " " + mSemanticDomainName).trim();
            // semantic domain is stored as a trait of the sense
            mCurrentSense.getTraits().add(new Trait("semantic-domain-ddp4", value));
        }
        mInSemanticDomain = false;
    }

    private void addDefinition(WritingSystem lang, String text)
    {
        if (mCurrentEntry != null && mCurrentSense != null)
        {
            // Only the direct child of the definition span commits. With that span at index 3, a
            // child closing at size 5 gives 5 - 2 == 3, while the definition span's own close at
            // size 4 does not match. Deeper spans keep accumulating.
            boolean isTopLevelDefinitionSpan = ((mCurrentSpanClass.size() - 2) == mDefinitionGlossClassIndex);
            if (isTopLevelDefinitionSpan)
            {
                String def = getStringWithoutFormatting(mCurrentText.toString());
                mCurrentSense.addGloss(lang, def);
                mCurrentText.setLength(0); // init mCurrentText for definition
            }
        }
    }
    
    private void addHeadwordToEntry(WritingSystem lang) {
        if (mCurrentEntry != null)
        {
            // Each closing span with a language adds all of the accumulated text, stripped of
            // formatting, to the lexical name under that language, then restarts the accumulation.
            String headword = mCurrentText.toString();
            headword = getStringWithoutFormatting(headword);
            mCurrentEntry.getLexicalName().add(lang, headword);
            mCurrentText.setLength(0); // init mCurrentText for headword
        }
    }
    
    private void addPartOfSpeech(WritingSystem lang, String text) {
        if (mCurrentEntry != null && mCurrentSense != null)
        {
            // Uses only the closing span's own text, not mCurrentText, and replaces any part of
            // speech set earlier on the sense.
            String pos = getStringWithoutFormatting(text);
            mCurrentSense.setPartOfSpeech(pos);
            mCurrentText.setLength(0); // init mCurrentText for part of speech
        }
    }
    
    @Override
    public void endDocument ()
    {
        super.endDocument();
        
        Lexicon lexicon = getLexicon();
        
        // If parsing left the main-entry list empty, addEntriesToMainEntries fills it.
        if (lexicon.getMainEntries().isEmpty())
        {
            lexicon.addEntriesToMainEntries();
        }
        
        // now set all indexes to the default type
        for (WritingSystem ws : lexicon.getWritingSystems())
        {
            Index index = lexicon.getIndexes().getIndex(ws); 
            // Writing systems without an index are skipped.
            if (index != null)
            {
                index.setIndexItemType(IndexItemType.ENTRY_INDEX);
            }
        }
        
        if (lexicon.isAppBuilder())
        {
            WritingSystem mainWs = lexicon.getMainWritingSystem();
            // An existing alphabet is left alone; only when none exists is one built from the
            // entries' first characters.
            if (mainWs != null && !mainWs.hasAlphabet())
            {
                List<String> alphaButtons = lexicon.getAlphaButtonsFromFirstChars();
                mainWs.setAlphabet(alphaButtons);
            }
        }
    }
}
