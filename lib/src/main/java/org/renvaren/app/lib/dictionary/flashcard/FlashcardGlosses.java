/*
 * Picks the writing systems that can supply flashcard glosses and stores glosses per language as
 * text. encode and decode round-trip a map from code to gloss as newline-separated "code=gloss"
 * lines. getAvailableWritingSystems narrows the gloss systems to those that actually occur in the
 * entries. getSelectedCodes then chooses among them using a comma-separated saved list, which
 * joinCodes produces.
 */
package org.renvaren.app.lib.dictionary.flashcard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Shared codec and selection rules for the languages used to make flashcard glosses.
 */
public final class FlashcardGlosses {
	private static final char LANGUAGE_SEPARATOR = '=';
	private static final char LINE_SEPARATOR = '\n';
	private static final String CODE_SEPARATOR = ",";

	private FlashcardGlosses() {
	}

	public static List<WritingSystem> getGlossWritingSystems(Lexicon lexicon) {
		List<WritingSystem> result = new ArrayList<>();
		for (WritingSystem ws : lexicon.getWritingSystems()) {
			boolean isSummaryGloss = ws.getFeatures().hasFeature("summary-gloss");
			// A system marked with the summary-gloss feature is included even if it is vernacular
			// or not a gloss system.
			if ((ws.isGloss() && !ws.isVernacular()) || isSummaryGloss) {
				result.add(ws);
			}
		}
		return result;
	}

	public static String encode(Map<String, String> glosses) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> item : glosses.entrySet()) {
			// Line breaks inside a gloss become spaces because a newline separates records, and
			// blank glosses are dropped; for example, {en: "dog\ncat", fr: " "} encodes as "en=dog
			// cat".
			String gloss = item.getValue().replace('\r', ' ').replace('\n', ' ').trim();
			if (StringUtils.isNotBlank(gloss)) {
				if (sb.length() > 0) {
					sb.append(LINE_SEPARATOR);
				}
				sb.append(item.getKey()).append(LANGUAGE_SEPARATOR).append(gloss);
			}
		}
		return sb.toString();
	}

	public static Map<String, String> decode(String text) {
		Map<String, String> result = new LinkedHashMap<>();
		if (StringUtils.isNotBlank(text)) {
			for (String line : text.split(String.valueOf(LINE_SEPARATOR))) {
				int pos = line.indexOf(LANGUAGE_SEPARATOR);
				// Splitting on the first '=' lets a gloss contain '='. Lines with no '=' or an
				// empty code are skipped. For a repeated code the later gloss wins; for example,
				// "en=dog\nfr=chien" decodes to {en=dog, fr=chien}.
				if (pos > 0) {
					String gloss = line.substring(pos + 1).trim();
					if (StringUtils.isNotBlank(gloss)) {
						result.put(line.substring(0, pos).trim(), gloss);
					}
				}
			}
		}
		return result;
	}

	public static List<WritingSystem> getAvailableWritingSystems(Lexicon lexicon, Iterable<Entry> entries) {
		Set<String> codes = new LinkedHashSet<>();
		for (Entry entry : entries) {
			Map<String, String> glosses = entry.getLanguageGlosses();
			if (glosses != null) {
				codes.addAll(glosses.keySet());
			}
		}
		List<WritingSystem> result = new ArrayList<>();
		// The result follows the lexicon's order of gloss systems, not the order in which codes
		// were found in the entries.
		for (WritingSystem ws : getGlossWritingSystems(lexicon)) {
			if (codes.contains(ws.getCode())) {
				result.add(ws);
			}
		}
		return result;
	}

	public static List<String> getSelectedCodes(Lexicon lexicon, List<WritingSystem> available, String savedCodes) {
		List<String> saved = new ArrayList<>();
		if (StringUtils.isNotBlank(savedCodes)) {
			for (String code : savedCodes.split(CODE_SEPARATOR)) {
				saved.add(code.trim());
			}
		}
		List<String> result = new ArrayList<>();
		for (WritingSystem ws : available) {
			// The result follows the order of available, not the saved string, and saved codes
			// that are not available are dropped; for example, "fr, en" with available [en, de]
			// gives [en].
			if (saved.contains(ws.getCode())) {
				result.add(ws.getCode());
			}
		}
		// When nothing saved matches, the summary gloss system is used if it is available,
		// otherwise the first available one. An empty available list gives an empty result.
		if (result.isEmpty() && !available.isEmpty()) {
			WritingSystem summaryWs = lexicon.getFirstSummaryGlossWritingSystem();
			boolean isSummaryAvailable = summaryWs != null && available.contains(summaryWs);
			result.add(isSummaryAvailable ? summaryWs.getCode() : available.get(0).getCode());
		}
		return result;
	}

	public static String joinCodes(List<String> codes) {
		return StringUtils.joinStrings(codes, CODE_SEPARATOR);
	}
}
