/*
 * Caches one JSON object per country code in a file under a fixed folder in the app data
 * directory. The file is named after the upper-cased country code. load, save and delete all
 * resolve the path through getFilename. That method yields null when settings are missing or the
 * code is blank, and each caller then does nothing; load returns null in that case.
 */
package org.renvaren.app.builder.common.reader.biblebrain;

import java.util.Locale;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;

public class CountryJsonStore {
	private final Settings mSettings;
	private final String mFolderName;

	public CountryJsonStore(Settings settings, String folderName) {
		mSettings = settings;
		mFolderName = folderName;
	}

	/**
	 * Returns null when the file is absent, blank, or fails to read or parse; errors are printed
	 * rather than thrown.
	 */
	public JsonObject load(String countryCode) {
		JsonObject json = null;
		String filename = getFilename(countryCode);
		if (filename != null && FileUtils.fileExists(filename)) {
			try {
				String text = FileUtils.readFileToString(filename);
				if (StringUtils.isNotBlank(text)) {
					json = new JsonParser().parse(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public void save(String countryCode, JsonObject json) {
		String filename = getFilename(countryCode);
		if (filename != null) {
			FileUtils.writeToFile(json.toJsonString(), filename);
		}
	}

	public void delete(String countryCode) {
		String filename = getFilename(countryCode);
		if (filename != null && FileUtils.fileExists(filename)) {
			FileUtils.deleteFile(filename);
		}
	}

	/**
	 * For example " us " becomes "US", so lookups ignore case and surrounding spaces, and
	 * Locale.ROOT keeps the result independent of the default locale.
	 */
	public static String getKey(String countryCode) {
		return StringUtils.nullToEmpty(countryCode).trim().toUpperCase(Locale.ROOT);
	}

	private String getFilename(String countryCode) {
		String filename = null;
		String key = getKey(countryCode);
		if (mSettings != null && StringUtils.isNotBlank(key)) {
			filename = FileUtils.fileSep(mSettings.getAppDataDir(), mFolderName, key + ".json");
		}
		return filename;
	}
}
