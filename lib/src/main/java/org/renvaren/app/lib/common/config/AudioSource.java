/*
 * Holds the settings for one audio source: an id, a display name, a default flag, a source type, a
 * set of access methods, a folder name, an HTTP address and two key strings. A source is built
 * empty from an id or copied from another source, and then filled in through setters. The equals
 * method compares every setting except the id. The permission and video checks read only the
 * source type and the access methods.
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
    /**
     * Both the getter and the setter hand over this set itself rather than a copy, so a caller
     * that changes a set it passed in or got back changes this source as well.
     */
    private Set<MediaAccessMethod> mAccessMethods;
    private String mFolderName;
    private String mHttpAddress;
    private String mFcbhDbtKey;
    private String mFcbhDamId;

    /**
     * Every field except the id starts as an empty string, false, NONE or an empty set, so a new
     * source has no null fields for equals or the permission checks to meet.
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

    public AudioSource(AudioSource audioSource) {
        mId = audioSource.getId();
        mName = audioSource.getName();
        mDefault = audioSource.isDefault();
        mSourceType = audioSource.getType();
        // The set is copied, so the copy's access methods change apart from the source's.
        mAccessMethods = new HashSet<>(audioSource.getAccessMethods());
        mFolderName = audioSource.getFolderName();
        mHttpAddress = audioSource.getHttpAddress();
        mFcbhDbtKey = audioSource.getDbtKey();
        mFcbhDamId = audioSource.getDamId();
    }

    /**
     * Determine if two audio sources are the same.The IDs are NOT used in the comparison.
     */
    @Override
    public boolean equals(Object obj) {
        // Sources with ids "a" and "b" but identical other fields compare equal.
        boolean result = false;

        if (obj instanceof AudioSource) {
            AudioSource as = (AudioSource) obj;

            result = as.getName().equals(this.getName()) &&
                    as.getFolderName().equals(this.getFolderName()) &&
                    as.getHttpAddress().equals(this.getHttpAddress()) &&
                    as.getDbtKey().equals(this.getDbtKey()) &&
                    as.getDamId().equals(this.getDamId()) &&
                    as.isDefault() == this.isDefault() &&
                    as.getAccessMethods().equals(this.getAccessMethods()) &&
                    as.getType() == this.getType();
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

    public void setDefault(boolean aDefault) {
        mDefault = aDefault;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }

    public AudioSourceType getType() {
        return mSourceType;
    }

    public void setType(AudioSourceType sourceType) {
        mSourceType = sourceType;
    }

    public Set<MediaAccessMethod> getAccessMethods() {
        return mAccessMethods;
    }

    public void setAccessMethods(Set<MediaAccessMethod> accessMethods) {
        mAccessMethods = accessMethods;
    }

    public String getHttpAddress() {
        return mHttpAddress;
    }

    public void setHttpAddress(String httpAddress) {
        mHttpAddress = httpAddress;
    }

    public String getDbtKey() {
        return mFcbhDbtKey;
    }

    public void setDbtKey(String dbtKey) {
        mFcbhDbtKey = dbtKey;
    }

    public String getDamId() {
        return mFcbhDamId;
    }

    public void setDamId(String damId) {
        mFcbhDamId = damId;
    }

    /**
     * DOWNLOAD and FOLDER sources always need read access. An FCBH source needs it only when its
     * access methods include DOWNLOAD, so an FCBH source with only other methods returns false.
     */
    public boolean needsReadStoragePermission() {
        EnumSet<AudioSourceType> alwaysNeeded = EnumSet.of(
                AudioSourceType.DOWNLOAD, AudioSourceType.FOLDER);
        return alwaysNeeded.contains(mSourceType) || needsStoragePermissionForFcbhDownload();
    }

    /**
     * A FOLDER source needs read access but not write access. Write access is needed only for the
     * DOWNLOAD type or for an FCBH source whose access methods include DOWNLOAD.
     */
    public boolean needsWriteStoragePermission() {
        return (mSourceType == AudioSourceType.DOWNLOAD) || needsStoragePermissionForFcbhDownload();
    }

    /**
     * The null check is needed because setAccessMethods can store null, and contains would then
     * throw.
     */
    private boolean needsStoragePermissionForFcbhDownload() {
        return (mSourceType == AudioSourceType.FCBH && mAccessMethods != null &&
                mAccessMethods.contains(MediaAccessMethod.DOWNLOAD));
    }

    /**
     * The access methods play no part here, so every DOWNLOAD or FCBH source needs internet
     * access, whatever its access methods hold.
     */
    public boolean needsInternetPermission() {
        EnumSet<AudioSourceType> types = EnumSet.of(AudioSourceType.DOWNLOAD,AudioSourceType.FCBH);
        return types.contains(mSourceType);
    }

    /**
     * Every source type except FCBH counts as valid for videos, including NONE.
     */
    public boolean isValidSourceForVideos() {
        return mSourceType != AudioSourceType.FCBH;
    }
}
