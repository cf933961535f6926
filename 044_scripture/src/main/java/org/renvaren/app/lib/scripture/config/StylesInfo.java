/*
 * Holds the text display settings for a scripture collection: font family, text direction, default
 * text size and line height, numeral system, verse number style, language code, keyboard id and a
 * Styles object. Fields are plain values with getters and setters that do no checking. The derived
 * queries (RTL check, has-language, has-keyboard, numeral conversion) read those same fields, so a
 * setter call takes effect on the next query.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.NumeralSystem;
import org.renvaren.app.lib.common.utils.NumeralUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class StylesInfo {

	private boolean mUseDefaults = false;

	/**
	 * No default: this stays null until setTextFontFamily is called.
	 */
	private String mTextFontFamily;
	private TextDirection mTextDirection = TextDirection.LEFT_TO_RIGHT;
	/**
	 * DEFAULT_TEXT_SIZE is a compile-time constant declared below, so using it here before its
	 * declaration is legal.
	 */
	private int mDefaultTextSize= DEFAULT_TEXT_SIZE;
	private int mDefaultLineHeight = DEFAULT_LINE_HEIGHT;
	private NumeralSystem mNumeralSystem = NumeralSystem.DEFAULT;
	private VerseNumberStyle mVerseNumberStyle = VerseNumberStyle.DEFAULT;
	/**
	 * Starts empty, so hasLanguageCode reports false until a non-blank code is set; the keyboard
	 * id below works the same way.
	 */
	private String mLanguageCode = "";
	private String mKeyboardId = "";

	private Styles mStyles = new Styles();

	public static final int DEFAULT_TEXT_SIZE = 20;
	public static final int DEFAULT_LINE_HEIGHT = 120;

	public TextDirection getTextDirection() {
		return mTextDirection;
	}

	public void setTextDirection(TextDirection dir) {
		mTextDirection = dir;
	}

	public boolean isTextDirectionRTL() {
		return mTextDirection == TextDirection.RIGHT_TO_LEFT;
	}

	public String getTextFontFamily() {
		return mTextFontFamily;
	}

	public void setTextFontFamily(String fontFamily) {
		mTextFontFamily = fontFamily;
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

	public Styles getStyles() {
		// Creates a new Styles if the field is null, so this getter never returns null.
		if (mStyles == null) {
			mStyles = new Styles();
		}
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
	 * Delegates to NumeralUtils with whatever numeral system is current at call time, so a later
	 * setNumeralSystem changes only later conversions.
	 */
	public String convertNumerals(String numStr) {
		return NumeralUtils.convertNumerals(numStr, getNumeralSystem());
	}


	public String getLanguageCode() {
		return mLanguageCode;
	}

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
