/*
 * Fills a Lexicon from dictionary configuration XML through SAX callbacks. Start tags create or
 * select a current audio clip, field config, index or stylesheet and read their attributes. End
 * tags store element text into that object and then clear the pointer, so child tags outside their
 * parent are ignored. Writing-system tags use the inherited mCurrentLang and the overridden trait,
 * feature and writing-system hooks. endDocument applies defaults and moves old lexicon-level
 * features onto the indexes.
 */
package org.renvaren.app.lib.dictionary.parser.config;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.parser.ConfigHandler;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldPositionBlock;
import org.renvaren.app.lib.dictionary.config.FieldPositionMoveAction;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.config.ItemMatcherType;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.xml.sax.Attributes;

public class DictionaryConfigHandler extends ConfigHandler {

	/**
	 * Target of every callback, so it must be set before parsing. setLexicon also registers it
	 * with the base handler through setAppDefinition.
	 */
	private Lexicon mLexicon;
	private AudioFileInfo mCurrentAudio = null;
	private FileInfo mCurrentStyleSheet = null;
	/**
	 * Set while an index element is open. omit-items, omit-item and index features apply to it
	 * only while it is non-null.
	 */
	private Index mCurrentIndex = null;
	/**
	 * Key and optional language of the open semantic-domain-name element, held from its start tag
	 * until the end tag supplies the name text.
	 */
	private String mSemanticDomainKey = null;
	private String mSemanticDomainLang = null;
	/**
	 * Created by the open field element. Feature, writing-system, move, label and translation
	 * children attach to it and are skipped while it is null.
	 */
	private FieldConfig mCurrentFieldConfig;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		// The base handler sees every tag first, before the dictionary-specific branches below.
		super.onStartElement(tag, attributes);

		if (tag.equals("semantic-domain-name")) {
			// optional lang attribute for semantic domain name
			// indicates the language of the name
			mSemanticDomainKey = attributes.getValue("key");
			mSemanticDomainLang = attributes.getValue("lang");
		}

		if (tag.equals("audio")) {
			// The clip starts with an empty name. A nested filename element fills in its source id
			// and filename, and the audio end tag clears the pointer.
			mCurrentAudio = mLexicon.getAudioClips().addAudioClip("");
		}
		else if (tag.equals("filename")) {
			if (mCurrentAudio != null) {
				String audioSrc = attributes.getValue("src");
				if (StringUtils.isNotBlank(audioSrc)) {
					mCurrentAudio.setAudioSourceId(audioSrc);
				}
				String obfFilename = attributes.getValue("obf");
				// The filename is set here from the obf attribute with the flag true, and set
				// again from the element text at the filename end tag.
				mCurrentAudio.setFilename(obfFilename, true);
			}
		}
		else if (tag.equals("field")) {
			String type = attributes.getValue("type");
			String name = attributes.getValue("name");
			String show = attributes.getValue("show");
			// A field with no type attribute creates nothing, so its children attach only if a
			// field config is still current.
			if (type != null) {
				mCurrentFieldConfig = mLexicon.getConfig().getFieldConfigList().add(FieldType.fromString(type), name);
				if (StringUtils.isNotBlank(show)) {
					// Boolean.parseBoolean yields true only for "true" in any case, so show="yes"
					// hides the field.
					mCurrentFieldConfig.setShown(Boolean.parseBoolean(show));
				}
				String writingSystemsRestricted = attributes.getValue("writing-systems-restricted");
				if (StringUtils.isNotBlank(writingSystemsRestricted)) {
					mCurrentFieldConfig.setWritingSystemsRestricted(Boolean.parseBoolean(writingSystemsRestricted));
				}
			}
		}
		else if (tag.equals("field-feature")) {
			if (mCurrentFieldConfig != null) {
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				if (name != null && value != null) {
					mCurrentFieldConfig.getFeatures().addOrModify(name, value);
				}
			}
		}
		else if (tag.equals("field-writing-system")) {
			if (mCurrentFieldConfig != null) {
				String code = attributes.getValue("code");
				mCurrentFieldConfig.addWritingSystemCode(code);
			}
		}
		else if (tag.equals("field-move")) {
			if (mCurrentFieldConfig != null) {
				String origin = attributes.getValue("origin");
				String action = attributes.getValue("action");
				if (origin != null && action != null) {
					mCurrentFieldConfig.getMoves().addOrModify(
							FieldPositionBlock.fromString(origin),
							FieldPositionMoveAction.fromString(action));
				}
			}
		}
		else if (tag.equals("index")) {
			String lang = attributes.getValue("lang");
			// An index is selected only when lang names a writing system the lexicon already holds
			// and that system has an index. true is passed as the fallback for displayed.
			WritingSystem ws = getLexicon().getWritingSystem(lang);
			if (ws != null) {
				mCurrentIndex = getLexicon().getIndex(ws);
				if (mCurrentIndex != null) {
					String displayed = attributes.getValue("displayed");
					mCurrentIndex.setDisplayed(StringUtils.getBooleanFromString(displayed, true));
				}
			}
		}
		else if (tag.equals("label")) {
			if (mCurrentFieldConfig != null) {
				String show = attributes.getValue("show");
				if (StringUtils.isNotBlank(show)) {
					mCurrentFieldConfig.setLabelShown(Boolean.parseBoolean(show));
				}
			}
		}
		else if (tag.equals("lexicon-db")) {
			String srcType = attributes.getValue("type");
			if (StringUtils.isNotBlank(srcType)) {
				// Only the type attribute is read here; the database value comes from the element
				// text at the end tag.
				mLexicon.setSourceType(SourceType.fromString(srcType));
			}
		}
		else if (tag.equals("omit-items")) {
			String matcherType = attributes.getValue("type");
			if (StringUtils.isNotBlank(matcherType) && mCurrentIndex != null) {
				ItemMatcherType itemMatcherType = ItemMatcherType.fromString(matcherType);
				mCurrentIndex.getOmitItems().setItemMatcherType(itemMatcherType);
			}
		}
		else if (tag.equals("translation")) {
			if (mCurrentFieldConfig != null) {
				String lang = attributes.getValue("lang");
				if (lang != null) {
					// The label is added with empty text for lang and kept in the inherited
					// mCurrentTranslation.
					mCurrentTranslation = mCurrentFieldConfig.addLabel(lang, "");
				}
			}
		}
		else if (tag.equals("sort-method")) {
			String attr = attributes.getValue("type");
			if (attr != null && mCurrentLang != null) {
				mCurrentLang.getSortMethod().setSortType(SortMethodType.fromString(attr));
			}
		}
		else if (tag.equals("sort-lines")) {
			if (mCurrentLang != null) {
				// Clearing first makes the sort-line children replace any earlier lines, so two
				// sort-line elements leave exactly two lines.
				mCurrentLang.getSortMethod().getSimpleLines().clear();
			}
		}
		else if (tag.equals("same-as")) {
			if (mCurrentLang != null) {
				String lang = attributes.getValue("lang");
				if (lang != null) {
					mCurrentLang.getSortMethod().setSameAsLangCode(lang);
				}
			}
		}
		else if (tag.equals("stylesheet")) {
			// Added with an empty name, which the stylesheet end tag fills from the element text.
			// The checksum is set only when present.
			mCurrentStyleSheet = mLexicon.getStyleSheets().add("");
			String checksum = attributes.getValue("checksum");
			if (checksum != null) {
				mCurrentStyleSheet.setChecksum(checksum);
			}
		}
	}

	/**
	 * Extends the base trait handling for the current writing system. indexed sets whether its
	 * index is displayed, with true as the fallback. sort-needed counts only for the main writing
	 * system and is stored inverted, so sort-needed="true" calls setSorted(false).
	 */
	@Override
	protected void setWritingSystemTrait(String name, String value) {
		super.setWritingSystemTrait(name, value);

		if (name.equalsIgnoreCase("indexed")) {
			Index index = mLexicon.getIndex(mCurrentLang);
			if (index != null) {
				index.setDisplayed(StringUtils.getBooleanFromString(value.trim(), true));
			}
		} else if (name.equalsIgnoreCase("sort-needed")) {
			if (mCurrentLang == mLexicon.getMainWritingSystem()) {
				boolean isSortNeeded = StringUtils.getBooleanFromString(value.trim(), false);
				mLexicon.setSorted(!isSortNeeded);
			}
		}
	}

	/**
	 * Inside an interface-languages block the code becomes an interface language rather than a
	 * lexicon writing system, and the types set is not used.
	 */
	@Override
	protected WritingSystem addOrGetWritingSystem(String code, EnumSet<WritingSystemType> types) {
		WritingSystem ws;
		if (mInInterfaceLanguages) {
			ws = addOrGetInterfaceLanguage(code);
		}
		else {
			ws = mLexicon.addOrGetWritingSystem(code, types);
		}
		return ws;
	}

	/**
	 * Besides the base handling, features declared with type index are copied to the current
	 * index. They are dropped when no index element is open.
	 */
	@Override
	protected void startFeature(String name, String value) {
		super.startFeature(name, value);
		String featuresType = getFeaturesType();
		if (featuresType.equals("index")) {
			if (mCurrentIndex != null) {
				mCurrentIndex.getFeatures().addOrModify(name, value);
			}
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {
		super.onEndElement(tag, elementValue);

		if (tag.equals("audio")) {
			mCurrentAudio = null;
		}
		else if (tag.equals("lexicon-db")) {
			mLexicon.setLexiconDb(elementValue);
		}
		else if (tag.equals("source")) {
			mLexicon.setLexiconSourcePath(elementValue);
		}
		else if (tag.equals("source-checksum")) {
			mLexicon.setLexiconSourceChecksum(elementValue);
		}
		else if (tag.equals("lexicon-edited")) {
			mLexicon.setEditedInBuilder(StringUtils.getBooleanFromString(elementValue, false));
		}
		else if (tag.equals("semantic-domain-name")) {
			// Both a non-blank key and non-blank text are required, or nothing is stored. The held
			// key and lang are still reset below, so they cannot leak into the next name.
			if (StringUtils.isNotBlank(mSemanticDomainKey) && StringUtils.isNotBlank(elementValue)) {
				Config config = mLexicon.getConfig();
				// names with a language are grouped per language
				if (StringUtils.isNotBlank(mSemanticDomainLang)) {
					Map<String, String> names = config.getSemanticDomainLanguageNames().get(mSemanticDomainLang);
					if (names == null) {
						// Each language's map is created on first use. LinkedHashMap keeps names
						// in document order, and a repeated key keeps its first position but takes
						// the later text.
						names = new LinkedHashMap<String, String>();
						config.getSemanticDomainLanguageNames().put(mSemanticDomainLang, names);
					}
					names.put(mSemanticDomainKey, elementValue.trim());
				}
				else {
					// Names without lang go to the shared display-name map, trimmed like the
					// per-language ones.
					config.getSemanticDomainDisplayNames().put(mSemanticDomainKey, elementValue.trim());
				}
			}
			mSemanticDomainKey = null;
			mSemanticDomainLang = null;
		}
		else if (tag.equals("filename")) {
			if (mCurrentAudio != null) {
				mCurrentAudio.setFilename(elementValue);
			}
		}
		else if (tag.equals("field")) {
			mCurrentFieldConfig = null;
		}
		else if (tag.equals("alphabet")) {
			if (mCurrentLang != null) {
				mCurrentLang.setAlphabet(elementValue);
			}
		}
		else if (tag.equals("index")) {
			mCurrentIndex = null;
		}
		else if (tag.equals("input-buttons")) {
			if (mCurrentLang != null) {
				mCurrentLang.setInputButtons(elementValue);
			}
		}
		else if (tag.equals("ignore-chars")) {
			if (mCurrentLang != null) {
				mCurrentLang.setIgnoreChars(elementValue);
			}
		}
		else if (tag.equals("omit-item")) {
			if (mCurrentIndex != null) {
				mCurrentIndex.getOmitItems().add(elementValue);
			}
		}
		else if (tag.equals("reversal-filename")) {
			if (mCurrentLang != null) {
				mCurrentLang.setReversalFilename(elementValue);
			}
		}
		else if (tag.equals("sort-line")) {
			if (mCurrentLang != null) {
				mCurrentLang.getSortMethod().getSimpleLines().add(elementValue);
			}
		}
		else if (tag.equals("rules")) {
			if (mCurrentLang != null) {
				mCurrentLang.getSortMethod().setRules(elementValue);
			}
		}
		else if (tag.equals("stylesheet")) {
			if (mCurrentStyleSheet != null) {
				mCurrentStyleSheet.setFilename(elementValue);
				mCurrentStyleSheet = null;
			}
		}
		else if (tag.equals("used-style")) {
			// Each used-style element appends its text; no duplicate check is made here.
			mLexicon.getConfig().getUsedStyleNames().add(elementValue);
		}
	}

	/**
	 * Runs after all elements. The summary gloss writing system is initialised only when the
	 * summary-gloss-part-of-speech feature was never processed. If omit-index-items-longer-than
	 * exists at lexicon level, all five omit features are moved to every index.
	 */
	@Override
	public void endDocument() {
		super.endDocument();

		if (!getFeatureNamesProcessed().contains("summary-gloss-part-of-speech")) {
			// feature not in config, so initialise the default
			mLexicon.initialiseSummaryGlossWritingSystem();
		}

		if (mLexicon.getConfig().getFeatures().featureExists("omit-index-items-longer-than")) {
			//Before these features were on the lexicon level, now they are on the index level
			moveFeatureToIndexLevel("omit-index-items-longer-than");
			moveFeatureToIndexLevel("omit-index-items-longer-than-number");
			moveFeatureToIndexLevel("omit-index-items-starting-with");
			moveFeatureToIndexLevel("omit-index-items-starting-with-chars");
			moveFeatureToIndexLevel("omit-index-items-starting-with-digit");
		}
	}

	/**
	 * Reads the lexicon-level value once, writes it into each index, then removes it from the
	 * lexicon config. With no indexes the feature is simply dropped.
	 */
	private void moveFeatureToIndexLevel(String featureName) {
		String value = getLexicon().getConfig().getFeatures().getValue(featureName);
		for(Index index: getLexicon().getIndexes()) {
			index.getFeatures().addOrModify(featureName, value);
		}
		getLexicon().getConfig().getFeatures().removeFeature(featureName);
	}

	public Lexicon getLexicon() {
		return mLexicon;
	}

	/**
	 * ConfigParser.createHandler calls this with its own lexicon before the handler is used.
	 */
	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
		setAppDefinition(lexicon);
	}

	/**
	 * For the single-entry styles type, the base result is replaced by the lexicon config's
	 * single-entry styles. Other types keep the base result.
	 */
	@Override
	protected Styles getCurrentStyles(String stylesType) {
		Styles styles = super.getCurrentStyles(stylesType);
		if (stylesType != null && stylesType.equals("single-entry")) {
			styles = getLexicon().getConfig().getSingleEntryStyles();
		}
		return styles;
	}
}
