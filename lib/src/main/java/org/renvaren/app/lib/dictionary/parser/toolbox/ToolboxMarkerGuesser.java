/*
 * Suggests import fields and gloss languages for Toolbox markers, using the marker name alone or,
 * when the name gives no hint, a field label and description. Markers are trimmed and lowercased
 * before matching. getSuggestedField returns null when nothing matches, so callers must handle
 * markers it cannot place. Language suggestions take a suffix from the marker ("ge", or the
 * "g_xxx" style). A few three-letter codes are translated directly; other codes are resolved
 * through the supplied LangCodes, preferring a two-letter code.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringUtils;

public final class ToolboxMarkerGuesser
{
	// ------------------------------------------------------------------------------------
	// Member functions
	// ------------------------------------------------------------------------------------

	private ToolboxMarkerGuesser()
	{
	}

	public static ToolboxImportField getSuggestedField(String sMarker)
	{
		ToolboxImportField field = null;
		String sLower = normalize(sMarker);
		// A null marker normalizes to "", falls through every case and returns null.
		switch (sLower)
		{
			case "lx":
			{
				field = ToolboxImportField.LEXEME;
				break;
			}
			case "se":
			{
				field = ToolboxImportField.SUBENTRY;
				break;
			}
			case "lc":
			{
				field = ToolboxImportField.CITATION;
				break;
			}
			case "hm":
			{
				field = ToolboxImportField.HOMONYM;
				break;
			}
			case "ph":
			{
				field = ToolboxImportField.PRONUNCIATION;
				break;
			}
			case "sf":
			{
				field = ToolboxImportField.PRONUNCIATION_AUDIO;
				break;
			}
			case "va":
			{
				field = ToolboxImportField.VARIANT;
				break;
			}
			case "pc":
			{
				field = ToolboxImportField.PICTURE;
				break;
			}
			case "sn":
			{
				field = ToolboxImportField.SENSE;
				break;
			}
			// ps, pn and pr all suggest part of speech.
			case "ps":
			case "pn":
			case "pr":
			{
				field = ToolboxImportField.PART_OF_SPEECH;
				break;
			}
			case "sy":
			{
				field = ToolboxImportField.SYNONYM;
				break;
			}
			case "an":
			{
				field = ToolboxImportField.ANTONYM;
				break;
			}
			case "cf":
			{
				field = ToolboxImportField.CROSS_REFERENCE;
				break;
			}
			case "mn":
			{
				field = ToolboxImportField.MAIN_ENTRY;
				break;
			}
			case "sd":
			{
				field = ToolboxImportField.SEMANTIC_DOMAIN;
				break;
			}
			case "xv":
			{
				field = ToolboxImportField.EXAMPLE;
				break;
			}
			default:
			{
				// Any marker starting with g is taken as a gloss, e.g. "ge", "gn" or "g_fr".
				// Markers matched by the cases above never reach this branch.
				if (sLower.startsWith("g"))
				{
					field = ToolboxImportField.GLOSS;
				}
				else if (isLanguageMarker(sLower, 'd') || sLower.equals("de"))
				{
					field = ToolboxImportField.DEFINITION;
				}
				else if (isLanguageMarker(sLower, 'r') || sLower.equals("re"))
				{
					field = ToolboxImportField.REVERSAL;
				}
				else if (isLanguageMarker(sLower, 'x') || sLower.equals("xe"))
				{
					field = ToolboxImportField.EXAMPLE_GLOSS;
				}
				break;
			}
		}
		return field;
	}

	public static ToolboxImportField getSuggestedField(String sMarker, String sLabel,
		String sDescription)
	{
		// The marker name wins; the label and description are read only when it gives no
		// suggestion.
		ToolboxImportField field = getSuggestedField(sMarker);
		if (field == null)
		{
			String sCombined = ((sLabel != null ? sLabel : "") + " " +
				(sDescription != null ? sDescription : "")).toLowerCase();
			// Phrases are checked in this order and the first one found decides. A label "Subentry
			// headword" gives SUBENTRY, and "Gloss or definition" gives GLOSS. Text with none of
			// the phrases returns null.
			if (sCombined.contains("subentry") || sCombined.contains("sub-entry"))
			{
				field = ToolboxImportField.SUBENTRY;
			}
			else if (sCombined.contains("lexeme") || sCombined.contains("headword"))
			{
				field = ToolboxImportField.LEXEME;
			}
			else if (sCombined.contains("citation"))
			{
				field = ToolboxImportField.CITATION;
			}
			else if (sCombined.contains("pronunciation"))
			{
				field = ToolboxImportField.PRONUNCIATION;
			}
			else if (sCombined.contains("picture") || sCombined.contains("illustration"))
			{
				field = ToolboxImportField.PICTURE;
			}
			else if (sCombined.contains("gloss"))
			{
				field = ToolboxImportField.GLOSS;
			}
			else if (sCombined.contains("definition"))
			{
				field = ToolboxImportField.DEFINITION;
			}
			else if (sCombined.contains("reversal"))
			{
				field = ToolboxImportField.REVERSAL;
			}
			else if (sCombined.contains("part of speech"))
			{
				field = ToolboxImportField.PART_OF_SPEECH;
			}
			else if (sCombined.contains("semantic domain"))
			{
				field = ToolboxImportField.SEMANTIC_DOMAIN;
			}
		}
		return field;
	}

	public static Map<String, String> getSuggestedGlossLanguages(Set<String> markers,
		LangCodes langCodes)
	{
		// Keyed by language code; the first marker that resolves a code keeps its name, and order
		// follows the set's iteration.
		Map<String, String> languages = new LinkedHashMap<>();
		if (markers != null)
		{
			for (String sMarker: markers)
			{
				String sLanguageCode = getLanguageSuffix(sMarker);
				// Markers without a recognisable suffix, such as "gn" or "lx", add nothing.
				if (StringUtils.isNotBlank(sLanguageCode))
					addLanguage(languages, sLanguageCode, langCodes);
			}
		}
		return languages;
	}

	public static String getSuggestedGlossLanguageCode(String sMarker, LangCodes langCodes)
	{
		String sLanguageId = "";
		String sSuffix = getLanguageSuffix(sMarker);
		if (StringUtils.isNotBlank(sSuffix))
		{
			Map<String, String> languages = new LinkedHashMap<>();
			// Reuses addLanguage through a temporary map so the single-marker result matches the
			// batch result; the method returns "" when the suffix cannot be resolved.
			addLanguage(languages, sSuffix, langCodes);
			if (!languages.isEmpty())
				sLanguageId = languages.keySet().iterator().next();
		}
		return sLanguageId;
	}

	private static boolean isLanguageMarker(String sMarker, char cPrefix)
	{
		// Matches the bare prefix letter, the n, r and v variants, or any underscore suffix. With
		// 'd', "d", "dn" and "d_fr" match, but "dx" does not.
		boolean blnIsLanguageMarker = (sMarker.length() == 1 && sMarker.charAt(0) == cPrefix);
		if (!blnIsLanguageMarker && sMarker.startsWith(String.valueOf(cPrefix)))
		{
			String sSuffix = sMarker.substring(1);
			blnIsLanguageMarker = sSuffix.equals("n") || sSuffix.equals("r") ||
				sSuffix.equals("v") || sSuffix.startsWith("_");
		}
		return blnIsLanguageMarker;
	}

	private static String getLanguageSuffix(String sMarker)
	{
		String sSuffix = "";
		String sLookup = normalize(sMarker);
		// Example: "ge" gives "eng" and "x_fra" gives "fra", while "g_" is too short and gives "".
		if (sLookup.equals("ge"))
			sSuffix = "eng";
		else if (sLookup.equals("gf"))
			sSuffix = "frn";
		else if (sLookup.equals("gs"))
			sSuffix = "spn";
		else if (sLookup.equals("gp"))
			sSuffix = "por";
		else if (sLookup.length() > 2 && sLookup.charAt(1) == '_' &&
			(sLookup.charAt(0) == 'g' || sLookup.charAt(0) == 'd' ||
			sLookup.charAt(0) == 'r' || sLookup.charAt(0) == 'x'))
		{
			sSuffix = sLookup.substring(2);
		}
		return sSuffix;
	}

	private static void addLanguage(Map<String, String> languages, String sLanguageCode,
		LangCodes langCodes)
	{
		// The four special codes are mapped directly. Any other code needs LangCodes, going from
		// code to name and then from name back to code info, so with a null LangCodes only the
		// special codes are added.
		String sLang = getSpecialLanguageCode(sLanguageCode);
		String sName = getSpecialLanguageName(sLanguageCode);
		if (StringUtils.isBlank(sLang) && langCodes != null)
		{
			sName = langCodes.getLangNameFromCode(sLanguageCode);
			LangCodeInfo langCodeInfo = langCodes.getLangCodeInfoFromName(sName);
			if (langCodeInfo != null)
			{
				// Prefers a two-letter code when the info has one.
				sLang = langCodeInfo.hasLangCode2Letter() ? langCodeInfo.getLangCode2Letter() :
					langCodeInfo.getLangCode();
			}
		}
		if (StringUtils.isNotBlank(sLang))
		{
			if (StringUtils.isBlank(sName) && langCodes != null)
				sName = langCodes.getLangNameFromCode(sLang);
			// Falls back to the code itself as the name when no name is found, and never
			// overwrites an earlier entry for the same code.
			languages.putIfAbsent(sLang, StringUtils.isNotBlank(sName) ? sName : sLang);
		}
	}

	private static String getSpecialLanguageCode(String sLanguageCode)
	{
		String sLang = "";
		// Lowercased so "ENG" and "eng" map alike; unknown codes give "".
		switch (sLanguageCode.toLowerCase())
		{
			case "eng":
			{
				sLang = "en";
				break;
			}
			case "frn":
			{
				sLang = "fr";
				break;
			}
			case "por":
			{
				sLang = "pt";
				break;
			}
			case "spn":
			{
				sLang = "es";
				break;
			}
		}
		return sLang;
	}

	private static String getSpecialLanguageName(String sLanguageCode)
	{
		String sName = "";
		switch (sLanguageCode.toLowerCase())
		{
			case "eng":
			{
				sName = "English";
				break;
			}
			case "frn":
			{
				sName = "French";
				break;
			}
			case "por":
			{
				sName = "Portuguese";
				break;
			}
			case "spn":
			{
				sName = "Spanish";
				break;
			}
		}
		return sName;
	}

	private static String normalize(String sMarker)
	{
		return sMarker != null ? sMarker.trim().toLowerCase() : "";
	}
}
