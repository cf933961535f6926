package org.renvaren.app.lib.common.writingsystem;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.ldml.Ldml;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A language and script used for text: its code, names, types (main, gloss, interface...),
 * font, direction, alphabet and sorting.
 */
public class WritingSystem {

	private static final String AUDIO_TAG = "-zxxx-x-audio";

	private String mCode;
	private final Translations mNames = new Translations();
	private final Translations mAbbrevNames = new Translations();
	private EnumSet<WritingSystemType> mTypes = EnumSet.noneOf(WritingSystemType.class);
	private boolean mEnabled = true;
	private boolean mFirstVernacular = false;
	private boolean mUsedForGloss = false;
	private String mFontFamily = "";
	private int mFontRelativeSize = 100;
	private TextDirection mTextDirection = TextDirection.LEFT_TO_RIGHT;
	private String mKeyboardId = "";
	private String mReversalFilename = "";
	private List<String> mAlphabet = new ArrayList<>();
	private List<String> mInputButtons = new ArrayList<>();
	private String mIgnoreChars = "";
	private final Features mFeatures = new Features();
	private final SortMethod mSortMethod = new SortMethod();
	private final CharacterInventory mCharacterInventory = new CharacterInventory();
	private Collator mCollator = null;

	public WritingSystem(String code) {
		mCode = StringUtils.nullToEmpty(code);
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = StringUtils.nullToEmpty(code);
		mCollator = null;
	}

	/** The code up to its first '-', e.g. "en" for "en-GB". */
	public String getFirstPartOfCode() {
		int pos = mCode.indexOf('-');
		return (pos >= 0) ? mCode.substring(0, pos) : mCode;
	}

	public String getCodeForLocale() {
		return getFirstPartOfCode();
	}

	public LanguageTag getLanguageTag() {
		return new LanguageTag(mCode);
	}

	public boolean hasLanguageTag() {
		return StringUtils.isNotBlank(mCode);
	}

	/** True if the code is a well-formed BCP 47 language tag, e.g. "en" or "sr-Latn-RS". */
	public boolean hasBCP47LanguageTag() {
		if (StringUtils.isBlank(mCode)) {
			return false;
		}
		try {
			new Locale.Builder().setLanguageTag(mCode);
			return true;
		} catch (IllformedLocaleException e) {
			return false;
		}
	}

	/* names */

	public Translations getNames() {
		return mNames;
	}

	public void setNames(Translations names) {
		mNames.copyFrom(names);
	}

	public boolean hasDisplayNames() {
		return mNames.hasText();
	}

	public Translations getAbbrevNames() {
		return mAbbrevNames;
	}

	public boolean hasAbbrevNames() {
		return mAbbrevNames.hasText();
	}

	/** The name in the given language (or default or first name); the code if there is none. */
	public String getNameToDisplay(String language) {
		String name = mNames.getStringForLanguageOrDefaultOrFirst(language);
		return StringUtils.isNotBlank(name) ? name : mCode;
	}

	/** e.g. "English [en]", or just the code if there is no name. */
	public String getFirstNameAndCode() {
		String name = mNames.getFirstText();
		return StringUtils.isNotBlank(name) ? name + " [" + mCode + "]" : mCode;
	}

	/* types */

	public EnumSet<WritingSystemType> getTypes() {
		return mTypes;
	}

	public void setTypes(EnumSet<WritingSystemType> types) {
		mTypes = (types != null) ? EnumSet.copyOf(types) : EnumSet.noneOf(WritingSystemType.class);
	}

	public void setType(WritingSystemType type) {
		mTypes.clear();
		if (type != null) {
			mTypes.add(type);
		}
	}

	public void addType(WritingSystemType type) {
		if (type != null) {
			mTypes.add(type);
		}
	}

	public void removeType(WritingSystemType type) {
		mTypes.remove(type);
	}

	public boolean hasType() {
		return !mTypes.isEmpty();
	}

	public boolean isVernacular() {
		return mTypes.contains(WritingSystemType.VERNACULAR);
	}

	public boolean isGloss() {
		return mTypes.contains(WritingSystemType.GLOSS);
	}

	public boolean isInterfaceLanguage() {
		return mTypes.contains(WritingSystemType.INTERFACE);
	}

	/** An audio writing system has a tag such as "en-Zxxx-x-audio". */
	public boolean isAudio() {
		return mCode.toLowerCase(Locale.ROOT).contains(AUDIO_TAG);
	}

	public boolean isFirstVernacular() {
		return mFirstVernacular;
	}

	public void setFirstVernacular(boolean firstVernacular) {
		mFirstVernacular = firstVernacular;
	}

	public boolean isUsedForGloss() {
		return mUsedForGloss;
	}

	public void setIsUsedForGloss(boolean used) {
		mUsedForGloss = used;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/* display */

	public String getFontFamily() {
		return mFontFamily;
	}

	public void setFontFamily(String fontFamily) {
		mFontFamily = StringUtils.nullToEmpty(fontFamily);
	}

	public boolean usesSystemFont() {
		return StringUtils.isBlank(mFontFamily);
	}

	public int getFontRelativeSize() {
		return mFontRelativeSize;
	}

	public void setFontRelativeSize(int size) {
		mFontRelativeSize = size;
	}

	public TextDirection getTextDirection() {
		return mTextDirection;
	}

	public void setTextDirection(TextDirection direction) {
		if (direction != null) {
			mTextDirection = direction;
		}
	}

	public String getKeyboardId() {
		return mKeyboardId;
	}

	public void setKeyboardId(String keyboardId) {
		mKeyboardId = StringUtils.nullToEmpty(keyboardId);
	}

	public boolean hasKeyboardId() {
		return StringUtils.isNotBlank(mKeyboardId);
	}

	public String getReversalFilename() {
		return mReversalFilename;
	}

	public void setReversalFilename(String filename) {
		mReversalFilename = StringUtils.nullToEmpty(filename);
	}

	public boolean hasReversalFilename() {
		return StringUtils.isNotBlank(mReversalFilename);
	}

	public Features getFeatures() {
		return mFeatures;
	}

	public boolean hasFeatures() {
		return !mFeatures.isEmpty();
	}

	public CharacterInventory getCharacterInventory() {
		return mCharacterInventory;
	}

	/* alphabet, input buttons, ignore chars */

	public List<String> getAlphabet() {
		return mAlphabet;
	}

	public void setAlphabet(List<String> alphabet) {
		mAlphabet = new ArrayList<>(alphabet);
	}

	/** Letters separated by spaces. */
	public void setAlphabet(String alphabet) {
		mAlphabet = splitOnSpaces(alphabet);
	}

	public boolean hasAlphabet() {
		return !mAlphabet.isEmpty();
	}

	public String getAlphabetAsString() {
		return String.join(" ", mAlphabet);
	}

	public void sortAlphabet(StringCompare comp) {
		mAlphabet.sort(comp);
	}

	/** True if a letter of the alphabet carries a diacritic. */
	public boolean checkAlphabetForDiacritics() {
		for (String letter : mAlphabet) {
			if (!removeDiacritics(letter).equals(Normalizer.normalize(letter, Normalizer.Form.NFC))) {
				return true;
			}
		}
		return false;
	}

	public String removeDiacritics(String s) {
		return Normalizer.normalize(StringUtils.stripAccents(StringUtils.nullToEmpty(s)), Normalizer.Form.NFC);
	}

	public List<String> getInputButtons() {
		return mInputButtons;
	}

	public String getInputButtonsAsString() {
		return String.join(" ", mInputButtons);
	}

	public void setInputButtons(String inputButtons) {
		mInputButtons = splitOnSpaces(inputButtons);
	}

	public String getIgnoreCharsAsString() {
		return mIgnoreChars;
	}

	/** Characters to ignore when sorting, separated by spaces or not. */
	public void setIgnoreChars(String ignoreChars) {
		mIgnoreChars = StringUtils.nullToEmpty(ignoreChars);
	}

	public String removeIgnoreChars(String s) {
		if (s == null || mIgnoreChars.trim().isEmpty()) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			if (cp == ' ' || mIgnoreChars.indexOf(cp) < 0) {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	private static List<String> splitOnSpaces(String s) {
		List<String> result = new ArrayList<>();
		for (String item : StringUtils.nullToEmpty(s).trim().split("\\s+")) {
			if (!item.isEmpty()) {
				result.add(item);
			}
		}
		return result;
	}

	/* sorting */

	public SortMethod getSortMethod() {
		return mSortMethod;
	}

	/** Compares by the collation of the language (or the language its sorting is the same as). */
	public int compare(String s1, String s2) {
		if (mCollator == null) {
			String lang = (mSortMethod.getSortType() == SortMethodType.SAME_AS && StringUtils.isNotBlank(mSortMethod.getSameAsLangCode()))
					? mSortMethod.getSameAsLangCode() : getCodeForLocale();
			mCollator = Collator.getInstance(new Locale(lang));
		}
		return mCollator.compare(StringUtils.nullToEmpty(s1), StringUtils.nullToEmpty(s2));
	}

	/** Takes the name, abbreviation and sorting of an LDML file where this has none. */
	public void initialiseFromLdml(Ldml ldml) {
		if (!mNames.hasText() && StringUtils.isNotBlank(ldml.getLanguageName())) {
			mNames.addOrModify(Translations.DEFAULT, ldml.getLanguageName());
		}
		if (!mAbbrevNames.hasText() && StringUtils.isNotBlank(ldml.getAbbreviation())) {
			mAbbrevNames.addOrModify(Translations.DEFAULT, ldml.getAbbreviation());
		}
		if (ldml.getCollation() != null && StringUtils.isNotBlank(ldml.getCollation().getSameAsLangCode())) {
			mSortMethod.setSortType(SortMethodType.SAME_AS);
			mSortMethod.setSameAsLangCode(ldml.getCollation().getSameAsLangCode());
			mCollator = null;
		}
	}
}
