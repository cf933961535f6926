/*
 * Holds the settings of one audio source. These are its id, display name, default flag, source
 * type and set of media access methods, plus the folder, HTTP address, FCBH key and DAM id that
 * particular types use. The type alone decides which storage and internet permissions the source
 * needs and whether it may serve videos. AudioSources keeps these objects in a list and can build
 * their ids from the type's prefix.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioSource {

    private String mId;
    private String mName;
    private boolean mDefault;
    private AudioSourceType mSourceType;
    private Set<MediaAccessMethod> mAccessMethods;

    private String mFolderName;
    private String mHttpAddress;
    // for FCBH audio sources:
    private String mFcbhDbtKey;
    private String mFcbhDamId;

    /**
     * Every string field starts empty and the type starts as NONE, with an empty, mutable
     * access-method set; only the id comes from the caller.
     */
    public AudioSource(String id) {
        mId = id;
        mName = "";
        mDefault = false;
        mSourceType = AudioSourceType.NONE;
        mAccessMethods = new HashSet<>();
        mFolderName = "";
        mHttpAddress = "";
        mFcbhDbtKey = "";
        mFcbhDamId = "";
    }

    /**
     * Copies each field from the given source; the access-method set goes into a new HashSet, so
     * later changes to either set do not reach the other.
     */
    public AudioSource(AudioSource audioSource) {
        mId = audioSource.getId();
        mName = audioSource.getName();
        mDefault = audioSource.isDefault();
        mSourceType = audioSource.getType();
        mAccessMethods = new HashSet<>(audioSource.getAccessMethods());
        mFolderName = audioSource.getFolderName();
        mHttpAddress = audioSource.getHttpAddress();
        mFcbhDbtKey = audioSource.getDbtKey();
        mFcbhDamId = audioSource.getDamId();
    }

    /**
     * Compares every field except the id, so two sources that differ only in id are equal; access
     * methods are compared as sets, ignoring order.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof AudioSource) {
            AudioSource as = (AudioSource) obj;
            result = as.getName().equals(getName()) &&
                    as.getFolderName().equals(getFolderName()) &&
                    as.getHttpAddress().equals(getHttpAddress()) &&
                    as.getDbtKey().equals(getDbtKey()) &&
                    as.getDamId().equals(getDamId()) &&
                    as.isDefault() == isDefault() &&
                    as.getAccessMethods().equals(getAccessMethods()) &&
                    as.getType() == getType();
        }

        return result;
    }

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return StringUtils.isNotBlank(mId);
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public void setDefault(boolean value) {
        mDefault = value;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFolderName(String folder) {
        mFolderName = folder;
    }

    public AudioSourceType getType() {
        return mSourceType;
    }

    public void setType(AudioSourceType sourceType) {
        mSourceType = sourceType;
    }

    /**
     * Returns the live set, not a copy, so adding to it changes this source.
     */
    public Set<MediaAccessMethod> getAccessMethods() {
        return mAccessMethods;
    }

    /**
     * Keeps the given set itself rather than copying it.
     */
    public void setAccessMethods(Set<MediaAccessMethod> accessMethods) {
        mAccessMethods = accessMethods;
    }

    public String getHttpAddress() {
        return mHttpAddress;
    }

    public void setHttpAddress(String address) {
        mHttpAddress = address;
    }

    public String getDbtKey() {
        return mFcbhDbtKey;
    }

    public void setDbtKey(String key) {
        mFcbhDbtKey = key;
    }

    public String getDamId() {
        return mFcbhDamId;
    }

    public void setDamId(String damId) {
        mFcbhDamId = damId;
    }

    /**
     * Read access is needed by DOWNLOAD, FOLDER and FCBH sources; ASSETS and NONE need none.
     */
    public boolean needsReadStoragePermission() {
        EnumSet<AudioSourceType> types = EnumSet.of(AudioSourceType.DOWNLOAD, AudioSourceType.FOLDER,
                AudioSourceType.FCBH);
        return types.contains(mSourceType);
    }

    /**
     * Write access, like internet access below, is needed only by DOWNLOAD and FCBH sources.
     */
    public boolean needsWriteStoragePermission() {
        EnumSet<AudioSourceType> types = EnumSet.of(AudioSourceType.DOWNLOAD, AudioSourceType.FCBH);
        return types.contains(mSourceType);
    }

    public boolean needsInternetPermission() {
        EnumSet<AudioSourceType> types = EnumSet.of(AudioSourceType.DOWNLOAD, AudioSourceType.FCBH);
        return types.contains(mSourceType);
    }

    /**
     * Every type except FCBH may be used for videos, NONE included.
     */
    public boolean isValidSourceForVideos() {
        return mSourceType != AudioSourceType.FCBH;
    }

}
