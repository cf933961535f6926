/*
 * Runs the espeak program with --voices, parses each listing row into an EspeakVoice, sorts the
 * list and saves it as pretty-printed voices.json in the CLI folder for EspeakVoicesReader to
 * load. createGson is shared with the reader so both map field names the same way. On Linux a
 * command on the PATH is used: "espeak" for a folder ending in "Aeneas", otherwise "espeak-ng".
 * Elsewhere the executable and its data folder inside cliFolder are used. The result is false when
 * the folder or executable is missing, no voices are parsed, or anything throws.
 */
package org.renvaren.app.builder.common.reader.espeak;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.espeak.EspeakVoice;
import org.renvaren.app.lib.common.espeak.EspeakVoices;
import org.renvaren.app.lib.common.utils.StringUtils;

public class EspeakVoicesWriter {
	public static final String VOICES_JSON_FILENAME = "voices.json";

	/**
	 * Strips a leading "m" before an uppercase letter and lowercases that letter: "mLanguage"
	 * becomes "language", "mX" becomes "x", while "map" and "m" stay as they are.
	 */
	private static final FieldNamingStrategy NAMING_STRATEGY = field -> {
		String name = field.getName();
		if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
			return Character.toLowerCase(name.charAt(1)) + name.substring(2);
		}
		return name;
	};

	static Gson createGson(boolean prettyPrint) {
		GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(NAMING_STRATEGY);
		if (prettyPrint) {
			builder.setPrettyPrinting();
		}
		return builder.create();
	}

	public static boolean writeVoicesJson(String cliFolder) {
		if (StringUtils.isBlank(cliFolder) || !FileUtils.directoryExists(cliFolder)) {
			return false;
		}
		String espeakPath;
		String espeakDataPath;
		if (OsUtils.isLinux()) {
			// On Linux the bare command name is resolved through the PATH. The data path stays
			// empty, so ESPEAK_DATA_PATH is not set.
			espeakPath = cliFolder.endsWith("Aeneas") ? "espeak" : "espeak-ng";
			espeakDataPath = "";
		} else {
			espeakPath = FileUtils.fileSep(cliFolder, OsUtils.getExecutableName("espeak-ng"));
			espeakDataPath = FileUtils.fileSep(cliFolder, "espeak-ng-data");
			// The existence check only makes sense here, because on Linux espeakPath is a command
			// name and not a file path.
			if (!FileUtils.fileExists(espeakPath)) {
				return false;
			}
		}
		try {
			ProcessBuilder pb = new ProcessBuilder(espeakPath, "--voices");
			Map<String, String> env = pb.environment();
			if (StringUtils.isNotBlank(espeakDataPath)) {
				env.put("ESPEAK_DATA_PATH", espeakDataPath);
			}
			if (OsUtils.isMac()) {
				// Points the macOS dynamic loader at cliFolder so the executable can find
				// libraries kept beside it.
				env.put("DYLD_LIBRARY_PATH", cliFolder);
			}
			// Merging stderr into stdout lets this single reader drain both streams, so the
			// process can't stall on an unread error pipe.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			EspeakVoices voices = new EspeakVoices();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()))) {
				String line;
				boolean firstLine = true;
				while ((line = reader.readLine()) != null) {
					// The first output line is the column header, not a voice.
					if (firstLine) {
						firstLine = false;
						continue;
					}
					EspeakVoice voice = parseLine(line);
					if (voice != null) {
						voices.add(voice);
					}
				}
			}
			// Waiting happens only after the output is fully read, so the pipe is already drained.
			process.waitFor();
			voices.sort();
			// With no voices nothing is written, so any existing voices.json is left in place.
			if (voices.isEmpty()) {
				return false;
			}
			String voicesJsonPath = FileUtils.fileSep(cliFolder, VOICES_JSON_FILENAME);
			Gson gson = createGson(true);
			Type listType = new TypeToken<List<EspeakVoice>>() {
			}.getType();
			String json = gson.toJson(voices, listType);
			try (FileWriter writer = new FileWriter(voicesJsonPath)) {
				writer.write(json);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A row like "5 en-gb M English_(Great_Britain) gmw\en" splits on whitespace into five parts.
	 * It gives language "en-gb", name "English (Great Britain)" and file "gmw/en". Rows with fewer
	 * than five parts return null, and parts after the fifth are ignored.
	 */
	private static EspeakVoice parseLine(String line) {
		if (StringUtils.isBlank(line)) {
			return null;
		}
		String[] parts = line.trim().split("\\s+");
		if (parts.length < 5) {
			return null;
		}
		String language = parts[1].trim();
		String voiceName = parts[3].replace('_', ' ').trim();
		String file = parts[4].replace('\\', '/').trim();
		return new EspeakVoice(voiceName, language, file);
	}
}
