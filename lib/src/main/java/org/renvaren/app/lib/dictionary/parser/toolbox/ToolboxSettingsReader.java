/*
 * Loads Toolbox settings from a marker type file and from language files. readTypeFile walks the
 * lines and keeps a current marker that is opened by a "+mkr" line and closed by "-mkr". The nam,
 * desc and lng fields in between set that marker's name, description and language. Each language
 * file adds at most one entry, taken from its first "+LanguageEncoding" line and mapped to the
 * file path; the file's charset is found by a separate first pass.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ToolboxSettingsReader {
	public ToolboxSettings readTypeFile(File file, Charset charset) throws IOException {
		ToolboxSettings settings = new ToolboxSettings();
		ToolboxSettings.Marker marker = null;
		try (ToolboxLineReader reader = new ToolboxLineReader(file, charset)) {
			String line;
			while ((line = reader.readLine()) != null) {
				ToolboxLine field = ToolboxLine.fromText(line);
				if (field != null) {
					// The text of a "+mkr" line is the marker code, and reopening a code that
					// already exists reuses its Marker.
					if (field.getMarker().equals("+mkr")) {
						marker = settings.getOrCreateMarker(field.getText());
					} else if (field.getMarker().equals("-mkr")) {
						marker = null;
					} else if (marker != null) {
						setMarkerProperty(marker, field);
					}
				}
			}
		}
		return settings;
	}

	public ToolboxSettings readLanguageFile(File file, ToolboxSettings settings) throws IOException {
		// When settings are passed in, entries are added to that same object, and it is returned.
		ToolboxSettings result = settings != null ? settings : new ToolboxSettings();
		String languageName = "";
		try (ToolboxLineReader reader = new ToolboxLineReader(file, getLanguageFileCharset(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				ToolboxLine field = ToolboxLine.fromText(line);
				if (field != null && field.getMarker().equals("+LanguageEncoding")) {
					languageName = field.getText();
					break;
				}
			}
		}
		// If the file has no "+LanguageEncoding" line, the name stays "" and addLanguage ignores
		// it, so the file adds nothing.
		result.addLanguage(languageName, file.getPath());
		return result;
	}

	public ToolboxSettings readLanguageFiles(File folder, ToolboxSettings settings) throws IOException {
		ToolboxSettings result = settings != null ? settings : new ToolboxSettings();
		// The ".lng" extension is matched without regard to case. A null folder, or listFiles
		// returning null, leaves the settings unchanged.
		File[] files = folder != null
				? folder.listFiles((directory, name) -> name.toLowerCase().endsWith(".lng"))
				: null;
		if (files != null) {
			for (File file : files) {
				readLanguageFile(file, result);
			}
		}
		return result;
	}

	/**
	 * The file is scanned once in UTF-8 for a line that reads exactly "\UnicodeLang" once trimmed.
	 * If found, the charset is UTF-8; otherwise it is the platform default.
	 */
	private Charset getLanguageFileCharset(File file) throws IOException {
		Charset result = Charset.defaultCharset();
		try (ToolboxLineReader reader = new ToolboxLineReader(file, StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().equals("\\UnicodeLang")) {
					result = StandardCharsets.UTF_8;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Field markers other than these three are ignored.
	 */
	private void setMarkerProperty(ToolboxSettings.Marker marker, ToolboxLine field) {
		if (field.getMarker().equals("nam")) {
			marker.setName(field.getText());
		} else if (field.getMarker().equals("desc")) {
			marker.setDescription(field.getText());
		} else if (field.getMarker().equals("lng")) {
			marker.setLanguageName(field.getText());
		}
	}
}
