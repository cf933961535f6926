/*
 * Defines string key constants named as preferences, covering display, audio and video access,
 * interface language, registration and sync values. The class holds nothing but these constants.
 */
package org.renvaren.app.lib.common.config;

public class CommonPrefs
{
	public static final String PREF_CURRENT_FONT_SIZE = "font-size";
	public static final String PREF_CURRENT_LINE_HEIGHT = "line-height";
	public static final String PREF_CURRENT_COLOR_THEME = "color-theme";
	public static final String PREF_FONT_CHOICE = "font";
	/**
	 * This key and the app-layout-direction, audio-access-method and video-access-method keys have
	 * the same text as constants in CommonFeatureName. The audio download key differs from its
	 * feature counterpart.
	 */
	public static final String PREF_SHOW_BORDER = "show-border";
	public static final String PREF_APP_LAYOUT_DIRECTION = "app-layout-direction";
	public static final String PREF_AUDIO_DOWNLOAD_MODE = "audio-auto-download";
	public static final String PREF_AUDIO_ACCESS_METHOD = "audio-access-method";
	public static final String PREF_VIDEO_ACCESS_METHOD = "video-access-method";
	public static final String PREF_INTERFACE_LANGUAGE = "interface-language";
	public static final String PREF_KEEP_SCREEN_ON = "keep-screen-on";
	public static final String PREF_SHARE_USAGE_DATA = "share-usage-data";
	public static final String PREF_ACCESS_CODE = "access-code";
	public static final String PREF_REGISTERED_USER_ID = "registered-user-id";
	public static final String PREF_REGISTRATION_SKIP_DATE = "registration-skip-date";
	public static final String PREF_SYNC_DATE_TIME = "sync-time";
	public static final String PREF_ASKED_FOR_NOTIFICATIONS_PERMISSION = "ask-notitification-permission";
}
