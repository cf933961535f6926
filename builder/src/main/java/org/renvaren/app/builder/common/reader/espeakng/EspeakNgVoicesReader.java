/*
 * Loads the eSpeak-NG voice list that EspeakNgVoicesWriter saved as voices.json in a CLI folder.
 * It reads the file with the writer's Gson setup, so JSON keys such as "lang" map back onto
 * "m"-prefixed fields.
 */
package org.renvaren.app.builder.common.reader.espeakng;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.espeak.EspeakVoice;
import org.renvaren.app.lib.common.espeak.EspeakVoices;
import org.renvaren.app.lib.common.utils.StringUtils;

public class EspeakNgVoicesReader {

    /*----------------------------------------------------------------------------------------------
    	Methods
	  ----------------------------------------------------------------------------------------------*/

    /**
     * Read the list of eSpeak-NG voices installed on this computer,
     * by reading the list from voices.json in the given folder.
     * Returns an empty list if none found.
     */
    public static EspeakVoices readVoicesJson(String cliFolder) {
        EspeakVoices voices = new EspeakVoices();
        // A blank folder, a missing file or a JSON null all yield an empty list rather than null.
        if (StringUtils.isBlank(cliFolder)) return voices;

        String voicesJsonPath = FileUtils.fileSep(cliFolder, EspeakNgVoicesWriter.VOICES_JSON_FILENAME);

        if (!FileUtils.fileExists(voicesJsonPath)) return voices;

        try {
            String json = new String(Files.readAllBytes(Paths.get(voicesJsonPath)));
            // The writer uses createGson(true), which only adds pretty printing. The field naming
            // is the same, so parsing does not depend on the whitespace.
            Gson gson = EspeakNgVoicesWriter.createGson(false);
            Type listType = new TypeToken<List<EspeakVoice>>(){}.getType();
            List<EspeakVoice> list = gson.fromJson(json, listType);
            if (list != null)
                voices.addAll(list);
        } catch (IOException e) {
            // Nothing is added before the read completes, so an IOException leaves the returned
            // list empty.
            e.printStackTrace();
        }

        return voices;
    }
}
