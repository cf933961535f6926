/*
 * Builds a Lexicon's configuration from dictionary config XML as start and end element callbacks
 * arrive. Start tags create objects and apply their attributes, and end tags store element text.
 * Several "current" fields (audio clip, field config, index, stylesheet, semantic-domain key and
 * language) are set when an element opens and cleared when it closes, so nested elements only take
 * effect inside their parent. Sort, alphabet and similar elements act on mCurrentLang, which is
 * inherited and set by the base handler. setLexicon must run before parsing, because nearly every
 * branch uses mLexicon. endDocument then moves older config-level omit-index features onto each
 * index.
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
	private Lexicon mLexicon;
	private FieldConfig mCurrentFieldConfig;
	/**
	 * Set when an audio element opens and cleared when it closes, so a filename element outside an
	 * audio element is ignored.
	 */
	private AudioFileInfo mCurrentAudio = null;
	private FileInfo mCurrentStyleSheet = null;
	private Index mCurrentIndex = null;
	/**
	 * Read from the semantic-domain-name start tag and only used when that element closes, after
	 * which both are reset to null.
	 */
	private String mSemanticDomainKey = null;
	private String mSemanticDomainLang = null;
	
	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		super.onStartElement(tag, attributes);

		// Stands apart from the else-if chain below; the attributes are only stored here and are
		// applied in onEndElement once the element text is known.
		if (tag.equals("semantic-domain-name")) {
			mSemanticDomainKey = attributes.getValue("key");
			mSemanticDomainLang = attributes.getValue("lang");
		}
		if (tag.equals("audio")) {
			// The clip starts with an empty filename; the nested filename element fills it in from
			// its attributes at start and from its text at end.
			mCurrentAudio = mLexicon.getAudioClips().addAudioClip("");
		} else if (tag.equals("filename")) {
			if (mCurrentAudio != null) {
				String audioSrc = attributes.getValue("src");
				if (StringUtils.isNotBlank(audioSrc)) {
					mCurrentAudio.setAudioSourceId(audioSrc);
				}
				String obfFilename = attributes.getValue("obf");
				// The "obf" attribute value goes to the two-argument setFilename with true; the
				// element's text later goes to the one-argument overload in onEndElement.
				mCurrentAudio.setFilename(obfFilename, true);
			}
		} else if (tag.equals("field")) {
			String type = attributes.getValue("type");
			String name = attributes.getValue("name");
			String show = attributes.getValue("show");
			// A field without a type creates nothing, so mCurrentFieldConfig stays null and the
			// nested field-feature, field-move, label and translation elements are skipped.
			if (type != null) {
				mCurrentFieldConfig = mLexicon.getConfig().getFieldConfigList().add(FieldType.fromString(type), name);
				if (StringUtils.isNotBlank(show)) {
					mCurrentFieldConfig.setShown(Boolean.parseBoolean(show));
				}
			}
		} else if (tag.equals("field-feature")) {
			if (mCurrentFieldConfig != null) {
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				if ((name != null) && (value != null)) {
					mCurrentFieldConfig.getFeatures().addOrModify(name, value);
				}
			}
		} else if (tag.equals("field-move")) {
			if (mCurrentFieldConfig != null) {
				String origin = attributes.getValue("origin");
				String action = attributes.getValue("action");
				if ((origin != null) && (action != null)) {
					mCurrentFieldConfig.getMoves().addOrModify(FieldPositionBlock.fromString(origin), FieldPositionMoveAction.fromString(action));
				}
			}
		} else if (tag.equals("index")) {
			String lang = attributes.getValue("lang");
			// An unknown lang, or a writing system with no index, leaves mCurrentIndex null, so
			// omit-items, omit-item and index features inside are dropped; "displayed" uses true
			// as its fallback value.
			WritingSystem ws = getLexicon().getWritingSystem(lang);
			if (ws != null) {
				mCurrentIndex = getLexicon().getIndex(ws);
				if (mCurrentIndex != null) {
					String displayed = attributes.getValue("displayed");
					mCurrentIndex.setDisplayed(StringUtils.getBooleanFromString(displayed, true));
				}
			}
		} else if (tag.equals("label")) {
			if (mCurrentFieldConfig != null) {
				String show = attributes.getValue("show");
				if (StringUtils.isNotBlank(show)) {
					mCurrentFieldConfig.setLabelShown(Boolean.parseBoolean(show));
				}	
			}
		} else if (tag.equals("lexicon-db")) {
			String srcType = attributes.getValue("type");
			if (StringUtils.isNotBlank(srcType)) {
				mLexicon.setSourceType(SourceType.fromString(srcType));
			}
		} else if (tag.equals("omit-items")) {
			String matcherType = attributes.getValue("type");
			if (StringUtils.isNotBlank(matcherType) && (mCurrentIndex != null)) {
				ItemMatcherType itemMatcherType = ItemMatcherType.fromString(matcherType);
				mCurrentIndex.getOmitItems().setItemMatcherType(itemMatcherType);
			}
		} else if (tag.equals("translation")) {
			if (mCurrentFieldConfig != 	null) {
				String lang = attributes.getValue("lang");
				if (lang != null) {
					// mCurrentTranslation is inherited; the label is added with empty text.
					mCurrentTranslation = mCurrentFieldConfig.addLabel(lang, "");
				}
			}
		} else if (tag.equals("sort-method")) {
			String attr = attributes.getValue("type");
			if ((attr != null) && (mCurrentLang != null)) {
				mCurrentLang.getSortMethod().setSortType(SortMethodType.fromString(attr));
			}
		} else if (tag.equals("sort-lines")) {
			if (mCurrentLang != null) {
				// Clearing here means the sort-line elements that follow, each added on its end
				// tag, replace the existing simple lines instead of being appended to them.
				mCurrentLang.getSortMethod().getSimpleLines().clear();
			}			
		} else if (tag.equals("same-as")) {
			if (mCurrentLang != null) {
				String lang = attributes.getValue("lang");
				if (lang != null) {
					mCurrentLang.getSortMethod().setSameAsLangCode(lang);
				}
			}
		} else if (tag.equals("stylesheet")) {
			// Checksum comes from the attribute now; the filename comes from the element text when
			// the tag closes.
			mCurrentStyleSheet = mLexicon.getStyleSheets().add("");
			String checksum = attributes.getValue("checksum");
			if (checksum != null) {
				mCurrentStyleSheet.setChecksum(checksum);
			}
		}			
	}
	
	@Override
	protected void setWritingSystemTrait(String name, String value) {
		super.setWritingSystemTrait(name, value);
		
		// "indexed" sets the display flag on the current language's index. "sort-needed" only
		// counts for the main writing system and is inverted, so "true" gives setSorted(false) and
		// a missing or false value leaves the lexicon sorted.
		if (name.equalsIgnoreCase("indexed")) {
			Index index = mLexicon.getIndex(mCurrentLang);
			if (index != null) {
				index.setDisplayed(StringUtils.getBooleanFromString(value.trim(), true));
			}
		} else if (name.equalsIgnoreCase("sort-needed") && (mCurrentLang == mLexicon.getMainWritingSystem())) {
			boolean isSortNeeded = StringUtils.getBooleanFromString(value.trim(), false);
			mLexicon.setSorted(!isSortNeeded);
		}
	}
	
	/**
	 * Writing systems inside the interface-languages section go to the base handler's interface
	 * list, not into the lexicon.
	 */
	protected WritingSystem addOrGetWritingSystem(String code, EnumSet<WritingSystemType> types) {
		WritingSystem ws;
		if (mInInterfaceLanguages) {
			ws = addOrGetInterfaceLanguage(code);
		} else {
			ws = mLexicon.addOrGetWritingSystem(code, types);
		}
		return ws;
	}
	
	@Override
	protected void startFeature(String name, String value) {
		super.startFeature(name, value);
		String featuresType = getFeaturesType();
		// Feature pairs are copied onto the index only within a features block of type "index"
		// that sits inside a resolved index element.
		if (featuresType.equals("index") && (mCurrentIndex != null)) {
			mCurrentIndex.getFeatures().addOrModify(name, value);
		}
	}
	
	@Override
	protected void onEndElement(String tag, String elementValue) {
		super.onEndElement(tag, elementValue);

		if (tag.equals("audio")) {
			mCurrentAudio = null;
		} else if (tag.equals("lexicon-db")) {
			mLexicon.setLexiconDb(elementValue);
		} else if (tag.equals("source")) {
			mLexicon.setLexiconSourcePath(elementValue);
		}  else if (tag.equals("lexicon-edited")) {
			mLexicon.setEditedInBuilder(StringUtils.getBooleanFromString(elementValue, false));
		} else if (tag.equals("semantic-domain-name")) {
			// A key and non-blank text are both needed. With a lang, the pair goes into that
			// language's map, which is created on first use as a LinkedHashMap so names keep
			// document order; without a lang, it goes into the display names. Text is trimmed.
			if (StringUtils.isNotBlank(mSemanticDomainKey) && StringUtils.isNotBlank(elementValue)) {
				Config config = mLexicon.getConfig();
				if (StringUtils.isNotBlank(mSemanticDomainLang)) {
					Map<String, String> names = config.getSemanticDomainLanguageNames().get(mSemanticDomainLang);
					if (names == null) {
						names = new LinkedHashMap<String, String>();
						config.getSemanticDomainLanguageNames().put(mSemanticDomainLang, names);
					}
					names.put(mSemanticDomainKey, elementValue.trim());
				} else {
					config.getSemanticDomainDisplayNames().put(mSemanticDomainKey, elementValue.trim());
				}
			}
			mSemanticDomainKey = null;
			mSemanticDomainLang = null;
		} else if (tag.equals("filename")) {
			if (mCurrentAudio != null) {
				mCurrentAudio.setFilename(elementValue);
			}
		} else if (tag.equals("field")) {
			mCurrentFieldConfig = null;
		} else if (tag.equals("alphabet")) {
			if (mCurrentLang != null) {
				mCurrentLang.setAlphabet(elementValue);
			}
		} else if (tag.equals("index")) {
			mCurrentIndex = null;
		} else if (tag.equals("input-buttons")) {
			if (mCurrentLang != null) {
				mCurrentLang.setInputButtons(elementValue);
			}
		}  else if (tag.equals("ignore-chars")) {
			if (mCurrentLang != null) {
				mCurrentLang.setIgnoreChars(elementValue);
			}			
		} else if (tag.equals("omit-item")) {
			if (mCurrentIndex != null) {
				mCurrentIndex.getOmitItems().add(elementValue);
			}
		} else if (tag.equals("reversal-filename")) {
			if (mCurrentLang != null) {
				mCurrentLang.setReversalFilename(elementValue);
			}
		} else if (tag.equals("sort-line")) {
			if (mCurrentLang != null) {
				mCurrentLang.getSortMethod().getSimpleLines().add(elementValue);
			}
		} else if (tag.equals("rules")) {
			if (mCurrentLang != null) {
				mCurrentLang.getSortMethod().setRules(elementValue);
			}
		} else if (tag.equals("stylesheet")) {
			if (mCurrentStyleSheet != null) {
				mCurrentStyleSheet.setFilename(elementValue);
				// Clearing the stylesheet means a second end tag without a new start cannot rename
				// it.
				mCurrentStyleSheet = null;
			}
		} else if (tag.equals("used-style")) {
			mLexicon.getConfig().getUsedStyleNames().add(elementValue);
		}
	}
	
	@Override
	public void endDocument() { 
		super.endDocument();
		// Sets up the summary-gloss writing system when the config never supplied the
		// summary-gloss-part-of-speech feature.
		if (!getFeatureNamesProcessed().contains("summary-gloss-part-of-speech")) {
			mLexicon.initialiseSummaryGlossWritingSystem();	
		}
		// When the config level still holds the older omit-index features, all five are pushed
		// onto every index and then removed from the config level, so indexes read them from one
		// place.
		if (mLexicon.getConfig().getFeatures().featureExists("omit-index-items-longer-than")) {
			moveFeatureToIndexLevel("omit-index-items-longer-than");
			moveFeatureToIndexLevel("omit-index-items-longer-than-number");
			moveFeatureToIndexLevel("omit-index-items-starting-with");
			moveFeatureToIndexLevel("omit-index-items-starting-with-chars");
			moveFeatureToIndexLevel("omit-index-items-starting-with-digit");
		}
	}

	private void moveFeatureToIndexLevel(String featureName) {
		// The value is read once, written to every index (overwriting any index-level value), and
		// then deleted from the config features.
		String value = getLexicon().getConfig().getFeatures().getValue(featureName);
		for (Index index: getLexicon().getIndexes()) {
			index.getFeatures().addOrModify(featureName, value);
		}
		getLexicon().getConfig().getFeatures().removeFeature(featureName);
	}

	public Lexicon getLexicon() {
		return mLexicon;
	}

	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
		// Passes the same object to the base handler as its app definition.
		setAppDefinition(lexicon);
	}

	@Override
	protected Styles getCurrentStyles(String stylesType) {
		Styles styles = super.getCurrentStyles(stylesType);
		// "single-entry" replaces the base result with the config's single-entry styles; other
		// types keep what the base handler returned.
		if ((stylesType != null) && (stylesType.equals("single-entry"))) {
			styles = getLexicon().getConfig().getSingleEntryStyles();
		}
		return styles;
	}

	
}
