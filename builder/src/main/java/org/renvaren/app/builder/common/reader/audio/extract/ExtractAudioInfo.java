/*
 * Holds the choices shared by the extract-audio wizard pages and read by the dialog when it builds
 * tasks. The fields are null until a page or the dialog sets them, except the extraction type,
 * which starts as VERSES, and the media options.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import org.renvaren.app.lib.common.media.MediaOptions;
import org.renvaren.app.lib.scripture.library.AudioInfo;

public class ExtractAudioInfo {
    private ExtractAudioType mType = ExtractAudioType.VERSES;
    private AudioInfo mAudioInfo;
    /**
     * Created once and never replaced, so the options page and every task refer to the same
     * settings object.
     */
    private final MediaOptions mMediaOptions = new MediaOptions();
    private String mOutputFilePrefix;
    /**
     * The raw comma-separated verse ranges, trimmed by the verses page; only used when the type is
     * VERSES.
     */
    private String mVersesToExtract;
    private String mOutputFolder;

    public String getVersesToExtract() {
        return mVersesToExtract;
    }

    public void setVersesToExtract(String verses) {
        mVersesToExtract = verses;
    }

    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
    }

    public String getOutputFolder() {
        return mOutputFolder;
    }

    public void setOutputFolder(String folder) {
        mOutputFolder = folder;
    }

    public String getOutputFilePrefix() {
        return mOutputFilePrefix;
    }

    public void setOutputFilePrefix(String prefix) {
        mOutputFilePrefix = prefix;
    }

    public ExtractAudioType getType() {
        return mType;
    }

    public void setType(ExtractAudioType type) {
        mType = type;
    }

    public MediaOptions getMediaOptions() {
        return mMediaOptions;
    }
}
