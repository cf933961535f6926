package org.renvaren.app.lib.common.writer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.config.AudioClips;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.BorderImage;
import org.renvaren.app.lib.common.config.BorderImages;
import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Device;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageResizingType;
import org.renvaren.app.lib.common.config.ImageZoomType;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.MetadataItem;
import org.renvaren.app.lib.common.config.Publishing;
import org.renvaren.app.lib.common.config.PublishingMode;
import org.renvaren.app.lib.common.config.PwaSettings;
import org.renvaren.app.lib.common.config.Resigning;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.Values;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.color.ColorThemes;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormat;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontHandling;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleDeclaration;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreenImage;
import org.renvaren.app.lib.common.parser.ConfigTag;
import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.Placements;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.writingsystem.SortMethod;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;

public abstract class ConfigWriter extends XmlWriter {
    public static final int FOR_APP_BUILDER = 0;
    public static final int FOR_APP = 1;

    private final ConfigWriterCallback mCallback;
    private boolean mObfuscated = false;
    private boolean mIsForApp = false;
    private boolean mIsForPWA = false;
    private String mProgramVersion;
    private List<String> mKeys;
    private final AppDefinition mApp;

    public ConfigWriter(AppDefinition app, String programVersion, ConfigWriterCallback callback) {
        mApp = app;
        mCallback = callback;
        mProgramVersion = programVersion;
    }

    protected boolean isForPWA() {
        return mIsForPWA;
    }

    public void setIsForPWA(boolean isForPWA) {
        mIsForPWA = isForPWA;
    }

    protected AppDefinition getAppDefinition() {
        return mApp;
    }
    protected AppConfig getAppConfig() {
        return mApp.getAppConfig();
    }

    public String getConfigXml(boolean obfuscated, int mode) {
        AppConfig config = getAppConfig();
        setObfuscated(obfuscated);
        mIsForApp = (mode == FOR_APP);
        setFormatted(isForAppBuilder());
        setMultiLine(isForAppBuilder());

        clear();
        addXmlDeclaration();
        String versionStr = "";
        if (StringUtils.isNotBlank(getProgramVersion())) {
            versionStr = " program-version=\"" + getProgramVersion() + "\"";
            mApp.setProgramVersion(getProgramVersion());
        }
        addLine("<app-definition type=\"" + getAppConfig().getProgram().getProgramAbbrev() + "\"" + versionStr + ">");

        if (isForAppBuilder()) {
            addLine(1, "<project-name>" + encodeForXml(mApp.getProjectName()) + "</project-name>");
            addLine(1, "<project-description>" + encodeForXml(mApp.getProjectDescription()) + "</project-description>");
            if (mApp.hasProjectGroup()) {
                addLine(1, "<project-group>" + encodeForXml(mApp.getProjectGroup()) + "</project-group>");
            }
            addBlankLine();
        }
        for (Translation tr: mApp.getAppNames()) {
            addLine(1, "<app-name lang=\"" + tr.getLanguage() + "\">" +
                    encodeForXml(tr.getText()) + "</app-name>");
        }
        writeAndroidApkConfig();
        writeIosIpaConfig();

        writePwaSettings();

        if (!mApp.isDataCompressed()) {
            addLine(1, "<compression enabled=\"" + booleanToString(mApp.isDataCompressed()) + "\"/>");
        }

        if (mIsForApp && mApp.hasDatabaseFilename()) {
            addLine(1, "<database-filename>" + encodeForXml(mApp.getDatabaseFilename()) + "</database-filename>");
        }

        writeAppSpecificConfigSection1();
        if (isForAppBuilder()) {
            writeSigning();
            writePublishing();
        }
        writeAbout();
        writeAnalytics();
        writeAudioSettings();
        writeAudioSources();
        writeAudioClips();
        writeVideos();
        writeDocuments();
        writeFeeds();
        writeDeepLinking();
        writeExpiry();

        addBlankLine();
        writeFeatures(1, config.getFeatures(), getDefaultFeatures(), "main");
        writeChanges(1, config.getChanges(), "main");
        writeFirebaseConfig();
        writeFonts();
        writeKeyboards();
        writeColorScheme(config.getColorScheme());
        writeColorThemes(config.getColorThemes());
        writeColors(config.getColorDefs());
        writeStyles();
        writeTraits(1, config.getTraits());
        writeAppSpecificConfigSection2();
        writeMenuItems(config.getMenuItems(), "drawer");
        writeMenuItems(config.getBottomNavigationItems(), "bottom");
        writeOnboarding(1);
        writeSecurity();

        writeInterfaceLanguages();
        writeTranslationMappings();
        if (isForAppBuilder()) {
            writeImageCollections();
        }
        else {
            writeImageCollectionsForApp();
        }
        writeAdaptiveIcon();
        writeKeys();

        addLine("</app-definition>");

        return getXmlAsString();
    }

    public String getOnboardingConfigXml(boolean obfuscated) {
        AppConfig config = getAppConfig();
        setObfuscated(obfuscated);
        setFormatted(false);
        setMultiLine(false);

        clear();
        addXmlDeclaration();
        addLine(0, "<onboarding-config>");

        writeOnboarding(1);
        writeColorScheme(config.getColorScheme());
        writeColorThemes(config.getColorThemes());
        writeColors(config.getColorDefs(), "Onboarding");
        writeFonts();
        writeStyles();
        writeInterfaceLanguages();
        TranslationMappings mappings = new TranslationMappings();
        for (TranslationMapping mapping: getAppConfig().getTranslationMappings()) {
            if (mapping.getId().startsWith("Onboarding_")) {
                mappings.add(mapping);
            }
        }
        writeTranslationMappings(1, mappings);

        addLine(0, "</onboarding-config>");

        return getXmlAsString();
    }

    protected Features getDefaultFeatures() { return null; }

    private void writeAndroidApkConfig() {
        addLine(1, "<apk-filename append-version=\"" +
                booleanToString(mApp.isVersionNameAppendedToApkFilename()) + "\">" + mApp.getApkFilename() +
                "</apk-filename>");
        addLine(1, "<package>" + mApp.getPackageName() + "</package>");
        addLine(1, "<version code=\"" + mApp.getVersionCode() + "\" name=\"" + mApp.getVersionName() + "\"/>");
        addLine(1, "<multiple-apks value=\"" + booleanToString(mApp.isCreateMultipleApks()) + "\"/>");
        addLine(1, "<android-sdk min=\"" + mApp.getMinSdkVersion() + "\"/>");
        addLine(1, "<install-location value=\"" + mApp.getInstallLocation().getText() + "\"/>");
        addLine(1, "<android-developer-identifier value=\"" + encodeForXml(
                mApp.getAndroidDeveloperIdentifier()) + "\" />");
    }

    private void writeIosIpaConfig() {
        addBlankLineIfNotAlready();
        addLine(1,
                "<ipa-filename append-version=\"" + booleanToString(mApp.isVersionNameAppendedToIpaFilename()) + "\">" +
                        mApp.getIpaFilename() + "</ipa-filename>");
        addLine(1, "<ipa-version build=\"" + mApp.getIpaBuildNumber() + "\" name=\"" + mApp.getIpaVersionName() + "\"/>");
        if (mApp.hasAssetFilename()) {
            addLine(1, "<ipa-asset-filename>" + mApp.getAssetFilename() + "</ipa-asset-filename>");
        }
        if (mApp.hasAppContainerUrl()) {
            addLine(1, "<ipa-container-url>" + mApp.getAppContainerUrl() + "</ipa-container-url>");
        }
        addLine(1, "<ipa-app-type>" + mApp.getAppContainerType().getText() + "</ipa-app-type>");
        addLine(1, "<ipa-container-audio>" + booleanToString(mApp.getContainerUsesAudio()) + "</ipa-container-audio>");
        if (mApp.hasBundleId()) {
            addLine(1, "<ipa-bundle-id>" + mApp.getBundleId() + "</ipa-bundle-id>");
        }
    }

    private void writePwaSettings() {
        PwaSettings pwaSettings = mApp.getPwaSettings();
        if (!pwaSettings.isEmpty()) {
            addBlankLineIfNotAlready();
            if (pwaSettings.hasManifest()) {
                addLine(1, "<pwa-manifest name=\"" + encodeForXml(pwaSettings.getName()) + "\" short-name=\"" +
                        encodeForXml(pwaSettings.getShortName()) + "\">");
                if (pwaSettings.hasDescription()) {
                    addLine(2, "<pwa-description>" + encodeForXml(pwaSettings.getDescription()) + "</pwa-description>");
                }
                addLine(2, "<pwa-text lang=\"" + encodeForXml(pwaSettings.getLanguageCode()) + "\" direction=\"" +
                        pwaSettings.getTextDirection().getText() + "\"/>");
                if (StringUtils.isNotBlank(pwaSettings.getAppStoreLink())) {
                    addLine(2, "<pwa-app-store-link>" + encodeForXml(pwaSettings.getAppStoreLink()) + "</pwa-app-store-link>");
                }
                if (StringUtils.isNotBlank(pwaSettings.getPlayLink())) {
                    addLine(2, "<pwa-play-link>" + encodeForXml(pwaSettings.getPlayLink()) + "</pwa-play-link>");
                }
                addLine(1, "</pwa-manifest>");
            }
            if (!pwaSettings.isUseDefaultRepository()) {
                addLine(1,"<pwa-repository url=\"" + encodeForXml(pwaSettings.getRepositoryUrl()) + "\" branch=\"" +
                        encodeForXml(pwaSettings.getRepositoryBranch()) + "\"/>");
            }
            if (StringUtils.isNotBlank(pwaSettings.getSubDirectory())) {
                addLine(1, "<pwa-sub-directory>" + encodeForXml(pwaSettings.getSubDirectory()) + "</pwa-sub-directory>");
            }
        }
    }

    protected void writeImageCollectionsForApp() {
    }

    public String getProgramVersion() {
        return mProgramVersion;
    }

    public void setProgramVersion(String version) {
        mProgramVersion = version;
    }

    protected boolean isObfuscated() {
        return mObfuscated;
    }
    protected void setObfuscated(boolean obfuscated) {
        mObfuscated = obfuscated;
    }

    protected void writeAppSpecificConfigSection1() { }
    protected void writeAppSpecificConfigSection2() { }

    private void writeAbout() {
        About about = mApp.getAbout();
        addBlankLine();
        addLine(1,"<about enabled=\"" + booleanToString(about.isEnabled()) + "\">");
        addLine(2, "<filename>" + about.getFilename(mObfuscated) + "</filename>");
        addLine(1, "</about>");
    }

    private void writeAnalytics() {
        Analytics analytics = getAppConfig().getAnalytics();
        if (analytics.hasProviders()) {
            addBlankLine();
            addLine(1, "<analytics enabled=\"" + booleanToString(analytics.isEnabled()) + "\">");
            for (AnalyticsProvider ap : analytics.getProviders()) {
                addLine(2, "<analytics-provider id=\"" + ap.getId() + "\" name=\"" + ap.getName() + "\" type=\"" +
                        ap.getType().getText() + "\">");
                Map<String, String> parameters = ap.getParameters();
                for (Map.Entry<String, String> entry: parameters.entrySet()) {
                    String key = StringUtils.isNotBlank(entry.getKey()) ? entry.getKey() : "";
                    String value = StringUtils.isNotBlank(entry.getValue()) ? entry.getValue() : "";
                    addLine(3, "<analytics-parameter name=\"" + key + "\" value=\"" + value + "\"/>");
                }
                addLine(2, "</analytics-provider>");
            }
            addLine(1, "</analytics>");
        }
    }

    protected void writeAudioClips() {
        if (getAppDefinition().hasAudioClip()) {
            writeAudioClips(1, getAppDefinition().getAudioClips());
        }
    }

    protected void writeAudioClips(int indentLevel, AudioClips audioClips) {
        if (audioClips != null && !audioClips.isEmpty()) {
            addBlankLine();
            addLine(indentLevel, "<audio-files>");
            for (AudioFileInfo audioInfo : audioClips) {
                if (audioInfo.hasFilename()) {
                    addLine(indentLevel + 1, "<audio>");
                    writeAudioFileInfo(indentLevel + 2, audioInfo, "filename");
                    addLine(indentLevel + 1, "</audio>");
                }
            }
            addLine(indentLevel, "</audio-files>");
        }
    }

    private void writeAudioSettings() {
        getAppConfig().getAudioSettings();
    }

    protected void writeAudioSources() {
        AudioSources as = getAppConfig().getAudioSources();
        if (!as.isEmpty()) {
            addBlankLine();
            addLine(1, "<audio-sources>");
            for (AudioSource as2 : as) {
                writeAudioSource(2, as2);
            }
            addLine(1, "</audio-sources>");
        }
    }

    protected void writeAudioSource(int indentLevel, AudioSource audioSource) {
        String defaultStr = (audioSource.isDefault()) ? " default=\"true\"" : "";
        addLine(indentLevel, "<audio-source id=\"" + audioSource.getId() + "\" type=\"" +
                audioSource.getType().getText() + "\"" + defaultStr + ">");
        String name = audioSource.getName().trim();
        if (StringUtils.isNotBlank(name)) {
            addLine(indentLevel + 1, "<name>" + encodeForXml(name) + "</name>");
        }
        Set<MediaAccessMethod> methods = audioSource.getAccessMethods();
        if (!methods.isEmpty()) {
            String methodStr = "";
            for (MediaAccessMethod method : methods) {
                if (StringUtils.isNotBlank(methodStr)) {
                    methodStr += "|";
                }
                methodStr += method.getText();
            }
            addLine(indentLevel + 1, "<access-methods value=\"" + methodStr + "\" />");
        }
        String folder = audioSource.getFolderName().trim();
        if (StringUtils.isNotBlank(folder)) {
            addLine(indentLevel + 1, "<folder>" + folder + "</folder>");
        }
        String address = audioSource.getHttpAddress().trim();
        if (StringUtils.isNotBlank(address)) {
            addLine(indentLevel + 1, "<address>" + encodeUrlForXml(address) + "</address>");
        }
        String key = audioSource.getDbtKey().trim();
        if (StringUtils.isNotBlank(key)) {
            addLine(indentLevel + 1, "<key>" + key + "</key>");
        }
        String damId = audioSource.getDamId().trim();
        if (StringUtils.isNotBlank(damId)) {
            addLine(indentLevel + 1, "<dam-id>" + damId + "</dam-id>");
        }

        addLine(indentLevel, "</audio-source>");
    }

    protected void writeAudioFileInfo(int indentLevel, AudioFileInfo afi, String tagName) {
        boolean includeObfFilename = isAudioFilenameObfuscated(afi);
        String audioFilename = afi.getFilename();
        if (StringUtils.isBlank(audioFilename)) {
            audioFilename = "";
        }
        if (isForApp()) {
            audioFilename = StringUtils.filenameWithoutPath(audioFilename);
        }

        if (StringUtils.isNotBlank(audioFilename)) {
            String idAttr = "";
            if (afi.hasId()) {
                idAttr = " id=\"" + afi.getId() + "\"";
            }
            String audioSourceAttr = "";
            if (afi.hasAudioSourceId()) {
                audioSourceAttr = " src=\"" + afi.getAudioSourceId() + "\"";
            }
            String lenAttr = "";
            if (afi.getDuration() > 0) {
                lenAttr = " len=\"" + afi.getDuration() + "\"";
            }
            String sizeAttr = "";
            if (afi.hasAudioFileSize()) {
                sizeAttr = " size=\"" + afi.getAudioFileSize() + "\"";
            }
            String volumeAttr = "";
            if (afi.getVolume() < 100) {
                volumeAttr = " volume=\"" + afi.getVolume() + "\"";
            }
            String obfAttr = "";
            if (includeObfFilename && afi.hasObfuscatedFilename()) {
                obfAttr = " obf=\"" + afi.getObfuscatedFilename() + "\"";
            }
            String openTag = "<" + tagName + idAttr + audioSourceAttr + lenAttr + sizeAttr + volumeAttr + obfAttr + ">";
            addLine(indentLevel, openTag + encodeForXml(audioFilename) + closeTag(tagName));
        }
    }

    protected String openTag(String tagName) {
        return "<" + tagName + ">";
    }

    protected String closeTag(String tagName) {
        return "</" + tagName + ">";
    }

    protected boolean isAudioFilenameObfuscated(AudioFileInfo afInfo) {
        boolean result = false;
        AudioSource audioSource = getAppDefinition().getAudioSource(afInfo);
        if (audioSource != null && isObfuscated() && audioSource.getType() == AudioSourceType.ASSETS) {
            result = true;
        }
        return result;
    }

    protected boolean isVideoFilenameObfuscated(Video video) {
        boolean result = false;
        AudioSource audioSource = getAppConfig().getAudioSources().getFromId(video.getSourceId());
        if (audioSource != null && isObfuscated() && audioSource.getType() == AudioSourceType.ASSETS) {
            result = true;
        }
        return result;
    }

    private void writeAdaptiveIcon() {
        AdaptiveIcon ai = getAppConfig().getAdaptiveIcon();
        if (ai.isDefined() && isForAppBuilder()) {
            addBlankLine();
            addLine(1, "<adaptive-icon>");
            String insetAttr = (ai.hasForegroundInset()) ?
                    " inset=\"" + StringUtils.formatDouble(ai.getForegroundInset(), 2) + "%\"" : "";
            addLine(2, "<foreground" + insetAttr + ">");
            if (ai.hasForegroundImage()) {
                writeImage(3, ai.getForegroundImage());
            }
            addLine(2, "</foreground>");
            addLine(2, "<background>");
            if (ai.hasBackgroundImage()) {
                writeImage(3, ai.getBackgroundImage());
            }
            if (ai.hasBackgroundColor()) {
                addLine(3, "<color value=\"" + encodeForXml(ai.getBackgroundColor()) + "\"/>");
            }
            addLine(2, "</background>");
            addLine(1, "</adaptive-icon>");
        }
    }

    protected void writeBorderImages() {
        if (isForApp() && getAppConfig().hasBorderImages()) {
            BorderImages borderImages = getAppConfig().getBorderImages();
            addBlankLine();
            addLine(1, "<border-images width=\"" + borderImages.getTotalWidth() + "\" height =\"" +
                    borderImages.getTotalHeight() + "\">");
            for (BorderImage image : borderImages) {
                String widthAttr = " width=\"" + image.getWidth() + "\"";
                String heightAttr = " height=\"" + image.getHeight() + "\"";
                addLine(2, "<border-image pos=\"" + image.getPosition().getText() + "\" orient=\"" +
                        image.getOrientation().getText() + "\"" + widthAttr + heightAttr + ">");
                addLine(3, "<filename>" + encodeForXml(image.getFilename(isObfuscated())) + "</filename>");
                addLine(2, "</border-image>");
            }
            addLine(1, "</border-images>");
        }
    }

    protected void writeChanges(int indentLevel, Changes changes, String type) {
        if (isForAppBuilder() && !changes.isEmpty() && !changes.isDefault()) {
            addBlankLine();
            addLine(indentLevel, "<changes type=\"" + type + "\">");
            for (Change change : changes) {
                String enabledStr = (change.isEnabled()) ? "" : " enabled=\"false\"";
                addLine(indentLevel + 1, "<change" + enabledStr + ">");
                if (change.hasName()) {
                    for (Translation translation : change.getNames()) {
                        String langAttr = (translation.isDefault()) ? "" : " lang=\"" + translation.getLanguage() + "\"";
                        addLine(indentLevel + 2, "<name" + langAttr + ">" + encodeForXml(translation.getText()) + "</name>");
                    }
                }
                String find = encodeForXml(change.getFind());
                String replace = encodeForXml(change.getReplace());
                addLine(indentLevel + 2, "<find>" + find + "</find>");
                addLine(indentLevel + 2, "<replace>" + replace + "</replace>");
                addLine(indentLevel + 1, "</change>");
            }
            addLine(indentLevel, "</changes>");
        }
    }

    private void writeDeepLinking() {
        DeepLinking dl = getAppConfig().getDeepLinking();
        if (isForAppBuilder() || dl.isEnabled()) {
            addBlankLine();
            addLine(1, "<deep-linking enabled=\"" + booleanToString(dl.isEnabled()) + "\">");
            for (UriFormat uriFormat : dl.getUriFormats()) {
                String typeAttr = " type=\"" + uriFormat.getType().getText() + "\"";
                String valAttr = " value=\"" + encodeForXml(uriFormat.getUri()) + "\"";
                addLine(2, "<uri" + typeAttr + valAttr + "/>");
            }
            if (dl.isUsingBranch() || dl.hasBranchKey()) {
                String enabledAttr = " enabled=\"" + booleanToString(dl.isUsingBranch()) + "\"";
                String keyAttr = "";
                if (dl.hasBranchKey()) {
                    keyAttr = " key=\"" + encodeForXml(dl.getBranchKey()) + "\"";
                }
                addLine(2, "<branch" + enabledAttr + keyAttr + "/>");
            }
            addLine(1, "</deep-linking>");
        }
    }

    private void writeExpiry() {
        Expiry expiry = getAppConfig().getExpiry();
        String stopAttr = (expiry.canExpire()) ?
                " stop-on-expiry=\"" + booleanToString(expiry.isStopOnExpiry()) + "\"" : "";
        addBlankLine();
        addLine(1, "<expiry type=\"" + expiry.getExpiryType().getText() + "\"" + stopAttr + ">");

        switch (expiry.getExpiryType()) {
            case TIME_LIMIT_DAYS:
                addLine(2, "<expiry-days value=\"" + expiry.getNumDays() + "\"/>");
                break;
            case EXPIRY_DATE:
                String expiryDate = expiry.getDateAsYYYYMMDDString();
                addLine(2, "<expiry-date value=\"" + expiryDate + "\"/>");
                break;
        }

        String filename = expiry.getFilename(mObfuscated);
        if (StringUtils.isNotBlank(filename)) {
            addLine(2, "<filename>" + filename + "</filename>");
        }
        addLine(1, "</expiry>");

    }

    private void writeFirebaseConfig() {
        FirebaseConfig fbConfig = getAppConfig().getFirebaseConfig();
        addBlankLine();
        addLine(1, "<firebase>");
        writeFeatures(2, fbConfig.getFeatures(), "firebase");
        if (fbConfig.hasWebApiKey()) {
            addLine(2, "<api-key>" + fbConfig.getWebApiKey() + "</api-key>");
        }
        addLine(1, "</firebase>");
    }

    private void writeFonts() {
        Fonts fonts = getAppConfig().getFonts();
        FontHandling fontHandling = fonts.getFontHandling();
        addBlankLine();
        addLine(1, "<fonts>");
        addLine(2, "<font-handling>");
        if (fontHandling.isGeckoViewUsed()) {
            addLine(3, "<viewer type=\"geckoview\"/>");
        }
        else {
            addLine(3, "<viewer type=\"default\"/>");
        }
        addLine(2, "</font-handling>");
        addBlankLine();
        for (Font font : getAppConfig().getFonts()) {
            addLine(2, "<font family=\"" + font.getFamily() + "\">");
            if (font.hasName()) {
                addLine(3, "<font-name>" + font.getName() + "</font-name>");
            }
            if (font.hasDisplayName()) {
                addLine(3, "<display-name>" + font.getDisplayName() + "</display-name>");
            }
            String format = "";
            String fileFormat = Font.getFormatFromFilename(font.getFilename());
            if (StringUtils.isNotBlank(fileFormat)) {
                format = " format=\"" + fileFormat + "\"";
            }
            String filename = font.getFilename(mObfuscated);
            if (StringUtils.isBlank(filename)) {
                filename = font.getFilename(false);
            }

            String filenameTag = getTag(ConfigTag.FILENAME);
            addLine(3, "<" + filenameTag + format + ">" + filename + closeTag(filenameTag));
            String sdTag = getTag(ConfigTag.STYLE_DECL);
            for (StyleDeclaration decl : font.getDeclarations()) {
                String value = encodeForXml(decl.getValue());
                addLine(3, "<" + sdTag + " property=\"" + decl.getProperty() + "\" value=\"" + value + "\"/>");
            }
            addLine(2, "</font>");
        }
        addLine(1, "</fonts>");
    }

    protected void writeFeatures(int indentLevel, Features features, String type) {
        writeFeatures(indentLevel, features, null, type);
    }
    protected void writeFeatures(int indentLevel, Features features, Features defaultFeatures, String type) {
        if (features != null && !features.isEmpty()) {
            final String featureTag = getTag(ConfigTag.FEATURE);
            List<String> featureLines = new ArrayList<>();
            for (Feature feature : features) {
                if (mCallback != null) {
                    feature = mCallback.beforeWriteFeature(feature, mIsForApp);
                }
                boolean writeFeature = true;
                if (!isForPWA() && defaultFeatures != null) {
                    if (defaultFeatures.featureExists(feature.getName())) {
                        String defaultValue = defaultFeatures.getValue(feature.getName());
                        writeFeature = !defaultValue.equals(feature.getValue());
                    } else if (getAppConfig().getProgram() == AppBuilderProgram.RAB) {
                        // never write this feature if it doesn't exist in the default features
                        writeFeature = false;
                    }
                }
                if (writeFeature) {
                    featureLines.add(getFeatureLine(featureTag, feature));
                }
            }

            if (!featureLines.isEmpty()) {
                String typeAttr = (StringUtils.isNotBlank(type)) ? " type=\"" + type + "\"" : "";
                addLine(indentLevel, "<features" + typeAttr + ">");
                for (String line : featureLines) {
                    addLine(indentLevel + 1, line);
                }
                addLine(indentLevel, "</features>");
            }
        }
    }

    private String getFeatureLine(String featureTag, Feature feature) {
        String result;
        final String value = feature.getValue();
        final String encodedValue = encodeForXml(value);
        if (hasLineBreak(value)) {
            result = "<" + featureTag + " name=\"" + feature.getName() + "\">" +
                    encodedValue + "</" + featureTag + ">";
        } else {
            result = "<" + featureTag + " name=\"" + feature.getName() + "\" value=\"" +
                    encodedValue + "\"/>";
        }
        return result;
    }

    private boolean hasLineBreak(String value) {
        return (value != null) && (value.contains("\n") || value.contains("\r"));
    }

    protected void writeColors(ColorDefs colorDefs) {
        writeColors(colorDefs, null);
    }

    protected void writeColors(ColorDefs colorDefs, String nameContains) {
        ColorDefs defaultColors = new ColorDefs("");
        getAppConfig().addDefaultColors(defaultColors);

        boolean openColorsWritten = false;
        String colorMappingTag = getTag(ConfigTag.COLOR_MAPPING);
        for (ColorDef def : colorDefs) {
            String colorName = def.getName();
            if (nameContains != null && !colorName.contains(nameContains)) {
                continue;
            }
            ColorDef defaultColor = defaultColors.getFromName(colorName);
            boolean openColorWritten = false;
            for (ColorMapping mapping : def.getColorMappings()) {
               ColorMapping defaultMapping = (defaultColor != null) ?
                        defaultColor.getMapping(mapping.getColorTheme()) : null;
                if (mIsForPWA || isPrimaryColorDef(def) ||
                        isColorMappingDifferent(mapping, defaultMapping)) {
                    if (!openColorsWritten) {
                        addBlankLine();
                        addLine(1, "<colors type=\"" + colorDefs.getType() + "\">");
                        openColorsWritten = true;
                    }
                    if (!openColorWritten) {
                        addLine(2, "<color name=\"" + colorName + "\">");
                        openColorWritten = true;
                    }
                    addLine(3, "<" + colorMappingTag + " theme=\"" + mapping.getColorTheme() +
                            "\" value=\"" + mapping.getColorString() + "\"/>");
                }
            }
            if (openColorWritten) {
                addLine(2, "</color>");
            }
        }
        if (openColorsWritten) {
            addLine(1, "</colors>");
        }
    }

    private boolean isPrimaryColorDef(ColorDef colorDef) {
        return colorDef.getName().equals("PrimaryColor");
    }

    private boolean isColorMappingDifferent(ColorMapping mapping1, ColorMapping mapping2) {
        boolean result = false;
        // if either one is null, they are different because by now we have determined one
        // must exist
        if (mapping1 != null && mapping2 != null) {
            // if they both exist, see if they're the same
            if (!mapping1.equals(mapping2)) {
                // they're different when they both exist
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    protected void writeColorScheme(String colorScheme) {
        addBlankLine();
        addLine(1, "<color-scheme name=\"" + colorScheme + "\"/>");
    }

    protected void writeColorThemes(ColorThemes colorThemes) {
        addBlankLine();
        addLine(1, "<color-themes>");
        for (ColorTheme colorTheme : colorThemes) {
            String defaultStr = (colorTheme.isDefault()) ? " default=\"true\"" : "";
            addLine(2, "<color-theme name=\"" + colorTheme.getName() + "\" enabled=\"" +
                    colorTheme.isEnabled() + "\"" + defaultStr + "/>");
        }
        addLine(1, "</color-themes>");
    }

    private void writeImageCollections() {
        for (Images images: getAppConfig().getImageCollections()) {
            writeImageCollection(1, images);
        }
    }

    protected void writeImageCollection(int indentLevel, Images images) {
        if (images != null && !images.isEmpty()) {
            addBlankLine();
            String typeAttr = (StringUtils.isNotBlank(images.getType())) ?
                    " type=\"" + images.getType() + "\"" : "";
            addLine(indentLevel, "<images" + typeAttr + ">");
            for (Image image : images) {
                writeImage(indentLevel + 1, image);
            }
            addLine(indentLevel, "</images>");
        }

    }

    protected void writeImage(int indentLevel, Image image) {
        String filename;
        if (isObfuscated()) {
            filename = image.getFilename(true);
            if (StringUtils.isBlank(filename)) {
                filename = image.getFilename(false);
            }
        }
        else {
            filename = image.getFilename();
        }
        if (StringUtils.isNotBlank(filename)) {
            String widthAttr = (image.hasWidth()) ?
                    " width=\"" + image.getWidth() + "\"" : "";
            String heightAttr = (image.hasHeight()) ?
                    " height=\"" + image.getHeight() + "\"" : "";
            String langAttr = (image.hasLanguage()) ?
                    " lang=\"" + image.getLanguage() + "\"" : "";

            String zoomAttr = (image.getZoomType() != ImageZoomType.DEFAULT) ?
                    " zoom=\"" + image.getZoomType().getText() + "\"" : "";

            String textAreaAttr = (hasNonDefaultTextAreaRect(image)) ?
                    " text-area=\"" + image.getTextAreaRect().getAsString() + "\"" : "";

            String resizingAttr = (image.getResizingType() != ImageResizingType.DEFAULT) ?
                    " resizing=\"" + image.getResizingType().getText() + "\"" : "";
            if (image.getResizingType() == ImageResizingType.CUSTOM_RESIZING) {
                resizingAttr += " resizing-width=\"" + image.getResizingWidth() + "\"";
            }

            if (image.hasPlacements()) {
                addLine(indentLevel, "<image" + widthAttr + heightAttr + langAttr + zoomAttr + resizingAttr + textAreaAttr + ">");
                addLine(indentLevel + 1, "<filename>" + encodeForXml(filename) + "</filename>");
                writePlacements(indentLevel + 1, image.getPlacements());
                addLine(indentLevel, "</image>");
            }
            else {
                addLine(indentLevel, "<image" + widthAttr + heightAttr + langAttr + zoomAttr + resizingAttr + textAreaAttr + ">" +
                        encodeForXml(filename) + "</image>");
            }
        }
    }

    private boolean hasNonDefaultTextAreaRect(Image image) {
        boolean result = false;
        if (image.hasTextAreaRect()) {
            result = !TextOnImageSettings.isDefaultTextAreaRect(image.getTextAreaRect());
        }
        return result;
    }

    protected void writeKeys() {
        List<String> appKeys = mApp.getKeys();
        if ((mKeys != null && !mKeys.isEmpty()) || (appKeys != null && !appKeys.isEmpty())) {
            addBlankLine();
            addLine(1, "<keys>");
            if (mKeys != null) {
                for (String key : mKeys) {
                    // for the app without obfuscation, this built-in key is not written
                    if (isForApp() && !isObfuscated() && key.equals("XXXX-XXXX-XXXX-XXXX")) {
                        // ignore it
                    } else {
                        addLine(2, "<key>" + key + "</key>");
                    }
                }
            }
            if (appKeys != null) {
                for (String key : appKeys) {
                    addLine(2, "<key>" + key + "</key>");
                }
            }
            addLine(1, "</keys>");
        }
    }

    protected void writeMetadata(int indentLevel, Metadata metadata) {
        if (metadata != null && !metadata.isEmpty()) {
            addBlankLineIfNotAlready();
            addLine(indentLevel, "<metadata>");
            for (MetadataItem item : metadata) {
                if (item.hasContent()) {
                    String langAttr = (item.hasLanguage()) ?
                            " lang=\"" + item.getLanguage() + "\"" : "";
                    String content = item.getContent().replace("\n", "\\n");
                    addLine(indentLevel + 1, "<meta name=\"" + item.getName() + "\"" + langAttr +
                            " content=\"" + encodeForXml(content) + "\"/>");
                }
            }
            addLine(indentLevel, "</metadata>");
        }
    }

    private void writePublishing() {
        Publishing publishing = mApp.getPublishing();
        addBlankLine();
        addLine(1, "<publishing mode=\"" + publishing.getMode().getText() + "\">");
        if (StringUtils.isNotBlank(publishing.getUrl())) {
            addLine(2, "<url>" + encodeForXml(publishing.getUrl()) + "</url>");
        }
        if (StringUtils.isNotBlank(publishing.getProjectUrl())) {
            addLine(2, "<project-url>" + encodeForXml(publishing.getProjectUrl()) + "</project-url>");
        }
        if (publishing.getMode() == PublishingMode.SERVICE) {
            addLine(2, "<google-play verify=\"" + booleanToString(publishing.getVerifyPlayListing()) + "\"/>");
            addLine(2, "<sync-options audio=\"" + publishing.getAudioSyncMode().getText() +
                    "\" video=\"" + publishing.getVideoSyncMode().getText() + "\"/>");
            addLine(2, "<scripture-earth notify=\"" + (booleanToString(publishing.getNotifyScriptureEarth())) +
                    "\" description=\"" + encodeForXml(publishing.getNotifyScriptureEarthDescription()) + "\" />");
        }
        addLine(1, "</publishing>");
    }

    private void writeSecurity() {
        Security security = getAppConfig().getSecurity();
        addBlankLine();
        addLine(1, "<security mode=\"" + security.getMode().getText() + "\">");

        for (Device device : security.getDevices()) {
            String name = encodeForXml(device.getName());
            String imei = encodeForXml(device.getImeiCode());
            String serial = encodeForXml(device.getSerialNumber());
            String id = encodeForXml(device.getUserId());
            String androidId = encodeForXml(device.getAndroidId());
            addLine(2, "<device>");
            addLine(3, "<device-name>" + name + "</device-name>");
            if (StringUtils.isNotBlank(id)) {
                addLine(3, "<device-id>" + id + "</device-id>");
            }
            if (StringUtils.isNotBlank(imei)) {
                addLine(3, "<imei>" + imei + "</imei>");
            }
            if (StringUtils.isNotBlank(serial)) {
                addLine(3, "<serial>" + serial + "</serial>");
            }
            if (StringUtils.isNotBlank(androidId)) {
                addLine(3, "<android-id>" + androidId + "</android-id>");
            }
            addLine(2, "</device>");
        }
        if (!security.getDevices().isEmpty()) {
            addBlankLine();
        }

        if (!security.getFeatures().isEmpty()) {
            writeFeatures(2, security.getFeatures(), "");
        }

        if (security.hasKey()) {
            addLine(2, "<key>" + security.getKeyEncrypted() + "</key>");
        }
        if (security.hasPin()) {
            addLine(2, "<pin>" + security.getPinEncrypted() + "</pin>");
        }

        if (!security.getMessages().isEmpty()) {
            writeTranslationMappings(2, security.getMessages());
        }

        if (!security.getUserDetails().isEmpty()) {
            addBlankLine();
            addLine(2, "<user-details>");
            for (UserDetailField detail : security.getUserDetails()) {
                String codeStr = " code=\"" + encodeForXml(detail.getFieldCode()) + "\"";
                String typeStr = " type=\"" + detail.getInputType().getText() + "\"";
                String requiredStr = (detail.isRequired()) ? " required=\"true\"" : "";
                boolean isList = detail.getInputType() == InputType.DROPDOWN_LIST;
                String placeholderStr = (isList && detail.isShowPlaceholder()) ?
                        " show-placeholder=\"true\"" : "";
                boolean hasDefault = (isList && !detail.isShowPlaceholder() && detail.hasDefaultValue());
                String defaultStr = (hasDefault) ?
                        " default-value=\"" + encodeForXml(detail.getDefaultValue()) + "\"" : "";

                addLine(3, "<user-detail" + codeStr + typeStr + requiredStr + placeholderStr + defaultStr + ">");
                addLine(4, "<title>");
                writeTranslations(5, detail.getTitle());
                addLine(4, "</title>");
                if (detail.hasDescription()) {
                    addLine(4, "<description>");
                    writeTranslations(5, detail.getDescription());
                    addLine(4, "</description>");
                }
                if (isList && detail.hasPlaceholder()) {
                    addLine(4, "<placeholder>");
                    writeTranslations(5, detail.getPlaceholder());
                    addLine(4, "</placeholder>");
                }
                if (isList && detail.hasListItems()) {
                    addLine(4, "<list-items>");
                    for (UserDetailListItem item : detail.getListItems()) {
                        addLine(5, "<list-item value=\"" +
                                encodeForXml(item.getValue()) + "\">");
                        writeTranslations(6, item.getDisplayName());
                        addLine(5, "</list-item>");
                    }
                    addLine(4, "</list-items>");
                }
                addLine(3, "</user-detail>");
            }
            addLine(2, "</user-details>");
        }

        writeStyles(2, security.getStyles());

        addLine(1, "</security>");
    }

    private void writeSigning() {
        Signing signing = getAppDefinition().getSigning();
        String keystore = signing.getKeystoreFilename().trim();
        if (StringUtils.isNotBlank(keystore)) {
            addBlankLine();
            addLine(1, "<signing>");
            addLine(2, "<keystore>" + encodeForXml(keystore) + "</keystore>");
            addLine(2, "<keystore-password>" + encodeForXml(signing.getKeystorePasswordEncrypted().trim()) + "</keystore-password>");
            addLine(2, "<alias>" + encodeForXml(signing.getAlias().trim()) + "</alias>");
            addLine(2, "<alias-password>" + encodeForXml(signing.getAliasPasswordEncrypted().trim()) + "</alias-password>");
            addLine(1, "</signing>");
        }

        Resigning resigning = mApp.getResigning();
        if (resigning.hasSigningIdentity() || resigning.hasProvisioningProfile() ||
                resigning.hasExtensionAppProvisioningProfile()) {
            addBlankLine();
            addLine(1, "<resigning>");
            if (resigning.hasSigningIdentityHash()) {
                addLine(2, "<signing-identity hash=\"" + encodeForXml(resigning.getSigningIdentityHash()) + "\">" +
                        encodeForXml(resigning.getSigningIdentity()) + "</signing-identity>");
            } else {
                addLine(2, "<signing-identity>" + encodeForXml(resigning.getSigningIdentity()) + "</signing-identity>");
            }
            addLine(2, "<provisioning-profile>" + encodeForXml(resigning.getProvisioningProfile()) + "</provisioning-profile>");
            if (resigning.hasExtensionAppProvisioningProfile()) {
                addLine(2, "<ext-provisioning-profile>" + encodeForXml(resigning.getExtensionAppProvisioningProfile()) + "</ext-provisioning-profile>");
            }
            addLine(1, "</resigning>");
        }
    }

    protected void writeStyles() {
        writeStyles(1, getAppConfig().getStyles());
    }

    protected void writeStyles(int indentLevel, Styles styles) {
        writeStyles(indentLevel, styles, "");
    }

    protected void writeStyles(int indentLevel, Styles styles, String stylesType) {
        boolean openTagWritten = false;
        if (!styles.isEmpty()) {
            for (Style style : styles) {
                // write non-default styles, custom styles and the UI styles needed for a PWA
                boolean isWritten = !style.isDefault() || style.isCustomStyle() || isStyleNeededForPWA(style);
                if (isWritten && style.hasName()) {
                    String catAttr = "";
                    if (style.hasCategory()) {
                        catAttr = " category=\"" + style.getCategory() + "\"";
                    }
                    String styleAttr = "";
                    if (style.hasStyleType())
                    {
                        styleAttr = " type=\"" + style.getStyleType().getText() + "\"";
                    }
                    // check if there's something to actually write before writing the open tags and such
                    boolean hasDescriptionToWrite = (style.isCustomStyle() || style.isImportedStyle()) && style.hasDescription();
                    boolean hasStyleToWrite = style.isCustomStyle() || style.isImportedStyle() || hasDescriptionToWrite ||
                            !style.getDeclarations().isEmpty();
                    if (hasStyleToWrite) {
                        if (!openTagWritten) {
                            addBlankLine();
                            String openTag = (StringUtils.isNotBlank(stylesType)) ? "<styles type=\"" + stylesType + "\">" : "<styles>";
                            addLine(indentLevel, openTag);
                            openTagWritten = true;
                        }
                        addLine(indentLevel + 1, "<style name=\"" + encodeForXml(style.getName()) + "\"" + styleAttr + catAttr + ">");
                        if (hasDescriptionToWrite) {
                            addLine(indentLevel + 2, "<description>" + encodeForXml(style.getDescription()) + "</description>");
                        }
                        String sdTag = getTag(ConfigTag.STYLE_DECL);
                        for (StyleDeclaration decl : style.getDeclarations()) {
                            addLine(indentLevel + 2, "<" + sdTag + " property=\"" + encodeForXml(decl.getProperty()) +
                                    "\" value=\"" + encodeForXml(decl.getValue()) + "\"/>");
                        }
                        addLine(indentLevel + 1, "</style>");
                    }
                }
            }
            if (openTagWritten) {
                addLine(indentLevel, "</styles>");
            }
        }
    }

    private boolean isStyleNeededForPWA(Style style) {
        return mIsForPWA && style.hasCategory() && style.getCategory().equals("ui");
    }

    private void writeTraits(int indentLevel, Values traits) {
        if (traits != null && !traits.isEmpty()) {
            addBlankLine();
            addLine(indentLevel, "<traits>");
            for (Map.Entry<String, String> trait : traits.entrySet()) {
                addLine(indentLevel + 1, "<trait name=\"" + trait.getKey() +
                        "\" value=\"" + encodeForXml(trait.getValue()) + "\"/>");
            }
            addLine(indentLevel, "</traits>");
        }
    }

    private void writeInterfaceLanguages() {
        InterfaceLanguages langs = getAppConfig().getInterfaceLanguages();
        addBlankLine();
        addLine(1, "<interface-languages>");
        addLine(2, "<trait name=\"use-system-language\" value=\"" +
                (booleanToString(langs.isUseSystemLanguageAsDefault())) + "\"/>");
        addLine(2, "<writing-systems>");
        boolean isFirst = true;
        for (WritingSystem ws : langs) {
            if (ws.isEnabled()) {
                if (!isFirst) {
                    addBlankLine();
                }
                writeWritingSystem(3, ws, true);
                isFirst = false;
            }
        }
        addLine(2, "</writing-systems>");
        addLine(1, "</interface-languages>");
    }

    private void writeTranslationMappings() {
        writeTranslationMappings(1, getAppConfig().getTranslationMappings());
    }

    protected void writeTranslationMappings(int indentLevel, TranslationMappings mappings) {
        // check to make sure the default lang is enabled, else it won't be writeable
        WritingSystem defaultLang = getAppConfig().getInterfaceLanguages().getWritingSystem(mappings.getLanguage());
        if (defaultLang != null && !defaultLang.isEnabled()) {
            defaultLang = getAppConfig().getInterfaceLanguages().getFirstEnabledWritingSystem();
            if (defaultLang != null) {
                mappings.setLanguage(defaultLang.getCode());
            }
        }
        addBlankLine();
        addLine(indentLevel, "<translation-mappings default-lang=\"" + mappings.getLanguage() + "\">");
        Set<String> includeLanguages = buildSetOfEnabledLanguages();
        final String tag = getTag(ConfigTag.TRANSLATION_MAPPING);
        for (TranslationMapping mapping : mappings) {
            addLine(indentLevel + 1, "<" + tag + " id=\"" + mapping.getId() + "\">");
            writeTranslations(indentLevel + 2, mapping.getTranslations(), includeLanguages);
            addLine(indentLevel + 1, "</" + tag + ">");
        }
        addLine(indentLevel, "</translation-mappings>");
    }

    protected String getTag(ConfigTag configTag) {
        return (isForApp() && configTag.hasShortTag()) ? configTag.getShortTag() : configTag.getTag();
    }

    protected void writeTranslations(int indentLevel, Translations translations) {
        writeTranslations(indentLevel, translations, null);
    }

    protected void writeTranslations(int indentLevel, Translations translations,
                                     Set<String> includeLanguages) {
        final String tag = getTag(ConfigTag.TRANSLATION);
        for (Translation translation : translations) {
            String lang = translation.getLanguage();
            if (isTranslationNeeded(lang, includeLanguages)) {
                String langAttr = (translation.isDefault()) ? "" : " lang=\"" + lang + "\"";
                addLine(indentLevel, "<" + tag + langAttr + ">" +
                        encodeForXml(translation.getText()) + closeTag(tag));
            }
        }
    }

    private Set<String> buildSetOfEnabledLanguages() {
        Set<String> enabledLanguages = new HashSet<>();
        enabledLanguages.add(Translations.DEFAULT);
        for (WritingSystem ws : getAppConfig().getInterfaceLanguages()) {
            if (ws.isEnabled()) {
                enabledLanguages.add(ws.getCode());
            }
        }
        return enabledLanguages;
    }

    protected boolean isTranslationNeeded(String lang) {
        return isTranslationNeeded(lang, null);
    }

    // with a set of languages, a translation is needed if its language is in the set;
    // otherwise, for the app, only the default or an enabled interface language is needed
    protected boolean isTranslationNeeded(String lang, Set<String> includeLanguages) {
        boolean result = true;
        if (includeLanguages != null) {
            result = includeLanguages.contains(lang);
        } else {
            boolean isDefaultLang = StringUtils.isNotBlank(lang) && lang.equals(Translations.DEFAULT);
            if (isForApp() && !isDefaultLang) {
                WritingSystem ws = getAppConfig().getInterfaceLanguages().getWritingSystem(lang);
                result = ws != null && ws.isEnabled();
            }
        }
        return result;
    }
    protected void writeWritingSystems(int indentLevel, WritingSystems writingSystems) {
        addBlankLine();
        addLine(indentLevel, "<writing-systems>");
        boolean isFirst = true;
        for (WritingSystem ws : writingSystems) {
            if (!isFirst) {
                addBlankLine();
            }
            writeWritingSystem(indentLevel + 1, ws, true);
            isFirst = false;
        }
        addLine(indentLevel, "</writing-systems>");
    }

    public void writeWritingSystem(int indentLevel, WritingSystem ws, boolean isWriteFullInformation) {
        String typeAttr = "";
        if (ws.hasType()) {
            String typeStr = "";
            for (WritingSystemType type : ws.getTypes()) {
                if (!typeStr.isEmpty()) {
                    typeStr += "|";
                }
                typeStr += type.getText();
            }
            typeAttr = " type=\"" + typeStr + "\"";
        }
        String enabledStr = (ws.isEnabled()) ? "" : " enabled=\"false\"";
        addLine(indentLevel, "<writing-system code=\"" + ws.getCode() + "\"" + typeAttr + enabledStr + ">");
        if (ws.hasDisplayNames()) {
            addLine(indentLevel + 1, "<display-names>");
            for (Translation item : ws.getNames()) {
                if (isTranslationNeeded(item.getLanguage())) {
                    addLine(indentLevel + 2, "<form lang=\"" + item.getLanguage() +
                            "\">" + encodeForXml(item.getText()) + "</form>");
                }
            }
            addLine(indentLevel + 1, "</display-names>");
        }
        if (isWriteFullInformation) {
            if (ws.hasAbbrevNames()) {
                addBlankLine();
                addLine(indentLevel + 1, "<abbrev>");
                for (Translation item : ws.getAbbrevNames()) {
                    addLine(indentLevel + 2, "<form lang=\"" +
                            item.getLanguage() + "\">" + encodeForXml(item.getText()) + "</form>");
                }
                addLine(indentLevel + 1, "</abbrev>");
            }
            if (StringUtils.isNotBlank(ws.getFontFamily())) {
                addLine(indentLevel + 1, "<font-family>" + encodeForXml(ws.getFontFamily()) + "</font-family>");
            }
            if (ws.getFontRelativeSize() != 100) {
                addLine(indentLevel + 1, "<trait name=\"font-relative-size\" value=\"" +
                        ws.getFontRelativeSize() + "\"/>");
            }
            addLine(indentLevel + 1, "<trait name=\"text-direction\" value=\"" +
                    ws.getTextDirection().getText() + "\"/>");
            if (ws.hasKeyboardId()) {
                addLine(indentLevel + 1, "<trait name=\"keyboard-id\" value=\"" +
                        ws.getKeyboardId() + "\"/>");
            }
            if (!ws.isInterfaceLanguage()) {
                writeSortMethod(indentLevel + 1, ws);
            }

            String alphabet = ws.getAlphabetAsString();
            if (StringUtils.isNotBlank(alphabet)) {
                addLine(indentLevel + 1, "<alphabet>" + alphabet + "</alphabet>");
            }
            String inputButtons = ws.getInputButtonsAsString();
            if (StringUtils.isNotBlank(inputButtons)) {
                addLine(indentLevel + 1, "<input-buttons>" + inputButtons + "</input-buttons>");
            }

            if (ws.hasReversalFilename()) {
                String revFilename = StringUtils.filenameWithoutPath(ws.getReversalFilename());
                addLine(indentLevel + 1, "<reversal-filename>" + encodeForXml(revFilename) + "</reversal-filename>");
            }

            if (ws.hasFeatures()) {
                addBlankLine();
                writeFeatures(indentLevel + 1, ws.getFeatures(), "writing-system");
            }
        }
        addLine(indentLevel, "</writing-system>");
    }

    private void writeKeyboards() {
        if (getAppConfig().hasKeyboard()) {
            addBlankLine();
            addLine(1, "<keyboards>");
            for (Keyboard keyboard : getAppConfig().getKeyboards()) {
                writeKeyboard(2, keyboard);
            }
            addLine(1, "</keyboards>");
        }
        if (getAppConfig().hasLexicalModel()) {
            addBlankLine();
            addLine(1, "<lexical-models>");
            for (LexicalModel model : getAppConfig().getLexicalModels()) {
                writeLexicalModel(2, model);
            }
            addLine(1, "</lexical-models>");
        }
    }

    private void writeKeyboard(int indentLevel, Keyboard keyboard) {
        addLine(indentLevel, "<keyboard>");
        addLine(indentLevel + 1, "<filename>" + encodeForXml(keyboard.getPackageFilename()) + "</filename>");
        for (Map.Entry<String, String> trait : keyboard.entrySet()) {
            addLine(indentLevel + 1, "<trait name=\"" + trait.getKey() +
                    "\" value=\"" + encodeForXml(trait.getValue()) + "\"/>");
        }
        addLine(indentLevel + 1, "<space-bar type=\"" + keyboard.getSpaceBarType().getText() +
                "\" value=\"" + encodeForXml(keyboard.getDisplayName()) + "\"/>");
        addLine(indentLevel, "</keyboard>");
    }

    private void writeLexicalModel(int indentLevel, LexicalModel model) {
        addLine(indentLevel, "<lexical-model>");
        addLine(indentLevel + 1, "<filename>" + encodeForXml(model.getPackageFilename()) + "</filename>");
        for (Map.Entry<String, String> trait : model.entrySet()) {
            addLine(indentLevel + 1, "<trait name=\"" + trait.getKey() +
                    "\" value=\"" + encodeForXml(trait.getValue()) + "\"/>");
        }
        addLine(indentLevel, "</lexical-model>");
    }

    private void writeMenuItems(NavigationMenuItems items, String type) {
        if (items != null && !items.isEmpty()) {
            addBlankLine();
            String enabledAttr = (items.isEnabled()) ? "" : " enabled=\"false\"";
            addLine(1, "<menu-items type=\"" + type + "\"" + enabledAttr + ">");
            for (NavigationMenuItem menuItem : items) {
                writeMenuItem(2, menuItem);
            }
            addLine(1, "</menu-items>");
        }
    }

    private void writeMenuItem(int indentLevel, NavigationMenuItem menuItem) {
        addLine(indentLevel, "<menu-item type=\"" + menuItem.getType().getText() + "\">");
        if (!menuItem.getTitle().isEmpty()) {
            addLine(indentLevel + 1, "<title>");
            writeTranslations(indentLevel + 2, menuItem.getTitle());
            addLine(indentLevel + 1, "</title>");
        }
        if (!menuItem.getLink().isEmpty()) {
            addLine(indentLevel + 1, "<link>");
            writeTranslations(indentLevel + 2, menuItem.getLink());
            addLine(indentLevel + 1, "</link>");
        }
        if (!menuItem.getLinkId().isEmpty()) {
            addLine(indentLevel + 1, "<link-id>");
            writeTranslations(indentLevel + 2, menuItem.getLinkId());
            addLine(indentLevel + 1, "</link-id>");
        }
        writeImageCollection(indentLevel + 1, menuItem.getImages());
        addLine(indentLevel, "</menu-item>");
    }

    private void writeOnboarding(int indentLevel) {
        if (mApp.hasOnboardingScreen())  {
            addBlankLine();
            addLine(indentLevel, "<onboarding-screens>");
            writeFeatures(indentLevel + 1, mApp.getOnboardingScreens().getFeatures(), "onboarding");
            for (OnboardingScreen screen : mApp.getOnboardingScreens())  {
                addLine(indentLevel + 1, "<onboarding-screen>");
                if (screen.hasTopTitle()) {
                    addLine(indentLevel + 2, "<title type=\"top-title\">");
                    writeTranslations(indentLevel + 3, screen.getTopTitle());
                    addLine(indentLevel + 2, "</title>");
                }
                if (screen.hasTopSubtitle()) {
                    addLine(indentLevel + 2, "<title type=\"top-subtitle\">");
                    writeTranslations(indentLevel + 3, screen.getTopSubtitle());
                    addLine(indentLevel + 2, "</title>");
                }
                if (screen.hasBottomTitle()) {
                    addLine(indentLevel + 2, "<title type=\"bottom-title\">");
                    writeTranslations(indentLevel + 3, screen.getBottomTitle());
                    addLine(indentLevel + 2, "</title>");
                }
                if (screen.hasBottomSubtitle()) {
                    addLine(indentLevel + 2, "<title type=\"bottom-subtitle\">");
                    writeTranslations(indentLevel + 3, screen.getBottomSubtitle());
                    addLine(3, "</title>");
                }
                for (OnboardingScreenImage image : screen.getImages()) {
                    String langAttr = " lang=\"" + image.getLanguage() + "\"";
                    addLine(indentLevel + 2, "<onboarding-screen-image" + langAttr + ">");
                    writeImage(indentLevel + 3, image.getImage());
                    addLine(indentLevel + 2, "</onboarding-screen-image>");
                }
                writeFeatures(indentLevel + 2, screen.getFeatures(), "onboarding-screen");
                addLine (indentLevel + 1, "</onboarding-screen>");
            }
            addLine(indentLevel, "</onboarding-screens>");
        }
    }

    private void writeSortMethod(int indentLevel, WritingSystem ws) {
        SortMethod sortMethod = ws.getSortMethod();
        addLine(indentLevel, "<sort-method type=\"" + sortMethod.getSortType().getText() + "\">");
        String ignoreChars = ws.getIgnoreCharsAsString();
        if (StringUtils.isNotBlank(ignoreChars)) {
            addLine(indentLevel + 1, "<ignore-chars>" + encodeForXml(ignoreChars) +
                    "</ignore-chars>");
        }
        switch (sortMethod.getSortType()) {
            case ICU_RULES:
                addLine(indentLevel + 1, "<rules>" + encodeForXml(sortMethod.getRules()) +
                        "</rules>");
                break;
            case SIMPLE:
                addLine(indentLevel + 1, "<sort-lines>");
                for (String line : sortMethod.getSimpleLines()) {
                    addLine(indentLevel + 2, "<sort-line>" + encodeForXml(line) +
                            "</sort-line>");
                }
                addLine(indentLevel + 1, "</sort-lines>");
                break;
            case SAME_AS:
                addLine(indentLevel + 1, "<same-as lang=\"" +
                        sortMethod.getSameAsLangCode() + "\"/>");
                break;
        }
        addLine(indentLevel, "</sort-method>");
    }

    protected void writeVideos() {
        if (getAppDefinition().hasVideo()) {
            addBlankLine();
            addLine(1, "<videos>");
            for (Video video : getAppDefinition().getVideos()) {
                String id ="";
                if (video.hasId()) {
                    id = " id=\"" + encodeForXml(video.getId()) + "\"";
                }
                String source = "";
                if (video.hasSourceId()) {
                    source = " src=\"" + video.getSourceId() + "\"";
                }
                String dimensions = "";
                if (video.getWidth() > 0) {
                    dimensions += " width=\"" + video.getWidth() + "\"";
                }
                if (video.getHeight() > 0) {
                    dimensions += " height=\"" + video.getHeight() + "\"";
                }
                addLine(2, "<video" + id + source + dimensions + ">");
                if (video.hasTitle()) {
                    addLine(3, "<title>" + encodeForXml(video.getTitle()) + "</title>");
                }
                if (video.hasVideoFilename()) {
                    String filename = video.getVideoFilename(isForApp() && isVideoFilenameObfuscated(video));
                    addLine(3, "<filename>" + encodeForXml(filename) + "</filename>");
                }
                if (video.hasThumbnailFilename()) {
                    String frameAttr = "";
                    if (video.getThumbnailFrameNumber() >= 0) {
                        frameAttr = " frame=\"" + video.getThumbnailFrameNumber() + "\"";
                    }
                    addLine(3, "<thumbnail" + frameAttr + ">" +
                            encodeForXml(video.getThumbnailFilename()) + "</thumbnail>");
                }
                if (video.hasOnlineVideoUrl()) {
                    addLine(3, "<online-url>" + encodeUrlForXml(video.getOnlineVideoUrl()) + "</online-url>");

                }
                if (video.hasPlacements()) {
                    writePlacements(3, video.getPlacements());
                }
                addLine(2, "</video>");
            }
            addLine(1, "</videos>");
        }
    }

    private void writeDocuments() {
        if (getAppDefinition().hasDocument()) {
            addBlankLine();
            addLine(1, "<documents>");
            for (Document document : getAppDefinition().getDocuments()) {
                addLine(2, "<document>");
                addLine(3, "<filename>" + encodeForXml(document.getFilename()) + "</filename>");
                if (isObfuscated()) {
                    addLine(3, "<filename obfuscated=\"true\">" +
                            encodeForXml(document.getFilename(true)) + "</filename>");
                }
                addLine(3, "<title>" + encodeForXml(document.getTitle()) + "</title>");
                addLine(2, "</document>");
            }
            addLine(1, "</documents>");
        }
    }

    private void writeFeeds() {
        if (getAppDefinition().hasFeed()) {
            addBlankLine();
            addLine(1, "<feeds>");
            for (Feed feed: getAppDefinition().getFeeds()) {
                addLine(2, "<feed id=\"" + encodeForXml(feed.getId()) + "\">");
                if (feed.hasLastModified() || feed.hasEtag()) {
                    String lmAttr = (feed.hasLastModified()) ?
                            " date=\"" + encodeForXml(feed.getLastModified()) + "\"" : "";
                    String etagAttr = (feed.hasEtag()) ?
                            " etag=\"" + encodeForXml(feed.getEtag()) + "\"" : "";
                    addLine(3, "<last-modified" + lmAttr + etagAttr + "/>");
                }
                if (feed.hasTitle()) {
                    addLine(3, "<title>" + encodeForXml(feed.getTitle()) + "</title>");
                }
                if (feed.hasFeedUrl()) {
                    addLine(3, "<url>" + encodeForXml(feed.getFeedUrl()) + "</url>");
                }
                if (isForApp() && feed.hasAssetsFilename()) {
                    addLine(3, "<filename>" + encodeForXml(feed.getAssetsFilename()) + "</filename>");
                }
                addLine(2, "</feed>");
            }
            addLine(1, "</feeds>");
        }
    }

    private String encodeUrlForXml(String url) {
        if (mIsForApp) {
            // convert the domain portion of the url to lower case
            String domain = StringUtils.getDomainFromWebAddress(url);
            url = url.replace(domain, domain.toLowerCase());
        }
        return encodeForXml(url);
    }

    private void writePlacements(int indentLevel, Placements placements) {
        for (Placement placement : placements) {
            String captionStr = "";
            if (placement.hasCaption()) {
                captionStr = " caption=\"" + encodeForXml(placement.getCaption()) + "\"";
            }
            addLine(indentLevel, "<placement pos=\"" + placement.getPosition().getText() +
                    "\" ref=\"" + encodeForXml(placement.getReference()) + "\"" + captionStr + "/>");
        }
    }

    protected boolean isForApp() {
        return mIsForApp;
    }

    protected void setForApp(boolean value) {
        mIsForApp = value;
    }

    protected boolean isForAppBuilder() {
        return !mIsForApp;
    }

    public void setKeys(List<String> keys) {
        mKeys = keys;
    }

}
