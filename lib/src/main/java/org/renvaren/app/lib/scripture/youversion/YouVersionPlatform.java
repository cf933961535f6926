package org.renvaren.app.lib.scripture.youversion;

import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * All members are static; the license table and the name override tables are read-only lookups
 * used by the methods below.
 */
public class YouVersionPlatform {
	public static final String YOUVERSION_PLATFORM_API = "https://api.youversion.com/v1/";
	public static final String YOUVERSION_PLATFORM_WEBSITE = "https://platform.youversion.com";
	public static final String YOUVERSION_PLATFORM_APPS_WEBSITE = YOUVERSION_PLATFORM_WEBSITE + "/platform/apps";
	public static final String YOUVERSION_PLATFORM_LICENSING_WEBSITE = "https://platform.youversion.com/platform/licenses";
	public static final String YOUVERSION_PLATFORM_CATALOGUE_WEBSITE =
			YOUVERSION_PLATFORM_WEBSITE + "/bibles";

	public static final int LICENSE_BIBLICA = 2;
	public static final int LICENSE_LOCKMAN = 3;
	public static final int LICENSE_BROADSHEET = 4;
	public static final int LICENSE_MISSION_ASSIST = 5;
	public static final int LICENSE_SIL = 6;
	public static final int LICENSE_WYCLIFFE = 7;
	public static final int LICENSE_BIBLION = 38;
	public static final int LICENSE_HAWAII_PIDGIN = 39;
	/** { license ID, license name, Bibles description, downloadable in builder } */
	public static final Object[][] LICENSE_INFO = new Object[][] {
		{ LICENSE_BIBLICA, "Biblica", "CCB, APD, BDS, HD, EIV, SCB and more", false },
		{ LICENSE_LOCKMAN, "Lockman", "LBLA, NASB1995, NBLA, AMP, NASB2020", false },
		{ LICENSE_BROADSHEET, "Broadsheet", "TPT", true },
		{ LICENSE_MISSION_ASSIST, "Mission Assist", "EASY", true },
		{ LICENSE_SIL, "SIL", "aix, fag, mxm, bxh, lbv, ggaNTP and more", true },
		{ LICENSE_WYCLIFFE, "Wycliffe", "acr, acuNT, cakSMJ, cle, cpa, nhe and more", true },
		{ LICENSE_BIBLION, "Biblion", "B21", true },
		{ LICENSE_HAWAII_PIDGIN, "Hawaii Pidgin", "HPB", true } };

	/** <original English name, override English name> pairs */
	private static final String[][] ENGLISH_LANGUAGE_NAME_OVERRIDES = new String[][] {
		{ "Chinese (Simplified, China)", "Chinese (China)" },
		{ "Dyula", "Jula (Dyula)" },
		{ "Estonian, Standard", "Estonian" },
		{ "Mamara Senoufo", "Minyanka" }
	};
	/** <original localized name, override localized name> pairs */
	private static final String[][] LOCALIZED_LANGUAGE_NAME_OVERRIDES = new String[][] {
		{ "Dyula", "Dioula" },
		{ "Español (América Latina)", "Español" },
		{ "Mamara Senoufo", "Mamara (Minianka)" },
		{ "Supyire Senoufo", "Sénoufo, Supyire" }
	};

	public static final int[] OMITTED_BIBLE_IDS = new int[] { 1849 };

	/**
	 * These values are returned exactly as stored; this class never decrypts them.
	 */
	private static final String ADMIN_APP_KEY_ENCRYPTED =
			"lodWH1rt4LQBf7wTm+0dhh7GdN/3K88Xd3xLOyWA8yKS8+pGlqJUuarOsCrEL6cstT2dpHNg" +
					"e/Q=";
	private static final String ADMIN_DEVELOPER_ID_ENCRYPTED =
			"5xMTcmSYLSrYPlxgXG4uMr7LYzlYjCn89x8ORHqkq8vPA0NjeSHvVA==";
	private static final String ADMIN_CLIENT_SECRET_ENCRYPTED =
			"ow+riHcsMLyD462SIl8YO2SO8vd03q4/Zm1wky/sj7hNSb3lRvWBGKjpnmF65EuzbQwwZ3MT12Z5Sflg" +
					"nGuANLU9naRzYHv0";
	public static final String LOG_PLATFORM = "AB-Platform";

	// --------------------------------------------------------------------------
	// YouVersionPlatform functions
	// --------------------------------------------------------------------------

	/**
	 * Gets the description (list of Bibles) for a particular Bible license
	 *
	 * @param license the license ID
	 * @return Bibles description, e.g. "TPT", or an empty string if the license is unknown
	 */
	public static String getLicenseBiblesTitle(int license) {
		String result = "";
		for (Object[] licenseInfo : LICENSE_INFO) {
			// Column 0 of every row must be an Integer; any other type fails this cast with a
			// ClassCastException.
			int theLicense = (Integer) licenseInfo[0];

			if (theLicense == license) {
				// Only the first row with a matching ID is used, so a duplicate ID in LICENSE_INFO
				// would be ignored.
				result = (String) licenseInfo[2];
				break;
			}
		}
		return result;
	}

	/**
	 * Tells whether the Bible with the given license can be downloaded in the Bible builder or not
	 *
	 * @param license the license ID
	 * @return {@code true} if the user can download; {@code false} if not
	 */
	public static boolean canDownloadBibleInBuilder(int license) {
		boolean result = false;

		if (license == 0) result = true; // NOT LICENSED
		else {
			for (Object[] licenseInfo : LICENSE_INFO) {
				int theLicense = (Integer) licenseInfo[0];

				// An ID not found in LICENSE_INFO leaves the result false, so unknown licenses
				// cannot be downloaded.
				if (theLicense == license) {
					result = (
							boolean)
							licenseInfo[3];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Get the localized display name for the language
	 *
	 * @param displayNames map of display names for a particular language
	 * @param langCode the language code, used if no display name is found
	 * @return display name for the language
	 */
	public static String getLocalizedLanguageName(Map<String, String> displayNames, String
			langCode) {
		String result = "";
		if (displayNames != null) {
			// The first non-English entry with a non-blank value wins; with several such entries
			// the choice follows the map's iteration order, which a HashMap does not fix.
			for (Map.Entry<String, String> entry : displayNames.entrySet()) {
				// The "en" key is matched ignoring case here, but the fallback below uses an exact
				// "en" lookup, so a key such as "EN" is skipped by both.
				if (!"en".equalsIgnoreCase(entry.getKey()) && StringUtils.isNotBlank(
						entry.getValue())) {
					result = entry.getValue();
					result = getLocalizedLanguageNameOverride(result);
					break;
				}
			}
			if (StringUtils.isBlank(result)) {
				// Use English name
				if (displayNames.containsKey("en")) result = displayNames.get("en");
			}
		}
		// A blank or null langCode is not used, so the result can still be an empty string.
		if (StringUtils.isBlank(result) && StringUtils.isNotBlank(langCode)) {
			result = langCode;
		}
		return result;
	}

	/**
	 * Tries the name for langCode, then the one for uiLanguageCode, and otherwise falls back to
	 * getLocalizedLanguageName(displayNames, langCode).
	 */
	public static String getLocalizedLanguageName(Map<String, String> displayNames, String langCode,
			String uiLanguageCode) {
		String result = "";
		if (displayNames != null) {
			result = getDisplayNameForCode(displayNames, langCode);
			if (StringUtils.isBlank(result)) {
				result = getDisplayNameForCode(displayNames, uiLanguageCode);
			}
			if (StringUtils.isNotBlank(result)) {
				result = getLocalizedLanguageNameOverride(result);
			}
		}
		return StringUtils.isNotBlank(result) ? result : getLocalizedLanguageName(displayNames, langCode);
	}

	private static String getDisplayNameForCode(Map<String, String> displayNames, String code) {
		String result = StringUtils.isNotBlank(code) ? displayNames.get(code) : null;
		return (result != null) ? result : "";
	}

	/**
	 * Get the English display name for the language
	 *
	 * @param displayNames map of display names for a particular language
	 * @param langCode the language code
	 * @return display name for the language
	 */
	public static String getEnglishLanguageName(Map<String, String> displayNames,
			String langCode) {
		String result = "";
		if (displayNames != null) {
			// Unlike the localized lookup, this method has no language-code fallback and returns
			// an empty string when there is no "en" entry.
			if (displayNames.containsKey("en")) {
				// A null value stored under "en" is taken as empty, because the override lookup
				// calls equalsIgnoreCase on its argument.
				result = StringUtils.nullToEmpty(displayNames.get("en"));
				result = getEnglishLanguageNameOverride(result);
			}
		}
		return result;
	}

	/**
	 * Get the English language name override for the original name
	 *
	 * @param languageName English language name from YouVersion Platform
	 * @return the override name or the passed-in name if no override is needed
	 */
	public static String getEnglishLanguageNameOverride(String languageName) {
		// The argument must not be null. The comparison ignores case, and only the first matching
		// pair is applied, so an override is never itself overridden.
		String result = languageName;

		for (String[] override : ENGLISH_LANGUAGE_NAME_OVERRIDES) {
			if (result.equalsIgnoreCase(override[0])) {
				result = override[1];
				break;
			}
		}
		return result;
	}

	/**
	 * Get the localized language name override for the original name
	 *
	 * @param languageName localized language name from YouVersion Platform
	 * @return the override name or the passed-in name if no override is needed
	 */
	public static String getLocalizedLanguageNameOverride(String languageName) {
		String result = languageName;

		for (String[] override : LOCALIZED_LANGUAGE_NAME_OVERRIDES) {
			if (result.equalsIgnoreCase(override[0])) {
				result = override[1];
				break;
			}
		}
		return result;
	}

	public static String getEncryptedAdminAppKey() {
		return ADMIN_APP_KEY_ENCRYPTED;
	}

	public static String getEncryptedAdminDeveloperId() {
		return ADMIN_DEVELOPER_ID_ENCRYPTED;
	}

	public static String getEncryptedAdminClientSecret() {
		return ADMIN_CLIENT_SECRET_ENCRYPTED;
	}
}
