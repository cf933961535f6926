package org.renvaren.app.builder.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.semdom.SemDomParser;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomainExtractor;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

public class SemanticDomainManager {
	private static final String SEMDOM_RESOURCE = "/semdom/SemDom.xml";
	private static final String SEMDOM_NAMES_RESOURCE = "/semdom/SemDomNames.xml";
	private static final String SEMDOM_DETAILS_RESOURCE = "/semdom/SemDomDetails.xml";

	private static SemDomParser sStandardNames = null;
	private static SoftReference<SemDomParser> sStandardDetails = null;
	private static final Map<String, Map<String, String>> sStandardNamesByLang = new HashMap<String, Map<String, String>>();

	private SemanticDomainManager() {
	}

	/**
	 * Whether the semantic domains feature is enabled.
	 */
	public static boolean isEnabled(Lexicon lexicon) {
		return lexicon.getConfig().getFeatures().hasFeature("browse-semantic-domains");
	}

	/**
	 * The semantic domain trait name in use. If configured, that is used (but
	 * ddp4 always when XHTML). A value of semantic-domain-ddp4 will automatically
	 * be resolved to semantic-domain if it is not present, but semantic-domain is.
	 */
	public static String getTraitName(Lexicon lexicon) {
		String traitName = getConfiguredTraitName(lexicon);
		if (!lexicon.isXhtml() && traitName.equalsIgnoreCase("semantic-domain-ddp4")) {
			Set<String> traitNames = new SemanticDomainExtractor().getSenseTraitNames(lexicon);
			traitName = getTraitName(lexicon, traitNames);
		}
		return traitName;
	}

	private static String getConfiguredTraitName(Lexicon lexicon) {
		String traitName = lexicon.getConfig().getFeatures().getValue("semantic-domain-trait");
		// not configurable when XHTML
		if (lexicon.isXhtml() || StringUtils.isBlank(traitName)) {
			traitName = "semantic-domain-ddp4";
		}
		return traitName;
	}

	private static String getTraitName(Lexicon lexicon, Set<String> traitNames) {
		String traitName = getConfiguredTraitName(lexicon);
		if (!lexicon.isXhtml() && traitName.equalsIgnoreCase("semantic-domain-ddp4")) {
			if (!traitNames.contains("semantic-domain-ddp4")
					&& traitNames.contains("semantic-domain")) {
				// semantic-domain-ddp4 is the default, but fall back to semantic-domain when only it is present
				traitName = "semantic-domain";
			}
		}
		return traitName;
	}

	/**
	 * The semantic domains in use among the dictionary data, merging in the
	 * configured display names and language names. For DDP4 domains the standard
	 * names, language names and details are applied as well.
	 */
	public static SemanticDomains buildSemanticDomains(Lexicon lexicon) {
		String traitName = getTraitName(lexicon);
		SemanticDomains domains = new SemanticDomainExtractor().extract(lexicon, traitName);

		// only apply standard domain names and details to DDP4
		boolean ddp4 = isDdp4(lexicon, traitName, domains);
		// The standard names must be applied before the configured display and language names. The
		// isDdp4 check above must run before any names are applied, because it relies on the names
		// still coming from the data.
		if (ddp4) {
			applyStandardNames(lexicon, domains);
		}
		domains.applyDisplayNames(lexicon.getConfig().getSemanticDomainDisplayNames());
		domains.applyLanguageNames(lexicon.getConfig().getSemanticDomainLanguageNames());

		// Standard language names come after the configured language names, so the domain already
		// holds any configured name and the standard one is not put over it.
		if (ddp4) {
			applyStandardLanguageNames(lexicon, domains);
			applyStandardDetails(lexicon, domains);
		}

		return domains;
	}

	/**
	 * The data domains in use among the dictionary data, merging in the configured
	 * display names. This does not apply language names or details.
	 */
	public static SemanticDomains buildPreviewDomains(Lexicon lexicon) {
		SemanticDomains domains = buildDataDomains(lexicon);
		domains.applyDisplayNames(lexicon.getConfig().getSemanticDomainDisplayNames());
		return domains;
	}

	public static SemanticDomains buildDataDomains(Lexicon lexicon) {
		String traitName = getTraitName(lexicon);
		SemanticDomains domains = new SemanticDomainExtractor().extract(lexicon, traitName, true);

		// only apply standard domain names to DDP4
		applyStandardNamesIfDdp4(lexicon, traitName, domains);
		return domains;
	}

	// a single reusable scan of a lexicon's semantic domain data
	public static class DomainScan {
		private final Map<String, Integer> mSenseCountsByTrait;
		private final String mTraitName;
		private final SemanticDomains mDataDomains;
		private final boolean mDdp4;

		private DomainScan(Map<String, Integer> senseCountsByTrait, String traitName, SemanticDomains dataDomains,
				boolean ddp4) {
			mSenseCountsByTrait = senseCountsByTrait;
			mTraitName = traitName;
			mDataDomains = dataDomains;
			mDdp4 = ddp4;
		}

		/** The trait names found on senses. */
		public List<String> getSenseTraitNames() {
			// The case-insensitive set joins trait names that differ only in case. The default
			// DDP4 trait is always listed, even when no sense carries it.
			Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			names.addAll(mSenseCountsByTrait.keySet());
			names.add("semantic-domain-ddp4");
			return new ArrayList<String>(names);
		}

		/** The trait name in use. */
		public String getTraitName() {
			return mTraitName;
		}

		/** The data domains in use (not including display names). */
		public SemanticDomains getDataDomains() {
			return mDataDomains;
		}

		/** Whether the domains are DDP4 domains. */
		public boolean isDdp4() {
			return mDdp4;
		}

		/** The count of domains in use. */
		public int getDomainCount() {
			return mDataDomains.size();
		}

		/** The count of senses with the trait in use. */
		public int getSenseCount() {
			// Falls back to 0 when no sense carries the trait in use, such as the default DDP4
			// trait when it is absent from the data.
			return mSenseCountsByTrait.getOrDefault(mTraitName, 0);
		}

		/** The domains with the display names applied. */
		public SemanticDomains buildPreviewDomains(Lexicon lexicon) {
			SemanticDomains domains = mDataDomains.copy();
			domains.applyDisplayNames(lexicon.getConfig().getSemanticDomainDisplayNames());
			return domains;
		}
	}

	/**
	 * Scans a lexicon's semantic domain data once: resolving the trait name, the
	 * domains, and the DDP4 determination together, and gathering the trait names
	 * found on senses.
	 */
	public static DomainScan scanDomains(Lexicon lexicon) {
		return scanDomains(lexicon, null);
	}

	/**
	 * Scans a lexicon's semantic domain data once, reusing the sense counts by
	 * trait from an earlier scan to resolve the trait name. Pass in null to
	 * perform the trait scan.
	 */
	public static DomainScan scanDomains(Lexicon lexicon, DomainScan previous) {
		SemanticDomainExtractor extractor = new SemanticDomainExtractor();
		// Reusing the earlier counts avoids a second pass over all senses. This is correct only
		// while the lexicon's sense traits are unchanged since that scan.
		Map<String, Integer> senseCounts = (previous != null ? previous.mSenseCountsByTrait
				: extractor.countSensesByTraitName(lexicon));
		String traitName = getTraitName(lexicon, senseCounts.keySet());
		SemanticDomains domains = extractor.extract(lexicon, traitName, true);
		boolean ddp4 = isDdp4(lexicon, traitName, domains);
		if (ddp4) {
			applyStandardNames(lexicon, domains);
		}
		return new DomainScan(senseCounts, traitName, domains, ddp4);
	}

	/**
	 * Sets or clears a semantic domain's display name. Returns true if the name
	 * changed.
	 */
	public static boolean setDisplayName(Lexicon lexicon, SemanticDomain domain, String displayName) {
		Map<String, String> names = lexicon.getConfig().getSemanticDomainDisplayNames();
		String key = domain.getKey();
		String oldName = names.get(key);
		// A blank or whitespace-only name clears the entry, so names are stored trimmed and never
		// empty.
		String newName = (StringUtils.isNotBlank(displayName) ? displayName.trim() : null);
		if (newName == null) {
			names.remove(key);
		} else {
			names.put(key, newName);
		}
		// A missing name and an empty one count as the same, so clearing a name that was never set
		// returns false.
		return !StringUtils.nullToEmpty(oldName).equals(StringUtils.nullToEmpty(newName));
	}

	public static String getDisplayName(Lexicon lexicon, SemanticDomain domain) {
		return StringUtils.nullToEmpty(lexicon.getConfig().getSemanticDomainDisplayNames().get(domain.getKey()));
	}

	/**
	 * Sets or clears a semantic domain's name in a language. Returns true if the
	 * name changed.
	 */
	public static boolean setLanguageName(Lexicon lexicon, SemanticDomain domain, String lang, String name) {
		Map<String, Map<String, String>> languageNames = lexicon.getConfig().getSemanticDomainLanguageNames();
		// This creates the language's map if needed. An empty map is removed again below, so a
		// clear never leaves an empty language behind.
		Map<String, String> names = languageNames.computeIfAbsent(lang, k -> new LinkedHashMap<String, String>());
		String key = domain.getKey();
		String oldName = names.get(key);
		String newName = (StringUtils.isNotBlank(name) ? name.trim() : null);
		if (newName == null) {
			names.remove(key);
			if (names.isEmpty()) {
				languageNames.remove(lang);
			}
		} else {
			names.put(key, newName);
		}
		return !StringUtils.nullToEmpty(oldName).equals(StringUtils.nullToEmpty(newName));
	}

	public static String getLanguageName(Lexicon lexicon, SemanticDomain domain, String lang) {
		Map<String, String> names = lexicon.getConfig().getSemanticDomainLanguageNames().get(lang);
		return (names != null ? StringUtils.nullToEmpty(names.get(domain.getKey())) : "");
	}

	/**
	 * The number of domains that have a name in the specified language.
	 */
	public static int countLanguageNames(Lexicon lexicon, String lang) {
		Map<String, String> names = lexicon.getConfig().getSemanticDomainLanguageNames().get(lang);
		return (names != null ? names.size() : 0);
	}

	/**
	 * Whether any language names have been entered.
	 */
	public static boolean hasLanguageNames(Lexicon lexicon) {
		boolean result = false;
		for (Map<String, String> names : lexicon.getConfig().getSemanticDomainLanguageNames().values()) {
			// This keeps looping after a match is found. The result is true as soon as any
			// language has at least one name.
			result = result || !names.isEmpty();
		}
		return result;
	}

	/**
	 * The enabled interface languages, in order.
	 */
	public static List<WritingSystem> getInterfaceLanguages(Lexicon lexicon) {
		List<WritingSystem> result = new ArrayList<WritingSystem>();
		for (WritingSystem ws : lexicon.getConfig().getInterfaceLanguages()) {
			if (ws.isEnabled()) {
				result.add(ws);
			}
		}
		return result;
	}

	/**
	 * Whether the lexicon uses standard DDP4 domains or customized domains. The
	 * criteria varies by what trait is used. This does a new scan--use
	 * scanDomains if you need something more than this value.
	 */
	public static boolean isDdp4(Lexicon lexicon) {
		String traitName = getTraitName(lexicon);
		SemanticDomains domains = new SemanticDomainExtractor().extract(lexicon, traitName, true);
		return isDdp4(lexicon, traitName, domains);
	}

	/**
	 * Whether these semantic domains are standard DDP4 domains or customized
	 * domains. Call this before applying any display or language names, since it
	 * relies on the domain names being from numbers or DDP4 names. The criteria
	 * varies by what trait is used.
	 */
	public static boolean isDdp4(Lexicon lexicon, SemanticDomains domains) {
		return isDdp4(lexicon, getTraitName(lexicon), domains);
	}

	private static boolean isDdp4(Lexicon lexicon, String traitName, SemanticDomains domains) {
		// XHTML data always uses the DDP4 trait, so only the number is checked against the English
		// names. For other traits the name must also match a standard name in some language, since
		// the numbers alone may belong to a custom scheme.
		boolean isStandardTrait = lexicon.isXhtml() || traitName.equalsIgnoreCase("semantic-domain-ddp4");
		Map<String, String> defaultNames = getStandardNames("en");
		// Loading every language's names is needed only for the name comparison, so it is skipped
		// for the standard trait.
		List<Map<String, String>> allNames = (isStandardTrait ? null : getAllStandardNames());
		int total = 0;
		int matched = 0;
		for (SemanticDomain domain : domains.getAllDomains()) {
			if (domain.isNumbered()) {
				if (isStandardTrait) {
					total++;
					if (defaultNames.containsKey(domain.getNumber())) {
						matched++;
					}
				} else {
					// for other traits, judge by whether the names used are standard names
					if (domain.hasName()) {
						total++;
						if (isStandardName(allNames, domain.getNumber(), domain.getName())) {
							matched++;
						}
					}
				}
			}
		}
		// Counts as DDP4 when at least half of the counted domains match a standard number or
		// name. For example, 3 matched of 5 gives 6 >= 5, so true, while 2 of 5 gives 4 < 5, so
		// false. With nothing counted the result is false, so an empty lexicon is never treated as
		// DDP4.
		return (total > 0 && matched * 2 >= total);
	}

	private static void applyStandardNamesIfDdp4(Lexicon lexicon, String traitName, SemanticDomains domains) {
		if (isDdp4(lexicon, traitName, domains)) {
			applyStandardNames(lexicon, domains);
		}
	}

	private static void applyStandardNames(Lexicon lexicon, SemanticDomains domains) {
		Features features = lexicon.getConfig().getFeatures();
		String lang = features.getValueOrDefault("semantic-domain-names-lang", "en");
		domains.applyNames(getStandardNames(lang));
	}

	private static void applyStandardLanguageNames(Lexicon lexicon, SemanticDomains domains) {
		List<WritingSystem> languages = getInterfaceLanguages(lexicon);
		// Standard language names matter only when more than one interface language is enabled.
		// With a single one, the shown name is enough.
		if (languages.size() > 1) {
			List<Map<String, String>> allNames = getAllStandardNames();
			for (WritingSystem ws : languages) {
				applyStandardLanguageNames(domains, ws.getCode(), allNames);
			}
		}
	}

	private static void applyStandardLanguageNames(SemanticDomains domains, String lang,
			List<Map<String, String>> allNames) {
		String standardLang = getStandardNameLanguage(lang);
		if (standardLang != null) {
			Map<String, String> names = getStandardNamesParser().getNamesInLanguage(standardLang);
			for (SemanticDomain domain : domains.getAllDomains()) {
				// only apply names for numbered domains with standard names that have no
				// display name or name in this language
				boolean hasLanguageName = (domain.hasLanguageNames() && domain.getLanguageNames().containsKey(lang));
				// Only domains whose current name is a standard name get translations, so custom
				// names are never replaced by unrelated standard wording.
				if (domain.isNumbered() && domain.hasName() && !domain.hasDisplayName() && !hasLanguageName
						&& isStandardName(allNames, domain.getNumber(), domain.getName())) {
					String name = names.get(domain.getNumber());
					// skip names identical to the shown name
					if (name != null && !name.equals(domain.getShownName())) {
						domain.setLanguageName(lang, name);
					}
				}
			}
		}
	}

	private static void applyStandardDetails(Lexicon lexicon, SemanticDomains domains) {
		Features features = lexicon.getConfig().getFeatures();
		boolean descriptions = features.hasFeature("semantic-domain-descriptions");
		boolean words = features.hasFeature("semantic-domain-search");
		if (descriptions || words) {
			SemDomParser parser = getStandardDetailsParser();
			// apply details in the names language (default English)
			String namesLang = features.getValueOrDefault("semantic-domain-names-lang", "en");
			// The names language might not exist among the detail languages, for example a
			// regional code with no details. In that case only the English pass below fills the
			// default slot.
			String defaultLang = findLanguage(namesLang, parser.getDetailLanguages());
			if (defaultLang != null) {
				// The empty language key is the default slot. Because existing keys are never
				// overwritten, the names language is applied first and English only fills numbers
				// it left empty.
				applyStandardDetails(parser, domains, "", defaultLang, descriptions, words);
			}
			// always apply English
			applyStandardDetails(parser, domains, "", "en", descriptions, words);
			// apply details in the interface languages
			List<WritingSystem> languages = getInterfaceLanguages(lexicon);
			if (languages.size() > 1) {
				for (WritingSystem ws : languages) {
					String lang = ws.getCode();
					String standardLang = findLanguage(lang, parser.getDetailLanguages());
					// This skips the language already used for the default slot, because its
					// details would only repeat them under another key.
					if (standardLang != null && !standardLang.equalsIgnoreCase(defaultLang)) {
						applyStandardDetails(parser, domains, lang, standardLang, descriptions, words);
					}
				}
			}
		}
	}

	private static void applyStandardDetails(SemDomParser parser, SemanticDomains domains, String lang,
			String standardLang, boolean descriptions, boolean words) {
		Map<String, String> descriptionsByNumber = (descriptions ? parser.getDescriptionsInLanguage(standardLang)
				: new HashMap<String, String>());
		Map<String, String> wordsByNumber = (words ? parser.getExampleWordsInLanguage(standardLang)
				: new HashMap<String, String>());
		for (SemanticDomain domain : domains.getAllDomains()) {
			if (domain.isNumbered()) {
				// An existing description or word list for this key wins. This makes the order of
				// the calls above decide which language fills each slot.
				if (!domain.getDescriptions().containsKey(lang)) {
					domain.setDescription(lang, descriptionsByNumber.get(domain.getNumber()));
				}
				if (!domain.getExampleWords().containsKey(lang)) {
					domain.setExampleWords(lang, wordsByNumber.get(domain.getNumber()));
				}
			}
		}
	}

	public static String getStandardNameLanguage(String lang) {
		return findLanguage(lang, getStandardNameLanguages());
	}

	private static String findLanguage(String lang, Collection<String> langs) {
		String result = null;
		if (StringUtils.isNotBlank(lang)) {
			String baseLang = getBaseLanguage(lang);
			for (String item : langs) {
				// An exact match, ignoring case, wins at once. Otherwise the first item with the
				// same base language is kept, so "pt-BR" can match "pt" or "pt-PT" when there is
				// no exact "pt-BR".
				if (item.equalsIgnoreCase(lang)) {
					result = item;
					break;
				} else if (result == null && getBaseLanguage(item).equalsIgnoreCase(baseLang)) {
					result = item;
				}
			}
		}
		return result;
	}

	private static String getBaseLanguage(String lang) {
		// This takes the part before the first hyphen, for example "zh-Hans-CN" gives "zh". A code
		// without a hyphen is returned whole.
		return (lang.contains("-") ? lang.substring(0, lang.indexOf('-')) : lang);
	}

	public static String getStandardNameLanguageDisplayName(String lang, LangCodes langCodes) {
		String name = Locale.forLanguageTag(lang).getDisplayName();
		// Locale gives the tag itself back when the language is unknown, so this falls back to the
		// language code list. The ISO qualifiers "(individual language)" and "(macrolanguage)" are
		// removed from that name.
		if (StringUtils.isBlank(name) || name.equalsIgnoreCase(lang)) {
			if (langCodes != null) {
				name = langCodes.getLangNameFromCode(lang).replaceAll("\\s*\\((individual language|macrolanguage)\\)$",
						"");
			}
		}
		// When no readable name was found, only the code is returned, rather than a repeat such as
		// "xyz (xyz)".
		return (StringUtils.isBlank(name) || name.equalsIgnoreCase(lang) ? lang : name + " (" + lang + ")");
	}

	private static List<Map<String, String>> getAllStandardNames() {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (String lang : getStandardNameLanguages()) {
			result.add(getStandardNames(lang));
		}
		return result;
	}

	private static boolean isStandardName(List<Map<String, String>> allNames, String number, String name) {
		boolean result = false;
		String trimmedName = name.trim();
		for (Map<String, String> names : allNames) {
			String standardName = names.get(number);
			if (standardName != null && standardName.equalsIgnoreCase(trimmedName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static List<Entry> getEntriesInPreviewDomain(Lexicon lexicon, SemanticDomain domain) {
		return new SemanticDomainExtractor().getEntriesForItemsNumberedInOrder(lexicon, domain.getAllItemIndexes());
	}

	public static int[] getDomainAndSenseCounts(Lexicon lexicon) {
		SemanticDomainExtractor extractor = new SemanticDomainExtractor();
		String traitName = getTraitName(lexicon);
		int numDomains = extractor.extract(lexicon, traitName, true).size();
		int numSenses = extractor.countSensesWithDomains(lexicon, traitName);
		return new int[] { numDomains, numSenses };
	}

	/**
	 * Gets the sense traits which can map to domains.
	 * 
	 * @param lexicon Lexicon
	 * @return the trait names
	 */
	public static List<String> getSenseTraitNames(Lexicon lexicon) {
		Set<String> names = new SemanticDomainExtractor().getSenseTraitNames(lexicon);
		names.add("semantic-domain-ddp4");
		return new ArrayList<String>(names);
	}

	/**
	 * Gets the languages among the standard names (English if there are none).
	 */
	public static List<String> getStandardNameLanguages() {
		List<String> langs = new ArrayList<String>(getStandardNamesParser().getLanguages());
		if (langs.isEmpty()) {
			// Falls back to English so that callers always have at least one language, even when
			// the names resource is missing or could not be parsed.
			langs.add("en");
		}
		return langs;
	}

	/**
	 * Gets the standard DDP4 names by number from the standard data.
	 */
	public static synchronized Map<String, String> getStandardNames(String lang) {
		// The maps are cached for each language code and wrapped as unmodifiable, since every
		// caller shares them. The method is synchronized because a HashMap's computeIfAbsent is
		// not thread-safe.
		return sStandardNamesByLang.computeIfAbsent(lang,
				l -> Collections.unmodifiableMap(getStandardNamesParser().getNames(l)));
	}

	private static synchronized SemDomParser getStandardNamesParser() {
		// The names parser is kept for the life of the process. It reads the base file first and
		// then the names file into the same parser, so this order matters.
		if (sStandardNames == null) {
			SemDomParser parser = new SemDomParser();
			parseResource(parser, SEMDOM_RESOURCE);
			parseResource(parser, SEMDOM_NAMES_RESOURCE);
			sStandardNames = parser;
		}
		return sStandardNames;
	}

	private static synchronized SemDomParser getStandardDetailsParser() {
		// The details data are held only through a soft reference, so the memory can be reclaimed
		// when it runs low. The data are parsed again on the next use.
		SemDomParser parser = (sStandardDetails != null ? sStandardDetails.get() : null);
		if (parser == null) {
			parser = new SemDomParser(true);
			parseResource(parser, SEMDOM_RESOURCE);
			parseResource(parser, SEMDOM_DETAILS_RESOURCE);
			sStandardDetails = new SoftReference<SemDomParser>(parser);
		}
		return parser;
	}

	/**
	 * Failures are only printed, so a missing or broken resource leaves the parser with whatever
	 * it read. Callers then see empty names or details rather than an exception.
	 */
	private static void parseResource(SemDomParser parser, String resource) {
		try (InputStream is = SemanticDomainManager.class.getResourceAsStream(resource)) {
			if (is != null) {
				parser.setInputStream(is);
				if (!parser.parse()) {
					System.out.println("Unable to read " + resource + ": " + parser.getErrorMessage());
				}
			} else {
				System.out.println("Resource not found: " + resource);
			}
		} catch (IOException e) {
			System.out.println("Unable to read " + resource + ": " + e.getMessage());
		}
	}
}
