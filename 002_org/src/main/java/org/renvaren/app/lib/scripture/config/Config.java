/*
 * Scripture-app configuration built on AppConfig. The constructor first sets the program, which
 * picks SAB or RAB mode and, for RAB, drops the FCBH audio source type. It then runs initConfig,
 * which fills in markers, default styles, colors, EPUB features, image collections, tab types and
 * translations. Font sizes are clamped between limits that come from the "text-size-min" and
 * "text-size-max" features, or from the constants when those are absent. The start book and
 * chapter are parsed from the "start-at-reference" feature, and highlighting, quiz audio and
 * repeat mode are kept in the runtime values under string keys.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class Config extends AppConfig {
	/**
	 * Fallback bounds, used only when the matching text-size feature is not defined.
	 */
	public static final int MIN_FONT_SIZE = 10;
	public static final int MAX_FONT_SIZE = 60;

	// Config attributes
	public static final String TRAIT_MULTIPLE_BOOKS = "has-multiple-books";
	public static final String TRAIT_VERSE_NUMBERS = "has-verse-numbers";

	// Config runtime internal attributes
	private static final String RUNTIME_HIGHLIGHTING = "highlighting";
	private static final String RUNTIME_QUIZ_AUDIO = "quiz-audio";

	// Config runtime attributes
	public static final String RUNTIME_TAB_INDEX = "tab-index";
	public static final String RUNTIME_REPEAT_MODE = "repeat-mode";
	public static final String RUNTIME_REPEAT_SELECTION_WAITING = "repeat-selection-waiting";

	/*----------------------------------------------------------------------------------------------
	 * Member variables
	 *----------------------------------------------------------------------------------------------*/

	private ColorDefs mBookColorDefs;
	private TabTypes mTabTypes;
	private Markers mMarkers;
	private Features mEpubFeatures;
	private Changes mSyncChanges;
	private int mContentsFontSize;
	private int mLayoutFontSize;
	private LayoutsConfig mLayoutsConfig;

	private LayoutMode mLayoutMode;
	/**
	 * Replaced in setProgram; it is true for any program other than RAB, including null.
	 */
	private boolean mIsSab = true;
	/**
	 * Re-entry flag for addDefaultFeatures; it is set only while the defaults are being added.
	 */
	private boolean mAddingFeatures = false;
	
	/*----------------------------------------------------------------------------------------------
	 * Constructors
	 *----------------------------------------------------------------------------------------------*/
	
	public Config(AppBuilderProgram program) {
		// setProgram runs before initConfig, so the SAB/RAB flag and the default features are in
		// place before styles and colors are added.
		setProgram(program);
		initConfig();
	}

	/*----------------------------------------------------------------------------------------------
	 * initialization methods
	 *----------------------------------------------------------------------------------------------*/

	@Override
	protected void initConfig() {
		super.initConfig();
		mLayoutMode = LayoutMode.SINGLE_PANE;
		mLayoutsConfig = new LayoutsConfig();
		mMarkers = new Markers();
		mMarkers.addDefaultUsfmMarkers();
		// Starting size only; initFontSize later replaces it with the "body" style's font size.
		setFontSize(20);
		DefaultStyles.addDefaultStyles(this);
		mBookColorDefs = new ColorDefs("books");
		DefaultColors.addDefaultColors(this);
		mEpubFeatures = new Features();
		DefaultFeatures.addDefaultEpubFeatures(mEpubFeatures);
		getImageCollections().add("background");
		getImageCollections().add("watermark");
		mTabTypes = new TabTypes();
		DefaultStrings.addDefaultTranslations(this);
		// A re-run of initConfig discards any changes gathered so far; getSyncChanges then creates
		// a fresh set when it is next asked for.
		mSyncChanges = null;
	}

	/*----------------------------------------------------------------------------------------------
	 * attribute methods
	 *----------------------------------------------------------------------------------------------*/

	@Override
	public void setProgram(AppBuilderProgram program) {
		super.setProgram(program);
		if (program != null) {
			// Only the side effect is wanted: getFeatures adds the defaults when the program's
			// feature set is empty.
			getFeatures(); // Trigger default features if program has no defined features.
		}
		// A null program counts as SAB, because null is not equal to RAB.
		mIsSab = (program != AppBuilderProgram.RAB);
		if (!mIsSab) {
			removeFCBHSourceType();
		}
	}
	
	@Override
	public Features getFeatures() {
		Features f = super.getFeatures();
		// Defaults are added only to an existing, empty set; a null set is returned as is.
		if (f != null && f.isEmpty()) {
			addDefaultFeatures();
		}
		return f;
	}

	private void addDefaultFeatures() {
		// DefaultFeatures receives this config, so a call back into getFeatures while the set is
		// still empty returns here without adding the defaults a second time.
		if (!mAddingFeatures) {
			mAddingFeatures = true;
			DefaultFeatures.addDefaultFeatures(this);
			mAddingFeatures = false;
		}
	}

	private void removeFCBHSourceType() {
		AudioSources audioSources = getAudioSources();
		if (audioSources != null) {
			audioSources.removeType(AudioSourceType.FCBH);
		}
	}

	public boolean isSab() {
		return mIsSab;
	}

	public boolean isRab() {
		return !mIsSab;
	}

	public LayoutMode getLayoutMode() {
		return mLayoutMode;
	}

	public void setLayoutMode(LayoutMode mode) {
		mLayoutMode = mode;
	}

	public LayoutsConfig getLayoutsConfig() {
		return mLayoutsConfig;
	}

	@Override
	public void addDefaultColors(ColorDefs colorDefs) {
		DefaultColors.addDefaultColors(this, colorDefs);
	}

	@Override
	public int getMinFontSize() {
		// Goes through getFeatures, so reading a limit can first fill an empty feature set with
		// its defaults.
		Feature feature = getFeatures().get("text-size-min");
		return (feature != null) ? feature.getIntegerValue() : MIN_FONT_SIZE;
	}

	@Override
	public int getMaxFontSize() {
		Feature feature = getFeatures().get("text-size-max");
		return (feature != null) ? feature.getIntegerValue() : MAX_FONT_SIZE;
	}

	/**
	 * Loads each font size from its style, where a value of 0 means the property is unset. Each
	 * setter then clamps the value to the min/max range.
	 */
	public void initFontSize() {
		// Main body font size
		int fontSize = getStylePropertyIntegerValue("body", "font-size");
		if (fontSize == 0) {
			fontSize = 20;
		}
		setFontSize(fontSize);

		// Contents font size
		fontSize = getStylePropertyIntegerValue("body.contents", "font-size");
		if (fontSize == 0) {
			fontSize = 20;
		}
		setContentsFontSize(fontSize);

		// Feed font size, falling back to the body font size
		fontSize = getStylePropertyIntegerValue("body.feed", "font-size");
		if (fontSize == 0) {
			// Uses the body size that was just set, rather than the fixed 20.
			fontSize = getFontSize();
		}
		setFeedFontSize(fontSize);

		// Layout font size
		fontSize = getStylePropertyIntegerValue("body.layout", "font-size");
		if (fontSize == 0) {
			fontSize = 20;
		}
		setLayoutFontSize(fontSize);
	}

	public int getContentsFontSize() {
		return mContentsFontSize;
	}

	public void setContentsFontSize(int size) {
		mContentsFontSize = size;
		// The max is checked before the min, so if the min is above the max the min wins. For
		// example, with the default bounds, 72 becomes 60 and 8 becomes 10.
		if (mContentsFontSize > getMaxFontSize()) {
			mContentsFontSize = getMaxFontSize();
		}
		if (mContentsFontSize < getMinFontSize()) {
			mContentsFontSize = getMinFontSize();
		}
	}

	public void incContentsFontSize() {
		// Moves one step at a time and only inside the bounds; a size that is already outside the
		// range stays where it is.
		if (mContentsFontSize < getMaxFontSize()) {
			mContentsFontSize++;
		}
	}

	public void decContentsFontSize() {
		if (mContentsFontSize > getMinFontSize()) {
			mContentsFontSize--;
		}
	}

	public int getLayoutFontSize() {
		return mLayoutFontSize;
	}

	public void setLayoutFontSize(int size) {
		mLayoutFontSize = size;
		if (mLayoutFontSize > getMaxFontSize()) {
			mLayoutFontSize = getMaxFontSize();
		}
		if (mLayoutFontSize < getMinFontSize()) {
			mLayoutFontSize = getMinFontSize();
		}
	}

	@Override
	public List<String> getRelevantStyleProperties(Style style) {
		// For the style names matched below, the base list is cleared and replaced with a fixed
		// set of properties; any other style keeps the base list unchanged.
		List<String> list = super.getRelevantStyleProperties(style);

		String name = style.getName();
		if (name.equals("div.contents-item-block")) {
			list.clear();
			list.add("clear");
			list.add("overflow");
			list.add("margin-top");
			list.add("margin-bottom");
			list.add("padding-top");
			list.add("padding-bottom");
			list.add("padding-left");
			list.add("padding-right");
			list.add("box-shadow");
		} else if (name.equals("div.contents-image-block")) {
			list.clear();
			list.add("float");
			list.add("overflow");
			list.add("box-sizing");
			list.add("margin-left");
			list.add("margin-right");
			list.add("width");
			list.add("height");
		} else if (name.equals("img.contents-image")) {
			list.clear();
			list.add("width");
			list.add("height");
		} else if (name.equals("ui.pane1")) {
			list.clear();
			list.add("background-color");
		} else if (name.equals("ui.pane2")) {
			list.clear();
			list.add("background-color");
		} else if (name.equals("ui.pane1.name") || name.equals("ui.pane2.name")) {
			list.clear();
			list.add("background-color");
			list.add("color");
			list.add("border-color");
		} else if (name.equals("ui.pane-separator-line")) {
			list.clear();
			list.add("color");
			list.add("width");
		} else if (name.equals("ui.pane-separator-handle")) {
			list.clear();
			list.add("color");
			list.add("width");
			list.add("height");
		} else if (name.equals("ui.pane-separator-handle-grip")) {
			list.clear();
			list.add("color");
		} else if (name.equals("ui.book.tabs") || name.equals("ui.layouts.tabs")) {
			list.clear();
			list.add("color");
			list.add("background-color");
		} else if (name.equals("ui.layouts.title")) {
			list.clear();
			list.add("font-family");
			list.add("font-size");
			list.add("font-weight");
			list.add("font-style");
			list.add("color");
		} else if (name.equals("ui.layouts.number")) {
			list.clear();
			list.add("font-family");
			list.add("font-size");
			list.add("font-weight");
			list.add("font-style");
			list.add("color");
		} else if (name.equals("ui.layouts.selector")) {
			list.clear();
			list.add("font-family");
			list.add("font-size");
			list.add("font-weight");
			list.add("font-style");
			list.add("color");
		}

		return list;
	}

	public Style getMergedStyle(String styleName, BookCollection bc) {
		return getMergedStyle(styleName, bc, null);
	}

	/**
	 * Collects the same-named style at three levels, app, book collection and book, and passes
	 * them to mergeStyles in that order. The book level is left null when no book is given or when
	 * the book uses the default styles.
	 */
	public Style getMergedStyle(String styleName, BookCollection bc, Book book) {
		Style appStyle = getStyles().getStyle(styleName);
		Style bcStyle = bc.getStylesInfo().getStyles().getStyle(styleName);
		Style bookStyle = null;
		if (book != null && !book.getStylesInfo().isUseDefaults()) {
			bookStyle = book.getStylesInfo().getStyles().getStyle(styleName);
		}
		Style style = Styles.mergeStyles(appStyle, bcStyle, bookStyle);
		return style;
	}

	public Features getEpubFeatures() {
		return mEpubFeatures;
	}

	public String getViewerBackgroundColor() {
		return getStylePropertyColorValue("ui.background", "background-color");
	}

	public ColorDefs getBookColorDefs() {
		return mBookColorDefs;
	}

	public ChapterNumberPosition getChapterNumberPosition() {
		String type = getFeatures().getValue("chapter-number-format");
		return ChapterNumberPosition.fromString(type);
	}

	public Markers getMarkers() {
		return mMarkers;
	}
	
	public TabTypes getTabTypes() {
		return mTabTypes;
	}

	public String getStartBookId() {
		String result = null;

		// The pattern can match an empty string, so find always succeeds for a non-blank
		// reference. A result of null therefore means no reference was set. For ".3", group 1 is
		// empty, so "" is returned rather than null.
		String startRef = getFeatures().getValue("start-at-reference");
		if (StringUtils.isNotBlank(startRef)) {
			// The unescaped '.' matches any character, and both groups may be empty. For "JHN.3",
			// group 1 is "JHN" and group 2 is "3"; for "JHN3", '\w*' takes every character,
			// leaving no book/chapter split. A bare book id such as "JHN" is taken whole.
			Pattern pattern = Pattern.compile("(\\w*)(?:.(\\d*))?");
			Matcher m = pattern.matcher(startRef);
			if (m.find()) {
				result = m.group(1);
			}
		}

		return result;
	}

	public int getStartChapterNumber() {
		// Stays -1 when there is no reference or no digits follow the single separator character.
		int result = -1;

		String startRef = getFeatures().getValue("start-at-reference");
		if (StringUtils.isNotBlank(startRef)) {
			// The '.' here is required and matches any one character, so backtracking applies. For
			// "JHN.3", group 2 is "3", giving 3. For "JHN", '\w*' gives back "N" to '.', leaving
			// group 2 empty, giving -1. For "JHN3", '.' takes the "3", which also leaves group 2
			// empty and gives -1.
			Pattern pattern = Pattern.compile("(\\w*).(\\d*)");
			Matcher m = pattern.matcher(startRef);
			if (m.find()) {
				String chapter = m.group(2);
				if (StringUtils.isNotBlank(chapter)) {
					result = StringUtils.getFirstDigitsAsInt(chapter);
				}
			}
		}

		return result;
	}
	
	public Changes getSyncChanges() {
		// Created on first use and reused until initConfig clears it.
		if (mSyncChanges == null) {
			mSyncChanges = new Changes();
		}
		return mSyncChanges;
	}
	
	public boolean getHighlighting() {
		// Defaults to off when never set, while quiz audio below defaults to on.
		return getRuntimeValues().getBoolean(RUNTIME_HIGHLIGHTING, false);
	}
	
	public void setHighlighting(boolean value) {
		getRuntimeValues().putBoolean(RUNTIME_HIGHLIGHTING, value);
	}
	
	public boolean isQuizAudioOn() {
		return getRuntimeValues().getBoolean(RUNTIME_QUIZ_AUDIO, true);
	}

	public void setQuizAudioOn(boolean value) {
		getRuntimeValues().putBoolean(RUNTIME_QUIZ_AUDIO, value);
	}

	public void setAudioRepeatMode(AudioRepeatMode repeatMode) {
		// Stored as the mode's text under the public repeat-mode key.
		getRuntimeValues().putString(Config.RUNTIME_REPEAT_MODE, repeatMode.getText());
	}

}
