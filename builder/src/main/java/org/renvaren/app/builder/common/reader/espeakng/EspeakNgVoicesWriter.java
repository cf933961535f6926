package org.renvaren.app.builder.common.reader.espeakng;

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

/**
 * Runs the eSpeak-NG executable in the given folder and stores its voice list as voices.json for
 * EspeakNgVoicesReader.
 */
public class EspeakNgVoicesWriter {

    /*----------------------------------------------------------------------------------------------
    	Constants
      ----------------------------------------------------------------------------------------------*/

    public static final String VOICES_JSON_FILENAME = "voices.json";
    // Strategy to convert field name, e.g. "mLang" to "lang" in JSON.
    private static final FieldNamingStrategy NAMING_STRATEGY = field -> {
        String name = field.getName();
        // Only strips the prefix when 'm' is followed by an uppercase letter, so a field like
        // "mode" keeps its name; "mLang" becomes "lang".
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            return Character.toLowerCase(name.charAt(1)) + name.substring(2);
        }
        return name;
    };

    /*----------------------------------------------------------------------------------------------
    	Methods
	  ----------------------------------------------------------------------------------------------*/

    static Gson createGson(boolean prettyPrint) {
        GsonBuilder builder = new GsonBuilder()
            .setFieldNamingStrategy(NAMING_STRATEGY);
        if (prettyPrint)
            builder.setPrettyPrinting();
        return builder.create();
    }

    /**
     * Writes the list of eSpeak-NG voices installed on this computer into voices.json,
     * if possible, and returns true if the voices list is successfully determined and written out.
     * If files are not available for reading the list of installed voices, then previous voices.json is
     * not overwritten and false is returned.
     */
    public static boolean writeVoicesJson(String cliFolder) {

        if (StringUtils.isBlank(cliFolder) || !FileUtils.directoryExists(cliFolder))
            return false;
        String espeakNgPath = FileUtils.fileSep(cliFolder, OsUtils.getExecutableName("espeak-ng"));
        String espeakNgDataPath = FileUtils.fileSep(cliFolder, "espeak-ng-data");
        if (!FileUtils.fileExists(espeakNgPath))
            return false;

        try {
            ProcessBuilder pb = new ProcessBuilder(espeakNgPath, "--voices");
            Map<String, String> env = pb.environment();
            // Points the executable at the bundled data folder beside it rather than any
            // system-wide installation.
            env.put("ESPEAK_DATA_PATH", espeakNgDataPath);
            if (OsUtils.isMac()) {
                // On Mac the executable may need dynamic libraries located in cliFolder,
                // so tell the OS dynamic linker to look there.
                env.put("DYLD_LIBRARY_PATH", cliFolder);
            }
            // Merges stderr into stdout so a single reader drains both; otherwise a full stderr
            // pipe could block the process. Any error text lines are dropped by parseLine when
            // they have fewer than five fields.
            pb.redirectErrorStream(true);

            Process process = pb.start();

            EspeakVoices voices = new EspeakVoices();

            try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                String line;
                boolean firstLine = true;
                while ((line = reader.readLine()) != null) {
                    if (firstLine) {
                        // Skip the header line
                        firstLine = false;
                        continue;
                    }

                    EspeakVoice voice = parseLine(line);
                    if (voice != null)
                        voices.add(voice);
                }
            }

            // Output is fully read before waiting, so the child cannot stall on a full output
            // pipe; the exit code is not checked.
            process.waitFor();

            voices.sort();

            // An empty result leaves any earlier voices.json untouched, as the method contract
            // promises.
            if (voices.isEmpty())
                return false;

            String voicesJsonPath = FileUtils.fileSep(cliFolder, VOICES_JSON_FILENAME);
            Gson gson = createGson(true);
            Type listType = new TypeToken<List<EspeakVoice>>(){}.getType();
            String json = gson.toJson(voices, listType);
            try(FileWriter writer = new FileWriter(voicesJsonPath)) {
                writer.write(json);
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static EspeakVoice parseLine(String line) {
        if (StringUtils.isBlank(line)) return null;
        // Example line:
        // " 5  af          M  Afrikaans         en/af                  (inc. Afr)"
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 5)
            return null;
        String language = parts[1];
        // eSpeak-NG prints multi-word voice names with underscores, so they are turned back into
        // spaces for display.
        String voiceName = parts[3].replace('_', ' ');
        String file = parts[4];
        return new EspeakVoice(voiceName, language, file);
    }
}
