/*
 * Loads dictionary lexicons for the app builder from LIFT, FLEx XHTML, FieldWorks project
 * (.fwdata, .fwbackup, .fwbackup.zip) and Toolbox sources. It also sets up the fonts and imported
 * CSS styles for them. FieldWorks and Toolbox sources are first converted into LIFT files in
 * temporary folders. loadLexicon then parses the file into the Lexicon and adds LDML writing
 * system data, default styles and fonts. Toolbox imports save their options in a properties file
 * in the lexicon data folder, so a later update can convert the source again. Updates and
 * FieldWorks replacements keep the previous state and reload it if the new load fails; failures
 * show up as a false result, usually with a message left in mErrorMessage.
 */
package org.renvaren.app.builder.dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.ldml.Ldml;
import org.renvaren.app.lib.common.ldml.LdmlParser;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.dictionary.config.DefaultFeatures;
import org.renvaren.app.lib.dictionary.config.DefaultStyles;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.flex.FlexParser;
import org.renvaren.app.lib.dictionary.parser.lift.LiftDocument;
import org.renvaren.app.lib.dictionary.parser.lift.LiftParser;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportField;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMarkerGuesser;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMediaImporter;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxToLiftConverter;
import org.renvaren.app.lib.dictionary.parser.xhtml.XhtmlParser;
import org.renvaren.app.lib.dictionary.parser.xhtml.XhtmlReversalParser;
import org.renvaren.app.lib.dictionary.writer.LiftWriter;

/**
 * Static members deal with fonts, paths and source checks and keep no error state. Instance
 * methods record failures in mErrorMessage, so a caller reads getErrorMessage from the same
 * instance after a false result.
 */
public class DabFileManager extends FileManager {
    private static final String FOLDER_LIFT = "lift";
    private static final String FOLDER_NEW_LEXICON = "new-lexicon";
    private static final String DEFAULT_NEW_LEXICON_NAME = "lexicon";
    private static final String FOLDER_WS = "WritingSystems";
	/**
	 * Stored as <dataDir>/lexicon/toolbox-import.properties by getToolboxImportSettingsFile; its
	 * presence alone makes isToolboxSource return true.
	 */
	private static final String TOOLBOX_IMPORT_SETTINGS_FILENAME = "toolbox-import.properties";
	/**
	 * Family name given to the DejaVu Sans Condensed group in a new lexicon; addFontIfNone reuses
	 * it as the copy source when no similar language has a font.
	 */
	private static final String DEFAULT_FONT_FAMILY = "font1";
	
	/**
	 * Passed as isNewApp by convertAndLoadToolboxLexicon and loadNewLexicon; when true,
	 * loadLexicon applies LDML writing system data and does not call addFontsForLanguages.
	 */
	public static boolean NEW_APP = true;
	
    /**
     * Holds the last failure text; successful calls never clear it, so it only has meaning right
     * after a false result.
     */
    private String mErrorMessage;
 
	/**
	 * Builds an empty lexicon with new-app features and interface translations from the settings
	 * strings file. It registers DejaVu Sans Condensed under family font1, so languages added
	 * later can copy its definitions instead of loading new font files.
	 */
	public static Lexicon createNewLexicon(Settings settings) {
		Lexicon lexicon = new Lexicon();
		DefaultFeatures.addNewAppFeatures(lexicon.getConfig());
		initAppInterfaceTranslations(lexicon, settings);
		
		FontGroup fontGroup = settings.getFontGroups().getFromDisplayName("DejaVu Sans Condensed");
		FontFileManager ffMgr = new FontFileManager(lexicon, settings);
		ffMgr.addKnownFontGroup(lexicon.getConfig().getFonts(), fontGroup, DEFAULT_FONT_FAMILY);
		
		return lexicon;
	}

	/**
	 * Font files are copied into the data folder only when addFontIfNone actually added
	 * definitions for this writing system.
	 */
	public static void addFontForNewLanguage(Lexicon lexicon, Settings settings, WritingSystem ws) {
		if (addFontIfNone(lexicon, settings, ws)) {
			FontFileManager ffMgr = new FontFileManager(lexicon, settings);
			ffMgr.copyFontFilesIntoDataFolder(lexicon.getConfig().getFonts());
		}
	}

	/**
	 * Audio writing systems are skipped, and font files are copied once after all additions rather
	 * than once per language. With settings null, as loadLexicon passes, only copies of existing
	 * font definitions can be made, because the settings branch of addFontIfNone is skipped.
	 */
	public static boolean addFontsForLanguages(Lexicon lexicon, Settings settings) {
		boolean result = false;
		for (WritingSystem ws : lexicon.getWritingSystems()) {
			if (!ws.isAudio() && addFontIfNone(lexicon, settings, ws)) {
				result = true;
			}
		}
		if (result) {
			FontFileManager ffMgr = new FontFileManager(lexicon, settings);
			ffMgr.copyFontFilesIntoDataFolder(lexicon.getConfig().getFonts());
		}
		return result;
	}

	/**
	 * Source order for a missing family: a similar language's font, then font1, then the settings
	 * default group. Writing systems that use the system font, or whose family already has fonts,
	 * are left alone. Returns whether the family gained any font definitions.
	 */
	private static boolean addFontIfNone(Lexicon lexicon, Settings settings, WritingSystem ws) {
		Fonts fonts = lexicon.getConfig().getFonts();
		String family = ws.getFontFamily();
		boolean result = false;
		if (!ws.usesSystemFont() && !fonts.hasFont(family)) {
			String sourceFamily = getSimilarLanguageFontFamily(lexicon, ws); // get font of matching gloss or vernacular if available
			// Example: a new gloss language with no similar gloss font, in a lexicon that still
			// has font1, gets copies of every font1 definition under its own family name.
			if (sourceFamily == null && fonts.hasFont(DEFAULT_FONT_FAMILY)) {
				// reuse default font for all app-data fonts
				sourceFamily = DEFAULT_FONT_FAMILY;
			}
			if (sourceFamily != null) {
				// Do a shallow copy to copy font definitions without loading any font files
				for (Font font : new ArrayList<>(fonts)) { // use ArrayList copy to avoid ConcurrentModificationException
					if (sourceFamily.equals(font.getFamily())) {
						// Create a shallow copy of the font and change the family
						Font copy = new Font(font);
						copy.setFamily(family);
						fonts.add(copy);
						result = true;
					}
				}
			} else if (settings != null) {
				// No font to copy from yet, so add the default font group from settings
				FontGroup group = settings.getFontGroups().getFromDisplayName("DejaVu Sans Condensed");
				FontFileManager ffMgr = new FontFileManager(lexicon, settings);
				ffMgr.addKnownFontGroup(fonts, group, family);
				result = fonts.hasFont(family); // true if the font group was added
			}
		}
		return result;
	}

	/**
	 * A writing system counts as gloss only when it is gloss and not vernacular, so mixed ones
	 * group with vernaculars. Returns the family of the first other non-audio writing system of
	 * the same group whose family already has fonts, or null. Example: adding gloss "fr" takes the
	 * family of an existing gloss "en" that has fonts.
	 */
	private static String getSimilarLanguageFontFamily(Lexicon lexicon, WritingSystem ws) {
		String result = null;
		Fonts fonts = lexicon.getConfig().getFonts();
		boolean isGloss = ws.isGloss() && !ws.isVernacular();
		for (WritingSystem other : lexicon.getWritingSystems()) {
			boolean isOtherGloss = other.isGloss() && !other.isVernacular();
			if (other != ws && !other.isAudio() && (isOtherGloss == isGloss)
			 	&& fonts.hasFont(other.getFontFamily())) {
			 	result = other.getFontFamily();
			 	break;
			}
		}
		return result;
	}

	/**
	 * Loads the app strings file into the lexicon's translation mappings, then initialises
	 * interface languages using the language currently selected in the builder settings.
	 */
	private static void initAppInterfaceTranslations(Lexicon lexicon, Settings settings) {
		TranslationMappings mappings = lexicon.getAppConfig().getTranslationMappings();
		loadLocalisationStrings(mappings, settings.getAppStringsFilename());
		String currentLang = settings.getTranslationMappings().getLanguage();
		lexicon.getAppConfig().initInterfaceLanguagesFromTranslationMappings(currentLang);
	}
	
    /**
     * Loads as an existing app: no LDML data is applied, and fonts are only copied from
     * definitions the lexicon already has.
     */
    public boolean loadLexicon(Lexicon lexicon) {
		return loadLexicon(lexicon, false);
	}

	/**
	 * The LIFT file is named after the source in the temp LIFT folder, e.g. source words.txt
	 * becomes words.lift. Media go to temp audio and pictures folders. Entries and writing systems
	 * are cleared so the load builds writing systems from the converted file alone. An IOException
	 * leaves its message and a false result.
	 */
	public boolean convertAndLoadToolboxLexicon(Lexicon lexicon, String sourceFilename, ToolboxImportOptions options) {
		boolean result = false;
		try {
			String filename = FileUtils.filenameWithoutExt(FileUtils.filenameWithoutPath(sourceFilename)) + ".lift";
			String liftFilename = FileUtils.fileSep(getTempLiftDir(), filename);
			convertToolboxSource(sourceFilename, options, liftFilename, new File(FileUtils.fileSep(getTempLiftDir(), "audio")), new File(FileUtils.fileSep(getTempLiftDir(), "pictures")));
			lexicon.setLexiconDb(liftFilename);
			lexicon.setLexiconSourcePath(sourceFilename);
			lexicon.setToolboxImportOptions(options);
			lexicon.clearEntriesAndWritingSystems();
			result = loadLexicon(lexicon, NEW_APP);
			if (result) {
				setToolboxWritingSystemNames(lexicon, options, new HashSet<>()); // an empty HashSet indicates that all writing system names should be set
				hideUnidentifiedToolboxCustomFields(lexicon, options, new HashSet<>()); // previously known fields to keep shown
			}
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
		}
		return result;
	}

	/**
	 * Options come from the saved settings file when it exists, otherwise from those held by the
	 * lexicon; a read error is recorded and gives false.
	 */
	public boolean updateToolboxLexicon(Lexicon lexicon) {
		boolean result = false;
		try {
			result = updateToolboxLexicon(lexicon, readToolboxImportOptions(lexicon));
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
		}
		return result;
	}

	/**
	 * Reconverts the Toolbox source over the current LIFT file while keeping a .previous copy in
	 * the temp folder for recovery. Media are copied straight into the data folder, unlike the
	 * first import. Null options set a message and change nothing.
	 */
	public boolean updateToolboxLexicon(Lexicon lexicon, ToolboxImportOptions options) {
		boolean result = false;
		try {
			if (options != null) {
				String liftFilename = getFullLexiconDbFilename(lexicon);
				String tempDir = getTempLiftDir();
				// The temp LIFT folder may not exist yet in this session, and the converter writes
				// into it.
				new File(tempDir).mkdirs();
				String convertedFilename = FileUtils.fileSep(tempDir, FileUtils.filenameWithoutPath(liftFilename));
				String previousFilename = convertedFilename + ".previous";
				convertToolboxSource(lexicon.getLexiconSourcePath(), options, convertedFilename, new File(FileUtils.fileSep(lexicon.getDataDir(), "audio")), new File(FileUtils.fileSep(lexicon.getDataDir(), "pictures")));
				// Writing system codes and custom fields that exist before the reload are captured
				// first. This keeps their names unchanged and their fields shown after the new
				// import.
				Set<String> existingCodes = getWritingSystemCodes(lexicon);
				Set<String> existingCustomFields = getExistingCustomFields(lexicon, options);
				// The backup must be made before the converted file overwrites the live one,
				// otherwise a failed parse could not be undone.
				FileUtils.copy(liftFilename, previousFilename);
				FileUtils.copy(convertedFilename, liftFilename);
				lexicon.clearEntries();
				result = loadLexicon(lexicon, false);
				if (result) {
					setToolboxWritingSystemNames(lexicon, options, existingCodes);
					hideUnidentifiedToolboxCustomFields(lexicon, options, existingCustomFields);
					// Options are only stored and written after a successful load, so a failed
					// update keeps the earlier settings file.
					lexicon.setToolboxImportOptions(options);
					writeToolboxImportOptions(lexicon);
				} else {
					// The restore reload can overwrite mErrorMessage, so the message from the
					// failed parse is saved and put back afterwards.
					String error = mErrorMessage;
					FileUtils.copy(previousFilename, liftFilename);
					lexicon.clearEntries();
					loadLexicon(lexicon, false);
					mErrorMessage = error;
				}
				// The .previous copy is removed whether the update succeeded or was rolled back.
				new File(previousFilename).delete();
			} else {
				mErrorMessage = "Toolbox import settings are not available.";
			}
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
		}
		return result;
	}

	/**
	 * True if either the saved settings file exists or the lexicon still holds import options from
	 * this session.
	 */
	public static boolean isToolboxSource(Lexicon lexicon) {
		return getToolboxImportSettingsFile(lexicon).isFile() || lexicon.hasToolboxImportOptions();
	}

	/**
	 * Only a source path ending in fwdata (any case) counts; FieldWorks backup files do not match
	 * here.
	 */
	public static boolean isFwDataSource(Lexicon lexicon) {
		return lexicon.hasLexiconSourcePath() && StringUtils.getFilenameExt(lexicon.getLexiconSourcePath()).equalsIgnoreCase("fwdata");
	}

	/**
	 * Writes charset, vernacular code and name, the source file's MD5 and indexed gloss and marker
	 * entries. Does nothing when the lexicon has no options; the parent folder is created first
	 * because the lexicon subfolder may not exist yet.
	 */
	public void writeToolboxImportOptions(Lexicon lexicon) throws IOException {
		ToolboxImportOptions options = lexicon.getToolboxImportOptions();
		if (options != null) {
			Properties properties = new Properties();
			properties.setProperty("charset", options.getCharset().name());
			properties.setProperty("vernacular.code", options.getVernacularLanguageCode());
			properties.setProperty("vernacular.name", options.getVernacularLanguageName());
			properties.setProperty("source.checksum", StringUtils.nullToEmpty(FileUtils.generateMD5ChecksumForFile(lexicon.getLexiconSourcePath())));
			writeGlossLanguages(properties, options);
			writeMarkerMappings(properties, options);
			File settingsFile = getToolboxImportSettingsFile(lexicon);
			File parent = settingsFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try (OutputStream output = new FileOutputStream(settingsFile)) {
				properties.store(output, "Toolbox import settings");
			}
		}
	}

	/**
	 * The settings file takes priority over options held in memory; if neither exists the result
	 * is null, which updateToolboxLexicon turns into an error message.
	 */
	public ToolboxImportOptions readToolboxImportOptions(Lexicon lexicon) throws IOException {
		ToolboxImportOptions result = lexicon.getToolboxImportOptions();
		File settingsFile = getToolboxImportSettingsFile(lexicon);
		if (settingsFile.isFile()) {
			Properties properties = new Properties();
			try (InputStream input = new FileInputStream(settingsFile)) {
				properties.load(input);
			}
			result = createToolboxImportOptions(properties);
		}
		return result;
	}

	/**
	 * Returns the source checksum saved at the last write, or an empty string when the file is
	 * missing, has no such key or cannot be read.
	 */
	public static String getToolboxSourceChecksum(Lexicon lexicon) {
		String result = "";
		File settingsFile = getToolboxImportSettingsFile(lexicon);
		if (settingsFile.isFile()) {
			Properties properties = new Properties();
			try (InputStream input = new FileInputStream(settingsFile)) {
				properties.load(input);
				result = properties.getProperty("source.checksum", "");
			} catch (IOException e) {
				result = "";
			}
		}
		return result;
	}

	/**
	 * The same options drive both the LIFT conversion and the media copy, so marker mappings apply
	 * to both the same way.
	 */
	private void convertToolboxSource(String sourceFilename, ToolboxImportOptions options, String liftFilename, File audioFolder, File picturesFolder) throws IOException {
		ToolboxToLiftConverter converter = new ToolboxToLiftConverter();
		FileUtils.writeToFile(converter.convert(new File(sourceFilename), options), liftFilename);
		ToolboxMediaImporter mediaImporter = new ToolboxMediaImporter();
		mediaImporter.copyMedia(new File(sourceFilename), options, audioFolder, picturesFolder);
	}

	/**
	 * Entries are numbered in the map's iteration order, e.g. two languages give gloss.0.code,
	 * gloss.0.name, gloss.1.code, gloss.1.name and gloss.count=2.
	 */
	private void writeGlossLanguages(Properties properties, ToolboxImportOptions options) {
		int index = 0;
		for (Map.Entry<String, String> language : options.getGlossLanguages().entrySet()) {
			properties.setProperty("gloss." + index + ".code", language.getKey());
			properties.setProperty("gloss." + index + ".name", language.getValue());
			index++;
		}
		properties.setProperty("gloss.count", String.valueOf(index));
	}

	/**
	 * Each marker gets name, field (the enum constant name) and language keys under its index,
	 * with marker.count holding the total; createToolboxImportOptions reads them back in the same
	 * layout.
	 */
	private void writeMarkerMappings(Properties properties, ToolboxImportOptions options) {
		int index = 0;
		for (Map.Entry<String, ToolboxImportField> mapping : options.getMarkerFields().entrySet()) {
			properties.setProperty("marker." + index + ".name", mapping.getKey());
			properties.setProperty("marker." + index + ".field", mapping.getValue().name());
			properties.setProperty("marker." + index + ".language", options.getMarkerGlossLanguage(mapping.getKey()));
			index++;
		}
		properties.setProperty("marker.count", String.valueOf(index));
	}

	/**
	 * Rebuilds options from the layout written above. A blank or unsupported charset leaves the
	 * default of new options, gloss entries with blank codes are dropped, and a missing count is
	 * read with default 0.
	 */
	private ToolboxImportOptions createToolboxImportOptions(Properties properties) {
		ToolboxImportOptions options = new ToolboxImportOptions();
		String charset = properties.getProperty("charset", "");
		if (StringUtils.isNotBlank(charset) && Charset.isSupported(charset)) {
			options.setCharset(Charset.forName(charset));
		}
		options.setVernacularLanguageCode(properties.getProperty("vernacular.code", ""));
		options.setVernacularLanguageName(properties.getProperty("vernacular.name", ""));
		Map<String, String> glossLanguages = new LinkedHashMap<>();
		int glossCount = StringUtils.parseToInt(properties.getProperty("gloss.count"), 0);
		for (int index = 0; index < glossCount; index++) {
			String code = properties.getProperty("gloss." + index + ".code", "");
			if (StringUtils.isNotBlank(code)) {
				glossLanguages.put(code, properties.getProperty("gloss." + index + ".name", ""));
			}
		}
		options.setGlossLanguages(glossLanguages);
		// Starting from an empty marker map makes the result hold only the mappings stored in the
		// file.
		options.clearMarkerFields();
		int markerCount = StringUtils.parseToInt(properties.getProperty("marker.count"), 0);
		for (int index = 0; index < markerCount; index++) {
			String name = properties.getProperty("marker." + index + ".name", "");
			String field = properties.getProperty("marker." + index + ".field", "");
			try {
				if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(field)) {
					// ToolboxImportField.valueOf throws IllegalArgumentException for a name that
					// is not an enum constant, which the catch below turns into skipping that one
					// mapping.
					options.setMarkerField(name, ToolboxImportField.valueOf(field), properties.getProperty("marker." + index + ".language", ""));
				}
			} catch (IllegalArgumentException e) {
				// Ignore malformed marker mappings
			}
		}
		return options;
	}

	private static File getToolboxImportSettingsFile(Lexicon lexicon) {
	return new File(FileUtils.fileSep(lexicon.getDataDir(), "lexicon", TOOLBOX_IMPORT_SETTINGS_FILENAME));
	}

	/**
	 * Sets default names from the import options; an empty keepCodes set renames every matching
	 * writing system, while codes in the set keep their current names.
	 */
	private void setToolboxWritingSystemNames(Lexicon lexicon, ToolboxImportOptions options, Set<String> keepCodes) {
		WritingSystem vernacular = lexicon.getWritingSystem(options.getVernacularLanguageCode());
		if (vernacular != null && !keepCodes.contains(vernacular.getCode())) {
			vernacular.getNames().addOrModify(Translations.DEFAULT, options.getVernacularLanguageName());
		}
		for (Map.Entry<String, String> glossLanguage : options.getGlossLanguages().entrySet()) {
			WritingSystem gloss = lexicon.getWritingSystem(glossLanguage.getKey());
			if (gloss != null && !keepCodes.contains(gloss.getCode())) {
				gloss.getNames().addOrModify(Translations.DEFAULT, glossLanguage.getValue());
			}
		}
	}

	private Set<String> getWritingSystemCodes(Lexicon lexicon) {
		Set<String> result = new HashSet<>();
		for (WritingSystem ws : lexicon.getWritingSystems()) {
			result.add(ws.getCode());
		}
		return result;
	}

	/**
	 * Collects markers that already have a custom field config, so
	 * hideUnidentifiedToolboxCustomFields leaves their visibility as it is.
	 */
	private Set<String> getExistingCustomFields(Lexicon lexicon, ToolboxImportOptions options) {
		Set<String> result = new HashSet<>();
		for (String marker : options.getMarkerFields().keySet()) {
			if (lexicon.getConfig().getFieldConfigList().get(FieldType.CUSTOM_FIELD, marker) != null) {
				result.add(marker);
			}
		}
		return result;
	}

	/**
	 * Hides a custom field only when its marker maps to CUSTOM, the marker guesser has no
	 * suggestion for it and it is not in keepFields.
	 */
	private void hideUnidentifiedToolboxCustomFields(Lexicon lexicon, ToolboxImportOptions options, Set<String> keepFields) {
		for (Map.Entry<String, ToolboxImportField> marker : options.getMarkerFields().entrySet()) {
			boolean isUnidentifiedCustomField = marker.getValue() == ToolboxImportField.CUSTOM && ToolboxMarkerGuesser.getSuggestedField(marker.getKey()) == null && !keepFields.contains(marker.getKey());
			if (isUnidentifiedCustomField) {
				FieldConfig field = lexicon.getConfig().getFieldConfigList().get(FieldType.CUSTOM_FIELD, marker.getKey());
				if (field != null) {
					field.setShown(false);
				}
			}
		}
	}

	/**
	 * The file name is the vernacular code when it holds only letters, digits and hyphens, e.g.
	 * "abc-x" gives abc-x.lift and "my lang" gives lexicon.lift. Writing systems are added after
	 * clearing and before loading, each marked for a generated alphabet.
	 */
	public boolean loadNewLexicon(Lexicon lexicon, String producer, String vernacularCode, String vernacularName, Map<String, String> glossLanguages) {
		String name = vernacularCode.matches("[A-Za-z0-9-]+") ? vernacularCode : DEFAULT_NEW_LEXICON_NAME;
		String liftFilename = FileUtils.fileSep(getNewLexiconDir(), name + "." + SourceType.LIFT.getText());
		FileUtils.writeToFile(LiftDocument.createEmptyLiftText(producer), liftFilename);
		lexicon.setLexiconDb(liftFilename);
		lexicon.clearEntriesAndWritingSystems();
		WritingSystem vernacular = lexicon.addOrGetWritingSystem(vernacularCode, WritingSystemType.VERNACULAR);
		vernacular.getNames().addOrModify(Translations.DEFAULT, vernacularName);
		vernacular.getFeatures().addOrModify("generated-alphabet", true);
		for (Map.Entry<String, String> glossLanguage : glossLanguages.entrySet()) {
			WritingSystem gloss = lexicon.addOrGetWritingSystem(glossLanguage.getKey(), WritingSystemType.GLOSS);
			gloss.getNames().addOrModify(Translations.DEFAULT, glossLanguage.getValue());
			gloss.getFeatures().addOrModify("generated-alphabet", true);
		}
		// Short-circuits to false without parsing when the empty LIFT file was not written.
		return FileUtils.fileExists(liftFilename) && loadLexicon(lexicon, NEW_APP);
	}

	/**
	 * A separator is added to the folder path so a sibling folder such as new-lexicon2 does not
	 * count as inside the new-lexicon folder.
	 */
	public static boolean isNewLexiconFile(String filename) {
		String dir = new File(getNewLexiconDir()).getAbsolutePath();
		return StringUtils.isNotBlank(filename) && new File(filename).getAbsolutePath().startsWith(dir + File.separator);
	}

	private static String getNewLexiconDir() {
		return FileUtils.fileSep(getTempAppBuilderDir(), FOLDER_NEW_LEXICON);
	}

	/**
	 * FieldWorks data and backup files are routed to conversion, which calls back into this method
	 * with the converted .lift file. Other files are parsed only if they exist, so a missing file
	 * gives false.
	 */
	public boolean loadLexicon(Lexicon lexicon, boolean isNewApp) {
		if (StringUtils.getFilenameExt(lexicon.getLexiconDb()).equalsIgnoreCase("fwdata")
		 || isFieldWorksBackupFile(lexicon.getLexiconDb())) {
			return convertAndLoadFwDataLexicon(lexicon, isNewApp);
		}
		boolean success = false;
		String lexiconFilename = getFullLexiconDbFilename(lexicon);
		if (FileUtils.fileExists(lexiconFilename)) {
			success = loadLexiconFromFile(lexicon, isNewApp, lexiconFilename);
		}
		if (success) {
			if (isNewApp) {
				// New apps take writing system settings from LDML files, then every load adds
				// default styles. Only existing apps get fonts for languages, and with no settings
				// these can only be copies of existing definitions.
				initWritingSystemsFromLdml(lexicon);
			}
			DefaultStyles.addDefaultStylesForWritingSystems(lexicon);
			if (!isNewApp) {
				addFontsForLanguages(lexicon, null);
			}
		}
		// Runs whatever the main load's result, using the source type the lexicon now holds, and
		// parses each reversal file named by a writing system.
		if (lexicon.getSourceType() == SourceType.FLEX_XHTML) {
			for (WritingSystem ws : lexicon.getWritingSystems()) {
				if (ws.hasReversalFilename()) {
					String reversalFilename = getFullReversalIndexFilename(lexicon, ws);
					parseReversalFile(lexicon, reversalFilename);
				}
			}
		}
		return success;
	}

	/**
	 * Saves the current database, source path, checksum and Toolbox options, then loads the
	 * project as a fresh source. For a FieldWorks file the load points lexiconDb at the converted
	 * LIFT, which is copied into the data folder's lexicon subfolder. On failure the saved state
	 * is restored and reloaded.
	 */
	public boolean replaceWithFieldWorksProject(Lexicon lexicon, File projectFile) {
		String originalDb = lexicon.getLexiconDb();
		String originalSourcePath = lexicon.getLexiconSourcePath();
		String originalSourceChecksum = lexicon.getLexiconSourceChecksum();
		ToolboxImportOptions originalToolboxOptions = lexicon.getToolboxImportOptions();
		lexicon.clearEntriesAndWritingSystems();
		lexicon.setLexiconDb(projectFile.getPath());
		lexicon.setLexiconSourcePath("");
		lexicon.setLexiconSourceChecksum("");
		lexicon.setToolboxImportOptions(null);
		boolean result = loadLexicon(lexicon, false);
		if (result && lexicon.hasDataDir()) {
			// Copy the converted lexicon into the app's data folder
			String convertedFilename = lexicon.getLexiconDb();
			String storedFilename = FileManager.copyFileIntoAppDataDir(convertedFilename, lexicon.getDataDir(), "lexicon");
			lexicon.setLexiconDb(storedFilename);
		} else if (!result) {
			String errorMessage = mErrorMessage;
			lexicon.clearEntriesAndWritingSystems();
			lexicon.setLexiconDb(originalDb);
			lexicon.setLexiconSourcePath(originalSourcePath);
			lexicon.setLexiconSourceChecksum(originalSourceChecksum);
			lexicon.setToolboxImportOptions(originalToolboxOptions);
			loadLexicon(lexicon, false);
			// The reload of the old lexicon may replace the message, so the one from the failed
			// project load is put back.
			mErrorMessage = errorMessage;
		}
		if (result) {
			lexicon.setModified(true);
		}
		return result;
	}

	/**
	 * The converted LIFT goes into the new-lexicon folder. For backups the .fwbackup or
	 * .fwbackup.zip suffix is removed first, e.g. Project.fwbackup.zip gives base name Project.
	 */
	private boolean convertAndLoadFwDataLexicon(Lexicon lexicon, boolean isNewApp) {
		boolean result = false;
		String sourceFilename = lexicon.getLexiconDb();
		String sourceBaseName = FileUtils.filenameWithoutPath(sourceFilename);
		if (isFieldWorksBackupFile(sourceFilename)) {
			String backupExt = sourceBaseName.toLowerCase().endsWith(".fwbackup.zip") ? ".fwbackup.zip" : ".fwbackup";
			sourceBaseName = sourceBaseName.substring(0, sourceBaseName.length() - backupExt.length());
		}
		String convertedFilename = FileUtils.fileSep(getNewLexiconDir(),
				FileUtils.filenameWithoutExt(sourceBaseName) + ".lift");
		File extractedDataFile = null;
		try {
			FileUtils.makeDirectories(getNewLexiconDir());
			// Clearing and forcing LIFT type lets FlexParser fill an empty lexicon; it is cleared
			// again after writing so the reload starts from the LIFT file alone.
			lexicon.clearEntriesAndWritingSystems();
			lexicon.setSourceType(SourceType.LIFT);
			File dataFile = new File(sourceFilename);
			if (isFieldWorksBackupFile(sourceFilename)) {
				extractedDataFile = FieldWorksBackupImporter.extractDataFile(dataFile);
				dataFile = extractedDataFile;
			}
			new FlexParser().parse(dataFile, lexicon);
			LiftWriter writer = new LiftWriter();
			writer.setLexicon(lexicon);
			// Keeps the FieldWorks GUIDs in the written LIFT.
			writer.setUseFieldWorksGuids(true);
			Files.write(new File(convertedFilename).toPath(),
					writer.getLiftXmlForAllEntries().getBytes(StandardCharsets.UTF_8));
			lexicon.clearEntriesAndWritingSystems();
			lexicon.setLexiconDb(convertedFilename);
			// The converted file ends in .lift, so this call takes the plain file-loading path
			// instead of converting again.
			result = loadLexicon(lexicon, isNewApp);
			if (result) {
				// Source path and checksum are set only after a successful reload; they keep the
				// original FieldWorks file, not the converted LIFT.
				lexicon.setLexiconSourcePath(sourceFilename);
				lexicon.setLexiconSourceChecksum(FileUtils.generateMD5ChecksumForFile(sourceFilename));
			}
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
		} finally {
			// Runs on every exit; extractedDataFile stays null unless a backup was extracted.
			FieldWorksBackupImporter.deleteTemporaryProject(extractedDataFile);
		}
		return result;
	}

	/**
	 * A null name is treated as empty and gives false; the check ignores case.
	 */
	public static boolean isFieldWorksBackupFile(String filename) {
		String lowerCaseFilename = filename != null ? filename.toLowerCase() : "";
		return lowerCaseFilename.endsWith(".fwbackup") || lowerCaseFilename.endsWith(".fwbackup.zip");
	}

	/**
	 * Picks the XHTML parser for FLEx XHTML files and the LIFT parser for everything else. It
	 * parses a find-and-replace copy written into the temp LIFT folder, after dropping any UTF-8
	 * BOM. An IOException prints a stack trace and gives false without setting mErrorMessage.
	 */
	private boolean loadLexiconFromFile(Lexicon lexicon, boolean isNewApp, String lexiconFilename) {
		boolean success;
		SourceType sourceType = SourceType.getFromFilename(lexiconFilename);
		XmlParser parser;
		switch (sourceType) {
		case FLEX_XHTML:
			XhtmlParser xhtmlParser = new XhtmlParser();
			xhtmlParser.setLexicon(lexicon);
			parser = xhtmlParser;
			break;
		default:
			LiftParser liftParser = new LiftParser();
			liftParser.setLexicon(lexicon);
			liftParser.setIsNewApp(isNewApp);
			parser = liftParser;
		}
		lexicon.setSourceType(sourceType);
		lexicon.setIsAppBuilder(true);
		try {
			String destDir = getTempLiftDir();
			String replFilename = FileManager.findAndReplaceChanges(lexiconFilename, destDir, lexicon, null, null);
			InputStream is = new FileInputStream(replFilename);
			InputStream isWithoutBom = FileUtils.checkForUtf8BOMAndDiscardIfAny(is);
			try {
				parser.setInputStream(isWithoutBom);
				success = parser.parse();
				if (!success) {
					mErrorMessage = getString("Message_Error_Parsing_LIFT_File") + "\n" + parser.getErrorMessage();
					System.out.println(mErrorMessage);
				}
			} finally {
				isWithoutBom.close();
				is.close();
			}
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		}
		if (success) {
			// CSS is imported only once: if any styles of the imported category exist, the
			// stylesheets are not read again on later loads.
			if (sourceType == SourceType.FLEX_XHTML) {
				boolean isCssAlreadyImported = lexicon.getConfig().getStyles().hasStylesForCategory("imported");
				if (!isCssAlreadyImported) {
			        FileInfoList stylesheets = findStylesheetsForXhtmlLexicon(lexiconFilename);
			        String lexiconFileDir = FileUtils.filePath(lexiconFilename);
			        parseStyleSheetsForImportedStyles(lexicon, lexiconFileDir, stylesheets);
				}
			}
		}
		return success;
	}

	/**
	 * Replaces all imported styles: removes old ones, restores XHTML defaults and reads each
	 * stylesheet found in sourceDir by its bare file name. Post-processing runs only when at least
	 * one non-blank stylesheet was read.
	 */
	public void parseStyleSheetsForImportedStyles(Lexicon lexicon, String sourceDir, FileInfoList stylesheets) {
		boolean cssFound = false;
		removeImportedStyles(lexicon);
		DefaultStyles.addDefaultStyles(lexicon.getConfig(), SourceType.FLEX_XHTML);
		lexicon.setStyleSheets(stylesheets);
		for (FileInfo stylesheet : stylesheets) {
			String cssFilename = FileUtils.fileSep(sourceDir, stylesheet.getFilenameWithoutPath());
			if (FileUtils.fileExists(cssFilename)) { 
				String css = FileUtils.readFileToString(cssFilename);
				if (StringUtils.isNotBlank(css)) {
					readStylesFromCss(css, lexicon.getConfig().getStyles());
					cssFound = true;
				}
			}
		}
		if (cssFound) {
			// Font sizes are turned into percentages before other used styles are added, since
			// those new styles carry no declarations.
			applyFontSizeHandling(lexicon.getConfig().getStyles());
			processWritingSystemStyles(lexicon);
			addOtherUsedStyles(lexicon);
			DefaultStyles.addSingleEntryStyleModificationsForXhtml(lexicon.getConfig().getSingleEntryStyles());
		}
	}

	/**
	 * Scans the lexicon text for href or HREF values ending in .css in single or double quotes,
	 * URL-decodes them and keeps only local files that exist relative to the lexicon folder, each
	 * with its MD5. Example: href="my%20styles.css" becomes my styles.css.
	 */
	@NotNull
	public FileInfoList findStylesheetsForXhtmlLexicon(String lexiconFilename) {
		FileInfoList stylesheets = new FileInfoList();
		String lexiconPath = FileUtils.filePath(lexiconFilename);
		StringBuilder sb = FileUtils.readFileToStringBuilder(lexiconFilename);
		String lexiconContents = sb.toString();
		Pattern pattern = Pattern.compile("(?:href|HREF)=[\"']([^\"']*?\\.css)[\"']");
		Matcher m = pattern.matcher(lexiconContents);
		while (m.find()) {
			String filename = decodeFilename(m.group(1));
			if (StringUtils.isNotBlank(filename)) {
				boolean isLocal = FileUtils.isLocalFilename(filename);
				if (isLocal) {
					String filenameWithPath = FileUtils.fileSep(lexiconPath, filename);
					if (FileUtils.fileExists(filenameWithPath)) {
						String checksum = FileUtils.generateMD5ChecksumForFile(filenameWithPath);
						FileInfo stylesheet = stylesheets.add(filenameWithPath);
						stylesheet.setChecksum(checksum);
					}
				}
			}
		}
		return stylesheets;
	}

	/**
	 * Deletes every .css file in the data folder's lexicon subfolder, not only the ones listed in
	 * the lexicon's stylesheets.
	 */
	public void removeStyleSheetsFromDataFolder(Lexicon lexicon) {
		String lexiconDir = FileUtils.fileSep(lexicon.getDataDir(), "lexicon");
		List<String> filenames = FileUtils.getFilenameList(lexiconDir);
		if (filenames != null) {
			for (String filename : filenames) {
				String ext = FileUtils.getFilenameExt(filename);
				if (ext.equalsIgnoreCase("css")) {
					FileUtils.deleteFile(FileUtils.fileSep(lexiconDir, FileUtils.filenameWithoutPath(filename)));
				}
			}
		}
	}

	/**
	 * Copies the lexicon's stylesheets by bare file name from sourcePath; missing files are
	 * skipped, and nothing happens if the folder does not exist.
	 */
	public void copyStyleSheetsIntoDataFolder(Lexicon lexicon, String sourcePath) {
		if (FileUtils.directoryExists(sourcePath)) {
			for (FileInfo stylesheet : lexicon.getStyleSheets()) {
				String cssFilename = FileUtils.fileSep(sourcePath, FileUtils.filenameWithoutPath(stylesheet.getFilename()));
				if (FileUtils.fileExists(cssFilename)) {
					FileManager.copyFileIntoAppDataDir(cssFilename, lexicon.getDataDir(), "lexicon");
				}
			}
		}

	}
	
	/**
	 * URLDecoder also turns '+' into a space; if decoding fails the name is returned undecoded.
	 */
	private String decodeFilename(String filename) {
		String result = filename;
		try {
			if (result != null) {
				result = URLDecoder.decode(filename, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Adds an empty imported style, as a class selector, for each style name the config uses that
	 * the CSS did not define, then sorts all styles.
	 */
	private void addOtherUsedStyles(Lexicon lexicon) {
		Styles styles = lexicon.getConfig().getStyles();
		for (String styleName : lexicon.getConfig().getUsedStyleNames()) {
			String name = "." + styleName;
			if (!styles.hasStyle(name)) {
				Style style = styles.addStyle(name);
				style.setCategory("imported");
			}
		}
		// The sort puts non-class selectors such as body before class selectors, with each group
		// in name order.
		Collections.sort(styles, new CompareStyles());
	}

	/**
	 * Resolves the stored lexicon name against the data folder's lexicon subfolder via
	 * FileManager.getFullFilename.
	 */
	public static String getFullLexiconDbFilename(Lexicon lexicon) {
		return getFullFilename(lexicon.getLexiconDb(), lexicon.getDataDir(), "lexicon");
	}

	public static String getFullReversalIndexFilename(Lexicon lexicon, WritingSystem ws) {
		return getFullFilename(ws.getReversalFilename(), lexicon.getDataDir(), "lexicon");
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

	/**
	 * Reads LDML files from a WritingSystems folder next to the lexicon file. Files that fail to
	 * parse are skipped, and writing systems without a matching LDML stay unchanged.
	 */
	private void initWritingSystemsFromLdml(Lexicon lexicon){
		String lexiconFilename = getFullLexiconDbFilename(lexicon);
		String wsFolder = FileUtils.fileSep(FileUtils.filePath(lexiconFilename), FOLDER_WS);
		if (FileUtils.directoryExists(wsFolder)) {
			List<String> ldmlFiles = FileUtils.getFilenameList(wsFolder);
			if (ldmlFiles != null) {
				List<Ldml> ldmls = new ArrayList<>();
				for (String filename : ldmlFiles) {
					String ldmlFilename = FileUtils.fileSep(wsFolder, filename);
					if (FileUtils.fileExists(ldmlFilename)) {
						Ldml ldml = new Ldml();
						LdmlParser parser = new LdmlParser(ldml);
						boolean success = FileManager.parseFile(parser, ldmlFilename);
						if (success) {
							ldmls.add(ldml);
						}
					}
				}
				for (WritingSystem ws : lexicon.getWritingSystems()) {
					Ldml ldml = getLdmlForWritingSystem(ws, ldmls);
					if (ldml != null) { 
						ws.initialiseFromLdml(ldml);
					}
				}
			}
		}
	}

	/**
	 * Two passes, both ignoring case: a full locale identifier match wins over a language match.
	 * Example: code "en" picks an LDML for "en" if present, otherwise the first whose language
	 * part is "en".
	 */
	private Ldml getLdmlForWritingSystem(WritingSystem ws, List<Ldml> ldmls) {
		Ldml result = null;
		for (Ldml ldml : ldmls) {
			if (ws.getCode().equalsIgnoreCase(ldml.getIdentity().getLocaleIdentifier())) {
				result = ldml;
				break;
			}
		}
		if (result == null) {
			for (Ldml ldml : ldmls) {
				if (ws.getCode().equalsIgnoreCase(ldml.getIdentity().getLanguage())) {
					result = ldml;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Results of each parse are ignored; a failed file only leaves its message in mErrorMessage.
	 */
	public void parseReversalFiles(Lexicon lexicon, List<File> files) {
		for (File file : files) {
			String filename = file.getPath();
			parseReversalFile(lexicon, filename);
		}
	}

	/**
	 * A blank name returns false without a message. A parse failure sets mErrorMessage, while an
	 * IOException only prints a stack trace.
	 */
	private boolean parseReversalFile(Lexicon lexicon, String filename) {
		boolean success = false;
		if (StringUtils.isNotBlank(filename)) {
			XhtmlReversalParser parser = new XhtmlReversalParser();
			parser.setLexicon(lexicon);
			try {
				InputStream is = new FileInputStream(filename);
				InputStream isWithoutBom = FileUtils.checkForUtf8BOMAndDiscardIfAny(is);
				try {
					parser.setInputStream(isWithoutBom);
					parser.setFilename(filename);
					success = parser.parse();
					if (!success) {
						mErrorMessage = getString("Message_Error_Parsing_LIFT_File") + "\n" + parser.getErrorMessage();
						System.out.println(mErrorMessage);
					}
				} finally {
					isWithoutBom.close();
					is.close();
				}
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Only runs with a data folder. After copying, each writing system keeps just the bare file
	 * name, which getFullReversalIndexFilename later resolves against the data folder.
	 */
	public static void copyReversalXhtmlFilesIntoDataFolder(Lexicon lexicon) {
		if (lexicon.hasDataDir()) {
			for (WritingSystem ws : lexicon.getWritingSystems()) {
				if (FileUtils.fileExists(ws.getReversalFilename())) {
					FileManager.copyFileIntoAppDataDir(ws.getReversalFilename(), lexicon.getDataDir(), "lexicon");
					ws.setReversalFilename(FileUtils.filenameWithoutPath(ws.getReversalFilename())); // now just want filename
				}
			}
		}
	}

	/**
	 * Works in two passes. First, braces inside content:'...' values are swapped for markers so
	 * the rule pattern, which ends a block at the first closing brace, does not cut it short.
	 * Example: .a{content:'{';} becomes .a{content:'#@#';}. Second, each selector block becomes an
	 * imported style, with the markers restored.
	 */
	private void readStylesFromCss(String input, Styles styles) {
		final String REPLACE_OPEN_CURLY = "#@#";
		final String REPLACE_CLOSE_CURLY = "#\ufffd#";
		Pattern curlyReplPattern = getCurlyBracketReplacePattern();
		boolean curlyReplaced = false;
		Matcher m = curlyReplPattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			String contents = m.group(1);
			if (contents.contains("{")) {
				contents = contents.replaceAll("\\{", REPLACE_OPEN_CURLY);
				curlyReplaced = true;
			}
			if (contents.contains("}")) {
				contents = contents.replaceAll("\\}", REPLACE_CLOSE_CURLY);
				curlyReplaced = true;
			}
			// Every matched content declaration is rewritten as content:'...'; whether or not it
			// held braces, which drops any whitespace around the colon.
			String replace = "content:'" + contents + "';";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		String input2 = sb.toString();
		// The first alternative consumes comments and leaves group 1 null, so the blank check
		// below skips them; the second captures the selector and block body lazily.
		Pattern pattern = Pattern.compile("/\\*.*?\\*/\\s*|(.*?)\\s?\\{(.*?)\\}\\s*", Pattern.DOTALL);
		m = pattern.matcher(input2);
		while(m.find()) {
			if (StringUtils.isNotBlank(m.group(1))) {
				String styleName = m.group(1).trim();
				if (isIncludeCssStyle(styleName)) {
					Style style = styles.getOrAddStyle(styleName); // don't re-create default styles
					style.setCategory("imported");
					String defs = m.group(2);
					if (curlyReplaced && defs.contains(REPLACE_OPEN_CURLY)) {
						defs = defs.replaceAll(REPLACE_OPEN_CURLY, "{");
					}
					if (curlyReplaced && defs.contains(REPLACE_CLOSE_CURLY)) {
						defs = defs.replaceAll(REPLACE_CLOSE_CURLY, "}");
					}
					styles.addOrModifyDeclarations(style, defs);
					// string-set is removed from every imported style.
					style.removeDeclaration("string-set");
					String content = style.getPropertyValue("content");
					if (StringUtils.isNotBlank(content)) {
						style.addOrModifyDeclaration("white-space", "pre-wrap"); // to keep newlines in content and not display problem chars
					}
					String lineHeight = style.getPropertyValue("line-height");
					if (StringUtils.isNotBlank(lineHeight) && lineHeight.endsWith("pt")) {
						// Line heights given in points are dropped from imported styles; other
						// units are kept.
						style.removeDeclaration("line-height");
					}
				}
			}
		}
	}

	/**
	 * Removes every style in the imported category, including empty ones added by
	 * addOtherUsedStyles.
	 */
	private void removeImportedStyles(Lexicon lexicon) {
		lexicon.getConfig().getStyles().removeStylesForCategory("imported");
	}

	/**
	 * Point sizes of imported styles become percentages of the body size, rounded. Example: body
	 * 10pt and style 12pt give 12*100/10+0.5 = 120.5, stored as 120%. A size equal to the body
	 * size is removed, and non-point sizes are left alone.
	 */
	private void applyFontSizeHandling(Styles styles) {
		float bodyPt = getBodyFontSizePt(styles);
		for (Style style : styles) {
			if ("imported".equals(style.getCategory())) {
				String fontSize = style.getPropertyValue("font-size");
				if (StringUtils.isNotBlank(fontSize) && fontSize.endsWith("pt")) {
					float pt = Float.parseFloat(fontSize.substring(0, fontSize.length()-2));
					if (pt == bodyPt) {
						style.removeDeclaration("font-size");
					} else {
						int prcnt = (int) (pt * 100.0f / bodyPt + 0.5);
						style.addOrModifyDeclaration("font-size", prcnt + "%");
					}
				}
			}
		}
	}

	/**
	 * Falls back to 12pt when there is no body style, its size is not in points or the number does
	 * not parse.
	 */
	private float getBodyFontSizePt(Styles styles) {
		Style bodyStyle = styles.getStyle("body");
		if (bodyStyle != null) {
			String fontSize = bodyStyle.getPropertyValue("font-size");
			if (StringUtils.isNotBlank(fontSize) && fontSize.endsWith("pt")) {
				try {
					return Float.parseFloat(fontSize.substring(0, fontSize.length()-2));
				} catch (NumberFormatException e) {
					return 12.0f;
				}
			}
		}
		return 12f; // pt
	}

	/**
	 * Allows at most one whitespace character on each side of the colon; DOTALL with a lazy match
	 * lets a value span lines and stop at the first ';.
	 */
	private static Pattern getCurlyBracketReplacePattern() {
		return Pattern.compile("content\\s?:\\s?'(.*?)';", Pattern.DOTALL);
	}

	/**
	 * Selectors containing span[lang|="code"] for a writing system get its font family, e.g. code
	 * "en" matches span[lang|="en"].
	 */
	private void processWritingSystemStyles(Lexicon lexicon) {
		Styles styles = lexicon.getConfig().getStyles();
		for (WritingSystem ws : lexicon.getWritingSystems()) {
			String fontFamily = ws.getFontFamily();
			String spanStr = "span[lang|=\"" + ws.getCode() + "\"]";
			for (Style style : styles) {
				if (style.getName().contains(spanStr)) {
					style.addOrModifyDeclaration("font-family", fontFamily);
				}
			}
		}
	}

	/**
	 * Matched as substrings of the selector, so any selector containing one of these, such as
	 * .letters, is left out as well.
	 */
	private static final String[] OMIT_STYLES = { ".dicBody", ".letHead", ".letter", ".letData" };
	
	private boolean isIncludeCssStyle(String styleName) { // omit directives (@ ...) and pseudo classes (: ...)
		boolean result = !styleName.startsWith("@") && !styleName.startsWith(":");
		if (result) {
			for (String omit : OMIT_STYLES) {
				if (styleName.contains(omit)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

    /**
     * Temporary folder for converted Toolbox LIFT files, find-and-replace copies and the .previous
     * backup used during updates.
     */
    public static String getTempLiftDir() {
		return FileUtils.fileSep(getTempAppBuilderDir(), FOLDER_LIFT);
	}

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Orders selectors without a leading dot before class selectors, and by case-sensitive name
     * within each group; e.g. body comes before .entry, and .a before .b.
     */
    static class CompareStyles implements Comparator<Style> {
        @Override
        public int compare(Style s1, Style s2) {
            int result = 0;
            if (s1.getName().startsWith(".") && !s2.getName().startsWith(".")) {
                result = 1;
            } else if (!s1.getName().startsWith(".") && s2.getName().startsWith(".")) {
                result = -1;
            } else {
                result = s1.getName().compareTo(s2.getName());
            }
            return result;
        }
    }
}
