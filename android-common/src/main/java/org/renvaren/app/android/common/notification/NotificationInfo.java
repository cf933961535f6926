/*
 * Holds the content and display options for one notification. The constructor sets channel id,
 * title and text; image, media, intent extras, style, custom style, progress and actions are
 * optional and set afterwards. Each has method reports whether an optional part is present, so
 * callers can skip absent parts. The actions list is built lazily, so addAction works without any
 * setup.
 */
package org.renvaren.app.android.common.notification;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.config.NotificationStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;

public class NotificationInfo {
    private String mChannelId;
    private String mTitle;
    private String mText;
    private String mImageFilename;
    private Uri mImageUri;
    private String mMediaFilename;
    private Uri mMediaUri;
    private Map<String, String> mIntentArgs;
    /**
     * Starts as NotificationStyle.DEFAULT, so getStyle returns that unless setStyle replaces it.
     */
    private NotificationStyle mStyle = NotificationStyle.DEFAULT;
    private Style mCustomStyle;
    /**
     * Starts at 0 and is stored as given, with no range check applied.
     */
    private int mProgressPercent;
    private List<NotificationAction> mActions;

    public NotificationInfo(String channelId, String title, String text) {
        mChannelId = channelId;
        mTitle = title;
        mText = text;
        mIntentArgs = null;
        mCustomStyle = null;
    }

    public String getChannelId() {
        return mChannelId;
    }
    public void setChannelId(String value) {
        this.mChannelId = value;
    }

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String value) {
        this.mTitle = value;
    }

    public String getText() {
        return mText;
    }
    public void setText(String value) {
        this.mText = value;
    }

    public String getImageFilename() {
        return mImageFilename;
    }
    public void setImageFilename(String value) {
        this.mImageFilename = value;
    }
    public String getMediaFilename() {
        return mMediaFilename;
    }
    /**
     * Whitespace-only names count as absent here, while the Uri and map checks below test only for
     * null.
     */
    public boolean hasMediaFilename() { return StringUtils.isNotBlank(mMediaFilename); }
    public void setMediaFilename(String value) { this.mMediaFilename = value; }
    public Uri getMediaUri() {
        return mMediaUri;
    }
    public boolean hasMediaUri() { return mMediaUri != null; }
    public void setMediaUri(Uri value) { this.mMediaUri = value; }
    public Uri getImageUri() {
        return mImageUri;
    }
    public boolean hasImageUri() {
        return mImageUri != null;
    }

    public void setImageUri(Uri value) {
        this.mImageUri = value;
    }

    public Map<String, String> getIntentArgs() { return mIntentArgs; }
    /**
     * An empty map still counts as present; only null means absent.
     */
    public boolean hasIntentArgs() {
        return mIntentArgs != null;
    }
    public void setIntentArgs(Map<String, String> value) {
        this.mIntentArgs = value;
    }

    public NotificationStyle getStyle() {
        return mStyle;
    }
    public void setStyle(NotificationStyle value) {
        this.mStyle = value;
    }

    public Style getCustomStyle() {
        return mCustomStyle;
    }
    public boolean hasCustomStyle() { return (mCustomStyle != null); }
    public void setCustomStyle(Style value) {
        this.mCustomStyle = value;
    }

    /**
     * Creates and keeps the list on first call, so callers edit the stored list directly. After
     * this call hasActions still returns false until something is added.
     */
    public List<NotificationAction> getActions() {
        if (mActions == null) {
            mActions = new ArrayList<>();
        }
        return mActions;
    }
    /**
     * Both null and empty mean no actions, so this stays false after a bare getActions call.
     */
    public boolean hasActions() { return ((mActions != null) && (!mActions.isEmpty())); }
    /**
     * Appends through getActions, so the first call also creates the list; repeated captions are
     * kept as separate actions.
     */
    public void addAction(String caption, Map<String, String> intentArgs) {
        NotificationAction action = new NotificationAction(caption, intentArgs);
        getActions().add(action);
    }

    public int getProgressPercent() {
        return mProgressPercent;
    }

    public void setProgressPercent(int value) {
        mProgressPercent = value;
    }
}
