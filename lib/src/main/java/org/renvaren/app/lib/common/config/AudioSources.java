/*
 * Keeps the list of audio sources together with an id-to-source map that speeds up lookups by id.
 * The add overloads here enter a source in the map. Sources added through inherited ArrayList
 * methods are found by a linear scan in getFromId and cached there. An id made from a type is its
 * prefix plus a count of that type, and the default is the flagged source, with the first source
 * as fallback.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioSources extends ArrayList<AudioSource> {

    private final Map<String, AudioSource> mLookup = new HashMap<>();

    public AudioSources() {}

    /**
     * Adding an id already present appends a second source and points the map at the newer one.
     */
    public AudioSource add(String id) {
        AudioSource as = new AudioSource(id);
        add(as);
        mLookup.put(id, as);
        return as;
    }

    public AudioSource add(AudioSourceType type) {
        String id = getNextIdForType(type);
        AudioSource as = new AudioSource(id);
        as.setType(type);
        add(as);
        mLookup.put(id, as);
        return as;
    }

    /**
     * Counts the sources of this type and adds one: with two FOLDER sources present the result is
     * "f3".
     */
    public String getNextIdForType(AudioSourceType type) {
        String prefix = type.getPrefix();
        return prefix + (typeUsedCount(type) + 1);
    }

    /**
     * Uses the plain count, so with two FOLDER sources this gives "f2" and with none it gives
     * "f0".
     */
    public String getIdForType(AudioSourceType type) {
        String prefix = type.getPrefix();
        return prefix + typeUsedCount(type);
    }

    public int typeUsedCount(AudioSourceType type) {
        int result = 0;
        for (AudioSource as : this) {
            if (as.getType() == type) {
                result++;
            }
        }
        return result;
    }

    /**
     * A blank id gives null. A map miss falls back to scanning the list for the first source with
     * that id and caches the match, so later calls skip the scan.
     */
    public AudioSource getFromId(String id) {
        AudioSource result = null;
        if (StringUtils.isNotBlank(id)) {
            result = mLookup.get(id);
            if (result == null) {
                for (AudioSource as : this) {
                    if (as.hasId()) {
                        if (as.getId().equals(id)) {
                            result = as;
                            mLookup.put(id, as);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public String getFirstId() {
        return !isEmpty() ? get(0).getId() : "";
    }

    public String getNameFromId(String id) {
        AudioSource as = getFromId(id);
        return as != null ? as.getName() : "";
    }

    /**
     * Falls back to the first source's id, and to an empty string when the list is empty.
     */
    public String getDefaultId() {
        AudioSource def = getDefault();
        return def != null ? def.getId() : getFirstId();
    }

    public AudioSource getDefault() {
        AudioSource result = null;
        for (AudioSource as : this) {
            if (as.isDefault()) {
                result = as;
                break;
            }
        }
        return result;
    }

    /**
     * Clears the flag on every other source; identity, not equals, picks the one that stays
     * default, so a null or absent argument leaves no default.
     */
    public void changeDefault(AudioSource defaultSource) {
        for (AudioSource as : this) {
            boolean isDefault = as == defaultSource;
            as.setDefault(isDefault);
        }
    }

    /**
     * The list must not be empty when no source is default, since get(0) then throws
     * IndexOutOfBoundsException.
     */
    public void setFirstSourceToDefaultIfNoDefault() {
        boolean defaultFound = false;
        for (AudioSource as : this) {
            if (as.isDefault()) {
                defaultFound = true;
                break;
            }
        }
        if (!defaultFound) {
            get(0).setDefault(true);
        }
    }

    public void ensureAtLeastOneAudioSource() {
        if (isEmpty()) {
            AudioSource source = add(AudioSourceType.ASSETS);
            source.setName("Source 1");
            source.setDefault(true);
        }
    }

    public AudioSource getAssetsAudioSource() {
        AudioSource source = null;
        for (AudioSource as : this) {
            if (as.getType() == AudioSourceType.ASSETS) {
                source = as;
                break;
            }
        }
        return source;
    }

    /**
     * True for a DOWNLOAD source, or for an FCBH source whose access methods include DOWNLOAD.
     */
    public boolean hasAudioSourceWithDownload() {
        boolean result = false;

        for (AudioSource as : this) {
            if (as.getType() == AudioSourceType.DOWNLOAD) {
                result = true;
                break;
            } else if (as.getType() == AudioSourceType.FCBH && as.getAccessMethods().contains(
                    MediaAccessMethod.DOWNLOAD)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean hasAudioSourceWithAccessMethodChoice() {
        boolean result = false;

        for (AudioSource as : this) {
            if (as.getAccessMethods().contains(MediaAccessMethod.DOWNLOAD) &&
                    as.getAccessMethods().contains(MediaAccessMethod.STREAM)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Collects the matches first and removes them after the loop, since removing inside the
     * for-each would throw ConcurrentModificationException.
     */
    public void removeType(AudioSourceType sourceType) {
        AudioSources toRemove = new AudioSources();
        for (AudioSource as : this) {
            if (as.getType() == sourceType) {
                toRemove.add(as);
                mLookup.remove(as.getId());
            }
        }
        removeAll(toRemove);
    }

    public void remove(AudioSource audioSource) {
        mLookup.remove(audioSource.getId());
        super.remove(audioSource);
    }
}
