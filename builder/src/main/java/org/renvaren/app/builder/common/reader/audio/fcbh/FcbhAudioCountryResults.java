/*
 * Holds everything one country scan produces: languages with their audio Bibles, details per
 * fileset id, the timing fileset ids, the language count and the saved time. Its containers are
 * concurrent or synchronized because scanner pool threads fill them in parallel. toJson and
 * fromJson convert to and from the cached JSON form, and fromJson rejects any other layout
 * version.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.utils.StringUtils;

class FcbhAudioCountryResults
{
	/**
	 * Written as "version"; fromJson returns null for any other value, so raising this makes
	 * existing cache files load as absent and triggers a fresh scan.
	 */
	private static final int JSON_VERSION = 3;

	/**
	 * Iteration must hold this list's own lock, as toJson and the scanner's replay do.
	 */
	private final List<LanguageResult> mLanguages = Collections.synchronizedList(new ArrayList<LanguageResult>());
	private final Map<String, FcbhFilesetDetails> mDetails = new ConcurrentHashMap<String, FcbhFilesetDetails>();
	/**
	 * Null means timing ids are not known yet; toJson then writes no "timing" entry, and a replay
	 * fetches them again.
	 */
	private volatile Set<String> mTimingFilesetIds;
	private volatile int mLanguageCount;
	/**
	 * Zero means never saved; FcbhAudioCountryCache.put stamps it.
	 */
	private volatile long mSavedTime;

	/**
	 * Returns the live list, not a copy; callers that iterate must synchronize on it.
	 */
	public List<LanguageResult> getLanguages()
	{
		return mLanguages;
	}

	public void addLanguage(FcbhAudioLanguage language, List<FcbhAudioBible> audioBibles)
	{
		mLanguages.add(new LanguageResult(language, audioBibles));
	}

	public Map<String, FcbhFilesetDetails> getDetails()
	{
		return mDetails;
	}

	public void setDetails(String filesetId, FcbhFilesetDetails details)
	{
		mDetails.put(filesetId, details);
	}

	public Set<String> getTimingFilesetIds()
	{
		return mTimingFilesetIds;
	}

	public void setTimingFilesetIds(Set<String> filesetIds)
	{
		mTimingFilesetIds = filesetIds;
	}

	public int getLanguageCount()
	{
		return mLanguageCount;
	}

	public void setLanguageCount(int languageCount)
	{
		mLanguageCount = languageCount;
	}

	public long getSavedTime()
	{
		return mSavedTime;
	}

	public void setSavedTime(long savedTime)
	{
		mSavedTime = savedTime;
	}

	public JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		json.add("version", Integer.toString(JSON_VERSION));
		json.add("saved", Long.toString(mSavedTime));
		json.add("languageCount", Integer.toString(mLanguageCount));
		JsonArray languages = new JsonArray();
		// Collects the upper-cased fileset ids of every stored Bible, with null becoming empty;
		// only these ids are used to filter the timing set below.
		Set<String> filesetIds = new HashSet<String>();
		synchronized (mLanguages)
		{
			for (LanguageResult result : mLanguages)
			{
				languages.add(result.toJson());
				for (FcbhAudioBible audioBible : result.getAudioBibles())
				{
					filesetIds.add(StringUtils.nullToEmpty(audioBible.getFilesetId()).toUpperCase(Locale.ROOT));
				}
			}
		}
		json.add("languages", languages);
		JsonObject filesets = new JsonObject();
		for (Map.Entry<String, FcbhFilesetDetails> entry : mDetails.entrySet())
		{
			filesets.add(entry.getKey(), detailsToJson(entry.getValue()));
		}
		json.add("filesets", filesets);
		// Reads the volatile field once, so a concurrent setter cannot change it between the null
		// check and the loop.
		Set<String> timingFilesetIds = mTimingFilesetIds;
		if (timingFilesetIds != null)
		{
			// Writes only timing ids that belong to this country's Bibles, compared in upper case.
			// With Bibles "abc1" and "DEF2" and timing ids {ABC1, XYZ9}, it writes ["ABC1"]. The
			// array order follows HashSet iteration and is unspecified.
			List<String> timing = new ArrayList<String>();
			for (String filesetId : filesetIds)
			{
				if (timingFilesetIds.contains(filesetId))
				{
					timing.add(filesetId);
				}
			}
			json.add("timing", toJsonArray(timing));
		}
		return json;
	}

	public static FcbhAudioCountryResults fromJson(JsonObject json)
	{
		FcbhAudioCountryResults results = null;
		if (json != null && json.getValueAsInteger("version") == JSON_VERSION)
		{
			results = new FcbhAudioCountryResults();
			// A missing save time reads as 0, which counts as never saved.
			results.mSavedTime = json.getValueAsLong("saved", 0);
			results.mLanguageCount = json.getValueAsInteger("languageCount");
			JsonArray languages = json.getValueAsArray("languages");
			if (languages != null)
			{
				for (int i = 0; i < languages.size(); i++)
				{
					LanguageResult result = LanguageResult.fromJson(languages.getAsJsonObject(i));
					if (result != null)
					{
						results.mLanguages.add(result);
					}
				}
			}
			JsonObject filesets = json.getValueAsObject("filesets");
			if (filesets != null)
			{
				for (Map.Entry<String, Object> entry : filesets.getKeyValuePairs().entrySet())
				{
					// Entries that are not JSON objects are skipped.
					if (entry.getValue() instanceof JsonObject)
					{
						results.mDetails.put(entry.getKey(), detailsFromJson((JsonObject)entry.getValue()));
					}
				}
			}
			JsonArray timing = json.getValueAsArray("timing");
			if (timing != null)
			{
				// After a reload, the set holds only the filtered subset written by toJson;
				// without a "timing" entry it stays null.
				results.mTimingFilesetIds = new HashSet<String>(toStringList(timing));
			}
		}
		return results;
	}

	private static JsonObject detailsToJson(FcbhFilesetDetails details)
	{
		JsonObject json = new JsonObject();
		json.add("books", toJsonArray(details.getBookIds()));
		json.add("duration", Long.toString(details.getDurationSeconds()));
		json.add("size", Long.toString(details.getSizeBytes()));
		json.add("sizeEstimated", Boolean.toString(details.isSizeEstimated()));
		// An unknown permission is written as "", which detailsFromJson reads back as null,
		// keeping the unknown state.
		json.add("download", details.getDownloadAllowed() != null ? details.getDownloadAllowed().toString() : "");
		return json;
	}

	private static FcbhFilesetDetails detailsFromJson(JsonObject json)
	{
		FcbhFilesetDetails details = new FcbhFilesetDetails();
		JsonArray books = json.getValueAsArray("books");
		if (books != null)
		{
			details.setBookIds(toStringList(books));
		}
		details.setDurationSeconds(json.getValueAsLong("duration", 0));
		details.setSizeBytes(json.getValueAsLong("size", 0));
		// Boolean.parseBoolean gives false for anything except "true" in any case, including null.
		details.setSizeEstimated(Boolean.parseBoolean(json.getValueAsString("sizeEstimated")));
		String download = json.getValueAsString("download");
		if (StringUtils.isNotBlank(download))
		{
			details.setDownloadAllowed(Boolean.parseBoolean(download));
		}
		return details;
	}

	private static JsonArray toJsonArray(List<String> values)
	{
		JsonArray array = new JsonArray();
		array.addAll(values);
		return array;
	}

	/**
	 * Blank entries are dropped, so a reloaded list never contains empty ids.
	 */
	private static List<String> toStringList(JsonArray array)
	{
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < array.size(); i++)
		{
			String value = array.getAsString(i);
			if (StringUtils.isNotBlank(value))
			{
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Pairs a language with its audio Bibles; the given list is stored as is, without copying.
	 */
	public static class LanguageResult
	{
		private final FcbhAudioLanguage mLanguage;
		private final List<FcbhAudioBible> mAudioBibles;

		LanguageResult(FcbhAudioLanguage language, List<FcbhAudioBible> audioBibles)
		{
			mLanguage = language;
			mAudioBibles = audioBibles;
		}

		public FcbhAudioLanguage getLanguage()
		{
			return mLanguage;
		}

		public List<FcbhAudioBible> getAudioBibles()
		{
			return mAudioBibles;
		}

		private JsonObject toJson()
		{
			JsonObject json = new JsonObject();
			// Null fields are written as empty strings.
			json.add("id", StringUtils.nullToEmpty(mLanguage.getLanguageId()));
			json.add("name", StringUtils.nullToEmpty(mLanguage.getName()));
			json.add("iso", StringUtils.nullToEmpty(mLanguage.getIsoCode()));
			json.add("country", StringUtils.nullToEmpty(mLanguage.getCountryCode()));
			JsonArray bibles = new JsonArray();
			for (FcbhAudioBible audioBible : mAudioBibles)
			{
				JsonObject bible = new JsonObject();
				bible.add("fileset", StringUtils.nullToEmpty(audioBible.getFilesetId()));
				bible.add("name", StringUtils.nullToEmpty(audioBible.getName()));
				bible.add("vname", StringUtils.nullToEmpty(audioBible.getVName()));
				bible.add("type", StringUtils.nullToEmpty(audioBible.getType()));
				bible.add("bible", StringUtils.nullToEmpty(audioBible.getBibleId()));
				bibles.add(bible);
			}
			json.add("bibles", bibles);
			return json;
		}

		private static LanguageResult fromJson(JsonObject json)
		{
			LanguageResult result = null;
			if (json != null)
			{
				FcbhAudioLanguage language = new FcbhAudioLanguage();
				language.setLanguageId(json.getValueAsString("id"));
				language.setName(json.getValueAsString("name"));
				language.setIsoCode(json.getValueAsString("iso"));
				language.setCountryCode(json.getValueAsString("country"));
				List<FcbhAudioBible> audioBibles = new ArrayList<FcbhAudioBible>();
				JsonArray bibles = json.getValueAsArray("bibles");
				if (bibles != null)
				{
					for (int i = 0; i < bibles.size(); i++)
					{
						JsonObject bible = bibles.getAsJsonObject(i);
						// Bibles without a fileset id are skipped on load.
						if (bible != null && StringUtils.isNotBlank(bible.getValueAsString("fileset")))
						{
							FcbhAudioBible audioBible = new FcbhAudioBible();
							audioBible.setFilesetId(bible.getValueAsString("fileset"));
							audioBible.setName(bible.getValueAsString("name"));
							audioBible.setVName(bible.getValueAsString("vname"));
							audioBible.setType(bible.getValueAsString("type"));
							audioBible.setBibleId(bible.getValueAsString("bible"));
							audioBibles.add(audioBible);
						}
					}
				}
				result = new LanguageResult(language, audioBibles);
			}
			return result;
		}
	}
}
