package org.renvaren.app.builder.dictionary.editor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.FieldWorksEditLog;
import org.renvaren.app.builder.dictionary.FieldWorksProjectDiscovery;
import org.renvaren.app.builder.dictionary.FieldWorksTestBackupExporter;
import org.renvaren.app.builder.dictionary.LexiconSourceManager;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.dictionary.config.DefaultStyles;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEditBatch;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEditBatchBuilder;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEditException;
import org.renvaren.app.lib.dictionary.parser.flex.FlexIntegrityChecker;
import org.renvaren.app.lib.dictionary.parser.flex.FlexModelVersion;
import org.renvaren.app.lib.dictionary.parser.flex.FlexNoteField;
import org.renvaren.app.lib.dictionary.parser.flex.FlexParser;
import org.renvaren.app.lib.dictionary.parser.flex.FlexProjectIndex;
import org.renvaren.app.lib.dictionary.parser.flex.FlexRelationType;
import org.renvaren.app.lib.dictionary.parser.flex.FlexTextRoundTripper;
import org.renvaren.app.lib.dictionary.parser.lift.LiftDocument;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditSession;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditingAttributes;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntry;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;
import org.renvaren.app.lib.dictionary.parser.lift.LiftFieldInfo;
import org.renvaren.app.lib.dictionary.parser.lift.LiftSaveResult;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextKind;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextPath;
import org.renvaren.app.lib.dictionary.writer.LiftWriter;

/**
 * Manages editing of a lexicon's LIFT file database. It opens {@link LiftEditSession}s, provides
 * entry summaries, languages, field and note information for the editor UI, and saves edits. For
 * FieldWorks sources it also maintains a working copy of the project data, an edit log, sending
 * edits back to FieldWorks and test backups.
 */
public class LexiconEditManager {
	/** The FieldWorks lock file created by an open FieldWorks project. */
	private static final String FIELDWORKS_LOCK_EXTENSION = ".lock";
	/** The FieldWorks executable used as a fallback detector for an open project. */
	private static final String FIELDWORKS_PROGRAM = "FieldWorks.exe";
	private static final String EXPORT_SUFFIX = "-edited";
	private static final String LIFT_EXTENSION = ".lift";
	private static final String EDITED_MARKER_SUFFIX = ".edited";

	private static final String BACKUP_FOLDER = "backups";
	private static final String BACKUP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";
	
	private static final String TRAILING_COLON_PATTERN = "[:：]\\s*$";
	/** Custom field types that are not shown in the editor. */
	private static final List<String> HIDDEN_FIELD_TYPES =
			Collections.singletonList("import-residue");

	/** The note types offered for a new entry-level note. */
	private static final List<String> DEFAULT_ENTRY_NOTE_TYPES = Arrays.asList(new String[] {
			"bibliography", "restrictions"});

	/** The note types offered for a new sense-level note. */
	private static final List<String> DEFAULT_SENSE_NOTE_TYPES = Arrays.asList(new String[] {
			"anthropology", "bibliography", "discourse", "encyclopedic", "grammar", "phonology",
			"restrictions", "semantics", "sociolinguistics"});

	public static final String REVERSAL_NOT_INDEXED = "*";

	/** The LIFT trait used for the morph type. */
	private static final String TRAIT_MORPH_TYPE = "morph-type";

	/** The fixed morph-type values. */
	private static final List<String> MORPH_TYPES = Arrays.asList(new String[] {
			"bound root", "bound stem", "circumfix", "clitic", "discontiguous phrase", "enclitic",
			"infix", "infixing interfix", "particle", "phrase", "prefix", "prefixing interfix",
			"proclitic", "root", "simulfix", "stem", "suffix", "suffixing interfix", "suprafix"});

	/** Relation types always offered, in addition to those used in the LIFT file. */
	private static final List<String> DEFAULT_RELATION_TYPES = Arrays.asList(new String[] {
			"Antonym", "Compare", "Synonyms"});

	private static final String SUBSCRIPT_DIGITS = "₀₁₂₃₄₅₆₇₈₉";

	private final Lexicon mLexicon;
	private final File mLiftFile;

	/** Whether the FieldWorks program is running. Replaceable for tests. */
	private BooleanSupplier mFieldWorksProgramRunning = LexiconEditManager::isFieldWorksProgramRunning;

	/** Homograph numbers generated for entries without their own, by entry id. */
	private final Map<String, String> mHomographNumbers = new HashMap<String, String>();

	/**
	 * Creates an edit manager for the given lexicon, reading/writing its LIFT file database.
	 * @param lexicon the lexicon whose LIFT database is edited
	 */
	public LexiconEditManager(Lexicon lexicon) {
		this(lexicon, new File(DabFileManager.getFullLexiconDbFilename(lexicon)));
	}

	/**
	 * Creates an edit manager for the given lexicon and LIFT file.
	 * @param lexicon the lexicon
	 * @param liftFile the LIFT file to read and write
	 */
	LexiconEditManager(Lexicon lexicon, File liftFile) {
		mLexicon = lexicon;
		mLiftFile = liftFile;
	}

	/** Whether the lexicon has a GUI-editable LIFT file that this build permits. */
	public static boolean canEdit(Lexicon lexicon) {
		return hasLiftFile(lexicon) && isEditingAllowedBySettings(lexicon);
	}

	/** Whether the lexicon has a LIFT file, independent of the current editing feature flags. */
	public static boolean hasLiftFile(Lexicon lexicon) {
		return lexicon != null && lexicon.isLift()
				&& FileUtils.fileExists(DabFileManager.getFullLexiconDbFilename(lexicon));
	}

	private static boolean isEditingAllowedBySettings(Lexicon lexicon) {
		if (DabFileManager.isFwDataSource(lexicon)) {
			return sFieldWorksEditingEnabled;
		}
		// Sources other than an original LIFT file, such as Toolbox or builder-created sources,
		// are editable even when the LIFT flag is off.
		return sLiftEditingEnabled || !isLiftFileSource(lexicon);
	}

	/**
	 * Whether the lexicon is an original LIFT file source, rather than a FieldWorks, Toolbox or
	 * builder-created source.
	 */
	public static boolean isLiftFileSource(Lexicon lexicon) {
		return lexicon != null && lexicon.isLift()
				&& !DabFileManager.isFwDataSource(lexicon)
				&& !DabFileManager.isToolboxSource(lexicon)
				&& !LexiconSourceManager.isCreatedInBuilder(lexicon,
						AppBuilderProgram.DAB.getProgramName());
	}

	/** Whether the FieldWorks editing feature flag is enabled. */
	public static boolean isFieldWorksEditingEnabled() {
		return sFieldWorksEditingEnabled;
	}

	/** Sets the FieldWorks editing feature flag for the current process. */
	public static void setFieldWorksEditingEnabled(boolean enabled) {
		sFieldWorksEditingEnabled = enabled;
	}

	/** Whether the LIFT editing feature flag is enabled. */
	public static boolean isLiftEditingEnabled() {
		return sLiftEditingEnabled;
	}

	/** Sets the LIFT editing feature flag for the current process. */
	public static void setLiftEditingEnabled(boolean enabled) {
		sLiftEditingEnabled = enabled;
	}

	private static boolean sFieldWorksEditingEnabled = false;
	private static boolean sLiftEditingEnabled = false;

	/** Gets the lexicon being edited. */
	public Lexicon getLexicon() {
		return mLexicon;
	}

	/** Gets the LIFT file being edited. */
	public File getLiftFile() {
		return mLiftFile;
	}

	/** Whether the lexicon comes from a FieldWorks project, whose edits are also saved to FieldWorks data. */
	public boolean isFieldWorksCoreTextOnly() {
		return DabFileManager.isFwDataSource(mLexicon);
	}

	/** Returns the FieldWorks project name associated with this lexicon. */
	public String getFieldWorksProjectName() {
		String name = new File(mLexicon.getLexiconSourcePath()).getName();
		int dot = name.lastIndexOf('.');
		// A leading dot, as in ".fwdata", keeps the whole name.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Whether the lexicon source is a FieldWorks backup file. */
	public boolean isFieldWorksBackupSource() {
		return DabFileManager.isFieldWorksBackupFile(mLexicon.getLexiconSourcePath());
	}

	/** Opens the editable model from the LIFT file database. */
	public LiftEditSession openSession() throws IOException {
		LiftEditSession session = new LiftEditSession(mLiftFile);
		session.setFieldWorksEditing(DabFileManager.isFwDataSource(mLexicon));
		session.load();
		// Only the first entry's GUID is checked. A LIFT file written without FieldWorks GUIDs
		// cannot be matched back to the project, so the user must reimport.
		if (DabFileManager.isFwDataSource(mLexicon) && !session.getEntryIds().isEmpty()
				&& !isFieldWorksGuid(
						session.getEntry(session.getEntryIds().get(0)).getFieldWorksGuid())) {
			throw new IOException(StringManager.INSTANCE.getString(
					"Lexicon_Editor_FieldWorks_Reimport"));
		}
		return session;
	}

	private boolean isFieldWorksGuid(String guid) {
		return guid != null && guid.matches(
				"(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	}

	/**
	 * Gets user-visible summaries of every entry, sorted by headword, with homograph numbers added
	 * where needed.
	 */
	public List<LiftEntrySummary> getEntrySummaries(LiftEditSession session) {
		List<LiftEntrySummary> summaries = new ArrayList<LiftEntrySummary>(session.getEntryCount());
		for (String entryId : session.getEntryIds()) {
			summaries.add(getFileSummary(session, entryId));
		}
		summaries.sort(new EntrySummaryCompare(mLexicon.getMainWritingSystem()));
		numberHomographs(summaries);
		return summaries;
	}

	/**
	 * Gets a user-visible summary for the given entry, with the shared homograph number if needed.
	 */
	public LiftEntrySummary getEntrySummary(LiftEditSession session, String entryId) {
		return withHomographNumber(getFileSummary(session, entryId));
	}

	private LiftEntrySummary getFileSummary(LiftEditSession session, String entryId) {
		return session.getEntry(entryId).getSummary(getHeadwordLanguage(), getGlossLanguage());
	}

	/**
	 * Numbers are given only to headwords shared by more than one entry, in sorted order. A
	 * headword where any entry already has its own homonym order, or a blank headword, is left
	 * unnumbered. For example, three "bank" entries get 1, 2 and 3.
	 */
	private void numberHomographs(List<LiftEntrySummary> summaries) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		Set<String> manual = new HashSet<String>();
		for (LiftEntrySummary summary : summaries) {
			counts.merge(summary.getHeadword(), 1, Integer::sum);
			if (StringUtils.isNotBlank(summary.getHomonymOrder())) {
				manual.add(summary.getHeadword());
			}
		}
		// The map is rebuilt on every full listing. getEntrySummary reads numbers from the last
		// listing, so it returns unnumbered summaries until getEntrySummaries has run.
		mHomographNumbers.clear();
		Map<String, Integer> nextNumber = new HashMap<String, Integer>();
		for (int i = 0; i < summaries.size(); i++) {
			String headword = summaries.get(i).getHeadword();
			if (counts.get(headword) <= 1 || manual.contains(headword)
					|| StringUtils.isBlank(headword)) {
				continue;
			}
			int number = nextNumber.merge(headword, 1, Integer::sum);
			mHomographNumbers.put(summaries.get(i).getId(), Integer.toString(number));
			summaries.set(i, withHomographNumber(summaries.get(i)));
		}
	}

	private LiftEntrySummary withHomographNumber(LiftEntrySummary summary) {
		String number = mHomographNumbers.get(summary.getId());
		return number == null || StringUtils.isNotBlank(summary.getHomonymOrder())
				? summary
				: new LiftEntrySummary(summary.getId(), summary.getHeadword(), number,
						summary.getGloss(), summary.getPartOfSpeech());
	}

	/** Formats an integer with the current user's locale such as 474,139 or 474 139. */
	public static String formatCount(int count) {
		return NumberFormat.getIntegerInstance().format(count);
	}

	/** Formats a headword with the LIFT homograph number shown as a subscript. */
	public static String formatHeadword(LiftEntrySummary summary) {
		return formatHeadword(summary.getHeadword(), summary.getHomonymOrder());
	}

	/** Formats a headword with its homograph number shown as subscript digits. */
	public static String formatHeadword(String headword, String homonymOrder) {
		StringBuilder result = new StringBuilder(StringUtils.nullToEmpty(headword));
		if (StringUtils.isNotBlank(homonymOrder)) {
			for (char digit : homonymOrder.toCharArray()) {
				// Only ASCII digits map directly. Character.isDigit also accepts other scripts'
				// digits, whose offset from '0' falls outside the ten-character table.
				result.append(Character.isDigit(digit) ? SUBSCRIPT_DIGITS.charAt(digit - '0')
						: digit);
			}
		}
		return result.toString();
	}

	/** Returns whether a summary's headword or gloss contains a search string, ignoring case. */
	public static boolean matchesHeadwordOrGloss(LiftEntrySummary summary, String search) {
		String normalized = StringUtils.nullToEmpty(search).trim().toLowerCase(Locale.ROOT);
		return normalized.isEmpty()
				|| StringUtils.nullToEmpty(summary.getHeadword()).toLowerCase(Locale.ROOT)
						.contains(normalized)
				|| StringUtils.nullToEmpty(summary.getGloss()).toLowerCase(Locale.ROOT)
						.contains(normalized);
	}

	/** Gets the default relation types together with those already used in the LIFT file. */
	public List<String> getRelationTypes(LiftEditSession session) {
		Set<String> types = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		types.addAll(DEFAULT_RELATION_TYPES);
		types.addAll(session.getRelationTypes());
		return new ArrayList<String>(types);
	}

	/**
	 * Gets the target displayed for a relation in the gloss language. When the reference is a
	 * sense other than the first, that sense's gloss is used.
	 */
	public LiftEntrySummary getRelationTarget(LiftEditSession session, String ref) {
		String entryId = session.findEntryIdForRef(ref);
		if (entryId == null) {
			return null;
		}
		LiftEntrySummary summary = getEntrySummary(session, entryId);
		// A ref that is not a sense id, such as an entry id, gives -1 and is clamped to 0, so the
		// summary's own gloss is used.
		int senseIndex = Math.max(session.getEntry(entryId).getSenseIds().indexOf(ref), 0);
		String gloss = summary.getGloss();
		if (senseIndex > 0) {
			gloss = session.getText(LiftTextPath.forSense(entryId, LiftTextKind.GLOSS, senseIndex,
					getGlossLanguage()));
		}
		return new LiftEntrySummary(entryId, summary.getHeadword(), summary.getHomonymOrder(),
				gloss, summary.getPartOfSpeech());
	}

	/** Formats a gloss in single curly quotation marks for compact relation displays. */
	public static String formatGloss(String gloss) {
		return StringUtils.isNotBlank(gloss) ? "\u2018" + gloss.trim() + "\u2019" : "";
	}

	/** Gets the code of the lexicon's main writing system, used for headwords. */
	public String getHeadwordLanguage() {
		return getCode(mLexicon.getMainWritingSystem());
	}

	/** Gets the code of the writing system used for summary glosses. */
	public String getGlossLanguage() {
		return getCode(getSummaryGlossWritingSystem());
	}

	/** Gets the main language for a text kind: headword language for vernacular text, otherwise gloss language. */
	public String getMainLanguage(LiftTextKind kind) {
		return isVernacularText(kind) ? getHeadwordLanguage() : getGlossLanguage();
	}

	/** Gets the suggested languages and finds every language already present in the text. */
	public List<String> getLanguages(LiftEditSession session, String entryId, LiftTextKind kind,
			int senseIndex, int exampleIndex) {
		List<String> result = new ArrayList<String>();
		boolean vernacular = isVernacularText(kind);
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			boolean add = vernacular ? ws.isVernacular() : ws.isGloss();
			// Audio writing systems are never offered for pronunciation text.
			if (kind == LiftTextKind.PRONUNCIATION && ws.isAudio()) {
				add = false;
			}
			if (add && !result.contains(ws.getCode())) {
				result.add(ws.getCode());
			}
		}
		LiftEntry entry = session.getEntry(entryId);
		if (entry != null) {
			for (String lang : entry.getLanguages(kind, senseIndex, exampleIndex)) {
				if (!result.contains(lang)) {
					result.add(lang);
				}
			}
		}
		return result;
	}

	/** Gets the custom-field declarations at the given level, excluding hidden field types. */
	public List<LiftFieldInfo> getFieldDefinitions(LiftEditSession session, LiftTextKind level) {
		List<LiftFieldInfo> result = new ArrayList<LiftFieldInfo>();
		for (LiftFieldInfo field : session.getFieldDefinitions(level)) {
			if (!HIDDEN_FIELD_TYPES.contains(field.getType())
					&& !"fieldworks-reference".equals(field.getType())) {
				result.add(field);
			}
		}
		return result;
	}

	/** Adds a new entry-level custom field and adds it to the lexicon's field configuration. */
	public boolean addEntryCustomField(LiftEditSession session, String name) {
		boolean added = session.addFieldDefinition(name, LiftTextKind.ENTRY_FIELD,
				LiftFieldInfo.Languages.VERNACULAR);
		if (added) {
			mLexicon.getConfig().getFieldConfigList().add(FieldType.CUSTOM_FIELD, name.trim());
			mLexicon.setModified(true);
		}
		return added;
	}

	/** Gets the languages to show for a custom field, including its existing languages. */
	public List<String> getFieldLanguages(LiftEditSession session, String entryId,
			LiftFieldInfo field, int senseOrder, int exampleOrder) {
		List<String> result = new ArrayList<String>();
		LiftFieldInfo.Languages languages = field.getLanguages();
		boolean vernacular = languages == LiftFieldInfo.Languages.VERNACULAR
				|| languages == LiftFieldInfo.Languages.BOTH;
		boolean analysis = languages == LiftFieldInfo.Languages.ANALYSIS
				|| languages == LiftFieldInfo.Languages.BOTH;
		// Vernacular codes come first and gloss codes second, then any other languages already in
		// the entry, with no duplicates.
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			if (vernacular && ws.isVernacular() && !result.contains(ws.getCode())) {
				result.add(ws.getCode());
			}
		}
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			if (analysis && ws.isGloss() && !result.contains(ws.getCode())) {
				result.add(ws.getCode());
			}
		}
		LiftEntry entry = session.getEntry(entryId);
		if (entry != null) {
			for (String lang : entry.getLanguages(field.getKind(), senseOrder, exampleOrder,
					field.getType())) {
				if (!result.contains(lang)) {
					result.add(lang);
				}
			}
		}
		return result;
	}

	/**
	 * Gets the UI-language label for a custom field. Blank labels fall back to the raw field name.
	 */
	public String getFieldLabel(String fieldType, String interfaceLang) {
		String label = null;
		FieldConfig config =
				mLexicon.getConfig().getFieldConfigList().get(FieldType.CUSTOM_FIELD, fieldType);
		if (config != null && config.getLabelTranslations() != null) {
			label = config.getLabelTranslations().getString(interfaceLang);
			if (StringUtils.isBlank(label)) {
				label = config.getLabelTranslations().getFirstText();
			}
		}
		// Trailing ASCII or full-width colons are stripped, so "Origin:" shows as "Origin". A
		// label that ends up empty falls back to the field type.
		label = StringUtils.nullToEmpty(label).replaceAll(TRAILING_COLON_PATTERN, "").trim();
		return !label.isEmpty() ? label : fieldType;
	}

	/** Gets the languages to show for a note, including its existing languages, in stable order. */
	public List<String> getNoteLanguages(LiftEditSession session, String entryId, int senseIndex,
			String noteType) {
		List<String> result = new ArrayList<String>();
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			if (ws.isGloss() && !result.contains(ws.getCode())) {
				result.add(ws.getCode());
			}
		}
		LiftEntry entry = session.getEntry(entryId);
		if (entry != null) {
			for (String lang : entry.getLanguages(getNoteKind(senseIndex), senseIndex, -1,
					noteType)) {
				if (!result.contains(lang)) {
					result.add(lang);
				}
			}
		}
		return result;
	}

	/** Gets the note kind: entry-level for a negative sense index, sense-level otherwise. */
	public static LiftTextKind getNoteKind(int senseIndex) {
		return senseIndex < 0 ? LiftTextKind.ENTRY_NOTE : LiftTextKind.SENSE_NOTE;
	}

	/**
	 * Gets the UI-language label for a note type, or an empty string if none is configured.
	 */
	public String getNoteLabel(String noteType, String interfaceLang) {
		String label = null;
		FieldConfig config =
				StringUtils.isNotBlank(noteType)
						? mLexicon.getConfig().getFieldConfigList().get(FieldType.NOTE, noteType)
						: null;
		if (config != null && config.getLabelTranslations() != null) {
			label = config.getLabelTranslations().getString(interfaceLang);
			if (StringUtils.isBlank(label)) {
				label = config.getLabelTranslations().getFirstText();
			}
		}
		return StringUtils.nullToEmpty(label).replaceAll(TRAILING_COLON_PATTERN, "").trim();
	}

	/**
	 * Gets note types worth offering for a new note at this scope: existing and default note types,
	 * except those already shown. For FieldWorks sources, only sense-level note types that map to a
	 * FieldWorks note field are offered.
	 */
	public List<String> getNoteTypesToAdd(LiftEditSession session, boolean sense,
			List<String> exclude) {
		Set<String> types = new LinkedHashSet<String>(session.getNoteTypes(sense));
		types.addAll(sense ? DEFAULT_SENSE_NOTE_TYPES : DEFAULT_ENTRY_NOTE_TYPES);
		if (isFieldWorksCoreTextOnly()) {
			types.addAll(FlexNoteField.getLiftTypes());
			// With FieldWorks, entry-level notes are never offered, and sense notes only when
			// FlexNoteField maps them.
			types.removeIf(type -> !sense || FlexNoteField.fromLiftType(type) == null);
		}
		types.removeAll(exclude);
		return new ArrayList<String>(types);
	}

	/**
	 * Gets trait names for the given level, including morph-type at entry level, followed by the
	 * trait names used at the other level.
	 */
	public List<String> getTraitNames(LiftEditSession session, boolean sense) {
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(session.getTraitNames(sense));
		if (!sense) {
			names.add(TRAIT_MORPH_TYPE);
		}
		Set<String> otherNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		otherNames.addAll(session.getTraitNames(!sense));
		// Names present at both levels appear only once, in the first group. morph-type is never
		// listed in the other-level group of a sense.
		otherNames.removeAll(names);
		if (sense) {
			otherNames.remove(TRAIT_MORPH_TYPE);
		}
		List<String> result = new ArrayList<String>(names);
		result.addAll(otherNames);
		return result;
	}

	/** Gets the values for a trait; morph-type has a fixed list of values. */
	public List<String> getTraitValues(LiftEditSession session, String traitName) {
		return hasFixedTraitValues(traitName) ? new ArrayList<String>(MORPH_TYPES)
			: session.getTraitValues(traitName);
	}

	/** Gets whether a trait is DAB's configured semantic-domain trait. */
	public boolean isSemanticDomainTrait(String traitName) {
		String configuredTrait = getLexicon().getConfig().getFeatures().getValue(
				"semantic-domain-trait");
		// Any trait starting with "semantic-domain" counts, as well as the configured trait name,
		// compared without case.
		return StringUtils.isNotBlank(traitName) && (traitName.equalsIgnoreCase(configuredTrait)
				|| traitName.toLowerCase(Locale.ROOT).startsWith("semantic-domain"));
	}

	/** Gets whether the trait is represented with a closed set of values in this editor. */
	public static boolean hasFixedTraitValues(String traitName) {
		return TRAIT_MORPH_TYPE.equals(traitName);
	}

	/**
	 * Saves the LIFT database file and clears the lexicon's loaded entries. For FieldWorks
	 * sources, the edits are also applied to the FieldWorks working copy and recorded in the edit
	 * log.
	 * @return the outcome of the LIFT save
	 */
	public LiftSaveResult save(LiftEditSession session, boolean overwriteExternalChange)
			throws IOException {
		FlexProjectIndex fieldWorksIndex = null;
		FlexEditBatch fieldWorksEdits = null;
		if (isFieldWorksCoreTextOnly()) {
			ensureFieldWorksWorkingCopy();
			fieldWorksIndex = readFieldWorksIndex();
			fieldWorksEdits = buildFieldWorksBatch(session, fieldWorksIndex);
		}
		File fieldWorksTemp = null;
		File fieldWorksEditTarget = null;
		File fieldWorksLog = null;
		if (fieldWorksEdits != null && !fieldWorksEdits.isEmpty()) {
			// The external-change check comes before anything is written to the FieldWorks side.
			// Returning early leaves no temp file and no log entry behind.
			if (!overwriteExternalChange && session.isChangedOnDisk()) {
				return LiftSaveResult.CHANGED_ON_DISK;
			}
			fieldWorksEditTarget = getFieldWorksEditedFile();
			File folder = fieldWorksEditTarget.getParentFile();
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException(
						"Could not create the FieldWorks working-copy folder: " + folder);
			}
			fieldWorksTemp = File.createTempFile("dab-flex-edit-", ".fwdata", folder);
			try {
				FlexTextRoundTripper.writeCopy(fieldWorksIndex, fieldWorksTemp, fieldWorksEdits);
				fieldWorksLog = getFieldWorksEditLog().append(fieldWorksEdits);
			} catch (IOException e) {
				Files.deleteIfExists(fieldWorksTemp.toPath());
				throw toUserMessage(e);
			}
		}
		LiftSaveResult result;
		try {
			// The LIFT save happens only after the FieldWorks copy and log entry have been
			// written, so a failure there leaves the LIFT file untouched. The log entry is removed
			// again in the finally block if the working copy never replaces its target.
			result = session.save(overwriteExternalChange);
			if (fieldWorksTemp != null && result == LiftSaveResult.SAVED) {
				// Clearing these first keeps the log entry even when the move below fails, because
				// the LIFT file now holds the edits and the log can rebuild them later.
				fieldWorksLog = null;
				mFieldWorksIndex = null;
				try {
					replaceFieldWorksWorkingCopy(fieldWorksTemp, fieldWorksEditTarget);
					fieldWorksTemp = null;
				} catch (IOException e) {
					// If the move fails, the stale working copy is deleted so that the next save
					// or send rebuilds it from the source plus the log, instead of using a copy
					// that lacks this save.
					Files.deleteIfExists(fieldWorksEditTarget.toPath());
				}
			}
		} finally {
			// A non-null temp file here means the LIFT save did not succeed, or threw, so the temp
			// copy is dropped and so is the log entry appended for it.
			if (fieldWorksTemp != null) {
				Files.deleteIfExists(fieldWorksTemp.toPath());
				if (fieldWorksLog != null) {
					Files.deleteIfExists(fieldWorksLog.toPath());
				}
			}
		}
		if (result == LiftSaveResult.SAVED) {
			if (!mLexicon.isEditedInBuilder()) {
				mLexicon.setEditedInBuilder(true);
				mLexicon.setModified(true);
			}
			writeEditedMarker(mLiftFile);
			mLexicon.clearEntries();
		}
		return result;
	}

	private void ensureFieldWorksWorkingCopy() throws IOException {
		File workingCopy = getFieldWorksEditedFile();
		// The working copy is rebuilt only when it is missing while the log still has unsent
		// saves. With no unsent saves, the source file itself serves as the base.
		if (workingCopy.isFile() || getUnsentFieldWorksSaveCount() <= 0) {
			return;
		}
		File folder = workingCopy.getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException(
					"Could not create the FieldWorks working-copy folder: " + folder);
		}
		List<File> temporaryFiles = new ArrayList<File>();
		try {
			File result = applySaves(new File(mLexicon.getLexiconSourcePath()),
					getFieldWorksEditLog().readUnsent(), temporaryFiles);
			Files.move(result.toPath(), workingCopy.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			for (File temporaryFile : temporaryFiles) {
				Files.deleteIfExists(temporaryFile.toPath());
			}
		}
		mFieldWorksIndex = null;
	}

	/** Whether a FieldWorks project file has changed since its checksum was recorded. */
	public boolean isFieldWorksSourceChanged() {
		boolean changed = false;
		if (isFieldWorksCoreTextOnly()) {
			File source = new File(mLexicon.getLexiconSourcePath());
			changed = source.isFile() && !FileUtils.generateMD5ChecksumForFile(source.getPath())
					.equals(mLexicon.getLexiconSourceChecksum());
		}
		return changed;
	}

	/**
	 * Discards the FieldWorks working copy and rebuilds a fresh LIFT copy from the current project
	 * file plus every saved edit in the unsent complete-edit log.
	 *
	 * @return the number of saves that were reapplied
	 */
	public int updateFromFieldWorks() throws IOException {
		File source = new File(mLexicon.getLexiconSourcePath());
		List<FlexEditBatch> batches = getFieldWorksEditLog().readUnsent();
		File workingCopy = getFieldWorksEditedFile();
		File folder = workingCopy.getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException(
					"Could not create the FieldWorks working-copy folder: " + folder);
		}
		List<File> temporaryFiles = new ArrayList<File>();
		try {
			File finalFile = applySaves(source, batches, temporaryFiles);
			Lexicon importedLexicon = new Lexicon();
			new FlexParser().parse(finalFile, importedLexicon);
			LiftWriter writer = new LiftWriter();
			writer.setLexicon(importedLexicon);
			writer.setUseFieldWorksGuids(true);
			File liftTemp = File.createTempFile("dab-flex-update-", ".lift",
					mLiftFile.getAbsoluteFile().getParentFile());
			temporaryFiles.add(liftTemp);
			Files.write(liftTemp.toPath(),
					writer.getLiftXmlForAllEntries().getBytes(StandardCharsets.UTF_8));
			// With no unsent batches, finalFile is the source itself, so it must not be moved. The
			// working copy is deleted instead and the source becomes the base again.
			if (batches.isEmpty()) {
				Files.deleteIfExists(workingCopy.toPath());
			} else {
				Files.move(finalFile.toPath(), workingCopy.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
			// The LIFT file is replaced last, after the working copy is in place. Any earlier
			// failure leaves the old LIFT file and lets the finally block remove the temp files.
			Files.move(liftTemp.toPath(), mLiftFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			for (File temporaryFile : temporaryFiles) {
				Files.deleteIfExists(temporaryFile.toPath());
			}
		}
		// The recorded checksum is updated to the current source, so isFieldWorksSourceChanged
		// reports false until FieldWorks changes the file again.
		mLexicon.setLexiconSourceChecksum(FileUtils.generateMD5ChecksumForFile(source.getPath()));
		mLexicon.setModified(true);
		mLexicon.clearEntries();
		mFieldWorksIndex = null;
		return batches.size();
	}

	private File applySaves(File source, List<FlexEditBatch> batches, List<File> temporaryFiles)
			throws IOException {
		// When batches is empty the source file itself is returned unchanged and nothing is added
		// to temporaryFiles.
		File input = source;
		File folder = getFieldWorksEditedFile().getParentFile();
		for (int i = 0; i < batches.size(); i++) {
			File output = File.createTempFile("dab-flex-update-", ".fwdata", folder);
			temporaryFiles.add(output);
			try {
				FlexTextRoundTripper.writeCopy(input, output, batches.get(i));
			} catch (IOException e) {
				throw new IOException(StringManager.INSTANCE.getStringFormat(
						"Lexicon_Editor_FieldWorks_Update_Failed",
						formatCount(i + 1), toUserMessage(e).getMessage()), e);
			}
			// Only the latest intermediate copy is kept
			if (temporaryFiles.size() > 1) {
				Files.deleteIfExists(
						temporaryFiles.remove(temporaryFiles.size() - 2).toPath());
			}
			input = output;
		}
		return input;
	}

	/** Whether the FieldWorks complete-edit log has edits that still need to be sent. */
	public boolean hasUnsentFieldWorksEdits() {
		return getUnsentFieldWorksSaveCount() > 0;
	}

	/** Gets the number of saved FieldWorks operations that have not been sent back. */
	public int getUnsentFieldWorksSaveCount() {
		// If the sent count cannot be read, all recorded saves count as unsent. The result is
		// never below zero.
		int count = 0;
		if (isFieldWorksCoreTextOnly()) {
			FieldWorksEditLog log = getFieldWorksEditLog();
			count = log.getSaveCount();
			try {
				count = Math.max(0, count - log.getSentCount());
			} catch (IOException e) {
				// An unreadable sent count leaves the count of recorded edits
			}
		}
		return count;
	}

	/** Whether the FieldWorks project is locked or the FieldWorks program is running. */
	public boolean isFieldWorksRunning() {
		File source = new File(mLexicon.getLexiconSourcePath());
		// A lock file beside the project, named as the project path plus ".lock", counts as
		// running even if no FieldWorks process is found.
		boolean locked = new File(source.getPath() + FIELDWORKS_LOCK_EXTENSION).exists();
		return locked || mFieldWorksProgramRunning.getAsBoolean();
	}

	private static boolean isFieldWorksProgramRunning() {
		// Processes whose command cannot be read are treated as not FieldWorks.
		return ProcessHandle.allProcesses()
				.anyMatch(process -> process.info().command()
						.map(command -> new File(command).getName()
								.equalsIgnoreCase(FIELDWORKS_PROGRAM))
						.orElse(false));
	}

	void setFieldWorksProgramCheck(BooleanSupplier check) {
		mFieldWorksProgramRunning = check;
	}

	/**
	 * Replaces the FieldWorks project XML file with the edited working copy. FieldWorks must be
	 * closed.
	 *
	 * @return the saved backup, or null if there were no edits to send
	 */
	public File sendEditsToFieldWorks() throws IOException {
		return sendEditsToFieldWorks(step -> {});
	}

	/**
	 * Replaces the FieldWorks project XML file with the edited working copy, reporting each step.
	 * FieldWorks must be closed.
	 *
	 * @param progress receives a message for each step
	 * @return the saved backup, or null if there were no edits to send
	 */
	public File sendEditsToFieldWorks(Consumer<String> progress) throws IOException {
		File backup = null;
		File source = new File(mLexicon.getLexiconSourcePath());
		FieldWorksEditLog log = getFieldWorksEditLog();
		if (isFieldWorksCoreTextOnly() && hasUnsentFieldWorksEdits()) {
			if (isFieldWorksRunning()) {
				throw new IOException(
						StringManager.INSTANCE.getString("FieldWorks_Send_Close_Flex"));
			}
			checkFieldWorksModelVersion(source);
			// A changed source or a missing working copy means the edits must first be reapplied
			// to the current project file, or the send would overwrite changes made in FieldWorks.
			if (isFieldWorksSourceChanged() || !getFieldWorksEditedFile().isFile()) {
				progress.accept(StringManager.INSTANCE.getString("FieldWorks_Send_Step_Update"));
				updateFromFieldWorks();
			}
			File edited = getFieldWorksEditedFile();
			progress.accept(StringManager.INSTANCE.getString("FieldWorks_Send_Step_Check"));
			// Only the first problem is shown. Any problem aborts the send before the backup is
			// taken or the source is touched.
			List<String> problems = FlexIntegrityChecker.check(edited);
			if (!problems.isEmpty()) {
				throw new IOException(StringManager.INSTANCE.getStringFormat(
						"FieldWorks_Send_Check_Failed", problems.get(0)));
			}

			File backupFolder = new File(getFieldWorksEditsFolder(mLiftFile), BACKUP_FOLDER);
			if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
				throw new IOException(
						"Could not create the FieldWorks backup folder: " + backupFolder);
			}
			progress.accept(StringManager.INSTANCE.getString("FieldWorks_Send_Step_Backup"));
			String timestamp =
					new SimpleDateFormat("yyyy-MM-dd HHmmss").format(new Date());
			backup = new File(backupFolder,
					getFieldWorksProjectName() + " " + timestamp + ".fwdata");
			Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

			progress.accept(StringManager.INSTANCE.getString("FieldWorks_Send_Step_Write"));
			File temporary = File.createTempFile("dab-send-", ".tmp",
					source.getAbsoluteFile().getParentFile());
			try {
				Files.copy(edited.toPath(), temporary.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				// FieldWorks is checked a second time just before the replace, because it may have
				// been opened while the backup and copy were being made.
				if (isFieldWorksRunning()) {
					throw new IOException(
							StringManager.INSTANCE.getString("FieldWorks_Send_Close_Flex"));
				}
				// Mark the edits as sent before replacing the source; undone if the move fails.
				log.markAllSent(Instant.now());
				try {
					moveReplacing(temporary, source);
				} catch (IOException e) {
					log.removeLastSent();
					throw e;
				}
			} finally {
				Files.deleteIfExists(temporary.toPath());
			}
			// The working copy is deleted after sending, so later reads fall back to the updated
			// source file.
			Files.deleteIfExists(edited.toPath());
			mLexicon.setLexiconSourceChecksum(
					FileUtils.generateMD5ChecksumForFile(source.getPath()));
			mLexicon.setModified(true);
			mFieldWorksIndex = null;
		}
		return backup;
	}

	private static void checkFieldWorksModelVersion(File source) throws IOException {
		int version = FlexModelVersion.read(source);
		switch (FlexModelVersion.getStatus(version)) {
		case OLDER:
			throw new IOException(
					StringManager.INSTANCE.getString("FieldWorks_Model_Older"));
		case NEWER:
			throw new IOException(StringManager.INSTANCE.getStringFormat(
					"FieldWorks_Model_Newer", Integer.toString(version)));
		case UNKNOWN:
			throw new IOException(
					StringManager.INSTANCE.getString("FieldWorks_Model_Unknown"));
		default:
			break;
		}
	}

	/**
	 * Replaces the target atomically where the filesystem supports it, otherwise with a plain move.
	 */
	private static void moveReplacing(File source, File target) throws IOException {
		try {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Gets the complete FieldWorks edit history. */
	public List<FieldWorksEditHistory.Row> getFieldWorksEditHistory() throws IOException {
		List<FieldWorksEditHistory.Row> rows = new ArrayList<FieldWorksEditHistory.Row>();
		FieldWorksEditLog log = getFieldWorksEditLog();
		List<FlexEditBatch> batches = log.readAll();
		if (!batches.isEmpty()) {
			// A missing LIFT file gives no session. Any GUID lookups then return empty headwords.
			LiftEditSession session = mLiftFile.isFile() ? openSession() : null;
			Map<String, String> fallbackEntryIds = new HashMap<String, String>();
			if (session != null) {
				for (String entryId : session.getEntryIds()) {
					LiftEntry entry = session.getEntry(entryId);
					// Entry GUIDs override, and sense GUIDs fill only gaps, so a sense GUID never
					// replaces an entry's own mapping.
					fallbackEntryIds.put(entry.getFieldWorksGuid(), entryId);
					entry.getFieldWorksSenseGuids().forEach(
							guid -> fallbackEntryIds.putIfAbsent(guid, entryId));
				}
			}
			return FieldWorksEditHistory.describe(batches, log.getSentTimes(),
					log.getExportedTimes(), guid -> {
						String id = session != null ? session.findEntryIdForRef(guid) : null;
						if (id == null) {
							id = fallbackEntryIds.get(guid);
						}
						return id != null ? formatHeadword(getEntrySummary(session, id)) : "";
					});
		}
		return rows;
	}

	/** Gets the append-only complete-edit log for the current LIFT edit file. */
	private FieldWorksEditLog getFieldWorksEditLog() {
		return new FieldWorksEditLog(
				new File(getFieldWorksEditsFolder(mLiftFile), "edit-log"));
	}

	private static File getFieldWorksEditsFolder(File liftFile) {
		return new File(liftFile.getAbsoluteFile().getParentFile(), "fieldworks-edits");
	}

	/** Builds a complete FieldWorks edit batch from every changed editable LIFT property. */
	private FlexEditBatch buildFieldWorksBatch(LiftEditSession session, FlexProjectIndex index)
			throws IOException {
		try {
			return new FlexEditBatchBuilder(session, index, this::isSemanticDomainTrait).build();
		} catch (FlexEditException e) {
			throw toUserMessage(e);
		}
	}

	/**
	 * Gets the relation types a FieldWorks project may use at the requested scope. If the project
	 * cannot be read, the list is empty.
	 *
	 * @param sense whether the type will be used from a sense, otherwise from an entry
	 */
	public List<FlexRelationType> getFieldWorksRelationTypes(boolean sense) {
		List<FlexRelationType> types = new ArrayList<FlexRelationType>();
		try {
			for (FlexRelationType type : readFieldWorksIndex().getRelationTypes()) {
				if (sense ? type.allowsSenses() : type.allowsEntries()) {
					types.add(type);
				}
			}
		} catch (IOException e) {
			// An unreadable project gives an empty list
		}
		return types;
	}

	/** Gets one indexed relation type, or null if it is absent or FieldWorks cannot be read. */
	public FlexRelationType getFieldWorksRelationType(String name) {
		FlexRelationType result = null;
		try {
			for (FlexRelationType type : readFieldWorksIndex().getRelationTypes()) {
				if (result == null && type.getName().equals(name)) {
					result = type;
				}
			}
		} catch (IOException e) {
			// An unreadable project gives null
		}
		return result;
	}

	/** Gets the FieldWorks entry type names, for complex forms or otherwise. */
	public List<String> getFieldWorksEntryTypes(boolean complexFormRelation) {
		List<String> result = new ArrayList<String>();
		try {
			result.addAll(readFieldWorksIndex().getEntryTypeNames(complexFormRelation));
		} catch (IOException e) {
			// An unreadable project gives an empty list
		}
		return result;
	}

	private FlexProjectIndex readFieldWorksIndex() throws IOException {
		File base = getFieldWorksUpdateBase();
		// The cached index is reused only while it was read from the same base file with the same
		// modification time. Switching between the working copy and the source forces a re-read.
		if (mFieldWorksIndex == null || !mFieldWorksIndex.getSourceFile().equals(base)
				|| mFieldWorksIndexModified != base.lastModified()) {
			try {
				mFieldWorksIndex = FlexProjectIndex.read(base);
				mFieldWorksIndexModified = base.lastModified();
			} catch (IOException e) {
				throw toUserMessage(e);
			}
		}
		return mFieldWorksIndex;
	}

	/**
	 * Declared as null and reset whenever the working copy or source is replaced, so the next read
	 * loads the new file.
	 */
	private FlexProjectIndex mFieldWorksIndex;
	private long mFieldWorksIndexModified;

	/** Whether a trait edit can be saved to a FieldWorks project by this editor. */
	public boolean canSaveTraitToFieldWorks(String traitName, int sense) {
		// A negative sense means entry level, where only morph-type is saved. At sense level only
		// the semantic-domain trait is saved.
		return sense < 0 ? TRAIT_MORPH_TYPE.equalsIgnoreCase(traitName)
				: isSemanticDomainTrait(traitName);
	}

	/** Whether this entry's sense can have its original FieldWorks part-of-speech replaced. */
	public boolean canChangePartOfSpeech(LiftEditSession session, String entryId, int sense) {
		boolean result = true;
		if (isFieldWorksCoreTextOnly()) {
			LiftEntry entry = session.getEntry(entryId);
			// Senses that are new in this session have no FieldWorks sense, so they can always
			// change part of speech. An unreadable project refuses the change for existing senses.
			if (entry != null && !entry.isNewFieldWorksSense(sense)) {
				try {
					result = readFieldWorksIndex().canChangePartOfSpeech(
							entry.getFieldWorksSenseGuid(sense));
				} catch (IOException e) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Converts any I/O failure into a user-facing message while keeping the cause. A
	 * FlexEditException uses its reason's message key and argument, and anything else is wrapped
	 * in the generic copy-error text.
	 */
	private static IOException toUserMessage(IOException e) {
		String reason;
		if (e instanceof FlexEditException) {
			FlexEditException error = (FlexEditException) e;
			reason = StringManager.INSTANCE.getStringFormat(error.getReason().getMessageKey(),
					error.getArgument());
		} else {
			reason = StringManager.INSTANCE.getStringFormat(
					"Lexicon_Editor_FieldWorks_Copy_Error", e.getMessage());
		}
		return new IOException(reason, e);
	}

	private void replaceFieldWorksWorkingCopy(File returnedFile, File target) throws IOException {
		try {
			Files.move(returnedFile.toPath(), target.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IOException(StringManager.INSTANCE.getStringFormat(
					"Lexicon_Editor_FieldWorks_Copy_Error", e.getMessage()), e);
		}
	}

	private File getFieldWorksUpdateBase() {
		File edited = getFieldWorksEditedFile();
		return edited.isFile() ? edited : new File(mLexicon.getLexiconSourcePath());
	}

	/**
	 * Gets whether an example-text path has a FieldWorks paragraph or object to update, or is a
	 * new example.
	 */
	public boolean hasFieldWorksExampleTextTarget(LiftEditSession session, LiftTextPath path) {
		boolean result = false;
		if (DabFileManager.isFwDataSource(mLexicon)) {
			LiftEntry entry = session.getEntry(path.getEntryId());
			result = entry != null
					&& (StringUtils.isNotBlank(entry.getFieldWorksParagraphGuid(path))
							|| StringUtils.isNotBlank(entry.getFieldWorksObjectGuid(path))
							|| entry.isNewExample(path.getSenseIndex(), path.getExampleIndex()));
		}
		return result;
	}

	/** Gets the FieldWorks working copy that holds the saved but unsent edits. */
	public File getFieldWorksEditedFile() {
		File source = new File(mLexicon.getLexiconSourcePath());
		String baseName = source.getName();
		int dot = baseName.lastIndexOf('.');
		if (dot >= 0) {
			baseName = baseName.substring(0, dot);
		}
		return new File(getFieldWorksEditsFolder(mLiftFile),
				baseName + "-dab-edited.fwdata");
	}

	/**
	 * Exports a FieldWorks backup of the project containing the edited data file, for testing,
	 * and records the export in the edit log.
	 *
	 * @param destination the .fwbackup file to create
	 */
	public void exportFieldWorksTestBackup(File destination) throws IOException {
		File source = new File(mLexicon.getLexiconSourcePath());
		String checksum = FileUtils.generateMD5ChecksumForFile(source.getPath());
		// The export requires that the source still matches the recorded checksum, so the backup
		// is not built from a project that FieldWorks has changed since the last update.
		if (!checksum.equals(mLexicon.getLexiconSourceChecksum())) {
			throw new IOException(StringManager.INSTANCE.getString(
					"Lexicon_Editor_FieldWorks_Source_Changed"));
		}
		checkFieldWorksModelVersion(source);
		File edited = getFieldWorksEditedFile();
		// With no working copy, the unchanged source is exported.
		if (!edited.isFile()) {
			edited = source;
		}
		File projectData = findFieldWorksProjectDataFile(source);
		FieldWorksTestBackupExporter.exportBackup(projectData.getParentFile(), projectData,
				edited, destination);
		getFieldWorksEditLog().markAllExported(Instant.now(), destination);
	}

	private File findFieldWorksProjectDataFile(File source) throws IOException {
		File projectData = FieldWorksTestBackupExporter.findMatchingProjectDataFile(source,
				FieldWorksProjectDiscovery.findKnownDataFiles());
		if (projectData == null) {
			throw new IOException("A complete FieldWorks project folder containing this exact "
					+ "data file is required to create a test backup.");
		}
		return projectData;
	}

	/** Gets the suggested filename for a test backup of the current FieldWorks project. */
	public String getDefaultFieldWorksTestBackupFilename() {
		String base = new File(mLexicon.getLexiconSourcePath()).getName();
		int dot = base.lastIndexOf('.');
		if (dot >= 0) {
			base = base.substring(0, dot);
		}
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HHmm").format(new Date());
		return base + " " + timestamp + " DAB edits.fwbackup";
	}

	/** Writes the LIFT text to another file with editable-attribute metadata removed. */
	public void exportLift(File destination) throws IOException {
		LiftEditingAttributes.copyWithout(mLiftFile, destination);
	}

	/** Gets the suggested filename for a separate LIFT export. */
	public String getDefaultExportFilename() {
		String name = mLiftFile.getName();
		// The extension check ignores case, so "Words.LIFT" becomes "Words-edited.lift".
		if (name.toLowerCase().endsWith(LIFT_EXTENSION)) {
			name = name.substring(0, name.length() - LIFT_EXTENSION.length());
		}
		return name + EXPORT_SUFFIX + LIFT_EXTENSION;
	}

	/**
	 * Clears the edited-in-builder flag, deletes the edited marker file and discards any
	 * FieldWorks edits for the lexicon.
	 */
	public static void clearEditedFlag(Lexicon lexicon) {
		if (lexicon.isEditedInBuilder()) {
			lexicon.setEditedInBuilder(false);
			lexicon.setModified(true);
		}
		// The marker is deleted with no check. A missing marker is ignored.
		getEditedMarkerFile(getLiftFile(lexicon)).delete();
		clearFieldWorksEdits(getLiftFile(lexicon));
	}

	static void clearFieldWorksEdits(File liftFile) {
		FileUtils.deleteFolder(getFieldWorksEditsFolder(liftFile).getPath());
	}

	/** Whether the lexicon has been edited in the builder. */
	public static boolean isEditedInBuilder(Lexicon lexicon) {
		return isEditedInBuilder(lexicon, getLiftFile(lexicon));
	}

	static boolean isEditedInBuilder(Lexicon lexicon, File liftFile) {
		return lexicon.isEditedInBuilder() || getEditedMarkerFile(liftFile).isFile();
	}

	/**
	 * Creates a timestamped backup of the edited LIFT file in a backups folder next to it.
	 *
	 * @return the backup path, or null when the lexicon has not been edited
	 */
	public static String backupEditedLexicon(Lexicon lexicon) throws IOException {
		return backupEditedLexicon(lexicon, getLiftFile(lexicon));
	}

	static String backupEditedLexicon(Lexicon lexicon, File liftFile) throws IOException {
		String backupPath = null;
		// No backup is made unless the lexicon was edited, by flag or marker file, and the LIFT
		// file exists. The timestamp has one-second resolution, so two backups within the same
		// second overwrite each other.
		if (isEditedInBuilder(lexicon, liftFile) && liftFile.isFile()) {
			String name = liftFile.getName();
			if (name.toLowerCase(Locale.ROOT).endsWith(".lift")) {
				name = name.substring(0, name.length() - ".lift".length());
			}
			String timestamp = new SimpleDateFormat(
					BACKUP_TIMESTAMP_FORMAT, Locale.ROOT).format(new Date());
			File backupFolder = new File(liftFile.getParentFile(), BACKUP_FOLDER);
			File backup = new File(backupFolder, name + "-" + timestamp + LIFT_EXTENSION);
			Files.createDirectories(backupFolder.toPath());
			Files.copy(liftFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			backupPath = backup.getPath();
		}
		return backupPath;
	}

	/**
	 * A failed marker write is only printed. The lexicon's edited flag still records the edit.
	 */
	private static void writeEditedMarker(File liftFile) {
		try {
			File marker = getEditedMarkerFile(liftFile);
			if (!marker.isFile()) {
				Files.write(marker.toPath(), new byte[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File getEditedMarkerFile(File liftFile) {
		return new File(liftFile.getPath() + EDITED_MARKER_SUFFIX);
	}

	private static File getLiftFile(Lexicon lexicon) {
		return new File(DabFileManager.getFullLexiconDbFilename(lexicon));
	}

	public static boolean canAddLanguages(Lexicon lexicon, String programName) {
		return canEdit(lexicon) && LexiconSourceManager.getSourceStatus(
				lexicon, programName) == LexiconSourceManager.SourceStatus.CREATED_IN_BUILDER;
	}

	public static WritingSystem addGlossLanguage(Lexicon lexicon, String code, String name) {
		WritingSystem ws = null;
		// An existing code returns null, so no duplicate writing system is added. A blank name
		// falls back to the code.
		if (StringUtils.isNotBlank(code)
				&& lexicon.getWritingSystem(code.trim()) == null) {
			ws = lexicon.addOrGetWritingSystem(code.trim(), WritingSystemType.GLOSS);
			ws.getNames().addOrModify(Translations.DEFAULT,
					StringUtils.isNotBlank(name) ? name.trim() : code.trim());
			ws.getFeatures().addOrModify("generated-alphabet", true);
			DefaultStyles.addDefaultStylesForWritingSystems(lexicon);
			lexicon.setModified(true);
		}
		return ws;
	}

	/** Whether a gloss language can be removed; at least one other gloss language must remain. */
	public static boolean canRemoveLanguage(Lexicon lexicon, WritingSystem ws,
			String programName) {
		// Only a gloss-only language in a builder-created lexicon can be removed, and another
		// gloss language must remain.
		boolean remove = false;
		if (ws != null && ws.isGloss() && !ws.isVernacular()
				&& canAddLanguages(lexicon, programName)) {
			for (WritingSystem other : lexicon.getWritingSystems()) {
				if (other != ws && other.isGloss()) {
					remove = true;
					break;
				}
			}
		}
		return remove;
	}

	public static int countEntriesWithLanguage(Lexicon lexicon, String code) {
		File db = new File(DabFileManager.getFullLexiconDbFilename(lexicon));
		return LiftDocument.countEntriesWithLanguage(db, code);
	}

	public static void removeGlossLanguage(Lexicon lexicon, WritingSystem ws) {
		Index index = lexicon.getIndexes().getIndex(ws);
		if (index != null) {
			lexicon.getIndexes().remove(index);
		}
		DefaultStyles.removeStylesForWritingSystem(lexicon, ws);
		lexicon.getWritingSystems().removeWritingSystem(ws.getCode());
		lexicon.initialiseSummaryGlossWritingSystem();
		lexicon.setModified(true);
	}

	/** Gets the writing system used for summary glosses, or the first gloss writing system. */
	private WritingSystem getSummaryGlossWritingSystem() {
		WritingSystem ws = mLexicon.getFirstSummaryGlossWritingSystem();
		if (ws == null) {
			ws = mLexicon.getWritingSystems().getFirstGlossWritingSystem();
		}
		return ws;
	}

	private static boolean isVernacularText(LiftTextKind kind) {
		return kind == LiftTextKind.LEXICAL_UNIT || kind == LiftTextKind.CITATION
				|| kind == LiftTextKind.EXAMPLE || kind == LiftTextKind.VARIANT
				|| kind == LiftTextKind.PRONUNCIATION;
	}

	private static String getCode(WritingSystem ws) {
		return ws != null ? ws.getCode() : "";
	}
}
