/*
 * Looks up language codes in a fixed table of code, display name and text direction rows. Each
 * lookup scans LANGUAGES from the top, compares one column case-insensitively and returns another
 * column from the first row that matches, so the row order decides any tie.
 * getShortDisplayNameFromCode builds on getDisplayNameFromCode, and isRightToLeft builds on
 * getDirectionFromCode. Every member is static, and the lookups only read the table.
 */
package org.renvaren.app.lib.common.utils;

public class GooglePlayLanguages
{
	/**
	 * Only these two values appear in the direction column, and isRightToLeft compares against
	 * DIRECTION_RTL ignoring case.
	 */
	public static final String DIRECTION_LTR = "LTR";
	public static final String DIRECTION_RTL = "RTL";
	// LANGUAGES is a two-dimensional String array where each sub-array has this form:
	//	code display_name direction
	public static final String[][] LANGUAGES = new String[][] {
		new String[] { "af", "Afrikaans - af", DIRECTION_LTR },
		new String[] { "sq", "Albanian - sq", DIRECTION_LTR },
		new String[] { "am", "Amharic - am", DIRECTION_LTR },
		new String[] { "ar", "Arabic - ar", DIRECTION_RTL },
		new String[] { "hy-AM", "Armenian - hy-AM", DIRECTION_LTR },
		new String[] { "az-AZ", "Azerbaijani - az-AZ", DIRECTION_LTR },
		new String[] { "bn-BD", "Bangla - bn-BD", DIRECTION_LTR },
		new String[] { "eu-ES", "Basque - eu-ES", DIRECTION_LTR },
		new String[] { "be", "Belarusian - be", DIRECTION_LTR },
		new String[] { "bg", "Bulgarian - bg", DIRECTION_LTR },
		new String[] { "my-MM", "Burmese - my-MM", DIRECTION_LTR },
		new String[] { "ca", "Catalan - ca", DIRECTION_LTR },
		new String[] { "zh-HK", "Chinese (Hong Kong) - zh-HK", DIRECTION_LTR },
		new String[] { "zh-CN", "Chinese (Simplified) - zh-CN", DIRECTION_LTR },
		new String[] { "zh-TW", "Chinese (Traditional) - zh-TW", DIRECTION_LTR },
		new String[] { "hr", "Croatian - hr", DIRECTION_LTR },
		new String[] { "cs-CZ", "Czech - cs-CZ", DIRECTION_LTR },
		new String[] { "da-DK", "Danish - da-DK", DIRECTION_LTR },
		new String[] { "nl-NL", "Dutch - nl-NL", DIRECTION_LTR },
		new String[] { "en-IN", "English - en-IN", DIRECTION_LTR },
		new String[] { "en-SG", "English - en-SG", DIRECTION_LTR },
		new String[] { "en-ZA", "English - en-ZA", DIRECTION_LTR },
		new String[] { "en-AU", "English (Australia) - en-AU", DIRECTION_LTR },
		new String[] { "en-CA", "English (Canada) - en-CA", DIRECTION_LTR },
		new String[] { "en-GB", "English (United Kingdom) - en-GB", DIRECTION_LTR },
		new String[] { "en-US", "English (United States) - en-US", DIRECTION_LTR },
		new String[] { "et", "Estonian - et", DIRECTION_LTR },
		new String[] { "fil", "Filipino - fil", DIRECTION_LTR },
		new String[] { "fi-FI", "Finnish - fi-FI", DIRECTION_LTR },
		new String[] { "fr-CA", "French (Canada) - fr-CA", DIRECTION_LTR },
		new String[] { "fr-FR", "French (France) - fr-FR", DIRECTION_LTR },
		new String[] { "gl-ES", "Galician - gl-ES", DIRECTION_LTR },
		new String[] { "ka-GE", "Georgian - ka-GE", DIRECTION_LTR },
		new String[] { "de-DE", "German - de-DE", DIRECTION_LTR },
		new String[] { "el-GR", "Greek - el-GR", DIRECTION_LTR },
		new String[] { "gu", "Gujarati - gu", DIRECTION_LTR },
		new String[] { "iw-IL", "Hebrew - iw-IL", DIRECTION_RTL },	// Hebrew
		new String[] { "hi-IN", "Hindi - hi-IN", DIRECTION_LTR },
		new String[] { "hu-HU", "Hungarian - hu-HU", DIRECTION_LTR },
		new String[] { "is-IS", "Icelandic - is-IS", DIRECTION_LTR },
		new String[] { "id", "Indonesian - id", DIRECTION_LTR },
		new String[] { "it-IT", "Italian - it-IT", DIRECTION_LTR },
		new String[] { "ja-JP", "Japanese - ja-JP", DIRECTION_LTR },
		new String[] { "kn-IN", "Kannada - kn-IN", DIRECTION_LTR },
		new String[] { "kk", "Kazakh - kk", DIRECTION_LTR },
		new String[] { "km-KH", "Khmer - km-KH", DIRECTION_LTR },
		new String[] { "ko-KR", "Korean - ko-KR", DIRECTION_LTR },
		new String[] { "ky-KG", "Kyrgyz - ky-KG", DIRECTION_LTR },
		new String[] { "lo-LA", "Lao - lo-LA", DIRECTION_LTR },
		new String[] { "lv", "Latvian - lv", DIRECTION_LTR },
		new String[] { "lt", "Lithuanian - lt", DIRECTION_LTR },
		new String[] { "mk-MK", "Macedonian - mk-MK", DIRECTION_LTR },
		new String[] { "ms", "Malay - ms", DIRECTION_LTR },
		new String[] { "ml-IN", "Malayalam - ml-IN", DIRECTION_LTR },
		new String[] { "mr-IN", "Marathi - mr-IN", DIRECTION_LTR },
		new String[] { "mn-MN", "Mongolian - mn-MN", DIRECTION_LTR },
		new String[] { "ne-NP", "Nepali - ne-NP", DIRECTION_LTR },
		new String[] { "no-NO", "Norwegian - no-NO", DIRECTION_LTR },
		new String[] { "fa", "Persian - fa", DIRECTION_RTL },
		new String[] { "fa-AE", "Persian - fa-AE", DIRECTION_RTL },
		new String[] { "fa-AF", "Persian - fa-AF", DIRECTION_RTL },
		new String[] { "fa-IR", "Persian - fa-IR", DIRECTION_RTL },
		new String[] { "pl-PL", "Polish - pl-PL", DIRECTION_LTR },
		new String[] { "pt-BR", "Portuguese (Brazil) - pt-BR", DIRECTION_LTR },
		new String[] { "pt-PT", "Portuguese (Portugal) - pt-PT", DIRECTION_LTR },
		new String[] { "pa", "Punjabi - pa", DIRECTION_LTR },
		new String[] { "ro", "Romanian - ro", DIRECTION_LTR },
		new String[] { "rm", "Romansh - rm", DIRECTION_LTR },
		new String[] { "ru-RU", "Russian - ru-RU", DIRECTION_LTR },
		new String[] { "sr", "Serbian - sr", DIRECTION_LTR },
		new String[] { "si-LK", "Sinhala - si-LK", DIRECTION_LTR },
		new String[] { "sk", "Slovak - sk", DIRECTION_LTR },
		new String[] { "sl", "Slovenian - sl", DIRECTION_LTR },
		new String[] { "es-419", "Spanish (Latin America) - es-419", DIRECTION_LTR },
		new String[] { "es-ES", "Spanish (Spain) - es-ES", DIRECTION_LTR },
		new String[] { "es-US", "Spanish (United States) - es-US", DIRECTION_LTR },
		new String[] { "sw", "Swahili - sw", DIRECTION_LTR },
		new String[] { "sv-SE", "Swedish - sv-SE", DIRECTION_LTR },
		new String[] { "ta-IN", "Tamil - ta-IN", DIRECTION_LTR },
		new String[] { "te-IN", "Telugu - te-IN", DIRECTION_LTR },
		new String[] { "th", "Thai - th", DIRECTION_LTR },
		new String[] { "tr-TR", "Turkish - tr-TR", DIRECTION_LTR },
		new String[] { "uk", "Ukrainian - uk", DIRECTION_LTR },
		new String[] { "ur", "Urdu - ur", DIRECTION_RTL },
		new String[] { "vi", "Vietnamese - vi", DIRECTION_LTR },
		new String[] { "zu", "Zulu - zu", DIRECTION_LTR },
		};
	/**
	 * These are column positions within each LANGUAGES row, so they must keep following the order
	 * code, display name, direction that every row uses.
	 */
	public static final int CODE_INDEX = 0;
	public static final int DISPLAY_NAME_INDEX = 1;
	public static final int DIRECTION_INDEX = 2;
	
	/**
	 * Returns the display name from the first row whose code equals the argument ignoring case,
	 * e.g. "FI-fi" gives "Finnish - fi-FI". It returns null when nothing matches. A null code
	 * throws NullPointerException, because equalsIgnoreCase is called on it.
	 */
	public static String getDisplayNameFromCode(String code) {
		String displayName = null;
		for (String[] language : LANGUAGES) {
			boolean found = code.equalsIgnoreCase(language[CODE_INDEX]);
			if (found) {
				displayName = language[DISPLAY_NAME_INDEX];
				break;
			}
		}
		return displayName;
	}
		
	/**
	 * Returns null when the code is unknown. It otherwise strips the full name down to its
	 * language part, e.g. "zh-HK" gives "Chinese (Hong Kong) - zh-HK", which becomes "Chinese
	 * (Hong Kong)".
	 */
	public static String getShortDisplayNameFromCode(String code) {
		String displayName = GooglePlayLanguages.getDisplayNameFromCode(code);
		if (displayName != null) {
			// Remove the language code and the hyphen from the display name.
			// This turns something like "Finnish - fi-FI" into "Finnish "
			displayName = displayName.replace(code, "");
			// This removes every hyphen, not just the separator. For "es-419", the name "Spanish
			// (Latin America) - " becomes "Spanish (Latin America)  " before the trim.
			displayName = displayName.replace("-", "");
			displayName = displayName.trim();	// "Finnish "  =>  "Finnish"
		}
		return displayName;
	}
		
	/**
	 * This is the reverse of getDisplayNameFromCode and needs the full display name including the
	 * code suffix. For example, "arabic - AR" gives "ar", but the short name "Arabic" gives null.
	 * A null argument throws NullPointerException.
	 */
	public static String getCodeFromDisplayName(String displayName) {
		String code = null;
		for (String[] language : LANGUAGES) {
			boolean found = displayName.equalsIgnoreCase(language[DISPLAY_NAME_INDEX]);
			if (found) {
				code = language[CODE_INDEX];
				break;
			}
		}
		return code;
	}
		
	/**
	 * A code counts only when it matches a whole table entry, so "fa-IR" gives RTL while "ar-EG"
	 * gives LTR, because only "ar" is listed.
	 */
	public static String getDirectionFromCode(String code) {
		// The default is set before the null check, so a null or unlisted code yields LTR rather
		// than throwing.
		String direction = DIRECTION_LTR;
		if (code == null)
			return direction;
		for (String[] language : LANGUAGES) {
			boolean found = code.equalsIgnoreCase(language[CODE_INDEX]);
			if (found) {
				direction = language[DIRECTION_INDEX];
				break;
			}
		}
		return direction;
	}
		
	/**
	 * This is true only for the seven rows marked RTL: "ar", "iw-IL", the four "fa" entries and
	 * "ur". It is false for null and for any code that is not in the table.
	 */
	public static boolean isRightToLeft(String code) {
		return (DIRECTION_RTL.equalsIgnoreCase(getDirectionFromCode(code)));
	}
}
