/*
 * Loads the voice list that EspeakVoicesWriter saved as voices.json in a CLI folder. It uses the
 * writer's Gson setup, so the JSON keys map back to the m-prefixed fields. A blank folder, a
 * missing file or a read error all yield an empty EspeakVoices rather than null.
 */
package org.renvaren.app.builder.common.reader.espeak;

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

public class EspeakVoicesReader {
	public static EspeakVoices readVoicesJson(String cliFolder) {
		EspeakVoices voices = new EspeakVoices();
		if (StringUtils.isBlank(cliFolder)) {
			return voices;
		}
		String voicesJsonPath = FileUtils.fileSep(cliFolder, EspeakVoicesWriter.VOICES_JSON_FILENAME);
		if (!FileUtils.fileExists(voicesJsonPath)) {
			return voices;
		}
		try {
			String json = new String(Files.readAllBytes(Paths.get(voicesJsonPath)));
			// Pretty printing is irrelevant when reading; the shared naming strategy is what lets
			// fields match the keys.
			Gson gson = EspeakVoicesWriter.createGson(false);
			// The anonymous TypeToken subclass keeps the List<EspeakVoice> element type, which
			// erasure would otherwise lose.
			Type listType = new TypeToken<List<EspeakVoice>>() {
			}.getType();
			List<EspeakVoice> list = gson.fromJson(json, listType);
			// Gson returns null for empty JSON input, so an empty file adds nothing.
			if (list != null) {
				voices.addAll(list);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return voices;
	}
}
