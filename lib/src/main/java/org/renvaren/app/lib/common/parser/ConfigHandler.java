/*
 * Builds an AppDefinition from XML configuration events passed in by the XmlHandler base class.
 * onStartElement maps each tag to a ConfigTag, then creates or looks up a target object and keeps
 * it in one of the mCurrent fields. onEndElement writes the element's text into whichever current
 * object is set and clears that field, so the fields act as a stack of open contexts. endDocument
 * then post-processes the result: it raises the minimum SDK, fills provider parameters, and moves
 * old translations, security message ids and color names to their new forms. setAppDefinition must
 * be called before parsing, since nearly every handler dereferences mApp.
 */
package org.renvaren.app.lib.common.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.AppInstallLocation;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.BorderImage;
import org.renvaren.app.lib.common.config.BorderPosition;
import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Device;
import org.renvaren.app.lib.common.config.ExpiryType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageOrientation;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.ImageResizingType;
import org.renvaren.app.lib.common.config.ImageZoomType;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.Publishing;
import org.renvaren.app.lib.common.config.PublishingMediaSyncMode;
import org.renvaren.app.lib.common.config.PublishingMode;
import org.renvaren.app.lib.common.config.Resigning;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityDatabasePath;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormatType;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.KeyboardSpaceBarType;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleDeclaration;
import org.renvaren.app.lib.common.config.style.StyleType;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreenImage;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.utils.AndroidMinSDK;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * Declared abstract, so it is used through a subclass, which can redirect the protected hooks
 * (image, style, color, change and writing-system lookups, metadata) that here fall back to the
 * main AppConfig or return null.
 */
public abstract class ConfigHandler extends XmlHandler {
    // Variables
	private AppDefinition mApp;
	/**
	 * Compared against a style declaration's fromVersion and toVersion; it must be set through
	 * setAndroidVersion before parsing to have any effect.
	 */
	private String mAndroidVersion = "";
    /**
     * Set by an audio-source start and cleared at its end; the access-methods, name, key and other
     * audio-source child elements write into it while it is set.
     */
    private AudioSource mCurrentAudioSource = null;
    /**
     * Holds the last border image created, so that endFilename can attach a filename to it when
     * the parent is border-image.
     */
    private BorderImage mCurrentBorderImage = null;
	/**
	 * The change being read, so that name, find and replace can fill it; it is only created while
	 * mCurrentChanges is set.
	 */
	private Change mCurrentChange = null;
	/**
	 * Set by a changes element and not cleared at its end; change elements are ignored until one
	 * has been seen.
	 */
	private Changes mCurrentChanges = null;
    /**
     * Non-null only between the start and end of a colors element whose type yields a ColorDefs;
     * while it is null, a color element is instead read as the adaptive icon's background color.
     */
    private ColorDefs mCurrentColorDefs = null;
    /**
     * The color definition that following color-mapping elements update with per-theme values.
     */
    private ColorDef mCurrentColorDef = null;
    /**
     * Created with an empty name at a device start; its fields come from the text of child
     * elements whose parent tag is device.
     */
    private Device mCurrentDevice = null;
    /**
     * The document being read; endFilename and the title end handler fill it, and startFilename
     * reads its filename flag only while it is set.
     */
    private Document mCurrentDocument = null;
    /**
     * The feed being read; its title and url text are set at the end of those child elements.
     */
    private Feed mCurrentFeed = null;
	/**
	 * The font being read; filename, format, display-name, font-name and style-decl elements write
	 * into it while no style is current.
	 */
	private Font mCurrentFont = null;
	/**
	 * The image being read; filename text, placements and the image end handler all use it, and it
	 * is cleared at the end of image or images.
	 */
	private Image mCurrentImage = null;
    /**
     * When set, each image element adds a new Image to this collection instead of using the
     * onboarding or adaptive icon image.
     */
    private Images mCurrentImages = null;
    /**
     * While set, trait elements go to this keyboard before any lexical model or writing system.
     */
    private Keyboard mCurrentKeyboard = null;
    /**
     * While set and no keyboard is current, trait elements go to this lexical model.
     */
    private LexicalModel mCurrentLexicalModel = null;
	/**
	 * The menu item being read; title, link and link-id route their translations here, and images
	 * elements use its own Images.
	 */
	private NavigationMenuItem mCurrentMenuItem = null;
	/**
	 * The onboarding screen being read; its title types and onboarding-screen features attach to
	 * it.
	 */
	private OnboardingScreen mCurrentOnboardingScreen = null;
	/**
	 * While set and no images collection is current, an image element fills this screen image's
	 * Image.
	 */
	private OnboardingScreenImage mCurrentOnboardingScreenImage = null;
	/**
	 * The menu list chosen by the menu-items type; menu-item elements outside one are ignored.
	 */
	private NavigationMenuItems mCurrentMenuItems = null;
	/**
	 * The style that style-decl elements modify; it takes priority over mCurrentFont.
	 */
	private Style mCurrentStyle = null;
    /**
     * Target of style elements outside the security element; chosen by getCurrentStyles.
     */
    private Styles mCurrentStyles = null;
    /**
     * The video being read; thumbnail, placement, title and online-url elements write into it
     * while it is set.
     */
    private Video mCurrentVideo = null;
    /**
     * The mapping that translation elements add to; it takes priority over mCurrentTranslations.
     */
    private TranslationMapping mCurrentMapping = null;
    /**
     * The user detail being read; title, description, list-item and display-name route to it
     * first.
     */
    private UserDetailField mCurrentUserDetail = null;
    /**
     * Format attribute of a font's filename element, held until the filename end sets it on the
     * font together with the file name.
     */
    private String mFormat = null;
    
    // Protected Variables
    protected Translation mCurrentTranslation = null;
    /**
     * The translation list that translation elements add to when no mapping is current; title,
     * link, link-id, description and list-item point it at their own list.
     */
    protected Translations mCurrentTranslations = null;
    /**
     * The writing system being read; trait, features, font-family and form elements write into it,
     * and it is cleared at the end of writing-system.
     */
    protected WritingSystem mCurrentLang = null;
    /**
     * Set by handleAnalyticsProviderStartElement and cleared at the provider's end, so analytics
     * parameters outside a provider are dropped.
     */
    protected AnalyticsProvider mCurrentAnalyticsProvider = null;
    /**
     * The lang attribute of the latest form or name element, used when that element ends to file
     * its text under that language.
     */
    protected String mCurrentLangCode = "";
    
    /**
     * Splits a version into up to three numeric parts with optional dots between them; for example
     * "12.1" gives the groups "12", "1" and "". It is passed to compareVersions for style
     * declaration ranges.
     */
    private final Pattern mVersionPattern = Pattern.compile("([0-9]*)[.]?([0-9]*)[.]?([0-9]*)", 0);
    /**
     * Type attribute of the enclosing features element, or "" outside one or when it is missing;
     * startFeature chooses where a feature is stored from it.
     */
    private String mFeaturesType = "";
    /**
     * True from the start to the end of a security element; it sends style, translation-mapping,
     * translation-mappings and untyped feature elements to the Security config.
     */
    private boolean mInSecurityElement = false;
    
    /**
     * True only inside interface-languages; in this class it is the only case where
     * addOrGetWritingSystem returns a writing system.
     */
    protected boolean mInInterfaceLanguages = false;
    /**
     * Next insert position in the interface language list; it is reset to 0 at each
     * interface-languages start, so the order in the document becomes the list order.
     */
    private int mInterfaceLanguageIndex;

    /**
     * Recreated in startDocument; holds every non-blank feature name in the order it was read,
     * duplicates included, whether or not a target accepted it.
     */
    private List<String> mFeatureNamesProcessed;
    /**
     * Read from the attribute of a document's filename element and passed with the filename text
     * when that element ends.
     */
    private boolean mFilenameObfuscated = false;

    // Object Creation
    public ConfigHandler() {
    	super();
    }
 
	@Override
	public void startDocument() {
		super.startDocument();

		// A fresh list for each parse, so names from an earlier document do not carry over.
		mFeatureNamesProcessed = new ArrayList<>();
	}

    // Event Handlers
    @Override
    protected void onStartElement(String tag, Attributes attributes) {
    	// Tags without a dedicated case reach default and do nothing on start; their text is
    	// handled by name in the end handler's default branch.
    	ConfigTag configTag = ConfigTag.fromString(tag);
    	switch (configTag) {
		case APP_DEFINITION:
			{
				String appType = attributes.getValue("type");
				// setProgram falls back to SAB when the type attribute is missing or not
				// recognised.
				setProgram(AppBuilderProgram.fromString(appType));

				// A blank or missing program-version leaves the value already in mApp.
				String programVersion = attributes.getValue("program-version");
				if (StringUtils.isNotBlank(programVersion)) {
					mApp.setProgramVersion(programVersion);
				}
			}
			break;
		case APP_NAME:
			{
				String lang = attributes.getValue("lang");
				if (StringUtils.isNotBlank(lang)) {
					// The text is filled in later by the app-name check in the end handler's
					// default branch; a missing or blank lang files the name under "default".
					mCurrentTranslation = mApp.getAppNames().addOrModify(lang, "");
				} else {
					mCurrentTranslation = mApp.getAppNames().addOrModify("default", "");
				}
			}
			break;
		case ABOUT:
			{
				// Only a present attribute changes the flag; without one the About setting keeps
				// its prior value.
				String enabledStr = attributes.getValue("enabled");
				if (enabledStr != null) {
					mApp.getAbout().setEnabled(Boolean.parseBoolean(enabledStr));
				}
			}
			break;
		case ANALYTICS:
			{
				String enabledStr = attributes.getValue("enabled");
				if (enabledStr != null) {
					// A present attribute that does not parse as a boolean counts as false.
					getConfig().getAnalytics().setEnabled(StringUtils.getBooleanFromString(enabledStr, false));
				}
			}
			break;
		case ANALYTICS_PROVIDER:
			handleAnalyticsProviderStartElement(attributes);
			break;
		case ANALYTICS_PARAMETER:
			{
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				// A parameter is kept only when both name and value are non-blank and a provider
				// element is open.
				if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
					if (mCurrentAnalyticsProvider != null) {
						mCurrentAnalyticsProvider.getParameters().put(name, value);
					}
				}
			}
			break;
		case ANDROID_SDK:
			{
				String min = attributes.getValue("min");
				// A missing min leaves the SDK as it was; a non-numeric value makes
				// Integer.parseInt throw out of the handler. endDocument may still raise the
				// result.
				if (min != null) {
					int minValue = Integer.parseInt(min);
					mApp.setMinSdkVersion(minValue);
				}
			}
			break;
		case ACCESS_METHODS:
			{
				String methodsValue = attributes.getValue("value");
				// The list is emptied first, so only the methods named in this element remain; a
				// missing value leaves the source with none.
				mCurrentAudioSource.getAccessMethods().clear();
				if (methodsValue != null) {
					// Matching is by substring of each method's text, so one value can select both
					// DOWNLOAD and STREAM.
					if (methodsValue.contains(MediaAccessMethod.DOWNLOAD.getText())) {
						mCurrentAudioSource.getAccessMethods().add(MediaAccessMethod.DOWNLOAD);
					}
					if (methodsValue.contains(MediaAccessMethod.STREAM.getText())) {
						mCurrentAudioSource.getAccessMethods().add(MediaAccessMethod.STREAM);
					}
				}
			}
			break;
		case AUDIO_SOURCE:
			handleAudioSourceStartElement(attributes);
			break;
		case APK_FILENAME:
			{
				String attr = attributes.getValue("append-version");
				if (attr != null) {
					mApp.setVersionNameAppendedToApkFilename(Boolean.parseBoolean(attr));
				}
			}
			break;
		case IPA_FILENAME:
			{
				String attr = attributes.getValue("append-version");
				if (attr != null) {
					mApp.setVersionNameAppendedToIpaFilename(Boolean.parseBoolean(attr));
				}
			}
			break;
		case INSTALL_LOCATION:
			{
				String attr = attributes.getValue("value");
				if (attr != null) {
					mApp.setInstallLocation(AppInstallLocation.fromString(attr));
				}
			}
			break;
		case CHANGE:
			// A change is only recorded inside a changes element; a missing name becomes "" and
			// the name can be set later per language by a name child.
			if (mCurrentChanges != null) {
				String name = attributes.getValue("name");
				if (name == null) {
					name = "";
				}
				// If we don't explicitly disable a change, it defaults to enabled
				boolean enabled = true;
				String enabledStr = attributes.getValue("enabled");
				if (StringUtils.isNotBlank(enabledStr)) {
					enabled = Boolean.parseBoolean(enabledStr);
				}
				mCurrentChange = mCurrentChanges.add(name);
				mCurrentChange.setEnabled(enabled);
			}
			break;
		case BORDER_IMAGE:
			{
				String position = attributes.getValue("pos");
				String orient = attributes.getValue("orient");
				// Both pos and orient are needed to create the border image; without them
				// mCurrentBorderImage keeps the previous one.
				if ((position != null) && (orient != null)) {
					mCurrentBorderImage = getConfig().getBorderImages().add(
							BorderPosition.fromString(position), ImageOrientation.fromString(orient));
					String widthStr = attributes.getValue("width");
					String heightStr = attributes.getValue("height");
					// A missing or non-numeric width or height is stored as 0.
					mCurrentBorderImage.setWidth(StringUtils.parseToInt(widthStr, 0));
					mCurrentBorderImage.setHeight(StringUtils.parseToInt(heightStr, 0));
				}
			}
			break;
		case BORDER_IMAGES:
			{
				String widthStr = attributes.getValue("width");
				String heightStr = attributes.getValue("height");
				// Blank totals leave the existing border image totals unchanged.
				if (StringUtils.isNotBlank(widthStr)) {
					int width = StringUtils.getIntFromString(widthStr);
					getConfig().getBorderImages().setTotalWidth(width);
				}
				if (StringUtils.isNotBlank(heightStr)) {
					int height = StringUtils.getIntFromString(heightStr);
					getConfig().getBorderImages().setTotalHeight(height);
				}
			}
			break;
		case BRANCH:
			{
				String enabledStr = attributes.getValue("enabled");
				String key = attributes.getValue("key");
				DeepLinking dl = getConfig().getDeepLinking();
				// A missing enabled attribute turns this off, and the key is stored even when it
				// is missing.
				dl.setUsingBranch(StringUtils.getBooleanFromString(enabledStr, false));
				dl.setBranchKey(key);
			}
			break;
		case CHANGES:
			{
				String type = attributes.getValue("type");
				// The type is passed to getChanges, which here ignores it and always returns the
				// main config's changes.
				mCurrentChanges = getChanges(type);
				// Marks the change list as read from the document rather than left at its
				// defaults.
				mCurrentChanges.setDefault(false);
			}
			break;
		case COLOR:
			// Inside colors, a color name selects an existing definition or adds a new one, so a
			// repeated name updates the same ColorDef.
			if (mCurrentColorDefs != null) {
				String name = attributes.getValue("name");
				if (name != null) {
					mCurrentColorDef = mCurrentColorDefs.getFromName(name);
					if (mCurrentColorDef == null) {
						mCurrentColorDef = mCurrentColorDefs.add(name);
					}					
				}
			} else if (getParentTag().equals("background")) {
				String value = attributes.getValue("value");
				if (value != null) {
					getConfig().getAdaptiveIcon().setBackgroundColor(value);
				}
			}
			break;
		case COLOR_MAPPING:
			// Both theme and value are needed; a mapping outside a color definition is dropped.
			if (mCurrentColorDef != null) {
				String theme = attributes.getValue("theme");
				String value = attributes.getValue("value");
				if ((theme != null) && (value != null)) {
					mCurrentColorDef.updateColorMapping(theme, value);
				}
			}
			break;
		case COLORS:
			{
				String type = attributes.getValue("type");
				if (type != null) {
					// getColorDefs returns null here for any type but "main", which leaves
					// mCurrentColorDefs null and makes the color elements inside fall to the
					// background check.
					mCurrentColorDefs = getColorDefs(type);
					if (type.equals("main")) {
						// We want to add the complete set of colors if this is for the main app
						// and not for one or more modules.
						getConfig().addDefaultColors(getConfig().getColorDefs());
					}
				}
			}
			break;
		case COLOR_SCHEME:
			{
				String name = attributes.getValue("name");
				if (name != null) {
					getConfig().setColorScheme(name);
				}
			}
			break;
		case COLOR_THEME:
			{
				String name = attributes.getValue("name");
				if (name != null) {
					// Only themes that already exist are updated; an unknown name is ignored.
					ColorTheme colorTheme = getConfig().getColorThemes().getFromName(name);
					if (colorTheme != null) {
						String isEnabled = attributes.getValue("enabled");
						if (isEnabled != null) {
							colorTheme.setEnabled(Boolean.parseBoolean(isEnabled));
						}
						// The writer leaves out default="false", so a missing attribute clears the
						// flag a built-in theme starts with.
						String isDefault = attributes.getValue("default");
						colorTheme.setDefault(Boolean.parseBoolean(isDefault));
					}
				}
			}
			break;
		case COMPRESSION:
			{
				String isEnabled = attributes.getValue("enabled");
				// A missing enabled attribute leaves data compression unchanged.
				if (isEnabled != null) {
					mApp.setDataCompressed(Boolean.parseBoolean(isEnabled));
				}
			}
			break;
		case DEEP_LINKING:
			{
				String enabled = attributes.getValue("enabled");
				DeepLinking dl = getConfig().getDeepLinking();
				// A missing or unparseable enabled attribute turns deep linking off.
				dl.setEnabled(StringUtils.getBooleanFromString(enabled, false));
			}
			break;
		case DESCRIPTION:
			if (mCurrentUserDetail != null) {
				// For a user detail, translation elements inside description go to its
				// description; a style description is instead taken from the element text at its
				// end.
				mCurrentTranslations = mCurrentUserDetail.getDescription();
			}
			break;
		case DEVICE:
			// Each device element adds a new device with an empty name, filled by the end of its
			// child elements.
			mCurrentDevice = getConfig().getSecurity().getDevices().add("");
			break;
		case DOCUMENT:
			{
				mCurrentDocument = new Document();
				// The document is listed at once, so it stays in the list even if no title or
				// filename follows.
				mApp.getDocuments().add(mCurrentDocument);
			}
			break;
		case EXPIRY:
			{
				String expiryType = attributes.getValue("type");
				String stopOnExpiry = attributes.getValue("stop-on-expiry");
				getConfig().getExpiry().setExpiryType(ExpiryType.fromString(expiryType));
				// A missing stop-on-expiry gives false through Boolean.parseBoolean.
				getConfig().getExpiry().setStopOnExpiry(Boolean.parseBoolean(stopOnExpiry));
			}
			break;
		case EXPIRY_DATE:
			{
				String value = attributes.getValue("value");
				// The value must look like 2024-03-31; a value that fails to parse leaves the
				// expiry date unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Calendar date = DateUtils.dateToCalendar(sdf.parse(value));
					getConfig().getExpiry().setDate(date);
				} catch (ParseException e) {
				}
			}
			break;
		case EXPIRY_DAYS:
			{
				String value = attributes.getValue("value");
				// A blank value leaves the day count unchanged; a non-numeric one makes
				// Integer.parseInt throw.
				if (StringUtils.isNotBlank(value)) {
					getConfig().getExpiry().setNumDays(Integer.parseInt(value));
				}
			}
			break;
		case FEATURES:
			mFeaturesType = attributes.getValue("type");
			// Kept as "" rather than null so startFeature can call equals on it directly.
			if (mFeaturesType == null) {
				mFeaturesType = "";
			}
			break;
		case FEATURE:
			{
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				// Features with a missing name or value are skipped and are not recorded in the
				// processed list.
				if ((name != null) && (value != null)) {
					startFeature(name, value);
				}
			}
			break;
		case FEED:
			{
				mCurrentFeed = new Feed();
				// The feed is listed before its id is set; a missing id stores null.
				mApp.getFeeds().add(mCurrentFeed);
				String feedId = attributes.getValue("id");
				mCurrentFeed.setId(feedId);
			}
			break;
		case FILENAME:
			startFilename(attributes);
			break;
		case FONT:
			{
				String family = attributes.getValue("family");
				if (family != null) {
					mCurrentFont = getConfig().getFonts().add(family);			
				}
			}
			break;
		case FOREGROUND:
			{
				String inset = attributes.getValue("inset");
				// Only a non-blank inset changes the value, and a trailing percent sign is
				// accepted.
				if (StringUtils.isNotBlank(inset)) {
					// Remove any percent signs in inset.
					inset = inset.replace("%", "");
					// The number is parsed as a float and widened to double, so "16.7%" is stored
					// with float precision, not as exactly 16.7.
					double insetValue = Float.parseFloat(inset);
					getConfig().getAdaptiveIcon().setForegroundInset(insetValue);
				}
			}
			break;
		case FORM:
			// Read at the end of the form element to choose which language its text belongs to.
			mCurrentLangCode = attributes.getValue("lang");
			break;
		case GOOGLE_PLAY:
			{
				// A missing verify attribute gives false.
				boolean verify = Boolean.parseBoolean(attributes.getValue("verify"));
				mApp.getPublishing().setVerifyPlayListing(verify);
			}
			break;
		case SYNC_OPTIONS:
			{
				// Audio and video sync modes are read separately from the audio and video
				// attributes.
				PublishingMediaSyncMode audioSyncMode = PublishingMediaSyncMode.fromString(attributes.getValue("audio"));
				mApp.getPublishing().setAudioSyncMode(audioSyncMode);
				PublishingMediaSyncMode videoSyncMode = PublishingMediaSyncMode.fromString(attributes.getValue("video"));
				mApp.getPublishing().setVideoSyncMode(videoSyncMode);
			}
			break;
		case SCRIPTURE_EARTH:
			{
				// A missing notify gives false, and the description is stored even when it is
				// missing.
				boolean notify = Boolean.parseBoolean(attributes.getValue("notify"));
				mApp.getPublishing().setNotifyScriptureEarth(notify);
				mApp.getPublishing().setNotifyScriptureEarthDescription(attributes.getValue("description"));
			}
			break;
		case IMAGE:
			handleImageStartElement(attributes);
			break;
		case IMAGES:
			{
				String type = attributes.getValue("type");
				// Menu item images take priority over the type; with no menu item and a null type
				// no collection is chosen.
				mCurrentImages = getCurrentImages(type);
			}
			break;
		case INTERFACE_LANGUAGES:
			mInInterfaceLanguages = true;
			mInterfaceLanguageIndex = 0;
			// All interface languages are disabled first, so only those listed inside this
			// element, which are moved into order, end up enabled.
			getConfig().getInterfaceLanguages().disableAll();
			break;
		case KEYBOARD:
			// Added with an empty id; the following trait and filename elements fill it in.
			mCurrentKeyboard = getConfig().getKeyboards().add("");
			break;
		case LEXICAL_MODEL:
			mCurrentLexicalModel = getConfig().getLexicalModels().add("");
			break;
		case LINK:
			if (mCurrentMenuItem != null) {
				// Translation elements inside link and link-id go to the menu item's lists, and
				// the end of either element clears mCurrentTranslations.
				mCurrentTranslations = mCurrentMenuItem.getLink();
			}
			break;
		case LINK_ID:
			if (mCurrentMenuItem != null) {
				mCurrentTranslations = mCurrentMenuItem.getLinkId();
			}
			break;
		case LIST_ITEM:
			if (mCurrentUserDetail != null) {
				String value = attributes.getValue("value");
				// Each list item needs a value; its translation children go to the item's display
				// name.
				if (value != null) {
					UserDetailListItem item = mCurrentUserDetail.addListItem(value);
					mCurrentTranslations = item.getDisplayName();
				}
			}
			break;
		case MENU_ITEMS:
			{
				String type = attributes.getValue("type");
				// Only type "bottom" selects the bottom navigation list; any other or missing type
				// selects the main menu.
				if ((type != null) && (type.equals("bottom"))) {
					mCurrentMenuItems = getConfig().getBottomNavigationItems();
				} else {
					mCurrentMenuItems = getConfig().getMenuItems();
				}
				String enabled = attributes.getValue("enabled");
				// A missing enabled attribute turns the list on.
				mCurrentMenuItems.setEnabled(StringUtils.getBooleanFromString(enabled, true));
			}
			break;
		case MENU_ITEM:
			// A menu item outside menu-items is ignored, and an unknown type is passed through
			// NavigationMenuItemType.fromString.
			if (mCurrentMenuItems != null) {
				String type = attributes.getValue("type");
				mCurrentMenuItem = new NavigationMenuItem();
				mCurrentMenuItem.setType(NavigationMenuItemType.fromString(type));
				mCurrentMenuItems.add(mCurrentMenuItem);
			}
			break;
		case ONBOARDING_SCREEN:
			// Each onboarding-screen element appends a new screen; titles, features and images
			// inside attach to it.
			mCurrentOnboardingScreen = getAppDefinition().getOnboardingScreens().addScreen();
			break;
		case ONBOARDING_SCREEN_IMAGE:
			if (mCurrentOnboardingScreen != null) {
				String lang = attributes.getValue("lang");
				// A blank lang adds the screen's general image; otherwise an image for that
				// language is added.
				mCurrentOnboardingScreenImage = StringUtils.isBlank(lang) ? mCurrentOnboardingScreen.addImage()
						: mCurrentOnboardingScreen.addImage(lang, null);
			}
			break;
		case META:
			{
				String name = attributes.getValue("name");
				String lang = attributes.getValue("lang");
				String content = attributes.getValue("content");
				if (StringUtils.isNotBlank(name)) {
					// getCurrentMetadata returns null in this class, so meta elements are skipped
					// unless a subclass supplies metadata.
					Metadata md = getCurrentMetadata();
					if (md != null) {
						// A literal backslash followed by n in the content becomes a real line
						// break, so "a\nb" is stored as two lines.
						content = content.replace("\\n", "\n");
						getCurrentMetadata().addOrModifyItem(name, lang, content);
					}
				}
			}
			break;
		case MULTIPLE_APKS:
			{
				String attr = attributes.getValue("value");
				if (attr != null) {
					// A present value that does not parse as a boolean counts as false.
					mApp.setMultipleApks(StringUtils.getBooleanFromString(attr, false));
				}
			}
			break;
		case NAME:
			{
				String lang = attributes.getValue("lang");
				// Used when the name ends, to set a change's name for that language.
				mCurrentLangCode = lang;
			}
			break;
		case PUBLISHING:
			{
				String mode = attributes.getValue("mode");
				// A missing mode leaves the publishing mode unchanged.
				if (mode != null) {
					mApp.getPublishing().setMode(PublishingMode.fromString(mode));
				}
			}
			break;
		case SECURITY:
			{
				String mode = attributes.getValue("mode");
				// Blank modes leave the security mode unchanged, but the element still switches
				// the handler into security context.
				if (StringUtils.isNotBlank(mode)) {
					mApp.getAppConfig().getSecurity().setMode(SecurityMode.fromString(mode));
				}
				mInSecurityElement = true;
			}
			break;
		case SPACE_BAR:
			// Space-bar settings outside a keyboard are ignored.
			if (mCurrentKeyboard != null) {
				String spaceBarType = attributes.getValue("type");
				String displayNameValue = attributes.getValue("value");
				mCurrentKeyboard.setSpacebarType(KeyboardSpaceBarType.fromString(spaceBarType));
				mCurrentKeyboard.setDisplayName(displayNameValue);
			}
			break;
		case STYLES:
			{
				String stylesType = attributes.getValue("type");
				// The type is passed to getCurrentStyles, which here ignores it and returns the
				// main config's styles.
				mCurrentStyles = getCurrentStyles(stylesType);
			}
			break;
		case STYLE:
			handleStyleStartElement(attributes);
			break;
		case STYLE_DECL:
			handleStyleDeclStartElement(attributes);
			break;
		case TRAIT:
			{
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				if ((name != null) && (value != null)) {
					// A trait goes to the innermost open context, checked in the order keyboard,
					// lexical model, writing system, then the general app traits.
					if (mCurrentKeyboard != null) {
						mCurrentKeyboard.put(name, value);
					} else if (mCurrentLexicalModel != null) {
						mCurrentLexicalModel.put(name, value);
					} else if (mCurrentLang != null) {
						setWritingSystemTrait(name, value);
					} else {
						// This is a general trait
						if (name.equalsIgnoreCase("use-system-language")) {
							boolean useSysLang = Boolean.parseBoolean(value);
							getConfig().getInterfaceLanguages().setUseSystemLanguageAsDefault(useSysLang);
						} else {
							mApp.getAppConfig().getTraits().putString(name, value);
						}
					}
				}
			}
			break;
		case TRANSLATION:
			{
				String lang = attributes.getValue("lang");
				// A missing or blank lang is stored under Translations.DEFAULT.
				if (StringUtils.isBlank(lang)) {
					lang = Translations.DEFAULT;
				}
				// An open mapping takes priority over the current translation list; with neither
				// open, no translation is created.
				if (mCurrentMapping != null) {
					mCurrentTranslation = mCurrentMapping.addTranslation(lang, "");
				} else if (mCurrentTranslations != null) {
					mCurrentTranslation = mCurrentTranslations.addOrModify(lang, "");
				} 
			}
			break;
		case TRANSLATION_MAPPING:
			{
				String id = attributes.getValue("id");
				if (id != null) {
					// Inside security the mapping is looked up among the security messages;
					// outside it, a translation-mappings element must already have set
					// mCurrentMappings.
					if (mInSecurityElement) {
						mCurrentMapping = getConfig().getSecurity().getMessages().getOrAdd(id);
					} else {
						mCurrentMapping = mCurrentMappings.getOrAdd(id);
					}
				}
			}
			break;
		case TRANSLATION_MAPPINGS:
			{
				String lang = attributes.getValue("default-lang");
				// Inside security the element does not switch the mapping list and its
				// default-lang is ignored.
				if (!mInSecurityElement) {
					startTranslationMappings(lang);
				}
			}
			break;
		case VERSION:
			{
				String code = attributes.getValue("code");
				// A non-numeric code makes Integer.parseInt throw; a missing code or name leaves
				// the existing value.
				if (code != null) {
					int versionCode = Integer.parseInt(code);
					mApp.setVersionCode(versionCode);
				}
				String name = attributes.getValue("name");
				if (name != null) {
					mApp.setVersionName(name);
				}
			}
			break;
		case VIEWER:
			{
				String viewerType = attributes.getValue("type");
				// A blank type clears the flag, either of the two named types sets it, and any
				// other type leaves it as it was.
				if (StringUtils.isNotBlank(viewerType)) {
					if (viewerType.equalsIgnoreCase("crosswalk") ||
						viewerType.equalsIgnoreCase("geckoview")) {
						getConfig().getFonts().getFontHandling().setGeckoViewUsed(true);
					}
				} else {
					getConfig().getFonts().getFontHandling().setGeckoViewUsed(false);
				}
			}
			break;
		case IPA_VERSION:
			{
				String build = attributes.getValue("build");
				// A missing build leaves the build number unchanged; a non-numeric one makes
				// Integer.parseInt throw.
				if (build != null) {
					int buildNumber = Integer.parseInt(build);
					mApp.setIpaBuildNumber(buildNumber);
				}
				String name = attributes.getValue("name");
				if (name != null) {
					mApp.setIpaVersionName(name);
				}
			}
			break;
		case PWA_REPOSITORY:
			{
				String url = attributes.getValue("url");
				String branch = attributes.getValue("branch");
				// A url switches off the default repository, and a missing branch is stored as "".
				if (url != null) {
					mApp.getPwaSettings().setUseDefaultRepository(false);
					mApp.getPwaSettings().setRepositoryUrl(url);
					mApp.getPwaSettings().setRepositoryBranch((branch != null ? branch : ""));
				}
			}
			break;
		case PWA_MANIFEST:
			{
				String pwaName = attributes.getValue("name");
				String pwaShortName = attributes.getValue("short-name");
				// Name and short name are set independently, so either can be given alone.
				if (pwaName != null) {
					mApp.getPwaSettings().setName(pwaName);
				}
				if (pwaShortName != null) {
					mApp.getPwaSettings().setShortName(pwaShortName);
				}
			}
			break;
		case PWA_TEXT:
			{
				String pwaLang = attributes.getValue("lang");
				String pwaDirection = attributes.getValue("direction");
				// The literal string "null" is treated the same as a missing lang.
				if ((pwaLang != null) && (!pwaLang.equals("null"))) {
					mApp.getPwaSettings().setLanguageCode(pwaLang);
				}
				if (pwaDirection != null) {
					TextDirection dir = TextDirection.fromString(pwaDirection);
					mApp.getPwaSettings().setTextDirection(dir);
				}
			}
			break;
		case SIGNING_IDENTITY:
			{
				String hash = attributes.getValue("hash");
				// A missing hash leaves the signing identity hash unchanged.
				if (hash != null) {
					Resigning resigning = mApp.getResigning();
					resigning.setSigningIdentityHash(hash);
				}
			}
			break;
		case TITLE:
			// Title translations go to the innermost open owner: user detail, then menu item, then
			// onboarding screen by its type. Video, document and feed titles are instead taken
			// from the text at the end.
			if (mCurrentUserDetail != null) {
				mCurrentTranslations = mCurrentUserDetail.getTitle();
			} else if (mCurrentMenuItem != null) {
				mCurrentTranslations = mCurrentMenuItem.getTitle();
			} else if (mCurrentOnboardingScreen != null) {
				String type = attributes.getValue("type");
				// An onboarding title of an unknown or missing type leaves mCurrentTranslations as
				// it was.
				if ("top-title".equals(type)) {
					mCurrentTranslations = mCurrentOnboardingScreen.getTopTitle();
				} else if ("top-subtitle".equals(type)) {
					mCurrentTranslations = mCurrentOnboardingScreen.getTopSubtitle();
				} else if ("bottom-title".equals(type)) {
					mCurrentTranslations = mCurrentOnboardingScreen.getBottomTitle();
				} else if ("bottom-subtitle".equals(type)) {
					mCurrentTranslations = mCurrentOnboardingScreen.getBottomSubtitle();
				}
			}
			break;
		case USER_DETAIL:
			{
				String code = attributes.getValue("code");
				if (code != null) {
					// The code is used for both arguments of add; a missing code skips the user
					// detail and leaves mCurrentUserDetail unchanged.
					mCurrentUserDetail = getConfig().getSecurity().getUserDetails().add(code, code);
					String type = attributes.getValue("type");
					mCurrentUserDetail.setInputType(type);
					String required = attributes.getValue("required");
					// A blank required attribute leaves the detail's required setting at its
					// initial value.
					if (StringUtils.isNotBlank(required)) {
						mCurrentUserDetail.setRequired(StringUtils.getBooleanFromString(required, false));
					}
				}
			}
			break;
		case VIDEO:
			handleVideoStartElement(attributes);
			break;
		case THUMBNAIL:
			// A thumbnail outside a video is ignored; its filename comes from the element text at
			// the end.
			if (mCurrentVideo != null) {
				String frameStr = attributes.getValue("frame");
				if (frameStr != null) {
					int frameNumber = StringUtils.getIntFromString(frameStr);
					mCurrentVideo.setThumbnailFrameNumber(frameNumber);
				}
			}
			break;
		case PLACEMENT:
			handlePlacementStartElement(attributes);
			break;
		case URI:
			{
				String type = attributes.getValue("type");
				// A missing type gives UriFormatType.NONE, and the value is added even when it is
				// missing.
				UriFormatType uriFormatType = UriFormatType.NONE;
				if (type != null) {
					uriFormatType = UriFormatType.fromString(type);
				}
				String value = attributes.getValue("value");
				getConfig().getDeepLinking().getUriFormats().add(value, uriFormatType);
			}
			break;
		case WRITING_SYSTEM:
			{
                String idAttr = attributes.getValue("code");
                String typeAttr = attributes.getValue("type");
				String enabledAttr = attributes.getValue("enabled");
				// A missing or unparseable enabled attribute leaves the writing system enabled.
				boolean isWsEnabled = StringUtils.getBooleanFromString(enabledAttr, true);
				startWritingSystem(idAttr, typeAttr, isWsEnabled);
			}
			break;
		default:
    		break;
    	}
    }

	/**
	 * Protected so subclasses can set the program; a null program is replaced by SAB.
	 */
	protected void setProgram(AppBuilderProgram program) {
		if (program != null) {
			mApp.getAppConfig().setProgram(program);
		} else {
			mApp.getAppConfig().setProgram(AppBuilderProgram.SAB);
		}
	}

	/**
	 * A blank or unrecognised type adds no provider and leaves mCurrentAnalyticsProvider unset, so
	 * parameter elements inside are dropped.
	 */
	private void handleAnalyticsProviderStartElement(Attributes attributes) {
    	String id = attributes.getValue("id");
    	String type = attributes.getValue("type");
    	String name = attributes.getValue("name");
		if (StringUtils.isNotBlank(type)) {
			AnalyticsProviderType providerType = AnalyticsProviderType.fromString(type);
			if (providerType != null) {
				mCurrentAnalyticsProvider = mApp.getAppConfig().getAnalytics().getProviders().add(providerType);
				mCurrentAnalyticsProvider.setName(name);
				mCurrentAnalyticsProvider.setId(id);
			}
		}
    }
    
    /**
     * Adds an audio source and makes it current for the child elements; a blank type adds nothing.
     */
    private void handleAudioSourceStartElement(Attributes attributes) {
		String id = attributes.getValue("id");
		String type = attributes.getValue("type");
		String def = attributes.getValue("default");
		if (StringUtils.isNotBlank(type)) {
			AudioSourceType sourceType = AudioSourceType.fromString(type);
			// Without an id the source is added by type and marked default; with an id its default
			// flag changes only when the default attribute is non-blank.
			if (StringUtils.isBlank(id)) {
				mCurrentAudioSource = mApp.getAppConfig().getAudioSources().add(sourceType);
				mCurrentAudioSource.setDefault(true);
			} else {
				mCurrentAudioSource = mApp.getAppConfig().getAudioSources().add(id);
				mCurrentAudioSource.setType(sourceType);
				if (StringUtils.isNotBlank(def)) {
					mCurrentAudioSource.setDefault(Boolean.parseBoolean(def));
				}
			}
			if (mCurrentAudioSource != null) {
				// The placeholder name counts the sources after the add; if two existed and the
				// new one was appended, it becomes "Source 3". A later name child overwrites it.
				mCurrentAudioSource.setName("Source " + mApp.getAppConfig().getAudioSources().size());
				// DOWNLOAD and FCBH sources start with DOWNLOAD as their only access method, and a
				// later access-methods element can replace that.
				if (sourceType == AudioSourceType.DOWNLOAD ||
						sourceType == AudioSourceType.FCBH) {
					mCurrentAudioSource.getAccessMethods().clear();
					mCurrentAudioSource.getAccessMethods().add(MediaAccessMethod.DOWNLOAD);
				}
			}
		}
	}

	/**
	 * The target image comes from the getCurrentImage hook; with no target, no attribute is read
	 * and the element's text is ignored.
	 */
	private void handleImageStartElement(Attributes attributes) {
		mCurrentImage = getCurrentImage(attributes);
        if (mCurrentImage != null) {
        	String width = attributes.getValue("width");
        	String height = attributes.getValue("height");
        	String zoom = attributes.getValue("zoom");
        	// Width and height are only applied together; a non-numeric value makes
        	// Integer.parseInt throw.
        	if ((width != null) && (height != null)) {
                mCurrentImage.setWidth(Integer.parseInt(width));
                mCurrentImage.setHeight(Integer.parseInt(height));
        	}
        	if (zoom != null) {
	        	ImageZoomType zoomType = ImageZoomType.fromString(zoom);
	        	mCurrentImage.setZoomType(zoomType);
        	}
			String resizing = attributes.getValue("resizing");
			if (resizing != null) {
				ImageResizingType resizingType = ImageResizingType.fromString(resizing);
				mCurrentImage.setResizingType(resizingType);
				// resizing-width is only read for CUSTOM_RESIZING, so it is ignored for any other
				// resizing type.
				if (resizingType == ImageResizingType.CUSTOM_RESIZING) {
					String resizingWidth = attributes.getValue("resizing-width");
					if (resizingWidth != null) {
						mCurrentImage.setResizingWidth(StringUtils.getIntFromString(resizingWidth));
					}
				}
			}
			String textArea = attributes.getValue("text-area");
			if (textArea != null) {
				try {
					mCurrentImage.setTextAreaRect(new ImageRect(textArea));
				} catch (IllegalArgumentException e) {
					// a malformed text area leaves the image without one
				}
			}
        }
	}

	/**
	 * Both pos and ref are needed; the placement goes to the open video first, otherwise to the
	 * open image, otherwise nowhere.
	 */
	private void handlePlacementStartElement(Attributes attributes) {
		String posAttr = attributes.getValue("pos");
		String refAttr = attributes.getValue("ref");
		String captionAttr = attributes.getValue("caption");
		if ((posAttr != null) && (refAttr != null)) {
			PlacementPosition pos = PlacementPosition.fromString(posAttr);
			Placement placement = null;
			if (mCurrentVideo != null) {
				placement = mCurrentVideo.getPlacements().add(pos, refAttr);
			} else if (mCurrentImage != null) {
				placement = mCurrentImage.getPlacements().add(pos, refAttr);
			}
			if (placement != null) {
				// The caption is set even when the attribute is missing.
				placement.setCaption(captionAttr);
			}
		}
	}

	private void handleStyleStartElement(Attributes attributes) {
		String name = attributes.getValue("name");
		String category = attributes.getValue("category");
		String styleType = attributes.getValue("type");
		// Inside security, styles go to the Security styles and not to mCurrentStyles.
		Styles styles = (mInSecurityElement ? getConfig().getSecurity().getStyles() : mCurrentStyles);
		// getOrAddStyle reuses an existing style of the same name and marks it non-default; a
		// missing name gives no style.
		mCurrentStyle = getOrAddStyle(name, styles);
		if (StringUtils.isNotBlank(category)) {
			mCurrentStyle.setCategory(category);
		}
		if (StringUtils.isNotBlank(styleType)) {
			mCurrentStyle.setStyleType(StyleType.fromString(styleType));
		}
	}

	/**
	 * Applies a property to the open style, or else to the open font; declarations without both
	 * property and value are dropped.
	 */
	private void handleStyleDeclStartElement(Attributes attributes) {
		String prop = attributes.getValue("property");
		String value = attributes.getValue("value");
		if ((prop != null) && (value != null)) {
			if (mCurrentStyle != null) {
				// A declaration can be limited to a range of Android versions with fromVersion
				// and toVersion. If the current version is outside that range, skip the declaration.
				boolean applyChange = true;
				String toVersion = attributes.getValue("toVersion");
				String fromVersion = attributes.getValue("fromVersion");
				String currentVersion = mAndroidVersion;
				if (fromVersion != null) {
					// The declaration applies only when compareVersions against fromVersion is at
					// least 0 and against toVersion is at most 0, so both bounds are inclusive.
					int compare = StringUtils.compareVersions(currentVersion, fromVersion, mVersionPattern);
					applyChange = (compare >= 0);
				}
				if (applyChange && (toVersion != null)) {
					int compare = StringUtils.compareVersions(currentVersion, toVersion, mVersionPattern);
					applyChange = (compare <= 0);
				}
				if (applyChange) {
					mCurrentStyle.addOrModifyDeclaration(prop, value);
				}
				// The style is marked non-default even when the version range skips this
				// declaration.
				mCurrentStyle.setIsDefault(false);
			} else if (mCurrentFont != null) {
				mCurrentFont.addOrModifyDeclaration(prop, value);
			}
		}
	}

	private void handleVideoStartElement(Attributes attributes) {
		// A new video is always appended first, then id, source and size are set only when
		// present.
		mCurrentVideo = getAppDefinition().getVideos().add();
		String id = attributes.getValue("id");
		if (id != null) {
			mCurrentVideo.setId(id);
		}
		String src = attributes.getValue("src");
		if (src != null) {
			mCurrentVideo.setSourceId(src);
		}
		String width = attributes.getValue("width");
		String height = attributes.getValue("height");
		// Width and height are only applied together; a non-numeric value makes Integer.parseInt
		// throw.
		if ((width != null) && (height != null)) {
            mCurrentVideo.setWidth(Integer.parseInt(width));
            mCurrentVideo.setHeight(Integer.parseInt(height));
		}
	}

	/**
	 * Null until a translation-mappings element outside security calls startTranslationMappings.
	 */
	protected TranslationMappings mCurrentMappings = null;

	protected void startTranslationMappings(String lang) {
		// Always the main config's mappings here; a null lang leaves their default language
		// unchanged.
		mCurrentMappings = getConfig().getTranslationMappings();
		if (lang != null) {
			mCurrentMappings.setLanguage(lang);
		}
	}

	/**
	 * The attributes are ignored in this class, which picks the target from context alone.
	 */
	protected Image getCurrentImage(Attributes attributes) {
		return getCurrentImage();
	}

	/**
	 * Target chosen in order: a new image in the open collection, the open onboarding image, then
	 * the adaptive icon foreground or background by parent tag; otherwise null.
	 */
	protected Image getCurrentImage() {
		Image image = null;
		if (mCurrentImages != null) {
			image = mCurrentImages.add();
		} else if (mCurrentOnboardingScreenImage != null) {
			image = mCurrentOnboardingScreenImage.getImage();
		} else if (getParentTag().equals("foreground")) {
			image = getConfig().getAdaptiveIcon().getForegroundImage();
		} else if (getParentTag().equals("background")) {
			image = getConfig().getAdaptiveIcon().getBackgroundImage();
		}
		return image;
	}

	/**
	 * Menu item images win over the type; getImages may also return null for an unknown type.
	 */
	protected Images getCurrentImages(String type) {
		Images images = null;
		if (mCurrentMenuItem != null) {
			images = mCurrentMenuItem.getImages();
		} else if (type != null) {
			images = getImages(type);
		}
		return images;
	}

	/**
	 * A null code does nothing and leaves mCurrentLang unchanged.
	 */
	protected void startWritingSystem(String code, String type, boolean enabled) {
		if (code != null) {
			// Writing system code
			EnumSet<WritingSystemType> types = EnumSet.noneOf(WritingSystemType.class);
			if (type != null) {
				// Types are matched by substring, so one type attribute can mark a writing system
				// with several types at once.
				if (type.contains(WritingSystemType.VERNACULAR.getText())) {
					types.add(WritingSystemType.VERNACULAR);
				}
				if (type.contains(WritingSystemType.GLOSS.getText())) {
					types.add(WritingSystemType.GLOSS);
				}
				if (type.contains(WritingSystemType.INTERFACE.getText())) {
					types.add(WritingSystemType.INTERFACE);
				}
			}
			// In this class addOrGetWritingSystem only returns a writing system inside
			// interface-languages.
			mCurrentLang = addOrGetWritingSystem(code, types);
			mCurrentLang.setEnabled(enabled);
		}
	}

	protected void startFeature(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			// The name is recorded before routing, so it appears in the list even when no branch
			// stores the feature.
			mFeatureNamesProcessed.add(name);
			// The features type selects the target; writing-system and onboarding-screen types
			// also need their element open, and the security features are used only when no type
			// matched.
			if (mFeaturesType.equals("main")) {
				getConfig().addOrModifyFeature(name, value);
			} else if (mFeaturesType.equals("writing-system") && (mCurrentLang != null)) {
				mCurrentLang.getFeatures().addOrModify(name, value);
			} else if (mFeaturesType.equals("firebase")) {
				getConfig().getFirebaseConfig().getFeatures().addOrModify(name, value);
			} else if (mFeaturesType.equals("onboarding")) {
				getAppDefinition().getOnboardingScreens().getFeatures().addOrModify(name, value);
			} else if (mFeaturesType.equals("onboarding-screen") && (mCurrentOnboardingScreen != null)) {
				mCurrentOnboardingScreen.getFeatures().addOrModify(name, value);
			} else if (mInSecurityElement) {
				getConfig().getSecurity().getFeatures().addOrModify(name, value);
			}
		}
	}

	protected void startFilename(Attributes attributes) {
		// The format is read only inside a font, and the flag only inside a document; both are
		// kept until the filename ends.
		if (mCurrentFont != null) {
			mFormat = attributes.getValue("format");
		}
		if (mCurrentDocument != null) {
			String attr = attributes.getValue("obfuscated");
			// A missing or unparseable attribute gives false.
			mFilenameObfuscated = StringUtils.getBooleanFromString(attr, false);
		}
	}

	protected Images getImages(String type) {
		// May return null.
		return getConfig().getImageCollections().getImages(type);
	}

	protected void setWritingSystemTrait(String name, String value) {
		// Trait names are matched ignoring case; any other name is ignored for writing systems.
		if (name.equalsIgnoreCase("text-direction")) {
			TextDirection dir = TextDirection.fromString(value);
			mCurrentLang.setTextDirection(dir);
		} else if (name.equalsIgnoreCase("font-relative-size")) {
			// The relative size is parsed through StringUtils.getIntFromString.
			int relativeSize = StringUtils.getIntFromString(value);
			mCurrentLang.setFontRelativeSize(relativeSize);
		} else if (name.equalsIgnoreCase("keyboard-id")) {
			mCurrentLang.setKeyboardId(value);
		}
	}

	/**
	 * Returns null outside interface-languages, since this class only manages interface languages;
	 * the types are not used here.
	 */
	protected WritingSystem addOrGetWritingSystem(String code, EnumSet<WritingSystemType> types) {
		WritingSystem ws = null;
		if (mInInterfaceLanguages) {
			ws = addOrGetInterfaceLanguage(code);
		}
		return ws;
	}

	protected WritingSystem addOrGetInterfaceLanguage(String code) {
		InterfaceLanguages langs = mApp.getAppConfig().getInterfaceLanguages();
		// An existing language is removed and reinserted, while a new one is created with type
		// INTERFACE.
		WritingSystem ws = langs.getWritingSystem(code);
		if (ws == null) {
			ws = new WritingSystem(code);
			ws.setType(WritingSystemType.INTERFACE);
		} else {
			// Move it to its new place in order.
			langs.remove(ws);
		}
		// Insert at the running index; for a list [en, fr, es] and a document naming fr then en,
		// the result is [fr, en, es], with es left at the end.
		langs.add(mInterfaceLanguageIndex, ws);
		mInterfaceLanguageIndex++;
		return ws;
	}

	/**
	 * Ignores stylesType and always returns the main config's styles.
	 */
	protected Styles getCurrentStyles(String stylesType) {
		return getConfig().getStyles();
	}

	/**
	 * A null name returns null without touching the styles.
	 */
	protected Style getOrAddStyle(String styleName, Styles styles) {
		Style style = null;
		if (styleName != null) {
			style = styles.getOrAddStyle(styleName);
			style.setIsDefault(false);
		}
		return style;
	}

	/**
	 * Ignores type and always returns the main config's changes.
	 */
	protected Changes getChanges(String type) {
		return getConfig().getChanges();
	}

	/**
	 * Only "main" gives color definitions here; any other type returns null. type must not be
	 * null.
	 */
	protected ColorDefs getColorDefs(String type) {
		ColorDefs result = null;
		if (type.equals("main")) {
			result = getConfig().getColorDefs();
		}
		return result;
	}

	/**
	 * Shortcut used throughout; requires mApp to be set.
	 */
	protected AppConfig getConfig() {
		return mApp.getAppConfig();
	}

	/**
	 * @param tag XML tag
	 * @param elementValue XML element value between tags
	 */
    @Override
    protected void onEndElement(String tag, String elementValue) {
    	// The enum drives the named cases, while currentTag keeps the raw name for the string
    	// checks in default.
    	ConfigTag configTag = ConfigTag.fromString(tag);
    	String currentTag = tag;
    	switch (configTag) {
		case ANALYTICS_PROVIDER:
			mCurrentAnalyticsProvider = null;
			break;
		case AUDIO_SOURCE:
			mCurrentAudioSource = null;
			break;
		case APK_FILENAME:
			// The element text becomes the APK file name, even when empty.
			mApp.setApkFilename(elementValue);
			break;
		case IPA_FILENAME:
			mApp.setIpaFilename(elementValue);
			break;
		case CHANGE:
			mCurrentChange = null;
			break;
		case COLOR:
			mCurrentColorDef = null;
			break;
		case COLORS:
			mCurrentColorDefs = null;
			break;
		case DESCRIPTION:
			// Only a style's description is taken from text; a user detail's description comes
			// from its translation children.
			if (mCurrentStyle != null) {
				mCurrentStyle.setDescription(elementValue);
			}
			break;
		case DEVICE:
			mCurrentDevice = null;
			break;
		case DOCUMENT:
			mCurrentDocument = null;
			break;
		case FEATURES:
			// Reset to "" so feature elements after this block match no typed target.
			mFeaturesType = "";
			break;
		case FEED:
			mCurrentFeed = null;
			break;
		case FILENAME:
			endFilename(elementValue);
			break;
		case FONT:
			mCurrentFont = null;
			break;
		case IMAGE:
			if (mCurrentImage != null) {
				// An image whose filename was already set, by a filename child, keeps it;
				// otherwise the element's own text is used.
				if (!mCurrentImage.hasFilename()) {
					if (StringUtils.isNotBlank(elementValue)) {
						String imgFilename = StringUtils.normalizePath(elementValue);
						mCurrentImage.setFilename(imgFilename);
					} else {
						// We had something in the image tag but not the filename.
						if (mCurrentImages != null) {
							// An image that ends without any filename is removed from its
							// collection, so empty entries do not remain.
							mCurrentImages.remove(mCurrentImage);
						}
					}
				}
				mCurrentImage = null;
			}
			break;
		case IMAGES:
			// Both are cleared so that a later image cannot add to a closed collection.
			mCurrentImages = null;
			mCurrentImage = null;
			break;
		case INTERFACE_LANGUAGES:
			// Later writing-system elements no longer touch the interface languages list.
			mInInterfaceLanguages = false;
			break;
		case KEYBOARD:
			mCurrentKeyboard = null;
			break;
		case LEXICAL_MODEL:
			mCurrentLexicalModel = null;
			break;
		case LINK:
		case LINK_ID:
			mCurrentTranslations = null;
			break;
		case MENU_ITEMS:
			mCurrentMenuItems = null;
			break;
		case MENU_ITEM:
			mCurrentMenuItem = null;
			break;
		case ONBOARDING_SCREEN:
			mCurrentOnboardingScreen = null;
			break;
		case ONBOARDING_SCREEN_IMAGE:
			mCurrentOnboardingScreenImage = null;
			break;
		case NAME:
			if (mCurrentChange != null) {
				// A change's name is stored under the lang read at the name start; otherwise the
				// text names the open audio source.
				mCurrentChange.setName(mCurrentLangCode, elementValue);
			} else if (mCurrentAudioSource != null) {
				mCurrentAudioSource.setName(elementValue);
			}
			break;
		case SECURITY:
			mInSecurityElement = false;
			break;
		case STYLE:
			mCurrentStyle = null;
			break;
		case TRANSLATION:
			if (mCurrentTranslation != null) {
				// The translation created at the start receives the text and is cleared so later
				// text cannot overwrite it.
				mCurrentTranslation.setText(elementValue);
				mCurrentTranslation = null;
			}
			break;
		case TRANSLATION_MAPPING:
			mCurrentMapping = null;
			break;
		case TITLE:
			// Only the innermost of video, document or feed receives the text, and
			// mCurrentTranslations is cleared in every case.
			if (mCurrentVideo != null) {
				mCurrentVideo.setTitle(elementValue);
			} else if (mCurrentDocument != null) {
				mCurrentDocument.setTitle(elementValue);
			} else if (mCurrentFeed != null) {
				mCurrentFeed.setTitle(elementValue);
			}
			mCurrentTranslations = null;
			break;
		case USER_DETAIL:
			mCurrentUserDetail = null;
			break;
		case VIDEO:
			mCurrentVideo = null;
			break;
		case THUMBNAIL:
			if (mCurrentVideo != null) {
				mCurrentVideo.setThumbnailFilename(elementValue);
			}
			break;
		case WRITING_SYSTEM:
			mCurrentLang = null;
			break;
		case IPA_CONTAINER_AUDIO:
			// Any text other than "true", ignoring case, gives false.
			mApp.setContainerUsesAudio(Boolean.parseBoolean(elementValue));
			break;
		case IPA_APP_TYPE:
			{
				AppContainerType appContainerType = AppContainerType.fromString(elementValue);
				mApp.setAppContainerType(appContainerType);
			}
			break;
		case IPA_CONTAINER_URL:
			mApp.setAppContainerUrl(elementValue);
			break;
		case IPA_ASSET_FILENAME:
			mApp.setAssetFilename(elementValue);
			break;
		case IPA_BUNDLE_ID:
			mApp.setBundleId(elementValue);
			break;
		case DISPLAY_NAME:
			// The font takes priority, and a user detail's display name sets its title.
			if (mCurrentFont != null) {
				mCurrentFont.setDisplayName(elementValue);
			} else if (mCurrentUserDetail != null) {
				mCurrentUserDetail.setTitle(elementValue);
			}
			break;
		case KEY:
			{
				// Key text goes to the open audio source first, then to the security settings when
				// the parent is security, otherwise it is appended to the app's key list.
				if (mCurrentAudioSource != null) {
					mCurrentAudioSource.setDbtKey(elementValue);
				} else if (getParentTag().equals("security")) {
					getConfig().getSecurity().setKeyEncrypted(elementValue);
				} else {
					mApp.getKeys().add(elementValue);
				}
			}
			break;
		case PWA_APP_STORE_LINK:
			mApp.getPwaSettings().setAppStoreLink(elementValue);
			break;
		case PWA_DESCRIPTION:
			mApp.getPwaSettings().setDescription(elementValue);
			break;
		case PWA_PLAY_LINK:
			mApp.getPwaSettings().setPlayLink(elementValue);
			break;
		case PWA_SUB_DIRECTORY:
			mApp.getPwaSettings().setSubDirectory(elementValue);
			break;
		case URL:
			// An open feed takes the url first; otherwise only a url under publishing is used.
			if (mCurrentFeed != null) {
			    mCurrentFeed.setFeedUrl(elementValue);
			} else if (getParentTag().equals("publishing")) {
				mApp.getPublishing().setUrl(elementValue);
			}
			break;
		default:
			// Tags without a named case are matched here by raw name, and the first matching
			// branch wins, so the order of the checks decides where a tag goes.
			if (currentTag.equals("app-name") && (mCurrentTranslation != null)) {
				mCurrentTranslation.setText(elementValue);
			} else if (currentTag.equals("api-key")) {
				mApp.getAppConfig().getFirebaseConfig().setWebApiKey(elementValue);
			} else if (currentTag.equals("database-filename")) {
				mApp.setDatabaseFilename(elementValue);
			} else if (currentTag.equals("pin") && getParentTag().equals("security")) {
				// The pin is stored only when the parent tag is security.
				getConfig().getSecurity().setPinEncrypted(elementValue);
			} else if (currentTag.equals("find")) {
				if (getParentTag().equals("change") && (mCurrentChange != null)) {
					// Only a find inside an open change is stored; escaped angle brackets become
					// literal ones, so "a &lt;b&gt;" becomes "a <b>".
					String s = elementValue;
					// Replace escaped '<' and '>' with a literal '<' or '>'.
					s = s.replaceAll("&lt;", "<");
					// replaceAll treats its arguments as regular expressions, and these two
					// contain no special characters.
					s = s.replaceAll("&gt;", ">");
	            	mCurrentChange.setFind(s);
				}
			} else if (currentTag.equals("font-name")) {
				if (mCurrentFont != null) {
					mCurrentFont.setName(elementValue);
				}
			} else if (tag.equals("font-family")) {
				if (mCurrentLang != null) {
					mCurrentLang.setFontFamily(elementValue);
				}
			} else if (tag.equals("form")) {
				if (mCurrentLang != null) {
					// The form text is stored under the lang read at its start, as a display name
					// or as an abbreviation depending on the parent tag.
					if (getParentTag().equalsIgnoreCase("display-names")) {
						mCurrentLang.getNames().addOrModify(mCurrentLangCode, elementValue);
					} else if (getParentTag().equalsIgnoreCase("abbrev")) {
						mCurrentLang.getAbbrevNames().addOrModify(mCurrentLangCode, elementValue);
					}
				}
			} else if (currentTag.equals("replace")) {
				if (getParentTag().equals("change") && (mCurrentChange != null)) {
					// Handled the same way as find: only inside an open change, with escaped angle
					// brackets restored.
					String s = elementValue;
					// Replace escaped '<' and '>' with a literal '<' or '>'.
					s = s.replaceAll("&lt;", "<");
					s = s.replaceAll("&gt;", ">");
	            	mCurrentChange.setReplace(s);
				}
			} else if (currentTag.equals("online-url") && mCurrentVideo != null) {
				// Online URLs outside a video fall through to the later checks.
				mCurrentVideo.setOnlineVideoUrl(elementValue);
			} else if (currentTag.equals("package")) {
				mApp.setPackageName(elementValue);
			} else if (currentTag.equals("project-name")) {
				mApp.setProjectName(elementValue);
			} else if (currentTag.equals("project-description")) {
				mApp.setProjectDescription(elementValue);
			} else if (currentTag.equals("project-group")) {
				mApp.setProjectGroup(elementValue);
			} else if (getParentTag().equals("publishing")) {
				Publishing publishing = mApp.getPublishing();
				if (tag.equals("project-url")) {
					publishing.setProjectUrl(elementValue);
				} else if (currentTag.equals("url")) {
					publishing.setUrl(elementValue);
				}
			} else if (getParentTag().equals("signing")) {
				Signing signing = mApp.getSigning();
				// Keystore and alias passwords are stored through the encrypted setters, as given
				// in the text.
				if (currentTag.equals("keystore")) {
					signing.setKeystoreFilename(elementValue);
				} else if (currentTag.equals("keystore-password")) {
					signing.setKeystorePasswordEncrypted(elementValue);
				} else if (currentTag.equals("alias")) {
					signing.setAlias(elementValue);
				} else if (currentTag.equals("alias-password")) {
					signing.setAliasPasswordEncrypted(elementValue);
				}
			} else if (getParentTag().equals("resigning")) {
				Resigning resigning = mApp.getResigning();
				if (currentTag.equals("signing-identity")) {
					resigning.setSigningIdentity(elementValue);
				} else if (currentTag.equals("provisioning-profile")) {
					resigning.setProvisioningProfile(elementValue);
				} else if (currentTag.equals("ext-provisioning-profile")) {
					resigning.setExtensionAppProvisioningProfile(elementValue);
				}
			} else if (getParentTag().equals("device") && (mCurrentDevice != null)) {
				if (currentTag.equals("device-name")) {
					mCurrentDevice.setName(elementValue);
				} else if (currentTag.equals("device-id")) {
					mCurrentDevice.setUserId(elementValue);
				} else if (currentTag.equals("imei")) {
					mCurrentDevice.setImeiCode(elementValue);
				} else if (currentTag.equals("serial")) {
					mCurrentDevice.setSerialNumber(elementValue);
				} else if (currentTag.equals("android-id")) {
					mCurrentDevice.setAndroidId(elementValue);
				}
			} else if ((getParentTag() != null) && (getParentTag().equals("audio-source"))
					&& (mCurrentAudioSource != null)) {
				if (currentTag.equals("name")) {
					mCurrentAudioSource.setName(elementValue);
				} else if (currentTag.equals("folder")) {
					mCurrentAudioSource.setFolderName(elementValue);
				} else if (currentTag.equals("address")) {
					mCurrentAudioSource.setHttpAddress(elementValue);
				} else if (currentTag.equals("dam-id")) {
					mCurrentAudioSource.setDamId(elementValue);
				}
			}
			break;
		}
    }

	/**
	 * The parent tag chooses the owner of the filename text, in the order listed; an open image
	 * catches any filename not claimed by an earlier branch.
	 */
	protected void endFilename(String elementValue) {
		String parentTag = getParentTag();
		if (parentTag.equals("font")) {
			if (mCurrentFont != null) {
				mCurrentFont.setFilename(elementValue);
				// Pairs the filename with the format that startFilename kept for this font.
				mCurrentFont.setFormat(mFormat);
			}
		} else if (parentTag.equals("about")) {
			mApp.getAbout().setFilename(elementValue);
		} else if (parentTag.equals("border-image") && (mCurrentBorderImage != null)) {
			mCurrentBorderImage.setFilename(elementValue);
		} else if (parentTag.equals("document")) {
			// Uses the flag read at the filename start.
			mCurrentDocument.setFilename(elementValue, mFilenameObfuscated);
		} else if (parentTag.equals("expiry")) {
			getConfig().getExpiry().setFilename(elementValue);
		} else if (parentTag.equals("keyboard") && (mCurrentKeyboard != null)) {
			mCurrentKeyboard.setPackageFilename(elementValue);
			// A keyboard package whose name ends in .js is also recorded as the keyboard's script
			// file.
			if (StringUtils.hasFilenameExt(elementValue, "js")) {
				mCurrentKeyboard.setJsFilename(elementValue);
			}
		} else if (mCurrentImage != null) {
			// The image path is normalised first, the same as image text in the end handler.
			mCurrentImage.setFilename(StringUtils.normalizePath(elementValue));
		} else if (parentTag.equals("lexical-model") && (mCurrentLexicalModel != null)) {
			mCurrentLexicalModel.setPackageFilename(elementValue);
		} else if (parentTag.equals("video") && (mCurrentVideo != null)) {
			mCurrentVideo.setVideoFilename(elementValue);
		}
	}
	
	@Override
	public void endDocument() {
		super.endDocument();
		
		AppDefinition app = getAppDefinition();

		// Based on features that must be included in the project, set the min. SDK that makes sense.
		AndroidMinSDK requiredMinSdk = app.getRequiredMinSdkVersion();
		// Only raises the minimum: a document min of 19 with a required 21 becomes 21, while a min
		// of 24 stays 24.
		if (app.getMinSdkVersion() < requiredMinSdk.getApi()) {
			app.setMinSdkVersion(requiredMinSdk.getApi());
        }

        // FCBH_DIGEST provider parameters are filled only when the program is not App Builder, and
        // each provider fills them only once.
        if (!mApp.isAppBuilder()) {
            Analytics analytics = getConfig().getAnalytics();
            for (AnalyticsProvider provider : analytics.getProviders()) {
                if (provider.getType() == AnalyticsProviderType.FCBH_DIGEST) {
                    provider.initParametersForFcbhIfNotAlready();
                }
            }
        }
		
		// The migrations run after all elements are read, because they look up mappings, security
		// settings and colors across the whole document.
		processInterfaceTranslations();
		processOldSecurityConfig();

		processOldColors();
	}

	protected void processInterfaceTranslations() {
		// Make sure we have a custom interface definition if one of the translations is using "custom".
    	AppConfig config = mApp.getAppConfig();
		// A custom interface language is added only if some mapping has custom translations and it
		// is not already listed.
		boolean usingCustom = config.getTranslationMappings().hasTranslationsForLanguage("custom");
		if (usingCustom) {
			if (!getConfig().getInterfaceLanguages().hasWritingSystem("custom")) {
				getConfig().addInterfaceLanguage("custom");
			}
		}

		TranslationMappings mappings = config.getTranslationMappings();
		// These mappings are dropped from every loaded configuration.
		mappings.removeMapping("Language_hin");
		mappings.removeMapping("Looking_For_File_On_Device");

		// If an old value of an account message is there, replace it with the new value.
		processOldInterfaceTranslation(mappings, "Account_Message_Sign_In_Error", "en", "internet",
				"Sorry, we were unable to sign you in.");
		processOldInterfaceTranslation(mappings, "Account_Message_Sign_In_Error", "fr", "Internet",
				"Désolé, nous n'avons pas pu vous connecter.");
		processOldInterfaceTranslation(mappings, "Account_Message_Sign_Up_Error", "en", "internet",
				"Sorry, we were unable to sign you up.");
		processOldInterfaceTranslation(mappings, "Account_Message_Sign_Up_Error", "fr", "Internet",
				"Désolé, nous n'avons pas pu vous inscrire.");
		processOldInterfaceTranslation(mappings, "Account_Message_Change_Profile_Error", "en", "internet",
				"Sorry, we were unable to change your profile.");
		processOldInterfaceTranslation(mappings, "Account_Message_Change_Profile_Error", "fr", "Internet",
				"Désolé, nous n'avons pas pu modifier votre profil.");
		processOldInterfaceTranslation(mappings, "Account_Message_Delete_Account_Error", "en", "internet",
				"Sorry, we were unable to delete your account.");
		processOldInterfaceTranslation(mappings, "Account_Message_Delete_Account_Error", "fr", "Internet",
				"Désolé, nous n'avons pas pu supprimer votre compte.");
	}

	private void processOldInterfaceTranslation(TranslationMappings mappings, String stringId, String lang,
												String search, String replace) {
		// A translation is replaced only when it exists for that language and contains the search
		// text; otherwise it is left as loaded.
		String translation = mappings.getTranslatedString(stringId, lang);
		if ((translation != null) && translation.contains(search)) {
			mappings.addOrModifyTranslation(lang, stringId, replace);
		}
	}

	/**
	 * Converts old color names in place: the values move to their new names, references in colors
	 * and styles are redirected, and the old entries are removed.
	 */
	private void processOldColors() {
		ColorDefs colorDefs = mApp.getAppConfig().getColorDefs();
		Styles styles = mApp.getAppConfig().getStyles();

		// Convert old "ActionBarTopColor" to "PrimaryColor"
		ColorDef actionBarTopColor = colorDefs.getFromName("ActionBarTopColor");
		if (actionBarTopColor != null) {
			ColorDef primaryColor = colorDefs.getFromName("PrimaryColor");
			if (primaryColor != null) {
				// PrimaryColor takes over every theme mapping that ActionBarTopColor had.
				primaryColor.copyColorMappings(actionBarTopColor);
			}
			ColorDef actionBarColor = colorDefs.getFromName("ActionBarColor");
			if (actionBarColor != null) {
				for (ColorMapping mapping : actionBarColor.getColorMappings()) {
					// Each ActionBarColor mapping becomes a reference to PrimaryColor.
					mapping.setColorString("PrimaryColor");
				}
			}
			// Go through all styles and replace "ActionBarTopColor" with "PrimaryColor"
			for (Style style : styles) {
				for (StyleDeclaration decl : style.getDeclarations()) {
					// Only declarations whose whole value equals the old name are changed.
					if (decl.getValue().equals("ActionBarTopColor")) {
						// Replace with the new color name
						decl.setValue("PrimaryColor");
					}
				}
			}
			// Removed after all references have moved, so nothing still points at it.
			colorDefs.remove(actionBarTopColor);
		}

		// Remove old "ActionBarBottomColor" color
		ColorDef actionBarBottomColor = colorDefs.getFromName("ActionBarBottomColor");
		if (actionBarBottomColor != null) {
			colorDefs.remove(actionBarBottomColor);
		}

		// Convert old "StatusBarColor" to "PrimaryDarkColor"
		ColorDef statusBarColor = colorDefs.getFromName("StatusBarColor");
		if (statusBarColor != null) {
			ColorDef primaryDarkColor = colorDefs.getFromName("PrimaryDarkColor");
			if (primaryDarkColor != null) {
				// The mappings are copied only when the default theme value starts with "#",
				// meaning it is a literal color and not another color's name.
				String colorStr = statusBarColor.getColorString(ColorTheme.DEFAULT_COLOR_THEME);
				if (colorStr.startsWith("#")) {
					primaryDarkColor.copyColorMappings(statusBarColor);
				}
			}
			// StatusBarColor is kept, with each mapping redirected to PrimaryDarkColor.
			for (ColorMapping mapping : statusBarColor.getColorMappings()) {
				mapping.setColorString("PrimaryDarkColor");
			}
		}

		// Convert old "AudioBarTopColor" to "AudioBarColor"
		ColorDef audioBarTopColor = colorDefs.getFromName("AudioBarTopColor");
		if (audioBarTopColor != null) {
			ColorDef audioBarColor = colorDefs.getFromName("AudioBarColor");
			if (audioBarColor != null) {
				// AudioBarColor takes over AudioBarTopColor's mappings before the old definition
				// is removed.
				audioBarColor.copyColorMappings(audioBarTopColor);
			}
			colorDefs.remove(audioBarTopColor);
		}

		// Remove old "AudioBarBottomColor" color
		ColorDef audioBarBottomColor = colorDefs.getFromName("AudioBarBottomColor");
		if (audioBarBottomColor != null) {
			colorDefs.remove(audioBarBottomColor);
		}

	}

	/**
	 * Renames the old security message ids and fills in a users database path for modes that need
	 * one.
	 */
	private void processOldSecurityConfig() {
		// Convert references to old messages to the new message ids.
    	Security security = getConfig().getSecurity();
		TranslationMappings messages = security.getMessages();
		TranslationMapping mapping = null;
		// Renaming keeps the mapping's translations under the new id.
		mapping = messages.getMapping("Access_Generate_Title");
		if (mapping != null) {
			mapping.setId("Access_Add_User_Title");
		}
		mapping = messages.getMapping("Access_Generate_Info");
		if (mapping != null) {
			mapping.setId("Access_Add_User_Message_Top");
		}

		// For register and code-required modes, if the users-database-path feature has not
		// been specified, set it to the top-level path.
		if ((security.getMode() == SecurityMode.REGISTER) || (security.getMode() == SecurityMode.CODE_REQUIRED)) {
	    	if (!security.getFeatures().featureExists("users-database-path")) {
				security.getFeatures().setValue("users-database-path",
						SecurityDatabasePath.TOP_LEVEL.getText());
	    	}
		}
	}

	/**
	 * Returns the same object that setAppDefinition stored, after it has been filled by parsing.
	 */
	public AppDefinition getAppDefinition() {
		return mApp;
	}

	/**
	 * Must be called before parsing; the handlers write straight into this object.
	 */
	public void setAppDefinition(AppDefinition app) {
		mApp = app;
	}

	public String getAndroidVersion() {
		return mAndroidVersion;
	}

	/**
	 * Must be set before parsing for fromVersion and toVersion limits on style declarations to
	 * take effect.
	 */
	public void setAndroidVersion(String version) {
		mAndroidVersion = version;
	}

	/**
	 * Lets subclasses see the enclosing features type, which is "" outside a features element.
	 */
	protected String getFeaturesType() {
		return mFeaturesType;
	}

	protected Metadata getCurrentMetadata() {
		// Returns null here, which makes meta elements skip their content.
		return null;
	}

	/**
	 * Null until startDocument has run.
	 */
	protected List<String> getFeatureNamesProcessed() {
		return mFeatureNamesProcessed;
	}
}
