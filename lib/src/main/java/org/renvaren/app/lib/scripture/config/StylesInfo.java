/*
 * Holds one book collection's display settings: font family, text direction, default text size and
 * line height, numeral system, verse number style, language code, keyboard id and a set of named
 * styles. Callers set the values and read them back later; the named styles are created lazily by
 * getStyles. replaceFontFamily and convertNumerals combine these settings with the Styles and
 * NumeralUtils helpers.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.NumeralSystem;
import org.renvaren.app.lib.common.utils.NumeralUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class StylesInfo {
	private boolean mUseDefaults = false;
	private String mTextFontFamily;
	private TextDirection mTextDirection = TextDirection.LEFT_TO_RIGHT;
	/**
	 * Size and line height start at the class defaults until a setter overrides them.
	 */
	private int mDefaultTextSize = DEFAULT_TEXT_SIZE;
	private int mDefaultLineHeight = DEFAULT_LINE_HEIGHT;
	private NumeralSystem mNumeralSystem = NumeralSystem.DEFAULT;
	private VerseNumberStyle mVerseNumberStyle = VerseNumberStyle.DEFAULT;
	private String mLanguageCode = "";
	private String mKeyboardId = "";
	private Styles mStyles = new Styles();
	
	
	/**
	 * Default values for the text size and line height fields.
	 */
	public static final int DEFAULT_TEXT_SIZE = 20;
	public static final int DEFAULT_LINE_HEIGHT = 120;
	
	
	public TextDirection getTextDirection() {
		return mTextDirection;
	}
	
	public void setTextDirection(TextDirection dir) {
		mTextDirection = dir;
	}
	
	public boolean isTextDirectionRTL() {
		return (mTextDirection == TextDirection.RIGHT_TO_LEFT);
	}
	

	public String getTextFontFamily() {
		return mTextFontFamily;
	}
	
	public void setTextFontFamily(String fontFamily) {
		mTextFontFamily = fontFamily;
	}

	/**
	 * The own font family is swapped only when oldFamily is non-blank and matches it exactly, but
	 * the call to the styles always happens, with no blank check of its own here.
	 */
	public void replaceFontFamily(String oldFamily, String newFamily) {
		if (StringUtils.isNotBlank(oldFamily) && oldFamily.equals(mTextFontFamily))
			mTextFontFamily = newFamily;
		getStyles().replaceFontFamily(oldFamily, newFamily);
	}
	
	/**
	 * Matches any name starting with the annotation item prefix, or exactly one of five fixed
	 * names; a null name gives false.
	 */
	public static boolean isTextFontStyle(String styleName) {
		return styleName != null && (
			styleName.startsWith("div.annotation-item-") ||
			styleName.equals("div.history-item-reference") ||
			styleName.equals("div.search-result-reference") ||
			styleName.equals("div.search-result-context") ||
			styleName.equals("div.download-bc-title") ||
			styleName.equals("div.download-book-title"));
	}

	public int getDefaultTextSize() {
		return mDefaultTextSize;
	}
	
	public void setDefaultTextSize(int value) {
		mDefaultTextSize = value;
	}

	public int getDefaultLineHeight() {
		return mDefaultLineHeight;
	}
	
	public void setDefaultLineHeight(int value) {
		mDefaultLineHeight = value;
	}
	
	/**
	 * Recreates an empty Styles if the field has become null, so callers such as replaceFontFamily
	 * never get null.
	 */
	public Styles getStyles() {
		if (mStyles == null)
			mStyles = new Styles();
		return mStyles;
	}
	
	public boolean isUseDefaults() {
		return mUseDefaults;
	}
	
	public void setUseDefaults(boolean value) {
		mUseDefaults = value;
	}
	
	public NumeralSystem getNumeralSystem() {
		return mNumeralSystem;
	}
	
	public void setNumeralSystem(NumeralSystem numeralSystem) {
		mNumeralSystem = numeralSystem;
	}
	/**
	 * Rewrites the digits in numStr using the numeral system currently set on this object.
	 */
	public String convertNumerals(String numStr) {
		return NumeralUtils.convertNumerals(numStr, getNumeralSystem());
	}
	
	
	public String getLanguageCode() {
		return mLanguageCode;
	}

	/**
	 * A null, empty or whitespace-only code counts as absent, and so does the initial empty
	 * string.
	 */
	public boolean hasLanguageCode() {
		return StringUtils.isNotBlank(mLanguageCode);
	}

	public void setLanguageCode(String lang) {
		mLanguageCode = lang;
	}

	public String getKeyboardId() {
		return mKeyboardId;
	}
	
	public boolean hasKeyboardId() {
		return StringUtils.isNotBlank(mKeyboardId);
	}

	public void setKeyboardId(String id) {
		mKeyboardId = id;
	}

	public VerseNumberStyle getVerseNumberStyle() {
		return mVerseNumberStyle;
	}
	
	public void setVerseNumberStyle(VerseNumberStyle style) {
		mVerseNumberStyle = style;
	}


}
