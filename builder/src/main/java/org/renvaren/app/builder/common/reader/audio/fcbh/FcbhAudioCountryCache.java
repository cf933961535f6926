/*
 * Caches scan results per country at two levels: a static in-memory map shared by every instance,
 * and JSON files kept by CountryJsonStore in its own folder. Both levels use the key from
 * CountryJsonStore.getKey. get looks in memory first and falls back to the store. put and remove
 * always update memory and store together.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renvaren.app.builder.common.reader.biblebrain.CountryJsonStore;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.json.JsonObject;

class FcbhAudioCountryCache
{
	private static final String CACHE_FOLDER = "fcbh-audio-cache";
	private static final Map<String, FcbhAudioCountryResults> sMemoryCache = new ConcurrentHashMap<String, FcbhAudioCountryResults>();

	private final CountryJsonStore mStore;

	public FcbhAudioCountryCache(Settings settings)
	{
		mStore = new CountryJsonStore(settings, CACHE_FOLDER);
	}

	public FcbhAudioCountryResults get(String countryCode)
	{
		String key = CountryJsonStore.getKey(countryCode);
		FcbhAudioCountryResults results = sMemoryCache.get(key);
		// fromJson returns null for missing or other-version data; that null is not cached, so
		// each later get tries the store again.
		if (results == null)
		{
			JsonObject json = mStore.load(key);
			results = FcbhAudioCountryResults.fromJson(json);
			if (results != null)
			{
				sMemoryCache.put(key, results);
			}
		}
		return results;
	}

	public synchronized void put(String countryCode, FcbhAudioCountryResults results)
	{
		String key = CountryJsonStore.getKey(countryCode);
		// Stamps the time only on the first save, so a re-save keeps the original saved time.
		if (results.getSavedTime() == 0)
		{
			results.setSavedTime(System.currentTimeMillis());
		}
		sMemoryCache.put(key, results);
		mStore.save(key, results.toJson());
	}

	public synchronized void remove(String countryCode)
	{
		String key = CountryJsonStore.getKey(countryCode);
		sMemoryCache.remove(key);
		mStore.delete(key);
	}
}
