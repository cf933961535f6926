package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A list of clips with a lookup cache keyed by the requested name, after %20 is decoded.
 */
public class AudioClips extends ArrayList<AudioFileInfo> {

    /**
     * The cache is not updated by add or remove, so call clearCache after changing the list or
     * after renaming a clip.
     */
    private final Map<String, AudioFileInfo> mAudioClipLookup;

    public AudioClips() {
        super();
        mAudioClipLookup = new HashMap<>();
    }

    /**
     * Adds a new audio clip to the collection
     *
     * @param filename The filename for the audio clip
     * @return The AudioFileInfo object for the audio clip
     */
    public AudioFileInfo addAudioClip(String filename) {

        // create a new audio info object to hold the filename info
        AudioFileInfo audioInfo = new AudioFileInfo();
        audioInfo.setFilename(filename);
        add(audioInfo);
        return audioInfo;
    }

    /**
     * Gets the first found audio clip with the specified name
     * @param filename      the filename; path and extension are ignored
     * @return              AudioFileInfo for the clip, if found; otherwise, null
     */
    public AudioFileInfo getAudioClipForFilename(String filename) {
        // URL-encoded spaces are decoded so that "a%20b.mp3" matches a clip named "a b.mp3". A
        // null filename throws here.
        String filenameToUse = filename.replace("%20", " ");

        AudioFileInfo result = mAudioClipLookup.get(filenameToUse); // see if we have cached the result
        // if not found in cache
        if (result == null) {
            // compare names without path and extension
            String filenameWithoutPathAndExt = StringUtils.filenameWithoutPathAndExt(filenameToUse);

            // The first clip wins. Each clip is matched on its plain name first, then on its
            // alternate name, ignoring case, path and extension.
            for (AudioFileInfo audioInfo : this) {
                String audioFilename = StringUtils.filenameWithoutPathAndExt(audioInfo.getFilename());
                if (StringUtils.isNotBlank(audioFilename) && audioFilename.equalsIgnoreCase(filenameWithoutPathAndExt)) {
                    result = audioInfo;
                    break;
                }
                String obfFilename = StringUtils.filenameWithoutPathAndExt(audioInfo.getObfuscatedFilename());
                if (StringUtils.isNotBlank(obfFilename) && obfFilename.equalsIgnoreCase(filenameWithoutPathAndExt)) {
                    result = audioInfo;
                    break;
                }
            }
            // Misses are not cached, so a name that is not found is searched again on every call.
            if (result != null) {
                mAudioClipLookup.put(filenameToUse, result); // add to cache
            }
            return result;
        }
        return result;
    }

    /**
     * Indicates whether the collection has the specified filename
     * @param filename  the filename to test for
     * @return
     */
    public boolean hasAudioClipFilename(String filename) {
        AudioFileInfo info = getAudioClipForFilename(filename);
        return info != null;
    }

    public void clearCache() {
        mAudioClipLookup.clear();
    }
}
