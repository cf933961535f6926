/*
 * Reads a project XML file once with SAX and fills eight lookup indexes (objects, parts of speech,
 * morph types, reversals, examples, semantic domains, homographs and links) in that single pass.
 * CompositeHandler hands every element and text event to each index's handler in a fixed list
 * order. Once read returns, the indexes answer queries: reversal text updates, whether a sense's
 * part of speech may change, the relation types on offer and the entry type names. Package-private
 * getters let other classes in this package, such as the removal plan, query the same indexes.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class FlexProjectIndex {
    /**
     * MSA classes treated as carrying a part-of-speech field; hasPartOfSpeechField tests
     * membership, and a null class is never a member.
     */
    private static final Set<String> PART_OF_SPEECH_MSA_CLASSES =
        new HashSet<>(Arrays.asList("MoStemMsa", "MoInflAffMsa", "MoUnclassifiedAffixMsa"));
    /**
     * A stem MSA lets canChangePartOfSpeech answer true without the reference-count checks.
     */
    static final String STEM_MSA_CLASS = "MoStemMsa";

    private final File mSourceFile;
    private final FlexPartOfSpeechIndex mPartOfSpeechIndex = new FlexPartOfSpeechIndex();
    private final FlexMorphTypeIndex mMorphTypeIndex = new FlexMorphTypeIndex();
    private final FlexReversalIndex mReversalIndex = new FlexReversalIndex();
    private final FlexExampleIndex mExampleIndex = new FlexExampleIndex();
    private final FlexSemanticDomainIndex mSemanticDomainIndex = new FlexSemanticDomainIndex();
    private final FlexHomographIndex mHomographIndex = new FlexHomographIndex();
    private final FlexLinkIndex mLinkIndex = new FlexLinkIndex();
    private final FlexObjectIndex mObjectIndex = new FlexObjectIndex();

    private FlexProjectIndex(File sourceFile)
    {
        mSourceFile = sourceFile;
    }

    /**
     * All indexes are filled by the one parse, so a returned instance is fully built. Parser
     * configuration and SAX errors are wrapped in a READ_ERROR FlexEditException that keeps the
     * parser message.
     */
    public static FlexProjectIndex read(File source) throws IOException
    {
        FlexProjectIndex result = new FlexProjectIndex(source);
        try {
            XMLReader reader = FlexTextRoundTripper.createXmlReader();
            // Every handler sees every event, so each index picks out only the elements it cares
            // about.
            reader.setContentHandler(new CompositeHandler(Arrays.asList(
                result.mObjectIndex.getHandler(), result.mPartOfSpeechIndex.getHandler(),
                result.mMorphTypeIndex.getHandler(), result.mReversalIndex.getHandler(),
                result.mExampleIndex.getHandler(), result.mSemanticDomainIndex.getHandler(),
                result.mHomographIndex.getHandler(), result.mLinkIndex.getHandler())));
            // Passing the file's URI string lets the reader open and resolve the file itself.
            reader.parse(new InputSource(source.toURI().toString()));
        } catch (ParserConfigurationException | SAXException e) {
            throw new FlexEditException(FlexEditException.Reason.READ_ERROR, e.getMessage(),
                "Could not read the FieldWorks project: " + e.getMessage(), e);
        }
        return result;
    }

    public File getSourceFile()
    {
        return mSourceFile;
    }

    public List<FlexTextUpdate> getReversalTextUpdates(String senseId, String writingSystem,
        String updatedValue) throws FlexEditException
    {
        return mReversalIndex.getTextUpdates(senseId, writingSystem, updatedValue);
    }
    /**
     * Returns true when the sense has no MSA or its MSA is a stem MSA. Otherwise the MSA must be a
     * part-of-speech class, referenced exactly once, and have at most one part-of-speech
     * reference. For example, a MoInflAffMsa shared by two senses has a reference count of 2, so
     * the answer is false.
     */
    public boolean canChangePartOfSpeech(String senseId)
    {
        String msaId = mPartOfSpeechIndex.getMsaForSense(senseId);
        String msaClass = (msaId != null) ? mPartOfSpeechIndex.getMsaClass(msaId) : null;
        return (msaId == null) || STEM_MSA_CLASS.equals(msaClass) ||
            (hasPartOfSpeechField(msaClass) &&
            (mPartOfSpeechIndex.getMsaReferenceCount(msaId) == 1) &&
            (mPartOfSpeechIndex.getPartOfSpeechReferenceCount(msaId) <= 1));
    }

    static boolean hasPartOfSpeechField(String msaClass)
    {
        return PART_OF_SPEECH_MSA_CLASSES.contains(msaClass);
    }

    String getOwningEntry(String objectId)
    {
        return mObjectIndex.getOwningEntry(objectId);
    }

    FlexObjectIndex getObjectIndex()
    {
        return mObjectIndex;
    }

    FlexReversalIndex getReversalIndex()
    {
        return mReversalIndex;
    }

    FlexPartOfSpeechIndex getPartOfSpeechIndex()
    {
        return mPartOfSpeechIndex;
    }

    FlexMorphTypeIndex getMorphTypeIndex()
    {
        return mMorphTypeIndex;
    }

    FlexExampleIndex getExampleIndex()
    {
        return mExampleIndex;
    }

    FlexSemanticDomainIndex getSemanticDomainIndex()
    {
        return mSemanticDomainIndex;
    }

    /**
     * Builds one entry per direction of each cross-reference type. A null target class allows both
     * entries and senses. A symmetric type gives a single entry whose reverse name equals its
     * name, marked as a group unless the type is a pair. A directional type with an empty reverse
     * name, or one equal to its name, gives one entry with a null reverse. Otherwise it gives two
     * mirrored entries, so a "Part"/"Whole" type yields "Part" (reverse "Whole") and "Whole"
     * (reverse "Part").
     */
    public List<FlexRelationType> getRelationTypes()
    {
        List<FlexRelationType> result = new ArrayList<>();
        for (String typeId : mLinkIndex.getCrossReferenceTypes()) {
            String name = mLinkIndex.getName(typeId);
            String reverseName = mLinkIndex.getReverseName(typeId);
            String targetClass = mLinkIndex.getTargetClass(typeId);
            boolean entries = (targetClass == null) || "LexEntry".equals(targetClass);
            boolean senses = (targetClass == null) || "LexSense".equals(targetClass);
            if (mLinkIndex.getMapping(typeId) == FlexLinkIndex.Mapping.SYMMETRIC) {
                result.add(new FlexRelationType(name, name, !mLinkIndex.isPair(typeId), entries,
                    senses));
            } else if (reverseName.isEmpty() || reverseName.equals(name)) {
                result.add(new FlexRelationType(name, null, false, entries, senses));
            } else {
                result.add(new FlexRelationType(name, reverseName, false, entries, senses));
                result.add(new FlexRelationType(reverseName, name, false, entries, senses));
            }
        }
        // An entry with an empty name is dropped even when its mirrored entry stays.
        result.removeIf(type -> type.getName().isEmpty());
        // The order ignores case, so "apple" sorts before "Banana".
        result.sort((first, second) -> first.getName().compareToIgnoreCase(second.getName()));
        return result;
    }

    /**
     * The complex flag picks which entry-type map the link index returns; only its names are kept,
     * sorted ignoring case.
     */
    public List<String> getEntryTypeNames(boolean complex)
    {
        List<String> result = new ArrayList<>(mLinkIndex.getEntryTypes(complex).keySet());
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    FlexLinkIndex getLinkIndex()
    {
        return mLinkIndex;
    }

    FlexHomographIndex getHomographIndex()
    {
        return mHomographIndex;
    }

    /**
     * Forwards start, character and end events to each wrapped handler in list order; other events
     * fall back to DefaultHandler's empty behaviour. Every handler receives the same character
     * array and range.
     */
    static final class CompositeHandler extends DefaultHandler
    {
        private final List<DefaultHandler> mHandlers;

        CompositeHandler(List<DefaultHandler> handlers)
        {
            mHandlers = handlers;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            for (DefaultHandler handler : mHandlers) {
                handler.startElement(uri, localName, qName, attributes);
            }
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException
        {
            for (DefaultHandler handler : mHandlers) {
                handler.characters(chars, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            for (DefaultHandler handler : mHandlers) {
                handler.endElement(uri, localName, qName);
            }
        }
    }
}
