/*
 * Holds marker definitions and language entries read from Toolbox settings files, both kept in
 * insertion order. Markers are created through getOrCreateMarker and filled in through their
 * setters. The getters return unmodifiable views of the two maps.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ToolboxSettings {
	/**
	 * Marker definitions, keyed by marker code.
	 */
	private final Map<String, Marker> mMarkers = new LinkedHashMap<String, Marker>();
	/**
	 * Maps each trimmed language name to the path of the file it came from.
	 */
	private final Map<String, String> mLanguages = new LinkedHashMap<String, String>();

	public Marker getOrCreateMarker(String marker) {
		// Repeat calls with the same code return the same Marker, so later properties update the
		// existing entry.
		return mMarkers.computeIfAbsent(marker, key -> new Marker(key));
	}

	public Marker getMarker(String marker) {
		return mMarkers.get(marker);
	}

	public Map<String, Marker> getMarkers() {
		return Collections.unmodifiableMap(mMarkers);
	}

	public void addLanguage(String name, String filename) {
		// Null or blank names are ignored. Because names are trimmed, " X " and "X" share one
		// entry, and a later call replaces its filename. A null filename is stored as "".
		if (name != null && !name.trim().isEmpty()) {
			mLanguages.put(name.trim(), filename != null ? filename : "");
		}
	}

	public Map<String, String> getLanguages() {
		return Collections.unmodifiableMap(mLanguages);
	}

	/**
	 * The code is fixed at construction, and the package-private constructor limits creation to
	 * this package. Every text property defaults to "", and the setters trim their input and turn
	 * null into "", so the getters never return null.
	 */
	public static class Marker {
		private final String mCode;
		private String mName = "";
		private String mDescription = "";
		private String mLanguageName = "";

		Marker(String code) {
			mCode = code;
		}

		public String getCode() {
			return mCode;
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name != null ? name.trim() : "";
		}

		public String getDescription() {
			return mDescription;
		}

		public void setDescription(String description) {
			mDescription = description != null ? description.trim() : "";
		}

		public String getLanguageName() {
			return mLanguageName;
		}

		public void setLanguageName(String languageName) {
			mLanguageName = languageName != null ? languageName.trim() : "";
		}
	}
}
