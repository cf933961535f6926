/*
 * Reads a FieldWorks XML data file in two stages and builds a Lexicon from it. During SAX parsing,
 * ObjectHandler copies every top-level rt element whose class is listed in SUPPORTED_OBJECTS into
 * a tree of FwNode, and stores each tree in mObjects under its guid. populateLexicon then follows
 * the objsur references between these objects to add entries, senses, notes, traits, examples,
 * etymologies, cross-references, entry links and reversals. The five maps are shared state across
 * these steps and are cleared at the start of each parse. Entries and senses must all be
 * registered before the later passes run, because those passes resolve owners and targets through
 * the two id maps.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.CustomField;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Example;
import org.renvaren.app.lib.dictionary.lexicon.Field;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.MultiText;
import org.renvaren.app.lib.dictionary.lexicon.Note;
import org.renvaren.app.lib.dictionary.lexicon.Relation;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.Trait;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 *
 * Reads a FieldWorks XML data file and populates a Lexicon object.
 *
 */
public class FlexParser extends XmlParser {

    /**
     * Class names of the rt objects the handler keeps. An rt with any other class, and everything
     * inside it, is dropped during parsing, so getObjectIds and mObjects.get can only find objects
     * whose class appears here.
     */
    private static final Set<String> SUPPORTED_OBJECTS = new HashSet<>(Arrays.asList(
            "LexDb",
            "LexEntry",
            "LexSense",
            "LexExampleSentence",
            "MoStemAllomorph",
            "MoAffixAllomorph",
            "MoStemMsa",
            "MoInflAffMsa",
            "MoDerivAffMsa",
            "MoUnclassifiedAffixMsa",
            "PartOfSpeech",
            "MoMorphType",
            "CmPossibility",
            "CmSemanticDomain",
            "LexEtymology",
            "StText",
            "StTxtPara",
            "CmTranslation",
            "ReversalIndex",
            "ReversalIndexEntry",
            "LexRefType",
            "LexReference",
            "LexEntryRef",
            "LexEntryType",
            "LexEntryInflType"));
    /**
     * Relation type given to each component link that addEntryLinks builds from a LexEntryRef. The
     * three trait names below are attached to those relations.
     */
    public static final String COMPONENT_RELATION = "_component-lexeme";
    public static final String TRAIT_VARIANT_TYPE = "variant-type";
    public static final String TRAIT_COMPLEX_FORM_TYPE = "complex-form-type";
    public static final String TRAIT_IS_PRIMARY = "is-primary";

    /**
     * Holds every kept object by guid. Because it is a LinkedHashMap, getObjectIds and
     * getFirstObject return objects in document order. A second rt with the same guid replaces the
     * stored tree but keeps the first one's position.
     */
    private final Map<String, FwNode> mObjects = new LinkedHashMap<>();
    /**
     * Filled by addEntry and addSense. The later passes use these two maps to check whether a
     * reference target is an entry, a sense or neither.
     */
    private final Map<String, Entry> mEntriesById = new HashMap<>();
    private final Map<String, Sense> mSensesById = new HashMap<>();
    /**
     * Lookup tables built by loadSemanticDomains and loadMorphTypeNames before any entry is added,
     * because addSense and addEntry read from them.
     */
    private final Map<String, SemanticDomainInfo> mSemanticDomainsById = new HashMap<>();
    private final Map<String, String> mMorphTypeNamesById = new HashMap<>();

    /**
     * Parses a FieldWorks XML data file and populates the lexicon.
     *
     * @param input The FieldWorks XML data file.
     * @param lexicon The lexicon to populate.
     * @throws IOException If the file cannot be read or parsed.
     */
    public void parse(File input, Lexicon lexicon) throws IOException {
        // Clears the state left by any earlier call, so a reused parser does not resolve
        // references against objects from a previous file.
        mObjects.clear();
        mEntriesById.clear();
        mSensesById.clear();
        mSemanticDomainsById.clear();
        mMorphTypeNamesById.clear();

        // A false result from parseFile becomes an IOException that carries the parser's error
        // message. In that case nothing is added to the lexicon.
        if (!parseFile(input.getPath())) {
            throw new IOException("Could not read FieldWorks data: " + getErrorMessage());
        }

        // The dictionary configuration from the same file is applied only after the lexicon
        // content has been built.
        populateLexicon(lexicon);
        (new FlexDictionaryConfigurationParser()).apply(input, lexicon);
    }

    /**
     * The handler returned here fills mObjects during parseFile.
     */
    @Override
    protected XmlHandler createHandler() {
        return new ObjectHandler();
    }

    @Override
    protected void configureParserFactory(SAXParserFactory parserFactory) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // With namespace awareness off, tag and attribute names arrive as qualified names exactly
        // as written. That matches the plain strings used by the handler and by FwNode's getQName
        // lookup.
        parserFactory.setNamespaceAware(false);

        // Rejects any document that contains a DOCTYPE declaration, and turns off resolution of
        // external general and parameter entities.
        parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * Builds the semantic domain and morph type tables first, because entry and sense building
     * reads them. Entry order comes from the LexDb object's Entries references. If there is no
     * LexDb, or it lists no entries, every LexEntry is added in file order instead. An IOException
     * is thrown if the result has no entries.
     */
    private void populateLexicon(Lexicon lexicon) throws IOException {
        loadSemanticDomains();
        loadMorphTypeNames();

        FwNode lexDb = getFirstObject("LexDb");
        // When there is no LexDb, child(null, ...) returns null and references returns an empty
        // list, which triggers the fallback below.
        List<String> entryIds = lexDb != null ? references(child(lexDb, "Entries")) : new ArrayList<String>();
        if (entryIds.isEmpty()) {
            entryIds = getObjectIds("LexEntry");
        }

        lexicon.setIsAppBuilder(true);
        for (String entryId: entryIds) {
            FwNode entryNode = mObjects.get(entryId);
            // Skips a referenced guid that has no kept object, such as one whose class was not
            // supported.
            if (entryNode != null) {
                addEntry(lexicon, entryNode);
            }
        }
        // These passes need every entry and sense already registered in mEntriesById and
        // mSensesById, so they run only after the entry loop. Etymology notes are appended after
        // each entry's custom fields.
        addEtymologies(lexicon);
        addCrossReferences(lexicon);
        addEntryLinks(lexicon);
        addReversals(lexicon);
        lexicon.addEntriesToMainEntries();

        if (lexicon.getEntries().isEmpty()) {
            throw new IOException("No lexical entries were found in the FieldWorks data file.");
        }
    }

    /**
     * Uses the guid both as the entry's id and as the key in mEntriesById. It adds custom fields,
     * then the citation form, then the lexical name and morph type taken from the first LexemeForm
     * allomorph, then the senses in the order they are referenced.
     */
    private void addEntry(Lexicon lexicon, FwNode entryNode) {
        String guid = entryNode.getAttribute("guid");
        Entry entry = lexicon.addEntry(guid);
        entry.setGuid(guid);
        mEntriesById.put(guid, entry);

        // Custom fields on a LexEntry owner are read as vernacular text (see addCustomFields).
        // They go before the senses.
        addCustomFields(lexicon, entry.getFieldsBeforeSenses(), entryNode);

        FwNode citationForm = child(entryNode, "CitationForm");
        addWritingSystemTexts(lexicon, entry.getCitationForm(), citationForm, WritingSystemType.VERNACULAR);

        List<String> lexemeFormIds = references(child(entryNode, "LexemeForm"));
        // Only the first LexemeForm reference is used. A missing allomorph object leaves the
        // lexical name and morph type trait unset.
        if (!lexemeFormIds.isEmpty()) {
            FwNode allomorph = mObjects.get(lexemeFormIds.get(0));
            if (allomorph != null) {
                addWritingSystemTexts(lexicon, entry.getLexicalName(), child(allomorph, "Form"), WritingSystemType.VERNACULAR);
                addMorphTypeTrait(lexicon, entry, allomorph);
            }
        }

        List<String> senseIds = references(child(entryNode, "Senses"));
        for (String senseId: senseIds) {
            FwNode senseNode = mObjects.get(senseId);
            if (senseNode != null) {
                addSense(lexicon, entry, senseNode);
            }
        }
    }

    /**
     * Registers the sense in three places: its entry, the lexicon's sense list and mSensesById.
     * addReversals later finds senses through the lexicon's list by this guid, and
     * cross-references find them through the map.
     */
    private void addSense(Lexicon lexicon, Entry entry, FwNode senseNode) {
        String guid = senseNode.getAttribute("guid");
        Sense sense = entry.addSense();
        sense.setId(guid);
        lexicon.getSenses().add(sense);
        mSensesById.put(guid, sense);

        // Glosses and definitions are read as gloss-type text, so their writing systems get marked
        // as used for glosses.
        addWritingSystemTexts(lexicon, sense.getGlosses(), child(senseNode, "Gloss"), WritingSystemType.GLOSS);
        addWritingSystemTexts(lexicon, sense.getDefinitions(), child(senseNode, "Definition"), WritingSystemType.GLOSS);
        addCustomFields(lexicon, sense.getFields(), senseNode);
        addSenseNotes(lexicon, sense, senseNode);
        addSemanticDomainTraits(lexicon, sense, senseNode);

        List<String> msaIds = references(child(senseNode, "MorphoSyntaxAnalysis"));
        if (!msaIds.isEmpty()) {
            // If this MSA object was not kept, msa is null. child then returns null and references
            // returns empty, so the part of speech is skipped. A null pos is handled the same way
            // inside addPartOfSpeech.
            FwNode msa = mObjects.get(msaIds.get(0));
            List<String> posIds = references(child(msa, "PartOfSpeech"));
            if (!posIds.isEmpty()) {
                FwNode pos = mObjects.get(posIds.get(0));
                addPartOfSpeech(sense, pos);
            }
        }

        List<String> exampleIds = references(child(senseNode, "Examples"));
        for (String exampleId: exampleIds) {
            FwNode exampleNode = mObjects.get(exampleId);
            if (exampleNode != null) {
                addExamples(lexicon, sense, exampleNode);
            }
        }
    }

    /**
     * Adds one CustomField for each Custom child that has a non-blank name attribute, and
     * registers that name as a custom field type in the lexicon config. Custom fields with a blank
     * name are ignored.
     */
    private void addCustomFields(Lexicon lexicon, List<Field> fields, FwNode owner) {
        List<FwNode> customFields = children(owner, "Custom");
        for (FwNode customField: customFields) {
            String key = customField.getAttribute("name");
            if (StringUtils.isNotBlank(key)) {
                CustomField field = new CustomField(key);
                // The writing system type depends on the owner's class. LexEntry gives vernacular;
                // any other owner, such as a LexSense, gives gloss.
                WritingSystemType type = "LexEntry".equals(owner.getAttribute("class"))
                        ? WritingSystemType.VERNACULAR : WritingSystemType.GLOSS;
                addWritingSystemTexts(lexicon, field.getText(), customField, type);
                fields.add(field);
                lexicon.getConfig().getFieldConfigList().add(FieldType.CUSTOM_FIELD, key);
            }
        }
    }

    /**
     * Maps each FieldWorks note property to the note type used in the lexicon. Each property can
     * yield one note per occurrence, and all the notes go into the sense's field list in the order
     * listed here.
     */
    private void addSenseNotes(Lexicon lexicon, Sense sense, FwNode senseNode) {
        addNote(lexicon, sense.getFields(), senseNode, "GeneralNote", "general-note");
        addNote(lexicon, sense.getFields(), senseNode, "LanguageNotes", "language");
        addNote(lexicon, sense.getFields(), senseNode, "PhonologyNote", "phonology");
        addNote(lexicon, sense.getFields(), senseNode, "SocioLinguisticsNote", "sociolinguistics");
        addNote(lexicon, sense.getFields(), senseNode, "GrammarNote", "grammar");
        addNote(lexicon, sense.getFields(), senseNode, "SemanticsNote", "semantics");
        addNote(lexicon, sense.getFields(), senseNode, "EncyclopedicInfo", "encyclopedic");
        addNote(lexicon, sense.getFields(), senseNode, "Restrictions", "restrictions");
        addNote(lexicon, sense.getFields(), senseNode, "OcmCodes", "ocm-codes");
        addNote(lexicon, sense.getFields(), senseNode, "LouwNidaCodes", "louw-nida-codes");
    }

    /**
     * Creates one Note for each matching child that has at least one non-blank text. All writing
     * system alternatives of that child are combined into the same note. The note type is
     * registered each time a note is added.
     */
    private void addNote(Lexicon lexicon, List<Field> fields, FwNode owner, String fieldName, String type) {
        List<FwNode> notes = children(owner, fieldName);
        for (FwNode noteNode: notes) {
            List<FwText> texts = texts(noteNode);
            if (!texts.isEmpty()) {
                Note note = new Note(type);
                for (FwText text: texts) {
                    WritingSystem ws = getWritingSystem(lexicon, text.writingSystem, WritingSystemType.GLOSS);
                    note.add(ws, text.text);
                }
                fields.add(note);
                lexicon.getConfig().getFieldConfigList().add(FieldType.NOTE, type);
            }
        }
    }

    /**
     * Semantic domain references with no entry in mSemanticDomainsById are skipped. The trait
     * value is the number and name joined by a space and then trimmed. For example, "1.1" and
     * "Sky" give "1.1 Sky", and a blank number gives just "Sky".
     */
    private void addSemanticDomainTraits(Lexicon lexicon, Sense sense, FwNode senseNode) {
        List<String> domainIds = references(child(senseNode, "SemanticDomains"));
        for (String domainId: domainIds) {
            SemanticDomainInfo domain = mSemanticDomainsById.get(domainId);
            if (domain != null) {
                String value = (domain.number + " " + domain.name).trim();
                sense.getTraits().add(new Trait("semantic-domain-ddp4", value));
                lexicon.getConfig().getFieldConfigList().add(FieldType.TRAIT, "semantic-domain-ddp4").setShown(true);
            }
        }
    }

    /**
     * The domain number is the first Abbreviation text. The name is the "en" alternative, matched
     * without regard to case, if one exists; otherwise it is the first alternative. For example,
     * names [fr "Ciel", en "Sky"] first set "Ciel", then replace it with "Sky" and stop. A domain
     * with both values blank is not stored.
     */
    private void loadSemanticDomains() {
        for (String id: getObjectIds("CmSemanticDomain")) {
            FwNode node = mObjects.get(id);
            List<FwText> abbreviations = texts(child(node, "Abbreviation"));
            List<FwText> names = texts(child(node, "Name"));
            String name = "";
            for (FwText fwText: names) {
                if (fwText.writingSystem.equalsIgnoreCase("en")) {
                    name = fwText.text.trim();
                    break;
                }
                if (StringUtils.isBlank(name)) {
                    // Remember first alternative we encounter to use if there is no "en" alternative that comes later in the list.
                    name = fwText.text.trim();
                }
            }
            String number = abbreviations.isEmpty() ? "" : abbreviations.get(0).text.trim();
            if (StringUtils.isNotBlank(number) || StringUtils.isNotBlank(name)) {
                mSemanticDomainsById.put(id, new SemanticDomainInfo(number, name));
            }
        }
    }

    /**
     * Keeps the first Name alternative of each morph type, whatever its writing system. Morph
     * types with no name text are left out of the map.
     */
    private void loadMorphTypeNames() {
        for (String id: getObjectIds("MoMorphType")) {
            FwNode node = mObjects.get(id);
            List<FwText> names = texts(child(node, "Name"));
            if (!names.isEmpty()) {
                mMorphTypeNamesById.put(id, names.get(0).text.trim());
            }
        }
    }

    /**
     * Uses only the first MorphType reference of the allomorph. The trait is added only when that
     * morph type has a non-blank name.
     */
    private void addMorphTypeTrait(Lexicon lexicon, Entry entry, FwNode allomorph) {
        List<String> morphTypeIds = references(child(allomorph, "MorphType"));
        if (!morphTypeIds.isEmpty()) {
            String typeName = mMorphTypeNamesById.get(morphTypeIds.get(0));
            if (StringUtils.isNotBlank(typeName)) {
                entry.getTraits().add(new Trait("morph-type", typeName));
                lexicon.getConfig().getFieldConfigList().add(FieldType.TRAIT, "morph-type");
            }
        }
    }

    /**
     * Each LexEtymology is tied to its entry through ownerguid, and is skipped when the owner was
     * not added as an entry. One etymology note is created per Form alternative. If LanguageNotes
     * has text in the same writing system, it is appended in parentheses: "kata" with "Latin"
     * becomes "kata (Latin)".
     */
    private void addEtymologies(Lexicon lexicon) {
        for (String etymologyId: getObjectIds("LexEtymology")) {
            FwNode etymologyNode = mObjects.get(etymologyId);
            Entry entry = mEntriesById.get(etymologyNode.getAttribute("ownerguid"));
            if (entry == null) {
                continue;
            }

            List<FwText> forms = texts(child(etymologyNode, "Form"));
            for (FwText form: forms) {
                String languageNote = getTextForWritingSystem(child(etymologyNode, "LanguageNotes"), form.writingSystem);
                String value = form.text.trim();
                if (StringUtils.isNotBlank(languageNote)) {
                    value += " (" + languageNote + ")";
                }
                Note note = new Note("etymology");
                WritingSystem ws = getWritingSystem(lexicon, form.writingSystem, WritingSystemType.GLOSS);
                note.add(ws, value);
                entry.getFieldsBeforeSenses().add(note);
                lexicon.getConfig().getFieldConfigList().add(FieldType.NOTE, "etymology");
            }
        }
    }

    /**
     * Indexes the lexicon's senses by id, which is the guid set in addSense. Each ReversalIndex
     * names its locale in the Uni text of its WritingSystem field. Indexes without a locale are
     * skipped. The top-level entries listed under Entries are then walked recursively.
     */
    private void addReversals(Lexicon lexicon) {
        Map<String, Sense> senseMap = new HashMap<>();
        for (Sense sense: lexicon.getSenses()) {
            senseMap.put(sense.getId(), sense);
        }
        for (String index : getObjectIds("ReversalIndex")) {
            FwNode indexNode = mObjects.get(index);
            String icuLocale = getUnicode(child(indexNode, "WritingSystem"));
            if (icuLocale != null && !icuLocale.isEmpty()) {
                // The reversal locale is forced to be a gloss writing system, even if it was first
                // created with another type.
                WritingSystem ws = getWritingSystem(lexicon, icuLocale, WritingSystemType.GLOSS);
                ws.addType(WritingSystemType.GLOSS);
                ws.setIsUsedForGloss(true);
                for (String entryId : references(child(indexNode, "Entries"))) {
                    addReversalEntry(lexicon, mObjects.get(entryId), icuLocale, "", senseMap);
                }
            }
        }
    }

    /**
     * Add a reversal entry to its senses, then its subentries with the combined reversal form.
     */
    private void addReversalEntry(Lexicon lexicon,
                                  FwNode reversalEntryNode, String icuLocale,
                                  String startName, Map<String, Sense> senseMap) {
        // Handles a Subentries or Entries reference whose target object was not kept.
        if (reversalEntryNode == null) {
            return;
        }
        // Builds the path of reversal forms from the top-level entry down, joined by ": ". For
        // example, "run" under "go" becomes "go: run". If this entry has no form in the locale, it
        // keeps its parent's path, so a top-level entry without a form stays empty and its senses
        // get no reversal.
        String reversalForm = getTextForWritingSystem(child(reversalEntryNode, "ReversalForm"), icuLocale);
        String fullReversal = startName;
        if (reversalForm != null) {
            fullReversal = startName.isEmpty() ? reversalForm : startName + ": " + reversalForm;
        }
        if (!fullReversal.isEmpty()) {
            WritingSystem ws = getWritingSystem(lexicon, icuLocale, WritingSystemType.GLOSS);
            for (String senseId : references(child(reversalEntryNode, "Senses"))) {
                Sense sense = senseMap.get(senseId);
                if (sense != null) {
                    sense.addReversal(ws, fullReversal);
                }
            }
        }
        // Subentries receive this entry's full path as their prefix. Subentries are still visited
        // when this entry itself added nothing.
        for (String subsenseId : references(child(reversalEntryNode, "Subentries"))) {
            addReversalEntry(lexicon, mObjects.get(subsenseId), icuLocale, fullReversal, senseMap);
        }
    }

    /**
     * Returns the trimmed text of the first direct Uni child. It returns null when the node is
     * null or has no Uni child.
     */
    private String getUnicode(FwNode node) {
        String result = null;
        if (node != null) {
            for (FwNode child : node.getChildren()) {
                if (child.name.equals("Uni")) {
                    result = child.getText().trim();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Each LexReference is owned by its type object through ownerguid. Names are chosen from the
     * type's Name and ReverseName, and a missing MappingType counts as 0. Only targets that are
     * known entries or senses are kept, in their original order. Relations are then added for
     * ordered pairs of these targets.
     */
    private void addCrossReferences(Lexicon lexicon) {
        for (String referenceId : getObjectIds("LexReference")) {
            FwNode referenceNode = mObjects.get(referenceId);
            FwNode typeNode = mObjects.get(referenceNode.getAttribute("ownerguid"));
            if (typeNode == null) {
                continue;
            }

            String forwardName = getName(child(typeNode, "Name"));
            String reverseName = getName(child(typeNode, "ReverseName"));
            FwNode mappingTypeNode = child(typeNode, "MappingType");
            int mappingType = mappingTypeNode != null ? StringUtils.getIntFromString(mappingTypeNode.getAttribute("val")) : 0;
            FlexLinkIndex.Mapping mapping = FlexLinkIndex.getMapping(mappingType);

            List<String> targets = new ArrayList<>();
            for (String targetId : references(child(referenceNode, "Targets"))) {
                if (mEntriesById.containsKey(targetId) || mSensesById.containsKey(targetId)) {
                    targets.add(targetId);
                }
            }

            // With a symmetric mapping, every ordered pair gets the forward name. Otherwise only
            // pairs involving the first target are linked. For targets [A, B, C], A gets
            // forward-named relations to B and C, and B and C each get a reverse-named relation to
            // A (or the forward name if there is no reverse name). B and C are not linked to each
            // other.
            for (int i = 0; i < targets.size(); i++) {
                for (int j = 0; j < targets.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    String type = null;
                    if (mapping == FlexLinkIndex.Mapping.SYMMETRIC) {
                        type = forwardName;
                    } else if (i == 0) {
                        type = forwardName;
                    } else if (j == 0) {
                        type = reverseName.isEmpty() ? forwardName : reverseName;
                    }

                    if (StringUtils.isNotBlank(type)) {
                        addRelation(lexicon, targets.get(i), new Relation(targets.get(j), type));
                    }
                }
            }
        }
    }

    /**
     * Each LexEntryRef belongs to the entry named by its ownerguid. A RefType val of "1" makes it
     * a complex form; any other value, or no RefType, makes it a variant. That choice sets the
     * trait name and which list of type references is read. Each non-empty type name is registered
     * in the config as a variant or complex type.
     */
    private void addEntryLinks(Lexicon lexicon) {
        for (String linkId : getObjectIds("LexEntryRef")) {
            FwNode linkNode = mObjects.get(linkId);
            Entry entry = mEntriesById.get(linkNode.getAttribute("ownerguid"));
            FwNode refType = child(linkNode, "RefType");
            boolean isVariant = refType == null || !"1".equals(refType.getAttribute("val"));
            if (entry == null) {
                continue;
            }

            String traitName = isVariant ? TRAIT_VARIANT_TYPE : TRAIT_COMPLEX_FORM_TYPE;
            List<String> typeNames = new ArrayList<>();
            for (String typeId : references(child(linkNode, isVariant ? "VariantEntryTypes" : "ComplexEntryTypes"))) {
                FwNode typeNode = mObjects.get(typeId);
                String type = typeNode != null ? getName(child(typeNode, "Name")) : "";
                if (!type.isEmpty()) {
                    typeNames.add(type);
                    lexicon.getConfig().getFieldConfigList().add(isVariant ? FieldType.VARIANT : FieldType.COMPLEX, type);
                }
            }

            List<String> primaryLexemes = references(child(linkNode, "PrimaryLexemes"));
            // Component targets that are neither a known entry nor a known sense are skipped. Each
            // remaining target becomes one component relation on the owning entry, placed after
            // its senses.
            for (String targetId : references(child(linkNode, "ComponentLexemes"))) {
                if (!mEntriesById.containsKey(targetId) && !mSensesById.containsKey(targetId)) {
                    continue;
                }

                Relation relation = new Relation(targetId, COMPONENT_RELATION);
                for (String type : typeNames) {
                    relation.getTraits().add(new Trait(traitName, type));
                }
                // When no type names resolved, a single trait with an empty value is still added,
                // so the relation always records whether it is a variant or complex link.
                if (typeNames.isEmpty()) {
                    relation.getTraits().add(new Trait(traitName, ""));
                }
                // Marks the target as primary when it also appears among the PrimaryLexemes
                // references.
                if (primaryLexemes.contains(targetId)) {
                    relation.getTraits().add(new Trait(TRAIT_IS_PRIMARY, "true"));
                }
                entry.getFieldsAfterSenses().add(relation);
            }
        }
    }

    /**
     * The source is looked up as an entry first, and otherwise as a sense. addCrossReferences only
     * passes targets found in one of the two maps, so the sense lookup has a value. The relation
     * type is registered in the config each time.
     */
    private void addRelation(Lexicon lexicon, String sourceId, Relation relation) {
        Entry entry = mEntriesById.get(sourceId);
        if (entry != null) {
            entry.getFieldsAfterSenses().add(relation);
        } else {
            mSensesById.get(sourceId).getFields().add(relation);
        }
        lexicon.getConfig().getFieldConfigList().add(FieldType.RELATION, relation.getType());
    }

    /**
     * Keeps the first trimmed text for each writing system, in document order, because putIfAbsent
     * ignores later duplicates. FlexLinkIndex.chooseName then picks one name from that map.
     */
    private String getName(FwNode field) {
        Map<String, String> names = new LinkedHashMap<>();
        List<FwText> texts = texts(field);
        for (FwText text : texts) {
            names.putIfAbsent(text.writingSystem, text.text.trim());
        }
        return FlexLinkIndex.chooseName(names);
    }

    /**
     * Matches the writing system id exactly, with case. It returns the trimmed text of the first
     * match, or null when there is no match or the field is null.
     */
    private String getTextForWritingSystem(FwNode field, String writingSystem) {
        String result = null;
        List<FwText> texts = texts(field);
        for (FwText text : texts) {
            if (text.writingSystem.equals(writingSystem)) {
                result = text.text.trim();
                break;
            }
        }
        return result;
    }

    /**
     * Uses the first Name alternative, whatever its writing system, without trimming. A null part
     * of speech node gives a null name and nothing is set.
     */
    private void addPartOfSpeech(Sense sense, FwNode partOfSpeech) {
        FwNode name = child(partOfSpeech, "Name");
        if (name != null) {
            List<FwText> texts = texts(name);
            if (!texts.isEmpty()) {
                sense.setPartOfSpeech(texts.get(0).text);
            }
        }
    }

    private void addExamples(Lexicon lexicon, Sense sense, FwNode exampleNode) {
        // All texts, the reference and the translations of the example sentence object go into a single example.
        List<String> textIds = references(child(exampleNode, "Example"));
        // The Example field can hold inline strings and objsur references to text objects at the
        // same time, so it is read both ways. The Example is created only when the first piece of
        // content is found, so an example sentence with no content adds nothing to the sense.
        Example example = null;
        List<FwText> inlineExampleTexts = texts(child(exampleNode, "Example"));
        if (!inlineExampleTexts.isEmpty()) {
            example = sense.addExample();
            example.setFieldWorksGuid(exampleNode.getAttribute("guid"));
            for (FwText text : inlineExampleTexts) {
                WritingSystem ws = getWritingSystem(lexicon, text.writingSystem, WritingSystemType.VERNACULAR);
                example.setText(ws, text.text, exampleNode.getAttribute("guid"), "Example");
            }
        }
        for (String textId: textIds) {
            FwNode textNode = mObjects.get(textId);
            if (textNode == null) {
                continue;
            }
            // Referenced text objects hold their content in paragraph objects, which are listed
            // under Paragraphs. Each paragraph found adds vernacular text to the same example.
            List<String> paragraphIds = references(child(textNode, "Paragraphs"));
            for (String paragraphId: paragraphIds) {
                FwNode paragraphNode = mObjects.get(paragraphId);
                if (paragraphNode != null) {
                    if (example == null) {
                        example = sense.addExample();
                        example.setFieldWorksGuid(exampleNode.getAttribute("guid"));
                    }
                    addExampleParagraph(lexicon, example, paragraphNode, WritingSystemType.VERNACULAR);
                }
            }
        }

        FwNode reference = child(exampleNode, "Reference");
        List<FwText> referenceTexts = texts(reference);
        if (!referenceTexts.isEmpty()) {
            if (example == null) {
                example = sense.addExample();
                example.setFieldWorksGuid(exampleNode.getAttribute("guid"));
            }
            // Only the first Reference alternative is kept.
            FwText text = referenceTexts.get(0);
            example.setReference(text.writingSystem, text.text);
        }

        List<String> translationIds = references(child(exampleNode, "Translations"));
        for (String translationId : translationIds) {
            // A missing translation object gives null here. child and texts then return nothing,
            // so only referenced Translation texts could add content.
            FwNode translationNode = mObjects.get(translationId);
            List<FwText> inlineTranslationTexts = texts(child(translationNode, "Translation"));
            if (!inlineTranslationTexts.isEmpty()) {
                if (example == null) {
                    example = sense.addExample();
                    example.setFieldWorksGuid(exampleNode.getAttribute("guid"));
                }
                for (FwText text : inlineTranslationTexts) {
                    WritingSystem ws = getWritingSystem(lexicon, text.writingSystem, WritingSystemType.GLOSS);
                    ws.addType(WritingSystemType.GLOSS);
                    ws.setIsUsedForGloss(true);
                    example.setTranslation(ws, text.text, translationId, "Translation");
                }
            }
            // A translation can also point to text objects whose paragraphs become gloss-type
            // translations of the same example.
            List<String> translationTextIds = references(child(translationNode, "Translation"));
            for (String translationTextId: translationTextIds) {
                FwNode textNode = mObjects.get(translationTextId);
                if (textNode == null) {
                    continue;
                }
                List<String> paragraphIds = references(child(textNode, "Paragraphs"));
                for (String paragraphId: paragraphIds) {
                    FwNode paragraphNode = mObjects.get(paragraphId);
                    if (paragraphNode != null) {
                        if (example == null) {
                            example = sense.addExample();
                        }
                        addExampleParagraph(lexicon, example, paragraphNode, WritingSystemType.GLOSS);
                    }
                }
            }
        }
    }

    /**
     * Contents alternatives become example text for vernacular paragraphs, and translations for
     * gloss paragraphs. A gloss paragraph also marks its writing system as used for glosses. The
     * paragraph guid is passed along with each text.
     */
    private void addExampleParagraph(Lexicon lexicon, Example example, FwNode paragraph, WritingSystemType type) {
        FwNode contentsNode = child(paragraph, "Contents");
        List<FwText> texts = texts(contentsNode);
        if (texts.isEmpty()) {
            return;
        }
        for (FwText fwText : texts) {
            WritingSystem ws = getWritingSystem(lexicon, fwText.writingSystem, type);
            if (type == WritingSystemType.GLOSS) {
                ws.addType(type);
                ws.setIsUsedForGloss(true);
                example.setTranslation(ws, fwText.text, paragraph.getAttribute("guid"));
            } else {
                example.setText(ws, fwText.text, paragraph.getAttribute("guid"));
            }
        }
    }

    /**
     * Adds every alternative of the field to the MultiText. For gloss fields, it also makes sure
     * the writing system carries the gloss type and is flagged as used for glosses. A null field
     * adds nothing.
     */
    private void addWritingSystemTexts(Lexicon lexicon, MultiText multiText, FwNode field, WritingSystemType type) {
        List<FwText> texts = texts(field);
        for (FwText fwText: texts) {
            WritingSystem ws = getWritingSystem(lexicon, fwText.writingSystem, type);
            multiText.add(ws, fwText.text);
            if (type == WritingSystemType.GLOSS) {
                ws.addType(WritingSystemType.GLOSS);
                ws.setIsUsedForGloss(true);
            }
        }
    }

    /**
     * All writing system lookups go through the lexicon here, so a given id maps to one
     * WritingSystem object, created with the given type the first time it is seen.
     */
    private WritingSystem getWritingSystem(Lexicon lexicon, String writingSystem, WritingSystemType type) {
        return lexicon.addOrGetWritingSystem(writingSystem, type);
    }

    /**
     * Reads two shapes of alternatives. AUni and Uni hold plain text with a ws attribute, and are
     * dropped if that attribute is missing. AStr and Str hold formatted runs, which are merged per
     * writing system in order. Any alternative whose text is blank after trimming is dropped, but
     * kept texts are not trimmed. For example, runs en "big ", fr "grand", en "dog" give en "big
     * dog" and fr "grand".
     */
    private List<FwText> texts(FwNode field) {
        List<FwText> result = new ArrayList<>();
        if (field != null) {
            for (FwNode node : field.getChildren()) {
                if (node.name.equals("AUni") || node.name.equals("Uni")) {
                    String ws = node.getAttribute("ws");
                    String text = node.getText();
                    if (ws != null && !text.trim().isEmpty()) {
                        result.add(new FwText(ws, text));
                    }
                } else if (node.name.equals("AStr") || node.name.equals("Str")) {
                    String defaultWs = node.getAttribute("ws");
                    // For AStr, the element's own ws overrides every run. For Str, each run uses
                    // its own ws first and the element's ws only as a fallback.
                    String ws = node.name.equals("AStr") ? defaultWs : null;
                    Map<String, StringBuilder> textMap = new LinkedHashMap<>();
                    collectRuns(node, defaultWs, ws, textMap);
                    for (Map.Entry<String, StringBuilder> entry : textMap.entrySet()) {
                        if (!entry.getValue().toString().trim().isEmpty()) {
                            result.add(new FwText(entry.getKey(), entry.getValue().toString()));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Recurses through non-Run elements until it reaches Run elements, which are not descended
     * into further. A run's text comes from getText and so includes its descendants. If no writing
     * system can be found for a run, its text is dropped.
     */
    private void collectRuns(FwNode node, String defaultWs, String wsFromAttribute, Map<String, StringBuilder> textMap) {
        if (node.name.equals("Run")) {
            String ws = wsFromAttribute != null ? wsFromAttribute : node.getAttribute("ws");
            if (ws == null) {
                ws = defaultWs;
            }
            if (ws == null) {
                ws = firstWritingSystem(node);
            }
            if (ws != null) {
                StringBuilder builder = textMap.get(ws);
                if (builder == null) {
                    builder = new StringBuilder();
                    textMap.put(ws, builder);
                }
                builder.append(node.getText());
            }
            return;
        }
        for (FwNode child : node.getChildren()) {
            collectRuns(child, defaultWs, wsFromAttribute, textMap);
        }
    }

    /**
     * Searches depth first in document order, starting with the node itself, and returns the first
     * ws attribute it finds, or null.
     */
    private String firstWritingSystem(FwNode node) {
        String result = node.getAttribute("ws");
        if (result == null) {
            for (FwNode child : node.getChildren()) {
                result = firstWritingSystem(child);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first object of the class in file order, or null.
     */
    private FwNode getFirstObject(String className) {
        for (FwNode node: mObjects.values()) {
            if (className.equals(node.getAttribute("class"))) {
                return node;
            }
        }
        return null;
    }

    /**
     * Scans every kept object on each call. The returned guids are keys in mObjects, so
     * mObjects.get on them never returns null.
     */
    private List<String> getObjectIds(String className) {
        List<String> result = new ArrayList<>();
        for (FwNode node: mObjects.values()) {
            if (className.equals(node.getAttribute("class"))) {
                result.add(node.getAttribute("guid"));
            }
        }
        return result;
    }

    /**
     * Looks only at direct children and returns the first one with a matching name.
     */
    private FwNode child(FwNode node, String name) {
        if (node != null) {
            for (FwNode child : node.getChildren()) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    private List<FwNode> children(FwNode node, String name) {
        List<FwNode> result = new ArrayList<>();
        if (node != null) {
            for (FwNode child : node.getChildren()) {
                if (child.name.equals(name)) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Collects the guid of each direct objsur child in document order. An objsur without a guid is
     * skipped.
     */
    private List<String> references(FwNode node) {
        List<String> result = new ArrayList<>();
        if (node != null) {
            for (FwNode child : node.getChildren()) {
                if (child.name.equals("objsur")) {
                    String guid = child.getAttribute("guid");
                    if (guid != null) {
                        result.add(guid);
                    }
                }
            }
        }
        return result;
    }

    /**
     * mObject is non-null only while a kept top-level rt is open. Events outside such an object
     * are ignored. The node stack mirrors the open elements inside it, so each new node becomes a
     * child of the innermost open one.
     */
    private class ObjectHandler extends XmlHandler {
        private final Deque<FwNode> mNodeStack = new ArrayDeque<>();
        private FwNode mObject;

        @Override
        protected void onStartElement(String tag, Attributes attributes) {
            if (tag.equals("rt") && mObject == null) {
                String className = attributes.getValue("class");
                if (SUPPORTED_OBJECTS.contains(className)) {
                    // This node only marks that capture has started. Because the stack is empty at
                    // this point, the node created below replaces it as the object root.
                    mObject = new FwNode(tag, attributes);
                }
            }
            if (mObject == null) {
                return;
            }
            FwNode node = new FwNode(tag, attributes);
            if (!mNodeStack.isEmpty()) {
                mNodeStack.peek().addChild(node);
            } else {
                mObject = node;
            }
            mNodeStack.push(node);
        }

        @Override
        protected void onEndElement(String tag, String value) {
            if (mObject != null && !mNodeStack.isEmpty()) {
                mNodeStack.pop();
                // The object is finished only when the rt that opened it closes and the stack is
                // empty. An rt nested inside it is just an ordinary child. A finished object
                // without a guid is not stored.
                if (tag.equals("rt") && mNodeStack.isEmpty()) {
                    String guid = mObject.getAttribute("guid");
                    if (guid != null) {
                        mObjects.put(guid, mObject);
                    }
                    mObject = null;
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Character data, including whitespace between elements, is added to the innermost
            // open node. Outside a kept object the stack is empty, so nothing is recorded.
            super.characters(ch, start, length);
            if (!mNodeStack.isEmpty()) {
                mNodeStack.peek().appendText(ch, start, length);
            }
        }
    }

    /**
     * One XML element of a kept object, with its attributes keyed by qualified name, its children
     * in document order, and only the character data that belongs directly to it.
     */
    private static class FwNode {

        private final String name;
        private final Map<String, String> attributes = new HashMap<>();
        private final List<FwNode> children = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();

        /**
         * Attributes are copied into a map because a SAX Attributes object is only valid during
         * the callback that supplies it.
         */
        FwNode(String name, Attributes attributes) {
            this.name = name;
            for (int i = 0; i < attributes.getLength(); i++) {
                this.attributes.put(attributes.getQName(i), attributes.getValue(i));
            }
        }

        String getAttribute(String name) {
            return attributes.get(name);
        }

        List<FwNode> getChildren() {
            return children;
        }

        void addChild(FwNode child) {
            children.add(child);
        }

        void appendText(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        /**
         * Returns the node's own text first, then each child's text in turn. Text around child
         * elements is therefore grouped ahead of them: a, then child c, then d inside one node
         * yields "adc".
         */
        String getText() {
            StringBuilder builder = new StringBuilder(text);
            for (FwNode child : children) {
                builder.append(child.getText());
            }
            return builder.toString();
        }
    }

    /**
     * One writing system alternative: the ws id and its raw, untrimmed text.
     */
    private static class FwText {

        private final String writingSystem;
        private final String text;

        FwText(String writingSystem, String text) {
            this.writingSystem = writingSystem;
            this.text = text;
        }
    }

    /**
     * The number comes from the domain's first Abbreviation, and the name is the one picked in
     * loadSemanticDomains.
     */
    private static class SemanticDomainInfo {

        private final String number;
        private final String name;

        SemanticDomainInfo(String number, String name) {
            this.number = number;
            this.name = name;
        }
    }
}
