/*
 * Collects the distinct field markers that appear in a Toolbox-style source file and picks out the
 * ones treated as glosses. The file-based gloss method first gathers the markers with getMarkers
 * and then hands them, with the settings, to the static filter. The static filter can also be
 * called directly on a marker set that was already collected.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ToolboxMarkerScanner {

	public Set<String> getMarkers(File sourceFile, Charset charset) throws IOException {
		// A LinkedHashSet keeps the order in which markers first appear and drops repeats, so a
		// marker used on every record is listed once.
		Set<String> markers = new LinkedHashSet<String>();
		try (ToolboxLineReader reader = new ToolboxLineReader(sourceFile, charset)) {
			String line;
			while ((line = reader.readLine()) != null) {
				ToolboxLine field = ToolboxLine.fromText(line);
				// Lines for which fromText returns null are skipped and contribute no marker.
				if (field != null) {
					markers.add(field.getMarker());
				}
			}
		}
		return markers;
	}

	public List<String> getGlossMarkers(File sourceFile, Charset charset, ToolboxSettings toolboxSettings)
			throws IOException {
		return getGlossMarkers(getMarkers(sourceFile, charset), toolboxSettings);
	}

	public static List<String> getGlossMarkers(Set<String> markers, ToolboxSettings toolboxSettings) {
		List<String> result = new ArrayList<String>();
		for (String marker : markers) {
			// If the settings are null or do not define this marker, the name and description are
			// empty strings, so the guess rests on the marker code alone.
			ToolboxSettings.Marker toolboxMarker = toolboxSettings != null ? toolboxSettings.getMarker(marker) : null;
			String name = toolboxMarker != null ? toolboxMarker.getName() : "";
			String description = toolboxMarker != null ? toolboxMarker.getDescription() : "";
			// Both tests must pass: for example "ge" qualifies if the guesser returns GLOSS, while
			// "g" alone or "xg" never does.
			if (marker.length() > 1 && marker.startsWith("g")
					&& ToolboxMarkerGuesser.getSuggestedField(marker, name,
							description) == ToolboxImportField.GLOSS) {
				result.add(marker);
			}
		}
		return result;
	}
}
