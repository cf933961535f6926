/*
 * Reads and writes one API key in Settings under two preference names; reading tries the first
 * name and falls back to the second when the first is blank.
 */
package org.renvaren.app.builder.common.reader.biblebrain;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public final class BibleBrainApiKey {
	private static final String PREF_BIBLE_BRAIN_API_KEY = "bible-brain-api-key";
	private static final String PREF_GOSPEL_FILMS_API_KEY = "gospel-films-api-key";

	private BibleBrainApiKey() {
	}

	public static String get(Settings settings) {
		// Both reads trim, so a key made only of spaces counts as absent.
		String apiKey = settings.getPreference(PREF_BIBLE_BRAIN_API_KEY, "").trim();
		if (apiKey.isEmpty()) {
			apiKey = settings.getPreference(PREF_GOSPEL_FILMS_API_KEY, "").trim();
		}
		return apiKey;
	}

	public static boolean isSaved(Settings settings) {
		return StringUtils.isNotBlank(get(settings));
	}

	public static void save(Settings settings, String apiKey) {
		String key = StringUtils.nullToEmpty(apiKey).trim();
		// Writing the same trimmed key under both names keeps them in step; a null key is saved as
		// an empty string.
		settings.setPreference(PREF_BIBLE_BRAIN_API_KEY, key);
		settings.setPreference(PREF_GOSPEL_FILMS_API_KEY, key);
	}
}
