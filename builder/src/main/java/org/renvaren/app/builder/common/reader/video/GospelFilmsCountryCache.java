/*
 * Two-level cache of gospel-film results per country: a static in-memory map shared by every
 * instance, and JSON files held by a CountryJsonStore in a fixed cache folder. Country codes are
 * normalised through CountryJsonStore.getKey, so both levels use the same key. get fills the
 * memory map from disk on a miss, and put and remove update both levels.
 */
package org.renvaren.app.builder.common.reader.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renvaren.app.builder.common.reader.biblebrain.CountryJsonStore;
import org.renvaren.app.builder.common.settings.Settings;

class GospelFilmsCountryCache
{
    private static final String CACHE_FOLDER = "fcbh-films-cache";
    /**
     * Static, so results loaded or stored by one instance are visible to every other instance.
     */
    private static final Map<String, GospelFilmsCountryResults> sMemoryCache = new ConcurrentHashMap<String, GospelFilmsCountryResults>();

    private final CountryJsonStore mStore;

    public GospelFilmsCountryCache(Settings settings)
    {
        mStore = new CountryJsonStore(settings, CACHE_FOLDER);
    }

    /**
     * Returns the results from memory, or parses them from the stored file on a miss. Only
     * non-null results are kept in memory, so a missing or unparseable file is read again on the
     * next call.
     */
    public GospelFilmsCountryResults get(String countryCode)
    {
        String key = CountryJsonStore.getKey(countryCode);
        GospelFilmsCountryResults results = sMemoryCache.get(key);
        if (results == null)
        {
            results = GospelFilmsCountryResults.fromJson(mStore.load(key));
            if (results != null)
                sMemoryCache.put(key, results);
        }
        return results;
    }

    public synchronized void put(String countryCode, GospelFilmsCountryResults results)
    {
        String key = CountryJsonStore.getKey(countryCode);
        // A saved time of zero means unset, so it is stamped with the current time; a time already
        // set is kept.
        if (results.getSavedTime() == 0)
            results.setSavedTime(System.currentTimeMillis());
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
