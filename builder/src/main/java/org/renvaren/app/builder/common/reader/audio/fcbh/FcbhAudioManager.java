/*
 * Finds Bible audio on the BibleBrain service through a DBP4 client and downloads it into the app
 * library. It looks up languages and their audio filesets, and reports a fileset's books,
 * duration, size and download permission. It then fetches the fileset's audio items once, grouped
 * under "book-chapter" keys, and picks for each target book either one item per chapter or every
 * item as an audio section. downloadAudio walks those items in order. It saves each audio file and
 * records it on its book, and it can also build a verse timing file from the service's timestamps.
 * The download steps change shared library state: audio sources in the config, audio entries on
 * books, and the library's modified flag.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Response;

import org.vellavel.DBP4;
import org.vellavel.model.AudioItem;
import org.vellavel.model.AudioItems;
import org.vellavel.model.FilesetIdItem;
import org.vellavel.model.TimestampItem;
import org.vellavel.model.TimestampItems;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

class FcbhAudioManager
{
	/**
	 * Both media names are queried by getAudioBiblesForLanguage, audio first and then drama.
	 */
	private static final String MEDIA_AUDIO = "audio";
	private static final String MEDIA_AUDIO_DRAMA = "audio_drama";
	/**
	 * Appended to the audio filename without its path and extension, so "X.mp3" gets the timing
	 * file "X-timing.txt".
	 */
	private static final String TIMING_FILE_SUFFIX = "-timing.txt";

	/**
	 * Handles every service request except the HEAD size check in getRemoteFileSize.
	 */
	private final DBP4 mDbp4;
	private final AppLibrary mLibrary;
	private final Settings mSettings;
	/**
	 * Reads audio section references that are encoded in audio filenames.
	 */
	private final FcbhAudioReferenceParser mReferenceParser;

	public FcbhAudioManager(AppLibrary library, Settings settings, String apiKey)
	{
		mLibrary = library;
		mSettings = settings;
		mReferenceParser = new FcbhAudioReferenceParser();
		// The client is built once with the given key and is used by all the request methods
		// below.
		mDbp4 = new DBP4(null, apiKey);
	}

	/**
	 * Returns the languages listed for a country, or an empty list if none could be fetched.
	 *
	 * @param countryCode The country code.
	 * @return The languages returned from BibleBrain.
	 */
	public FcbhAudioLanguages getAllLanguagesForCountry(String countryCode)
	{
		// Turns the null that fetchLanguagesForCountry returns for no pages or a failed first
		// request into an empty collection, so callers need no null check.
		FcbhAudioLanguages languages = fetchLanguagesForCountry(countryCode);
		return (languages != null) ? languages : new FcbhAudioLanguages();
	}

	/**
	 * Gets the languages listed for a country from BibleBrain.
	 *
	 * @param countryCode The country code.
	 * @return The languages returned from BibleBrain, or null if none were returned.
	 */
	public FcbhAudioLanguages fetchLanguagesForCountry(String countryCode)
	{
		// Stays null if the page request throws or returns no pages. If parsing fails partway, the
		// languages added before the failure are returned.
		FcbhAudioLanguages languages = null;
		try
		{
			List<String> responseBodies = mDbp4.getLanguageResponsePages(countryCode);
			if (!responseBodies.isEmpty())
			{
				languages = new FcbhAudioLanguages();
				for (String responseBody : responseBodies)
				{
					JsonArray data = getDataArray(responseBody);
					for (Object obj : data)
					{
						// Assumes every element of "data" is an object. A non-object throws here,
						// is caught below, and ends the parse with a partial list.
						JsonObject jso = (JsonObject)obj;
						FcbhAudioLanguage language = getLanguageFromJson(jso);
						languages.add(language);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return languages;
	}

	/**
	 * Returns null when the service lists no timestamp filesets; otherwise returns the non-blank
	 * ids upper-cased. Callers must upper-case an id before looking it up in the set. Exceptions
	 * from the fetch are not caught here.
	 */
	public Set<String> getTimingFilesetIds()
	{
		Set<String> filesetIds = null;
		List<FilesetIdItem> filesets = mDbp4.fetchTimestampFilesets();
		if (!filesets.isEmpty())
		{
			filesetIds = new HashSet<>();
			for (FilesetIdItem item : filesets)
			{
				if (StringUtils.isNotBlank(item.fileset_id))
					filesetIds.add(item.fileset_id.toUpperCase(Locale.ROOT));
			}
		}
		return filesetIds;
	}

	/**
	 * Gets the language information for a language code (tag).
	 *
	 * @param languageCode The language code (tag).
	 *
	 * @return The language information or null if not available.
	 */
	public FcbhAudioLanguage getLanguageForLanguageCode(String languageCode)
	{
		// Candidates are tried in order and the first one that yields a language wins. An
		// exception ends the search and null is returned.
		FcbhAudioLanguage language = null;
		try
		{
			for (String candidateCode : getLanguageCodeCandidates(languageCode))
			{
				language = getLanguageForBibleBrainCode(candidateCode);
				if (language != null)
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return language;
	}

	/**
	 * For " en-US " the primary code is "en". Because it has two letters, a configured
	 * three-letter code and the Locale ISO3 code "eng" go in first, then "en" itself. The
	 * LinkedHashSet keeps that order and drops duplicates, so "eng" appears once even if both
	 * sources give it. A three-letter code such as "fra" yields just itself, and a blank code
	 * yields an empty list.
	 */
	List<String> getLanguageCodeCandidates(String languageCode)
	{
		Set<String> candidates = new LinkedHashSet<>();
		String code = getPrimaryLanguageCode(languageCode);

		if (StringUtils.isNotBlank(code))
		{
			if (code.length() == 2)
				addThreeLetterCodeForTwoLetterCode(code, candidates);

			candidates.add(code);
		}

		return new ArrayList<>(candidates);
	}

	/**
	 * The settings list is checked first, so a configured three-letter code comes before the
	 * Locale one. Only the first matching entry is used.
	 */
	private void addThreeLetterCodeForTwoLetterCode(String code, Set<String> candidates)
	{
		if (mSettings != null)
		{
			for (LangCodeInfo info : mSettings.getLangCodes())
			{
				if (info != null && info.hasLangCode2Letter() &&
					info.getLangCode2Letter().equalsIgnoreCase(code) &&
					StringUtils.isNotBlank(info.getLangCode()))
				{
					candidates.add(info.getLangCode());
					break;
				}
			}
		}

		addIso3LanguageCode(code, candidates);
	}

	private void addIso3LanguageCode(String code, Set<String> candidates)
	{
		try
		{
			// getISO3Language throws MissingResourceException when Locale has no three-letter code
			// for the tag.
			String iso3Code = Locale.forLanguageTag(code).getISO3Language();
			if (StringUtils.isNotBlank(iso3Code))
				candidates.add(iso3Code);
		}
		catch (MissingResourceException ex)
		{
			// Some two-letter codes do not have an ISO 639-2/T language code.
		}
	}

	/**
	 * Null becomes "". Only text before the first dash is kept, so "pt-BR" becomes "pt";
	 * underscores are not split.
	 */
	private String getPrimaryLanguageCode(String languageCode)
	{
		String code = StringUtils.nullToEmpty(languageCode).trim();
		if (StringUtils.isNotBlank(code))
		{
			int dashIndex = code.indexOf("-");
			if (dashIndex >= 0)
				code = code.substring(0, dashIndex);
		}
		return code;
	}

	/**
	 * Makes two requests: a search by code, then a details lookup by the id found. Details only
	 * fill fields that are non-blank, so values from the search survive where the details are
	 * blank.
	 */
	private FcbhAudioLanguage getLanguageForBibleBrainCode(String languageCode)
	{
		FcbhAudioLanguage language = null;

		if (StringUtils.isNotBlank(languageCode))
		{
			String responseBody = mDbp4.getLanguageResponseForLanguageCode(languageCode);
			language = getFirstLanguageFromResponse(responseBody);
			// The details request is keyed by language id, so it is skipped when the search gave
			// no id.
			if (language != null && StringUtils.isNotBlank(language.getLanguageId()))
				language = getLanguageDetails(language);
		}

		return language;
	}

	/**
	 * Only the first entry of the search result is used; any others are ignored.
	 */
	private FcbhAudioLanguage getFirstLanguageFromResponse(String responseBody)
	{
		FcbhAudioLanguage language = null;

		JsonArray data = getDataArray(responseBody);
		if (!data.isEmpty())
		{
			JsonObject jso = data.getAsJsonObject(0);
			if (jso != null)
				language = getLanguageFromJson(jso);
		}
		return language;
	}

	private FcbhAudioLanguage getLanguageDetails(FcbhAudioLanguage language)
	{
		// The same object is updated in place and returned.
		FcbhAudioLanguage result = language;
		String responseBody = mDbp4.getLanguageResponse(language.getLanguageId());
		JsonObject data = getDataObject(responseBody);
		if (data != null)
			updateLanguageFromJson(result, data);
		
		return result;
	}

	private FcbhAudioLanguage getLanguageFromJson(JsonObject jso)
	{
		FcbhAudioLanguage language = new FcbhAudioLanguage();
		updateLanguageFromJson(language, jso);
		return language;
	}

	/**
	 * Only non-blank JSON values overwrite fields, so a sparse object never clears values that are
	 * already set.
	 */
	private void updateLanguageFromJson(FcbhAudioLanguage language, JsonObject jso)
	{
		if (language != null && jso != null)
		{
			String name = jso.getValueAsString("name");
			String isoCode = jso.getValueAsString("iso");
			String languageId = jso.getValueAsString("id");
			String countryCode = jso.getValueAsString("country_id");
			if (StringUtils.isNotBlank(name))
				language.setName(name);
			if (StringUtils.isNotBlank(isoCode))
				language.setIsoCode(isoCode);
			if (StringUtils.isNotBlank(languageId))
				language.setLanguageId(languageId);
			if (StringUtils.isNotBlank(countryCode))
				language.setCountryCode(countryCode);
		}
	}

	/**
	 * Gets the audio Bible filesets for a language.
	 *
	 * @param language The language whose filesets should be listed.
	 * @return The audio Bible filesets returned from BibleBrain.
	 */
	public List<FcbhAudioBible> getAudioBiblesForLanguage(FcbhAudioLanguage language)
	{
		List<FcbhAudioBible> audioBibles = new ArrayList<>();
		// Keyed by fileset id so a fileset seen under both media is kept once. The first
		// occurrence wins, which means plain audio beats drama.
		Map<String, FcbhAudioBible> lookup = new LinkedHashMap<>();

		if (language != null && !StringUtils.isBlank(language.getIsoCode()))
		{
			addAudioBiblesForMedia(language, MEDIA_AUDIO, lookup);
			addAudioBiblesForMedia(language, MEDIA_AUDIO_DRAMA, lookup);
			audioBibles.addAll(lookup.values());
			// Boolean.compare puts false first, so filesets that are not opus16 come before opus16
			// ones. List.sort is stable, so the order is otherwise kept.
			audioBibles.sort((a, b) -> Boolean.compare(isOpus16FilesetId(a.getFilesetId()),
				isOpus16FilesetId(b.getFilesetId())));
		}

		return audioBibles;
	}

	/**
	 * The suffix test ignores case, so both "...-opus16" and "...-OPUS16" match.
	 */
	public static boolean isOpus16FilesetId(String filesetId)
	{
		return StringUtils.isNotBlank(filesetId) &&
			filesetId.toLowerCase().endsWith("-opus16");
	}

	private void addAudioBiblesForMedia(FcbhAudioLanguage language, String media,
		Map<String, FcbhAudioBible> lookup)
	{
		// A failure for one media type is only printed. Bibles already added, for example from the
		// audio query, stay in the lookup.
		try
		{
			// DBP4 returns paged responses; each page is parsed in turn.
			for (String responseBody : mDbp4.getBibleResponsePages(media, language.getIsoCode()))
			{
				JsonArray data = getDataArray(responseBody);
				for (Object obj : data)
				{
					JsonObject jso = (JsonObject)obj;
					addAudioBiblesFromResponse(jso, lookup);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Turns the JSON escape "\/" into "/" before parsing. Returns an empty array, never null, when
	 * the body does not parse or has no "data" array. The body itself must be non-null.
	 */
	private JsonArray getDataArray(String responseBody)
	{
		JsonArray data = new JsonArray();
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(responseBody.replace("\\/", "/"));
		if (json != null)
		{
			JsonArray jsonData = json.getValueAsArray("data");
			if (jsonData != null)
				data = jsonData;
		}
		return data;
	}

	/**
	 * Unlike getDataArray, this returns null when there is no "data" object.
	 */
	private JsonObject getDataObject(String responseBody)
	{
		JsonObject data = null;
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(responseBody.replace("\\/", "/"));
		if (json != null)
			data = json.getValueAsObject("data");
		return data;
	}

	/**
	 * Every array value under "filesets" is scanned whatever its key, and non-array values are
	 * skipped. The bible's name, vname and abbr are copied onto each fileset found under it.
	 */
	private void addAudioBiblesFromResponse(JsonObject jso, Map<String, FcbhAudioBible> lookup)
	{
		JsonObject filesets = jso.getValueAsObject("filesets");
		if (filesets != null)
		{
			String name = jso.getValueAsString("name");
			String vName = jso.getValueAsString("vname");
			String bibleId = jso.getValueAsString("abbr");
			for (Object value : filesets.getKeyValuePairs().values())
			{
				if (value instanceof JsonArray)
				{
					JsonArray filesetArray = (JsonArray)value;
					addAudioBiblesFromFilesetArray(filesetArray, name, vName, bibleId, lookup);
				}
			}
		}
	}

	/**
	 * Filesets that fail the audio test, or whose id is already in the lookup, are skipped, so the
	 * first one seen is the one kept.
	 */
	private void addAudioBiblesFromFilesetArray(JsonArray filesetArray, String name, String vName,
		String bibleId, Map<String, FcbhAudioBible> lookup)
	{
		for (Object obj : filesetArray)
		{
			if (obj instanceof JsonObject)
			{
				JsonObject fileset = (JsonObject)obj;
				String filesetId = fileset.getValueAsString("id");
				String type = getFilesetType(fileset);
				if (isDownloadableAudioFileset(filesetId, type) &&
					!lookup.containsKey(filesetId))
				{
					FcbhAudioBible audioBible = new FcbhAudioBible();
					audioBible.setName(name);
					audioBible.setVName(vName);
					audioBible.setFilesetId(filesetId);
					audioBible.setType(type);
					audioBible.setBibleId(bibleId);
					lookup.put(filesetId, audioBible);
				}
			}
		}
	}

	/**
	 * Tries "type", then "set_type_code", then "media_type", and takes the first non-blank value.
	 * The result may still be blank or null.
	 */
	private String getFilesetType(JsonObject fileset)
	{
		String type = fileset.getValueAsString("type");
		if (StringUtils.isBlank(type))
			type = fileset.getValueAsString("set_type_code");
		if (StringUtils.isBlank(type))
			type = fileset.getValueAsString("media_type");
		return type;
	}

	/**
	 * The type check ignores case. The id pattern is case-sensitive and must match the whole id:
	 * six capitals or digits, one of C/O/N/P/S, a 1 or 2, "DA", and an optional "16" or "-opus16".
	 * For example, "ABCDEFN2DA-opus16" matches and "ABCDEFN2DV" does not.
	 */
	private boolean isDownloadableAudioFileset(String filesetId, String type)
	{
		boolean result = false;

		if (StringUtils.isNotBlank(type))
		{
			result = type.equalsIgnoreCase("audio") ||
				type.equalsIgnoreCase("audio_drama");
		}

		// TRICKY: Without a usable type, fall back to matching the pattern of
		// audio fileset ids.
		if (!result && StringUtils.isNotBlank(filesetId))
			result = filesetId.matches("[A-Z0-9]{6}[CONPS][12]DA(16|-opus16)?");

		return result;
	}

	public int downloadAudio(AddAudioFromFcbhInfo info, FcbhAudioDownloadProgress progress)
		throws Exception
	{
		List<FcbhAudioItem> requestedItems = getRequestedAudioItems(info);
		int totalCount = requestedItems.size();
		int completedCount = 0;
		DownloadCounts downloadCounts = new DownloadCounts();

		// Counts are reset before the early return so values from an earlier run are never left on
		// info.
		info.setDownloadedAudioCount(0);
		info.setDownloadedTimingCount(0);
		if (requestedItems.isEmpty())
			return 0;

		// Each directory is resolved and created only for the kind of file being downloaded.
		String audioDataDir = (info.isDownloadAudioFiles()) ? FileManager.getDataAudioDir(mLibrary) : "";
		String timingDataDir = (info.isDownloadTimingFiles()) ? CommonReaderFileManager.getDataAudioTimingsDir(mLibrary) : "";
		if (info.isDownloadAudioFiles())
			FileUtils.makeDirectories(audioDataDir);
		if (info.isDownloadTimingFiles())
			FileUtils.makeDirectories(timingDataDir);

		// Cancellation is checked before each item, so an item already started finishes its own
		// steps. An exception from any item propagates out, leaving the counts on info at zero.
		for (FcbhAudioItem item : requestedItems)
		{
			if (progress.isCancelled())
				break;

			String message = getDownloadMessage(info, item);
			// Progress is reported twice per item: before it starts, with the completed count so
			// far, and after it ends, with the incremented count.
			progress.onProgress(message, completedCount, totalCount);
			downloadCounts.add(downloadAudioItem(info, item, audioDataDir, timingDataDir, progress));
			completedCount++;
			progress.onProgress(StringUtils.format(getString("Add_Audio_From_FCBH_Wizard_Downloaded_Count"),
				completedCount, totalCount), completedCount, totalCount);
		}

		info.setDownloadedAudioCount(downloadCounts.getAudioCount());
		info.setDownloadedTimingCount(downloadCounts.getTimingCount());

		if (downloadCounts.getTotalCount() > 0)
			mLibrary.setModified();

		// Returns audio plus timing files. Three chapters downloaded with timing written for two
		// gives 3 + 2 = 5.
		return downloadCounts.getTotalCount();
	}

	/**
	 * Saves the selected FCBH country and language in the book collection.
	 *
	 * @param info The FCBH download information selected by the user.
	 */
	public void saveFcbhLanguageInBookCollection(AddAudioFromFcbhInfo info)
	{
		BookCollection bookCollection = info.getBookCollection();
		FcbhAudioLanguage language = info.getLanguage();
		// Nothing is saved unless a collection, a language and a non-blank country code are all
		// present.
		if (bookCollection != null && language != null &&
			StringUtils.isNotBlank(info.getCountryCode()))
		{
			bookCollection.setFcbhCountryCode(info.getCountryCode());
			bookCollection.setFcbhLanguageId(language.getLanguageId());
			bookCollection.setFcbhLanguageCode(language.getIsoCode());
			mLibrary.setModified(true);
		}
	}

	private String getDownloadMessage(AddAudioFromFcbhInfo info, FcbhAudioItem item)
	{
		// The timing-only message is used whenever audio files are not being downloaded. Both
		// messages get the book id and starting chapter.
		String stringId = (!info.isDownloadAudioFiles()) ?
			"Add_Audio_From_FCBH_Wizard_Downloading_Timing_File" :
			"Add_Audio_From_FCBH_Wizard_Downloading_File";
		return StringUtils.format(getString(stringId), item.getBookId(), item.getChapterStart());
	}

	/**
	 * The fileset's items are fetched once and then matched against each target book. Each book is
	 * loaded before its section state and chapter count are read. The choice between section and
	 * chapter mode is made per book.
	 */
	private List<FcbhAudioItem> getRequestedAudioItems(AddAudioFromFcbhInfo info)
	{
		List<FcbhAudioItem> requestedItems = new ArrayList<>();
		Map<String, List<FcbhAudioItem>> availableItems =
			getAudioItemsByBookChapter(info.getAudioBible().getFilesetId());
		for (Book book : getTargetBooks(info))
		{
			loadBookIfNotAlready(info.getBookCollection(), book);
			if (shouldDownloadAsAudioSections(book, availableItems))
				addRequestedAudioSectionItems(book, availableItems, requestedItems);
			else
				addRequestedChapterAudioItems(book, availableItems, requestedItems);
		}
		return requestedItems;
	}

	/**
	 * Section mode is chosen if the book already has audio sections, or if any of its items shares
	 * a chapter key with another item. It is also chosen if any item has a section-like reference.
	 * Two items under "GEN-1" are enough to switch all of Genesis to sections.
	 */
	private boolean shouldDownloadAsAudioSections(Book book,
		Map<String, List<FcbhAudioItem>> availableItems)
	{
		boolean result = book.hasAudioSection();
		if (!result)
		{
			for (FcbhAudioItem item : getAvailableItemsForBook(book, availableItems))
			{
				List<FcbhAudioItem> chapterItems =
					availableItems.get(getAudioItemKey(item.getBookId(), item.getChapterStart()));
				if ((chapterItems != null && chapterItems.size() > 1) ||
					hasAudioSectionReference(item))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private void addRequestedAudioSectionItems(Book book,
		Map<String, List<FcbhAudioItem>> availableItems,
		List<FcbhAudioItem> requestedItems)
	{
		for (FcbhAudioItem item : getAvailableItemsForBook(book, availableItems))
		{
			// The shared item objects are flagged in place; downloadAudioItem and
			// addAudioFileReference read this flag later.
			item.setAudioSection(true);
			requestedItems.add(item);
		}
	}

	/**
	 * Takes only the first item per chapter from 1 to the chapter count. Chapters with no
	 * available item are skipped.
	 */
	private void addRequestedChapterAudioItems(Book book,
		Map<String, List<FcbhAudioItem>> availableItems,
		List<FcbhAudioItem> requestedItems)
	{
		for (int chapterNumber = 1, chapterCount = getChapterCount(book);
			chapterNumber <= chapterCount; chapterNumber++)
		{
			List<FcbhAudioItem> chapterItems =
				availableItems.get(getAudioItemKey(book.getBookId(), chapterNumber));
			if (chapterItems != null && !chapterItems.isEmpty())
			{
				FcbhAudioItem item = chapterItems.get(0);
				item.setAudioSection(false);
				requestedItems.add(item);
			}
		}
	}

	/**
	 * First collects items by the book's own id and chapter keys; those keys are case-sensitive.
	 * If that finds nothing, it scans all items for a case-insensitive book id match. That
	 * fallback picks up, for example, items keyed "Gen-1" for book "GEN", or chapters beyond the
	 * chapter count.
	 */
	private List<FcbhAudioItem> getAvailableItemsForBook(Book book,
		Map<String, List<FcbhAudioItem>> availableItems)
	{
		List<FcbhAudioItem> result = new ArrayList<>();

		for (int chapterNumber = 1, chapterCount = getChapterCount(book);
			chapterNumber <= chapterCount; chapterNumber++)
		{
			List<FcbhAudioItem> chapterItems =
				availableItems.get(getAudioItemKey(book.getBookId(), chapterNumber));
			if (chapterItems != null)
				result.addAll(chapterItems);
		}

		if (result.isEmpty())
		{
			for (List<FcbhAudioItem> items : availableItems.values())
			{
				for (FcbhAudioItem item : items)
				{
					if (book.getBookId().equalsIgnoreCase(item.getBookId()))
						result.add(item);
				}
			}
		}

		return result;
	}

	/**
	 * A reference encoded in the filename, a span crossing chapters, or a start after verse 1
	 * marks a section. An item for chapter 3, verses 1 to 20, whose filename carries no reference
	 * is not a section.
	 */
	private boolean hasAudioSectionReference(FcbhAudioItem item)
	{
		boolean result = false;
		String filenameNoPath = StringUtils.filenameWithoutPathAndExt(item.getPath());
		if (mReferenceParser.extractAudioSectionFromFilename(filenameNoPath) != null)
			result = true;
		else if (item.getChapterEnd() > item.getChapterStart() || item.getVerseStart() > 1)
			result = true;
		return result;
	}

	/**
	 * Gets the books available through the audio endpoint for a fileset.
	 *
	 * @param filesetId The audio fileset BibleBrain identifier.
	 * @return The available book identifiers.
	 */
	public List<String> getAvailableBookIds(String filesetId)
	{
		Map<String, List<FcbhAudioItem>> items = getAudioItemsByBookChapter(filesetId);
		Set<String> bookIds = new LinkedHashSet<>();
		for (List<FcbhAudioItem> list : items.values())
		{
			for (FcbhAudioItem item : list)
				bookIds.add(item.getBookId());
		}
		return new ArrayList<>(bookIds);
	}

	/**
	 * Makes several network calls: the bulk item fetch, a possible HEAD request and the permission
	 * check. Negative durations and sizes count as zero. The item with the longest duration that
	 * has a path is kept for size estimation.
	 */
	public FcbhFilesetDetails getFilesetDetails(String filesetId)
	{
		FcbhFilesetDetails details = new FcbhFilesetDetails();
		Set<String> bookIds = new LinkedHashSet<>();
		long durationSeconds = 0;
		long sizeBytes = 0;
		FcbhAudioItem longestItem = null;

		for (List<FcbhAudioItem> list : getAudioItemsByBookChapter(filesetId).values())
		{
			for (FcbhAudioItem item : list)
			{
				bookIds.add(item.getBookId());
				durationSeconds += Math.max(0, item.getDuration());
				sizeBytes += Math.max(0, item.getFileSize());
				if (StringUtils.isNotBlank(item.getPath()) &&
					(longestItem == null || item.getDuration() > longestItem.getDuration()))
				{
					longestItem = item;
				}
			}
		}

		// The size is estimated only when no item reported one. The estimated flag is set only if
		// the estimate is positive.
		if (sizeBytes == 0 && longestItem != null)
		{
			sizeBytes = estimateTotalSize(longestItem, durationSeconds);
			details.setSizeEstimated(sizeBytes > 0);
		}

		details.setBookIds(new ArrayList<>(bookIds));
		details.setDurationSeconds(durationSeconds);
		details.setSizeBytes(sizeBytes);
		details.setDownloadAllowed(isDownloadAllowed(filesetId));

		return details;
	}

	/**
	 * Scales one file's size by duration. A 5,000,000-byte item lasting 300 gives 5,000,000 × 3000
	 * / 300 = 50,000,000 bytes for a total of 3000. Both durations come from the same items, so
	 * their unit cancels out.
	 */
	private long estimateTotalSize(FcbhAudioItem item, long totalDurationSeconds)
	{
		long result = 0;
		long itemSize = getRemoteFileSize(item.getPath());
		if (itemSize > 0 && item.getDuration() > 0 && totalDurationSeconds > 0)
			result = Math.round(itemSize * (double)totalDurationSeconds / item.getDuration());
		return result;
	}

	/**
	 * Sends a HEAD request with 10-second connect and read timeouts. A non-200 reply, an unknown
	 * length (-1, clamped by max) or any exception all give 0.
	 */
	private long getRemoteFileSize(String url)
	{
		long size = 0;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				size = Math.max(0, connection.getContentLengthLong());
		}
		catch (Exception ex)
		{
			// Size unknown; 0 is returned.
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}

		return size;
	}

	/**
	 * Checks whether the API key can download the fileset.
	 *
	 * @param filesetId The fileset identifier.
	 * @return Boolean.TRUE if allowed, Boolean.FALSE if explicitly denied, null if unknown.
	 */
	public Boolean isDownloadAllowed(String filesetId)
	{
		Boolean result = null;

		// Any other code, such as a server error, leaves the result null, meaning unknown.
		int code = mDbp4.checkDownloadPermission(filesetId);
		if (code == HttpURLConnection.HTTP_OK)
			result = Boolean.TRUE;
		else if (code == HttpURLConnection.HTTP_UNAUTHORIZED ||
			code == HttpURLConnection.HTTP_FORBIDDEN ||
			code == HttpURLConnection.HTTP_NOT_FOUND)
		{
			result = Boolean.FALSE;
		}

		return result;
	}

	/**
	 * Gets the current streamable URL for a fileset/book/chapter.
	 *
	 * @param filesetId The fileset identifier.
	 * @param bookId The book identifier.
	 * @param chapterNumber The chapter number.
	 * @return The streamable URL, or empty if unavailable.
	 */
	public String getChapterStreamUrl(String filesetId, String bookId, int chapterNumber)
	{
		String url = "";
		try
		{
			// Only the "path" of the first data entry is used. An empty response or an exception
			// yields "". The body is read fully and then closed in the finally block.
			Response<ResponseBody> response = mDbp4.getService()
				.getStreamAudioItem(filesetId, bookId, chapterNumber).execute();
			ResponseBody body = response.body();
			if (body != null)
			{
				try
				{
					JsonArray data = getDataArray(body.string());
					if (!data.isEmpty() && data.getAsJsonObject(0) != null)
						url = StringUtils.nullToEmpty(data.getAsJsonObject(0).getValueAsString("path"));
				}
				finally
				{
					body.close();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return url;
	}

	/**
	 * Items are grouped under "book-chapter" keys in response order. If the fetch or parse throws,
	 * whatever was grouped so far is returned.
	 */
	private Map<String, List<FcbhAudioItem>> getAudioItemsByBookChapter(String filesetId)
	{
		Map<String, List<FcbhAudioItem>> items = new LinkedHashMap<>();

		try
		{
			AudioItems audioItems = mDbp4.fetchBulkAudioItems(filesetId);
			if (audioItems != null && audioItems.data != null)
			{
				for (AudioItem audioItem : audioItems.data)
				{
					FcbhAudioItem item = getFcbhAudioItem(audioItem);
					addAudioItemByBookChapter(items, item);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return items;
	}

	private FcbhAudioItem getFcbhAudioItem(AudioItem audioItem)
	{
		FcbhAudioItem item = new FcbhAudioItem();
		item.setBookId(audioItem.book_id);
		item.setChapterStart(audioItem.chapter_start);
		item.setChapterEnd(audioItem.chapter_end);
		item.setVerseStart(audioItem.verse_start);
		item.setVerseEnd(audioItem.verse_end);
		item.setPath(audioItem.path);
		item.setDuration(audioItem.duration);
		item.setFileSize(audioItem.filesize_in_bytes);
		return item;
	}

	private void addAudioItemByBookChapter(Map<String, List<FcbhAudioItem>> items,
		FcbhAudioItem item)
	{
		// Items without a book id, a positive starting chapter or a path are dropped. These checks
		// mean every grouped item can be keyed and downloaded.
		if (StringUtils.isNotBlank(item.getBookId()) && item.getChapterStart() > 0 &&
			StringUtils.isNotBlank(item.getPath()))
		{
			String key = getAudioItemKey(item.getBookId(), item.getChapterStart());
			// Several items for the same chapter share one list and keep their response order.
			items.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
		}
	}

	/**
	 * A single selected book takes priority over the collection. With neither, the list is empty
	 * and no items are requested.
	 */
	private List<Book> getTargetBooks(AddAudioFromFcbhInfo info)
	{
		List<Book> books = new ArrayList<>();
		if (info.hasBook())
			books.add(info.getBook());
		else if (info.getBookCollection() != null)
			books.addAll(info.getBookCollection().getBooks());
		return books;
	}

	/**
	 * Uses the book's last chapter number. If that is not positive for a Bible book, the standard
	 * chapter count for its code is used. The result is never negative.
	 */
	private int getChapterCount(Book book)
	{
		int chapterCount = book.getLastChapterNumber();
		if (chapterCount <= 0 && book.isBibleBook())
			chapterCount = BookCodes.getNumChaptersFromBookCode(book.getBookId());
		return Math.max(chapterCount, 0);
	}

	private DownloadCounts downloadAudioItem(AddAudioFromFcbhInfo info, FcbhAudioItem item,
		String audioDataDir, String timingDataDir, FcbhAudioDownloadProgress progress)
		throws Exception
	{
		String filename = StringUtils.removePathAndQueryFromUrl(item.getPath());
		DownloadCounts downloadCounts = new DownloadCounts();
		// In collection mode the book is looked up by the item's book id. If it is not found,
		// nothing is downloaded or counted for the item.
		Book book = (info.hasBook()) ? info.getBook() :
			info.getBookCollection().getBook(item.getBookId());
		AudioInfo audioInfo = null;

		if (book != null)
		{
			if (info.isDownloadAudioFiles())
			{
				// Audio marked as coming from FCBH goes under a per-fileset FCBH source; any other
				// audio goes under the assets source.
				String audioSourceId = (info.isAudioDownloadedFromFcbh()) ?
					getFcbhAudioSourceId(info) : getAssetsAudioSourceId();
				audioInfo = downloadAudioFile(book, item, filename, audioDataDir, audioSourceId, progress);
				downloadCounts.addAudio();
			}
			if (info.isDownloadTimingFiles())
			{
				// Timing files are made only for whole-chapter audio. audioInfo is null when audio
				// was not downloaded in this run, and the timing step then finds or creates the
				// chapter entry itself.
				if (!item.isAudioSection() && !book.hasAudioSection() &&
					downloadTimingFileForChapterAudio(info, book, item, audioInfo,
					filename, timingDataDir) > 0)
				{
					downloadCounts.addTiming();
				}
			}
		}

		return downloadCounts;
	}

	private AudioInfo downloadAudioFile(Book book, FcbhAudioItem item, String filename,
		String audioDataDir, String audioSourceId, FcbhAudioDownloadProgress progress)
		throws Exception
	{
		String targetFilename = FileUtils.fileSep(audioDataDir, filename);
		// Byte counts are ignored; the listener only passes cancellation through to the download.
		// The returned size is recorded, and the item's reported size is used when that is not
		// positive.
		long fileSize = mDbp4.downloadFile(item.getPath(), targetFilename,
			new DBP4.DownloadProgressListener()
			{
				@Override
				public void onBytesDownloaded(long totalBytesDownloaded)
				{
				}

				@Override
				public boolean isCancelled()
				{
					return progress.isCancelled();
				}
			});
		return addAudioFileReference(book, item, filename, fileSize, audioSourceId);
	}

	/**
	 * Returns the chapter audio entry, or null when the item was stored as an audio section.
	 */
	private AudioInfo addAudioFileReference(Book book, FcbhAudioItem item, String filename,
		long fileSize, String audioSourceId)
	{
		AudioInfo audioInfo = null;
		if (!item.isAudioSection() && !book.hasAudioSection())
		{
			audioInfo = getOrAddChapterAudioFile(book, item);
			updateAudioFile(audioInfo.getAudioFile(), item, filename, fileSize, audioSourceId);
		}
		else
			addAudioSectionFile(book, item, filename, fileSize, audioSourceId);
		return audioInfo;
	}

	/**
	 * Reuses an existing chapter entry, so downloading again overwrites its file details instead
	 * of adding a second entry.
	 */
	private AudioInfo getOrAddChapterAudioFile(Book book, FcbhAudioItem item)
	{
		AudioInfo audioInfo = book.getAudioForChapter(item.getChapterStart());
		if (audioInfo == null)
			audioInfo = book.addAudio(item.getChapterStart());
		return audioInfo;
	}

	/**
	 * Returns 1 when a timing file was written and attached. It returns 0 when there are no usable
	 * timestamps or the write fails, and then leaves the book unchanged.
	 */
	private int downloadTimingFileForChapterAudio(AddAudioFromFcbhInfo info, Book book,
		FcbhAudioItem item, AudioInfo audioInfo, String audioFilename, String timingDataDir)
	{
		int result = 0;
		List<String> timingLines = getTimingLines(info.getAudioBible().getFilesetId(), item);
		if (!timingLines.isEmpty())
		{
			String timingFilename = getTimingFilenameForAudioFile(audioFilename);
			String targetFilename = FileUtils.fileSep(timingDataDir, timingFilename);
			if (FileUtils.writeToFile(timingLines, targetFilename))
			{
				if (audioInfo == null)
					audioInfo = getOrAddChapterAudioFile(book, item);
				audioInfo.setTimingFilename(timingFilename);
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Sorts by time, reduces to one start per verse, and writes "start<TAB>end<TAB>verse" lines.
	 * Starts of 0.0 (v1), 4.2 (v2) and 9.8 (v3) with duration 15 give "0 4.2 1", "4.2 9.8 2" and
	 * "9.8 15 3". A line whose end is not after its start is dropped.
	 */
	private List<String> getTimingLines(String filesetId, FcbhAudioItem item)
	{
		List<String> lines = new ArrayList<>();
		List<TimestampItem> timestamps = getTimestamps(filesetId, item);
		if (!timestamps.isEmpty())
		{
			// List.sort is stable, so entries with equal times keep the order the service
			// returned.
			timestamps.sort((t1, t2) -> Double.compare(t1.timestamp, t2.timestamp));
			timestamps = getVerseStartTimestamps(timestamps);
			for (int i = 0; i < timestamps.size(); i++)
			{
				TimestampItem timestamp = timestamps.get(i);
				double end = getTimingEnd(timestamps, i, item);
				if (end > timestamp.timestamp)
				{
					String line = formatTimestamp(timestamp.timestamp) + "\t" +
						formatTimestamp(end) + "\t" + timestamp.verse_start;
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/**
	 * Works on the full sorted list, including entries without a verse number, because
	 * getInitialVerseOneStart needs those to find where verse 1 really starts.
	 */
	private List<TimestampItem> getVerseStartTimestamps(List<TimestampItem> timestamps)
	{
		List<TimestampItem> result = new ArrayList<>();
		for (int i = 0; i < timestamps.size(); i++)
		{
			TimestampItem timestamp = timestamps.get(i);
			if (isTimingLineForVerse(timestamp, timestamps, i))
				result.add(getVerseStartTimestamp(timestamp, timestamps, i));
		}
		return result;
	}

	private boolean isTimingLineForVerse(TimestampItem timestamp, List<TimestampItem> timestamps,
		int timestampIndex)
	{
		boolean result = isValidTimingVerseStart(timestamp.verse_start);
		if (result && hasLaterTimingForSameVerseBeforeNextVerse(timestamp, timestamps, timestampIndex))
			result = false;
		return result;
	}

	/**
	 * Looks only at the next entry that has a valid verse and skips unnumbered ones. In a run of
	 * repeated verse numbers, only the last entry is kept. With 5.0 (v2), 5.5 (v2) and 9.0 (v3),
	 * the 5.0 entry is dropped.
	 */
	private boolean hasLaterTimingForSameVerseBeforeNextVerse(TimestampItem timestamp,
		List<TimestampItem> timestamps, int timestampIndex)
	{
		boolean result = false;
		for (int i = timestampIndex + 1; i < timestamps.size(); i++)
		{
			TimestampItem nextTimestamp = timestamps.get(i);
			if (!isValidTimingVerseStart(nextTimestamp.verse_start))
				continue;

			if (isSameVerseStart(timestamp, nextTimestamp))
				result = true;
			break;
		}
		return result;
	}

	/**
	 * A copy is made instead of changing the fetched item.
	 */
	private TimestampItem getVerseStartTimestamp(TimestampItem timestamp,
		List<TimestampItem> timestamps, int timestampIndex)
	{
		TimestampItem result = timestamp;
		if (isInitialVerseOneTimestamp(timestamp))
		{
			double start = getInitialVerseOneStart(timestamps, timestampIndex);
			if (start > timestamp.timestamp)
				result = copyTimestampWithStart(timestamp, start);
		}
		return result;
	}

	// TRICKY: Verse 1 may be timed at 0.0 while a later timestamp without a
	// verse number marks where it actually starts; that later start is used instead.
	private boolean isInitialVerseOneTimestamp(TimestampItem timestamp)
	{
		return parseIntOrZero(timestamp.verse_start) == 1 && timestamp.timestamp == 0;
	}

	/**
	 * Scans forward until the next numbered verse. The first unnumbered entry with a later time
	 * becomes the start. With 0.0 (v1), 0.0 (v0), 3.1 (v0) and 7.0 (v2), verse 1 starts at 3.1. If
	 * a numbered verse comes first, the start stays at 0.
	 */
	private double getInitialVerseOneStart(List<TimestampItem> timestamps, int timestampIndex)
	{
		double start = timestamps.get(timestampIndex).timestamp;
		for (int i = timestampIndex + 1; i < timestamps.size(); i++)
		{
			TimestampItem timestamp = timestamps.get(i);
			if (isValidTimingVerseStart(timestamp.verse_start))
				break;
			if (timestamp.timestamp > start)
			{
				start = timestamp.timestamp;
				break;
			}
		}
		return start;
	}

	private TimestampItem copyTimestampWithStart(TimestampItem timestamp, double start)
	{
		// Only book, chapter, verse_start and the new start are set on the copy.
		TimestampItem result = new TimestampItem();
		result.book = timestamp.book;
		result.chapter = timestamp.chapter;
		result.verse_start = timestamp.verse_start;
		result.timestamp = start;
		return result;
	}

	/**
	 * Compares trimmed strings, so "2" equals " 2" but not "02".
	 */
	private boolean isSameVerseStart(TimestampItem timestamp1, TimestampItem timestamp2)
	{
		return StringUtils.nullToEmpty(timestamp1.verse_start).trim()
			.equals(StringUtils.nullToEmpty(timestamp2.verse_start).trim());
	}

	/**
	 * Timestamps are fetched per chapter. Any failure yields an empty list, so no timing file is
	 * written.
	 */
	private List<TimestampItem> getTimestamps(String filesetId, FcbhAudioItem item)
	{
		List<TimestampItem> timestamps = new ArrayList<>();
		try
		{
			TimestampItems timestampItems = mDbp4.fetchTimestamps(filesetId, item.getBookId(),
				item.getChapterStart());
			if (timestampItems != null && timestampItems.data != null)
				addTimestampsFromResponse(timestampItems.data, item, timestamps);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return timestamps;
	}

	private void addTimestampsFromResponse(List<TimestampItem> data, FcbhAudioItem item,
		List<TimestampItem> timestamps)
	{
		if (data != null)
		{
			for (TimestampItem timestampItem : data)
			{
				if (isTimestampForItem(timestampItem, item))
					timestamps.add(timestampItem);
			}
		}
	}

	/**
	 * The book id match ignores case. A chapter that is blank or not a number parses to 0 and
	 * never matches, because grouped items always have a positive chapter. Negative times are
	 * dropped.
	 */
	private boolean isTimestampForItem(TimestampItem timestampItem, FcbhAudioItem item)
	{
		int chapter = parseIntOrZero(timestampItem.chapter);
		return item.getBookId().equalsIgnoreCase(timestampItem.book) &&
			chapter == item.getChapterStart() && timestampItem.timestamp >= 0;
	}

	/**
	 * A blank verse or "0" marks an entry with no verse number.
	 */
	private boolean isValidTimingVerseStart(String verseStart)
	{
		return StringUtils.isNotBlank(verseStart) && !verseStart.trim().equals("0");
	}

	/**
	 * The end is the next kept entry's start. For the last entry it is the audio duration if that
	 * is later; otherwise end equals start and getTimingLines drops the line.
	 */
	private double getTimingEnd(List<TimestampItem> timestamps, int index, FcbhAudioItem item)
	{
		double end = timestamps.get(index).timestamp;
		if (index < timestamps.size() - 1)
			end = timestamps.get(index + 1).timestamp;
		else
		{
			double duration = getAudioDurationSeconds(item);
			if (duration > end)
				end = duration;
		}
		return end;
	}

	/**
	 * Values of 100000 or more are taken as milliseconds, matching setAudioDuration. So 185000
	 * becomes 185.0 seconds while 185 stays 185.
	 */
	private double getAudioDurationSeconds(FcbhAudioItem item)
	{
		double duration = item.getDuration();
		if (duration >= 100000)
			duration = duration / 1000;
		return duration;
	}

	private String getTimingFilenameForAudioFile(String audioFilename)
	{
		return StringUtils.filenameWithoutPathAndExt(audioFilename) + TIMING_FILE_SUFFIX;
	}

	/**
	 * Blank or non-numeric text, such as "1a", gives 0.
	 */
	private int parseIntOrZero(String value)
	{
		int result = 0;
		try
		{
			if (StringUtils.isNotBlank(value))
				result = Integer.parseInt(value);
		}
		catch (Exception ex)
		{
			result = 0;
		}
		return result;
	}

	private String formatTimestamp(double timestamp)
	{
		// US symbols force a decimal point whatever the default locale is. The pattern keeps up to
		// three decimals and drops trailing zeros, so 12.34567 gives "12.346" and 3.0 gives "3".
		DecimalFormat format = new DecimalFormat("0.###",
			DecimalFormatSymbols.getInstance(Locale.US));
		return format.format(timestamp);
	}

	private void addAudioSectionFile(Book book, FcbhAudioItem item, String filename, long fileSize,
		String audioSourceId)
	{
		AudioSection parsedSection = getAudioSectionForItem(item);
		if (parsedSection != null)
		{
			// The section is added to the book by its parsed reference, and the returned section's
			// audio file is the one that gets updated.
			AudioSection audioSection = book.addAudioSection(parsedSection.getReference());
			updateAudioFile(audioSection.getAudioFile(), item, filename, fileSize, audioSourceId);
		}
	}

	private AudioSection getAudioSectionForItem(FcbhAudioItem item)
	{
		String filenameNoPath = StringUtils.filenameWithoutPathAndExt(item.getPath());
		// A reference encoded in the filename takes priority. Otherwise one is built from the
		// item's fields: GEN 1:1 to 1:31 gives book "GEN", chapter 1 and verses "1-31", and a span
		// into a later chapter also sets the end chapter and verse.
		AudioSection audioSection = mReferenceParser.extractAudioSectionFromFilename(filenameNoPath);
		if (audioSection == null)
		{
			Reference reference = new Reference(item.getBookId(), item.getChapterStart(),
				getVerseRange(item));
			if (item.getChapterEnd() > item.getChapterStart())
			{
				reference.setToChapter(item.getChapterEnd());
				reference.setToVerse(item.getVerseEnd());
			}
			audioSection = new AudioSection(reference);
		}
		return audioSection;
	}

	/**
	 * Verses 5 to 12 give "5-12". Verse 5 with end 5 or end 0 gives "5". A start of 0 gives null,
	 * meaning no verse range.
	 */
	private String getVerseRange(FcbhAudioItem item)
	{
		String verseRange = null;
		if (item.getVerseStart() > 0)
		{
			verseRange = Integer.toString(item.getVerseStart());
			if (item.getVerseEnd() > 0 && item.getVerseEnd() != item.getVerseStart())
				verseRange += ("-" + item.getVerseEnd());
		}
		return verseRange;
	}

	private void updateAudioFile(AudioFileInfo audioFile, FcbhAudioItem item, String filename,
		long fileSize, String audioSourceId)
	{
		audioFile.setFilename(filename);
		audioFile.setAudioSourceId(audioSourceId);
		// The size measured by the download is preferred; the item's reported size is the
		// fallback.
		audioFile.setAudioFileSize((fileSize > 0) ? fileSize : item.getFileSize());
		setAudioDuration(audioFile, item.getDuration());
	}

	private void setAudioDuration(AudioFileInfo audioFile, int duration)
	{
		if (duration > 0)
		{
			// Small values are taken to be seconds, larger ones milliseconds.
			long durationMs = duration;
			// With 240 the stored duration is 240000 ms, and 185000 is stored as 185000 ms.
			if (duration < 100000)
				durationMs = duration * 1000L;
			audioFile.setDuration(durationMs);
		}
	}

	private String getAssetsAudioSourceId()
	{
		// Makes sure at least one source exists, then uses the assets source. One is created only
		// if none exists.
		mLibrary.getConfig().getAudioSources().ensureAtLeastOneAudioSource();
		AudioSource assetsSource = mLibrary.getConfig().getAudioSources().getAssetsAudioSource();
		if (assetsSource == null)
		{
			assetsSource = mLibrary.getConfig().getAudioSources().add(AudioSourceType.ASSETS);
			assetsSource.setName("Source 1"); // TRICKY: OK not to translate.
		}
		return assetsSource.getId();
	}

	/**
	 * Keeps one FCBH source per fileset, matched case-insensitively on its DAM id and created on
	 * the first download.
	 */
	private String getFcbhAudioSourceId(AddAudioFromFcbhInfo info)
	{
		String filesetId = info.getAudioBible().getFilesetId();
		AudioSource audioSource = findFcbhAudioSource(filesetId);
		if (audioSource == null)
			audioSource = addFcbhAudioSource(info);
		return audioSource.getId();
	}

	private AudioSource findFcbhAudioSource(String filesetId)
	{
		AudioSource result = null;
		AudioSources audioSources = mLibrary.getConfig().getAudioSources();
		for (AudioSource audioSource : audioSources)
		{
			if (audioSource.getType() == AudioSourceType.FCBH &&
				filesetId.equalsIgnoreCase(audioSource.getDamId()))
			{
				result = audioSource;
				break;
			}
		}
		return result;
	}

	private AudioSource addFcbhAudioSource(AddAudioFromFcbhInfo info)
	{
		AudioSources audioSources = mLibrary.getConfig().getAudioSources();
		// Checked before adding, so the new source becomes the default only when it is the first
		// source in the config.
		boolean makeDefault = audioSources.isEmpty();
		AudioSource audioSource = audioSources.add(AudioSourceType.FCBH);
		audioSource.setName(getFcbhAudioSourceName(info));
		audioSource.setDbtKey(info.getApiKey());
		audioSource.setDamId(info.getAudioBible().getFilesetId());
		audioSource.setFolderName(mLibrary.getAppName());
		audioSource.getAccessMethods().add(MediaAccessMethod.DOWNLOAD);
		audioSource.setDefault(makeDefault);
		return audioSource;
	}

	/**
	 * Prefers the vname, then the name, then the fixed "FCBH".
	 */
	private String getFcbhAudioSourceName(AddAudioFromFcbhInfo info)
	{
		String name = "";
		FcbhAudioBible audioBible = info.getAudioBible();
		if (audioBible != null)
		{
			name = StringUtils.isNotBlank(audioBible.getVName()) ?
				audioBible.getVName() : audioBible.getName();
		}
		if (StringUtils.isBlank(name))
			name = "FCBH"; // TRICKY: OK not to translate.
		return name;
	}

	/**
	 * Builds keys such as "GEN-1". Both grouping and lookups use this method, so they must agree
	 * on the book id's case.
	 */
	private String getAudioItemKey(String bookId, int chapterNumber)
	{
		return bookId + "-" + chapterNumber;
	}

	private void loadBookIfNotAlready(BookCollection bookCollection, Book book)
	{
		if (bookCollection != null && book != null)
		{
			// mSettings must be a CommonReaderSettings, or this cast throws. A new BookManager is
			// made for each call.
			BookManager bookManager = new BookManager(mLibrary, (CommonReaderSettings)mSettings);
			bookManager.loadBookIfNotAlready(bookCollection, book);
		}
	}

	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}

	/**
	 * Counts files for one item, or for a whole run when per-item counts are merged with add. A
	 * null passed to add is ignored.
	 */
	private static class DownloadCounts
	{
		private int mAudioCount;
		private int mTimingCount;

		public void add(DownloadCounts counts)
		{
			if (counts != null)
			{
				mAudioCount += counts.getAudioCount();
				mTimingCount += counts.getTimingCount();
			}
		}

		public void addAudio()
		{
			mAudioCount++;
		}

		public void addTiming()
		{
			mTimingCount++;
		}

		public int getAudioCount()
		{
			return mAudioCount;
		}

		public int getTimingCount()
		{
			return mTimingCount;
		}

		public int getTotalCount()
		{
			return mAudioCount + mTimingCount;
		}
	}
}
