package org.renvaren.app.builder.common.reader.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;

/**
 * The result of scanning one country for Gospel Films: the languages, their
 * films, and each film's available book IDs.  Can be serialized to and from
 * JSON for the {@link GospelFilmsCountryCache}.
 */
class GospelFilmsCountryResults
{
	/* JSON cache file format version. */
	private static final int JSON_VERSION = 1;

	/**
	 * The languages list is synchronized because scanner worker threads add to it concurrently;
	 * iterating it still needs a synchronized block on the list itself.
	 */
	private final List<LanguageResult> mLanguages = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Keyed by fileset ID; a later put for the same fileset replaces the earlier set.
	 */
	private final Map<String, Set<String>> mBookIds = new ConcurrentHashMap<>();
	private volatile int mLanguageCount;
	private volatile long mSavedTime;

	/** Returns the languages found for this country and their films. */
	public List<LanguageResult> getLanguages()
	{
		return mLanguages;
	}

	/** Records a scanned language and its films. */
	public void addLanguage(GospelFilmLanguage language, List<GospelFilm> films)
	{
		mLanguages.add(new LanguageResult(language, films));
	}

	/** Returns the book IDs available for each film fileset. */
	public Map<String, Set<String>> getBookIds()
	{
		return mBookIds;
	}

	/** Records the book IDs available for one film fileset. */
	public void setBookIds(String filesetId, Set<String> bookIds)
	{
		mBookIds.put(filesetId, bookIds);
	}

	/** Returns the number of languages scanned. */
	public int getLanguageCount()
	{
		return mLanguageCount;
	}

	/** Sets the number of languages scanned. */
	public void setLanguageCount(int languageCount)
	{
		mLanguageCount = languageCount;
	}

	/** Returns the time the list was saved. */
	public long getSavedTime()
	{
		return mSavedTime;
	}

	/** Sets the time the list was saved. */
	public void setSavedTime(long savedTime)
	{
		mSavedTime = savedTime;
	}

	/** Serializes the results to a JSON object for the persistent cache file. */
	public JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		// Values are written as strings; fromJson reads them back with the typed getters.
		json.add("version", Integer.toString(JSON_VERSION));
		json.add("saved", Long.toString(mSavedTime));
		json.add("languageCount", Integer.toString(mLanguageCount));
		JsonArray languages = new JsonArray();
		// Synchronize so a concurrent scan can't modify the list while we iterate.
		synchronized (mLanguages)
		{
			for (LanguageResult result : mLanguages)
				languages.add(result.toJson());
		}
		json.add("languages", languages);
		JsonObject books = new JsonObject();
		// No lock here: iterating a ConcurrentHashMap is weakly consistent, so entries added
		// during serialization may or may not appear.
		for (Map.Entry<String, Set<String>> entry : mBookIds.entrySet())
		{
			JsonArray array = new JsonArray();
			array.addAll(entry.getValue());
			books.add(entry.getKey(), array);
		}
		json.add("books", books);
		return json;
	}

	/** Reconstructs results from a cache file object, or null if it is missing or of another version. */
	public static GospelFilmsCountryResults fromJson(JsonObject json)
	{
		GospelFilmsCountryResults results = null;
		// Any other version yields null, which callers treat the same as a missing cache entry, so
		// bumping JSON_VERSION invalidates every existing cache file.
		if ((json != null) && (json.getValueAsInteger("version") == JSON_VERSION))
		{
			results = new GospelFilmsCountryResults();
			// A missing "saved" value becomes 0 rather than failing the load.
			results.mSavedTime = json.getValueAsLong("saved", 0);
			results.mLanguageCount = json.getValueAsInteger("languageCount");
			JsonArray languages = json.getValueAsArray("languages");
			if (languages != null)
			{
				for (int i = 0; i < languages.size(); i++)
				{
					LanguageResult result = LanguageResult.fromJson(languages.getAsJsonObject(i));
					if (result != null)
						results.mLanguages.add(result);
				}
			}
			JsonObject books = json.getValueAsObject("books");
			if (books != null)
			{
				for (Map.Entry<String, Object> entry : books.getKeyValuePairs().entrySet())
				{
					// Only keep entries that are arrays of book IDs.
					if (entry.getValue() instanceof JsonArray)
					{
						JsonArray array = (JsonArray)entry.getValue();
						// LinkedHashSet keeps the book IDs in file order and drops duplicates.
						Set<String> bookIds = new LinkedHashSet<>();
						for (int i = 0; i < array.size(); i++)
						{
							String bookId = array.getAsString(i);
							// Blank IDs are dropped, so an array of only blank IDs loads as an
							// empty set.
							if (StringUtils.isNotBlank(bookId))
								bookIds.add(bookId);
						}
						results.mBookIds.put(entry.getKey(), bookIds);
					}
				}
			}
		}
		return results;
	}

	/** One language and the films available in it. */
	public static class LanguageResult
	{
		private final GospelFilmLanguage mLanguage;
		private final List<GospelFilm> mFilms;

		LanguageResult(GospelFilmLanguage language, List<GospelFilm> films)
		{
			mLanguage = language;
			mFilms = films;
		}

		/** Returns the language. */
		public GospelFilmLanguage getLanguage()
		{
			return mLanguage;
		}

		/** Returns the films available in this language. */
		public List<GospelFilm> getFilms()
		{
			return mFilms;
		}

		private JsonObject toJson()
		{
			JsonObject json = new JsonObject();
			// Nulls are written as empty strings, so on reload these fields come back as empty
			// rather than null.
			json.add("id", StringUtils.nullToEmpty(mLanguage.getLanguageId()));
			json.add("name", StringUtils.nullToEmpty(mLanguage.getName()));
			json.add("iso", StringUtils.nullToEmpty(mLanguage.getIsoCode()));
			JsonArray films = new JsonArray();
			for (GospelFilm film : mFilms)
			{
				JsonObject jsonFilm = new JsonObject();
				jsonFilm.add("fileset", StringUtils.nullToEmpty(film.getFilesetId()));
				jsonFilm.add("name", StringUtils.nullToEmpty(film.getName()));
				jsonFilm.add("vname", StringUtils.nullToEmpty(film.getVName()));
				jsonFilm.add("bible", StringUtils.nullToEmpty(film.getBibleId()));
				films.add(jsonFilm);
			}
			json.add("films", films);
			return json;
		}

		private static LanguageResult fromJson(JsonObject json)
		{
			LanguageResult result = null;
			if (json != null)
			{
				GospelFilmLanguage language = new GospelFilmLanguage();
				language.setLanguageId(json.getValueAsString("id"));
				language.setName(json.getValueAsString("name"));
				language.setIsoCode(json.getValueAsString("iso"));
				List<GospelFilm> films = new ArrayList<>();
				JsonArray array = json.getValueAsArray("films");
				if (array != null)
				{
					for (int i = 0; i < array.size(); i++)
					{
						JsonObject jsonFilm = array.getAsJsonObject(i);
						// Skip films without a fileset ID.
						if ((jsonFilm != null) && StringUtils.isNotBlank(jsonFilm.getValueAsString("fileset")))
						{
							GospelFilm film = new GospelFilm();
							film.setFilesetId(jsonFilm.getValueAsString("fileset"));
							film.setName(jsonFilm.getValueAsString("name"));
							film.setVName(jsonFilm.getValueAsString("vname"));
							film.setBibleId(jsonFilm.getValueAsString("bible"));
							films.add(film);
						}
					}
				}
				// A language whose films were all skipped is still kept, with an empty film list.
				result = new LanguageResult(language, films);
			}
			return result;
		}
	}
}
