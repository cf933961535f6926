package org.renvaren.app.lib.common.config;

/**
 * Keys for app features, as they appear in the app configuration. The string values are what gets
 * stored and read, so changing one breaks existing configurations even if the constant's name
 * stays the same.
 */
public class CommonFeatureName
{

	/**
	 * Layout direction of the app's interface.
	 */
	public static final String APP_LAYOUT_DIRECTION = "app-layout-direction";
	/** Whether capturing screenshots is prevented */
	public static final String SECURITY_PREVENT_SCREENSHOTS = "security-prevent-screenshots";
	
	/** Whether to search all folders for audio files */
	public static final String AUDIO_SEARCH_ALL_FOLDERS = "audio-search-all";
	/** Where the audio is stored. */
	public static final String AUDIO_STORAGE_LOCATION = "audio-storage-location";
	/** Where WebM audio files are stored. */
	public static final String AUDIO_STORAGE_LOCATION_WEBM = "audio-storage-location-webm";
	/** What values are applicable for audio playback speed */
	public static final String AUDIO_SPEED = "audio-speed";
	/** When audio is downloaded */
	public static final String AUDIO_DOWNLOAD_MODE = "audio-download-mode";
	/** Hide the media file in the OS file explorer */
	public static final String AUDIO_NO_MEDIA_FILE = "audio-no-media-file";
	/** How audio is accessed */
	public static final String AUDIO_ACCESS_METHOD = "audio-access-method";

	/** Allow the Android Download Manager to be used for media downloads */
	public static final String AUDIO_DOWNLOAD_MANAGER = "audio-download-manager";

	/** Should full screen mode be allowed for videos */
	public static final String VIDEO_ALLOW_FULL_SCREEN = "video-allow-fullscreen";
	/** Should titles be shown with videos */
	public static final String VIDEO_SHOW_TITLES = "video-show-titles";
	/** Should videos use the full width of the screen or only part of it */
	public static final String VIDEO_USE_FULL_WIDTH = "video-full-screen-width";
	/** Restrict related YouTube videos to the same channel */
	public static final String VIDEO_YOUTUBE_RELATED_SAME_CHANNEL = "video-youtube-related-same-channel";
	/** How videos are played */
	public static final String VIDEO_ACCESS_METHOD = "video-access-method";
	/** Show the search button */
	public static final String SEARCH = "search";
	/** Show the input buttons in searches */
	public static final String SEARCH_INPUT_BUTTONS = "search-input-buttons";
	/** Show the whole words option in searches */
	public static final String SEARCH_WHOLE_WORDS_SHOW = "search-whole-words-show";
	/** Show the accent and diacritics option in searches */
	public static final String SEARCH_ACCENTS_SHOW = "search-accents-show";
	/** Default for Whole Words option in searches */
	public static final String SEARCH_WHOLE_WORDS_DEFAULT = "search-whole-words-default";
	/** Default for accents and diacritics option in searches */
	public static final String SEARCH_ACCENTS_DEFAULT = "search-accents-default";
	/** Accents and diacritics to remove when the accents option is off. Sample value would be: [\u0300-\u03C9] for Greek */
	public static final String SEARCH_ACCENTS_TO_REMOVE = "search-accents-to-remove";

	/** Show a splash screen at time of application launch on Android. */
	public static final String SPLASH_SCREEN_ANDROID = "splash-screen";
	/** Length of time the splash screen is shown on Android. */
	public static final String SPLASH_SCREEN_DURATION_ANDROID = "splash-screen-duration";
	/** Show a splash screen at time of application launch on iOS. */
	public static final String SPLASH_SCREEN_IOS = "splash-screen-ios";
	/** Length of time the splash screen is shown on iOS. */
	public static final String SPLASH_SCREEN_DURATION_IOS = "splash-screen-duration-ios";

	/** Whether to allow pinch zoom to change the font size. */
	public static final String PINCH_ZOOM = "pinch-zoom";

	/** For full screen mode, whether a double tap toggles full screen mode. */
	public static final String FULL_SCREEN_DOUBLE_TAP = "full-screen-double-tap";

	/** What numeral type the interface uses. */
	public static final String NUMERALS_TYPE = "numerals-type";

	/** Whether to show input buttons. */
	public static final String INPUT_BUTTONS = "input-buttons";

	/** Whether text selection requires a long click. */
	public static final String TEXT_SELECT_LONG_CLICK = "text-select-long-click";

	/** Whether font size slider should be displayed. */
	public static final String TEXT_FONT_SIZE_SLIDER = "text-font-size-slider";

	/** Whether line height slider should be displayed. */
	public static final String TEXT_LINE_HEIGHT_SLIDER = "text-line-height-slider";

	/** Whether a border is shown. */
	public static final String SHOW_BORDER = "show-border";

	/** Whether to show a single border around two panes */
	public static final String SHOW_SINGLE_BORDER_AROUND_TWO_PANES = "show-single-border-two-panes";

	/** Whether illustrations are shown. */
	public static final String SHOW_ILLUSTRATIONS = "show-illustrations";

	/** Whether illustrations are resized. */
	public static final String RESIZE_ILLUSTRATIONS = "resize-illustrations";
	/**
	 * Width to which illustrations are resized when resizing is enabled.
	 */
	public static final String RESIZE_ILLUSTRATIONS_WIDTH = "resize-illustrations-width";

	/** Whether illustrations can be zoomed. */
	public static final String ZOOM_ILLUSTRATIONS = "zoom-illustrations";

	/** Whether background images are cropped. */
	public static final String BACKGROUNDS_CROP = "backgrounds-crop";

	/** Whether background images are resized. */
	public static final String BACKGROUNDS_RESIZE = "backgrounds-resize";
	/**
	 * Width to which background images are resized when resizing is enabled.
	 */
	public static final String BACKGROUNDS_RESIZE_WIDTH = "backgrounds-resize-width";

	/** What orientation the application is locked into. */
	public static final String LOCK_ORIENTATION = "lock-orientation";

	/** Minimum Text Size */
	public static final String TEXT_SIZE_MIN = "text-size-min";

	/** Maximum Text Size */
	public static final String TEXT_SIZE_MAX = "text-size-max";

	/** Is a link to the app supported? If yes, provide a share link button for it. */
	public static final String SHARE_APP_LINK = "share-app-link";

	/** Is a link to download the android app supported? If yes, provide a share link button for it. */
	public static final String SHARE_DOWNLOAD_APP_LINK = "share-download-app-link";

	/** For sharing a link to download the android app, the URL to use */
	public static final String SHARE_DOWNLOAD_APP_LINK_URL = "share-download-app-link-url";

	/** Make a button available to allow users to share the apk file of the application. */
	public static final String SHARE_APK_FILE = "share-apk-file";

	/** Is a link to the Apple store for the app supported? If yes, provide a share link button for it. */
	public static final String SHARE_APPLE_APP_LINK = "share-apple-app-link";
	/** For sharing a link to download the iOS app, the Apple id of the app */
	public static final String SHARE_APPLE_ID = "share-apple-id";

	/** Do user accounts exist. If not, skip code for managing them. */
	public static final String USER_ACCOUNTS = "user-accounts";

	/** The web URL that the user can go to and request deletion of their data. */
	public static final String USER_ACCOUNTS_DATA_DELETION_URL = "user-account-data-deletion-url";

	/** Whether the following settings are shown */
	public static final String SETTINGS_INTERFACE_LANGUAGE = "settings-interface-language";
	/**
	 * Each SETTINGS_ key says whether the user can change the feature named in its trailing
	 * comment. The feature key sets the value used when the user has not changed it.
	 */
	public static final String SETTINGS_AUDIO_DOWNLOAD_MODE = "settings-audio-download-mode"; //- audio-download-mode
	public static final String SETTINGS_AUDIO_ACCESS_METHOD = "settings-audio-access-method"; //- audio-access-method
	public static final String SETTINGS_VIDEO_ACCESS_METHOD = "settings-video-access-method"; //- video-access-method
	public static final String SETTINGS_APP_LAYOUT_DIRECTION = "settings-app-layout-direction"; //- app-layout-direction
	public static final String SETTINGS_SHOW_BORDER = "settings-show-border"; //- show-border
	/**
	 * Unlike the rows above, these two have no matching feature key in this class. The user's
	 * choice is kept in CommonPrefs.
	 */
	public static final String SETTINGS_KEEP_SCREEN_ON = "settings-keep-screen-on";
	public static final String SETTINGS_SHARE_USAGE_DATA = "settings-share-usage-data";
}
