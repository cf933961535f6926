package org.renvaren.app.builder.common.writer;
import java.util.List;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.ExpiryType;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormat;
import org.renvaren.app.lib.common.config.deeplinking.UriFormatType;
import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailFields;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

public abstract class AppWriter implements ConfigWriterCallback {

    private AppDefinition mApp;
    private final BuildEnvironment mBuild;
    private String mProjectDir;

    protected String getSigningIdentitySha(String signingIdentityName, String signingIdentitySha) {
        if (StringUtils.isNotBlank(signingIdentitySha)) {
            return signingIdentitySha;
        }
        String lookupSigningIdentitySha = "";
        String[] cmdArray = new String[] { 
                                    "security", "find-identity",
                                    "-v", "-p", "codesigning"};
        // When a signing identity SHA is already given it is returned as is, and the security tool
        // is never run. Otherwise the tool lists the valid code-signing identities. The result is
        // "" if no line mentions the name.
        List<String> lines = FileUtils.executeCommandToStringList(cmdArray);
        for (String line : lines) {
            if (line.contains(signingIdentityName)) {
                // parse sha: xxxxxxxx...
                lookupSigningIdentitySha = line.substring(5, 45);
            }
        }
        return lookupSigningIdentitySha;
    }

    protected void addKeyboardTemplateChanges(ScriptWriter s, String pList, String appDir) {
        AppDefinition app = getAppDefinition();

        // update shared group
        String group = "group." + app.getIpaBundleId();
        // The app and its keyboard extension get the same group ID, derived from the IPA bundle
        // ID, so both share one app group.
        s.add(macPlistSet("KABGroupID", group, pList));

        // update the keyboard extension
        String appExtDir = fileSep(appDir, "PlugIns", "SWKeyboard.appex");
        String extInfoPList = fileSep(appExtDir, "Info.plist");
        s.add(macPlistSet("KABGroupID", group, extInfoPList));
        String swKeyboardBundle = app.getIpaBundleId() + ".swkeyboard";
        // The extension bundle ID is the app's bundle ID plus ".swkeyboard".
        s.add(macPlistSet("CFBundleIdentifier", swKeyboardBundle, extInfoPList));
        // The app name is escaped before it becomes a plist value.
        String displayName = escapePlistValue(app.getAppName());
        s.add(macPlistSet("CFBundleDisplayName", displayName, extInfoPList));
        // the plist bundle name cannot exceed 15 characters and cannot contain spaces and special characters
        String simAppExeName = FileUtils.filenameWithoutPathAndExt(app.getIpaFilename()).replaceAll("[^a-zA-Z0-9]", "");
        // If nothing is left after stripping, CFBundleName in the extension plist is not set here.
        if (!simAppExeName.isEmpty()) {
            String appBundleName = simAppExeName;
            if (appBundleName.length() > 15) {
                appBundleName = appBundleName.substring(0, 15);
            }
            s.add(macPlistSet("CFBundleName", appBundleName, extInfoPList));
        }
    }

    protected void addDeepLinkURIInfoIOS(ScriptWriter s, String plist) {
        DeepLinking deepLinking = getAppConfig().getDeepLinking();
        if (deepLinking.hasUriFormats()) {
            for (UriFormat uriFormat: deepLinking.getUriFormats()) {
                // Only custom URI formats that have a scheme become URL types.
                if (uriFormat.hasScheme() && (uriFormat.getType() == UriFormatType.CUSTOM_URI)) {
                    String uriScheme = uriFormat.getScheme();
                    
                    // CFBundleURLName is left empty
                    s.add(macPlistAddArray("CFBundleURLTypes", plist));
                    // Every scheme writes its name and scheme list into item 0 of
                    // CFBundleURLTypes, right after adding a dict there.
                    s.add(macPlistAddDict("CFBundleURLTypes:", plist));
                    s.add(macPlistAdd("CFBundleURLTypes:0:CFBundleURLName", "string", "", plist));
                    s.add(macPlistAddArray("CFBundleURLTypes:0:CFBundleURLSchemes", plist));
                    s.add(macPlistAddArrayElement("CFBundleURLTypes:0:CFBundleURLSchemes", "string", uriScheme, plist));
                }
            }
        }
        if (deepLinking.isUsingBranch()) {
            if (deepLinking.hasBranchKey()) {
                s.add(macPlistAdd("branch_key", "string", deepLinking.getBranchKey(), plist));
            }
            UriFormat linkDomain = deepLinking.getUriFormats().getFirstOfType(UriFormatType.BRANCH_LINK_DOMAIN);
            String linkDomainUri = (linkDomain != null ? linkDomain.getUri() : "");
            // linkDomain is non-null here, because a null format yields the blank "" URI.
            if (!StringUtils.isBlank(linkDomainUri)) {
                s.add(macPlistAdd("branch_app_domain", "string", linkDomain.getHost(), plist));
            }
        }
    }

    protected void addS3PermissionsIOS(ScriptWriter s, String plist) {
        // App Transport Security exceptions for the Amazon S3 domains
        s.add(macPlistAddDict("NSAppTransportSecurity:NSExceptionDomain", plist));
        s.add(macPlistAddDict("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com", plist));
        s.add(macPlistAddDict("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com:NSThirdPartyExceptionMinimumTLSVersion", "string", "TLSv1.0", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com:NSThirdPartyExceptionRequiresForwardSecrecy", "bool", "false", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com:NSIncludesSubdomains", "bool", "true", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn:NSThirdPartyExceptionMinimumTLSVersion", "string", "TLSv1.0", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn:NSThirdPartyExceptionRequiresForwardSecrecy", "bool", "false", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn:NSIncludesSubdomains", "bool", "true", plist));
    }

    protected String createEntitlementsFile(AppDefinition app, ScriptWriter s) {

        DeepLinking dl = getAppDefinition().getAppConfig().getDeepLinking();
        if (dl.isEnabled()) {
            UriFormat urlFormat = dl.getUriFormats().getFirstOfType(UriFormatType.URL);
            String urlFormatUri = (urlFormat != null ? urlFormat.getUri() : "");
            boolean hasUrlFormat = StringUtils.isNotBlank(urlFormatUri);
            UriFormat linkDomain = dl.getUriFormats().getFirstOfType(UriFormatType.BRANCH_LINK_DOMAIN);
            String linkDomainUri = (linkDomain != null ? linkDomain.getUri() : "");
            boolean hasLinkDomain = StringUtils.isNotBlank(linkDomainUri);
            // An entitlements file is only written when deep linking is enabled and there is a
            // non-blank URL or Branch link domain. Otherwise the method returns "" and no codesign
            // option is added.
            if (hasUrlFormat || hasLinkDomain) {
                // associated domains: one "applinks:<host>" entry per deep link domain
                String entitlementsPlist = fileSep(mProjectDir, "entitlements.plist");
                String arrayName = "com.apple.developer.associated-domains";
                // The old entitlements file is removed first, so a rerun starts from an empty
                // plist rather than adding to the arrays from a previous build.
                s.add("rm -f " + s.quote(entitlementsPlist));
                s.add(macPlistAddArray(arrayName, entitlementsPlist));
                if (hasUrlFormat) {
                    String pathPrefix = (urlFormat.hasPathPrefix() ? urlFormat.getPathPrefix() : "");
                    // host followed by the path prefix, e.g. applinks:host/prefix
                    String dlUrl = "applinks:" + urlFormat.getHost() + pathPrefix;
                    s.add(macPlistAddArrayElement(arrayName, "string", dlUrl, entitlementsPlist));
                }
                if (hasLinkDomain) {
                    String dlBranchUrl = "applinks:" + linkDomain.getHost();
                    s.add(macPlistAddArrayElement(arrayName, "string", dlBranchUrl, entitlementsPlist));
                }
                String provisioningProfile = app.getResigning().getProvisioningProfile();
                BuildEnvironment build = getSettings().getBuildEnv();
                String appId = build.getProvisioningProfileAppId(provisioningProfile);
                String teamID = build.getProvisioningProfileTeamId(provisioningProfile);
                // For example, team ID "T1" and app ID "com.x" give "T1.com.x".
                String appIdentifier = teamID + "." + appId;

                // keychain access groups: the team's groups and com.apple.token
                String keychainAccessGroups = "keychain-access-groups";
                s.add(macPlistAddArray(keychainAccessGroups, entitlementsPlist));
                s.add(macPlistAddArrayElement(keychainAccessGroups, "string", teamID + ".*", entitlementsPlist));
                s.add(macPlistAddArrayElement(keychainAccessGroups, "string", "com.apple.token", entitlementsPlist));

                s.add(macPlistAdd("application-identifier", "string", appIdentifier, entitlementsPlist));
                s.add(macPlistAdd("com.apple.developer.team-identifier", "string", teamID, entitlementsPlist));
                s.add(macPlistAdd("get-task-allow", "bool", "false", entitlementsPlist));
                s.add(macPlistAdd("beta-reports-active", "bool", "true", entitlementsPlist));
                // The push notification environment is only declared when Firebase messaging is in
                // use.
                if (isUsingFirebaseMessaging()) {
                    s.add(macPlistAdd("aps-environment", "string", "production", entitlementsPlist));
                }
                // The returned text is a ready-to-use option, -e followed by the quoted plist
                // path.
                return "-e " + s.quote(entitlementsPlist);
            }
        }
        return "";
    }

    protected void updatePrivacyManifestFile(ScriptWriter s, String appDir) {
        Analytics analytics = getAppConfig().getAnalytics();
        boolean hasAnalytics = (analytics.isEnabled() && analytics.hasProviders());
        boolean hasUserSettings = getAppConfig().getFeatures().getBooleanValue("settings-share-usage-data");
        boolean hasUserAccounts = getAppConfig().getFeatures().getBooleanValue("user-accounts");
        boolean hasRegistrationScreen = (getAppConfig().getSecurity().getMode() == SecurityMode.REGISTER);
        boolean hasDeepLinking = getAppConfig().getDeepLinking().isUsingBranch();
        FirebaseConfig fbConfig = getAppConfig().getFirebaseConfig();
        boolean usesCrashlytics = fbConfig.isUsingFirebaseCrashlytics();
        boolean registrationName = false;
        boolean registrationPhone = false;
        boolean registrationEmail = false;
        boolean registrationOther = false;

        if (hasRegistrationScreen) {
            UserDetailFields fields = getAppConfig().getSecurity().getUserDetails();
            boolean canSkip = getAppConfig().getSecurity().getFeatures().hasFeature("register-allow-skip");
            for (UserDetailField field: fields) {
                boolean isRequired = (field.isRequired() && !canSkip);
                // Checkbox fields never count as collected data. The branches below are tested in
                // order, so a field matching both "name" and "email" counts only as a name. Titles
                // are matched ignoring case, but field codes are matched case-sensitively.
                if (field.getInputType() == InputType.CHECKBOX) {
                    continue;
                } else if (field.getTitle().containsTextIgnoreCase("name") ||
                            field.getFieldCode().contains("name")) {
                    registrationName = true;
                } else if (field.getTitle().containsTextIgnoreCase("email") ||
                                field.getFieldCode().contains("email")) {
                    registrationEmail = true;
                } else if (field.getTitle().containsTextIgnoreCase("phone") ||
                                field.getFieldCode().contains("phone")) {
                    registrationPhone = true;
                } else {
                    registrationOther = true;
                }
            }
        }

        String privacyManifestFile = fileSep(appDir, "PrivacyInfo.xcprivacy");
        // User accounts imply both a name and an email entry, even without a registration screen.
        if (registrationName || hasUserAccounts) {
            // NSPrivacyCollectedDataTypeName
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeName",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (registrationEmail || hasUserAccounts) {
            // NSPrivacyCollectedDataTypeEmailAddress
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeEmailAddress",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (registrationPhone) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypePhoneNumber",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (registrationOther) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeEmailAddress",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (hasAnalytics) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeCoarseLocation",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeProductInteraction",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
        }
        if (hasUserAccounts) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeUserID",
                        "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (hasDeepLinking) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeDeviceID",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "false", privacyManifestFile);
        }
        if (usesCrashlytics) {
            // Firebase Crashlytics
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypePerformanceData",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeCrashData",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
        }
    }

    protected void addPrivacyManifestFileEntry(ScriptWriter s, String name, String type, String linked, String file) {
        // The dict is added at index 0 first, and every key below addresses item 0, so the keys
        // fill that new dict. The add must stay ahead of the keys.
        s.add(macPlistAddDict(":NSPrivacyCollectedDataTypes:0", file));
        s.add(macPlistAdd("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataType", "string", name, file));
        // The linked value is passed through as the bool text, so callers must give "true" or
        // "false".
        s.add(macPlistAdd("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypeLinked", "bool", linked, file));
        s.add(macPlistAdd("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypeTracking", "bool", "false", file));
        s.add(macPlistAddArray("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypePurposes", file));
        s.add(macPlistAddArrayElement("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypePurposes", "string", type, file));
    }

    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    protected String getStringFormat(String id, Object ... args) {
        return StringManager.INSTANCE.getStringFormat(id, args);
    }

    protected void addAppInformation(ScriptWriter s) {
        // Double quotes are backslash-escaped before the name goes into the script messages.
        String appName = mApp.getAppName().replace("\"", "\\\"");

        s.addMessage("App Project:   " + mApp.getProjectName());
        s.addMessage("App Name:      " + appName);
        switch (getPlatform()) {
            case ANDROID:
                // An assets build shows the assets folder instead of the version and package.
                if (getBuildType() == AppBuildType.ANDROID_APP_ASSETS) {
                    s.addMessage("Assets Folder: " + getAndroidAppAssetsDir());
                } else {
                    s.addMessage("App Version:   " + mApp.getVersionName());
                    s.addMessage("Package:       " + mApp.getPackageName());
                }
                if (getBuildType() == AppBuildType.ANDROID_APK) {
                    if (mApp.isCreateMultipleApks()) {
                        String targetApkBasename = FileUtils.filenameWithoutPathAndExt(mApp.getTargetApkFilename());
                        int index = 0;
                        // With multiple APKs there is one file per architecture, for example base
                        // "app" gives "app-arm.apk" through "app-x86_64.apk". Only the first line
                        // carries the label, and the others are padded to line up.
                        for (String arch : new String[] { "arm", "arm64", "x86", "x86_64" }) {
                            String filename = targetApkBasename + "-" + arch + ".apk";
                            String label = (index==0 ? "Apk Filenames: " : "               ");
                            s.addMessage(label + filename);
                            index++;
                        }
                    } else {
                        s.addMessage("Apk Filename:  " + mApp.getTargetApkFilename());
                    }
                } else if (getBuildType() == AppBuildType.ANDROID_APP_BUNDLE) {
                    s.addMessage("Aab Filename:  " + mApp.getTargetAndroidAppBundleFilename());
                }
                s.addBlankMessage();
                break;
            case IOS:
                // The path and version reported for Xcode come from this check.
                BuildEnvironment.CheckVersionResult result = getSettings().getBuildEnv().hasXcode();
                s.addMessage("App Version:   " + mApp.getIpaVersionName());
                s.addMessage("App Build:     " + mApp.getIpaBuildNumber());
                s.addMessage("Package:       " + mApp.getPackageName());
                s.addMessage("Ipa Filename:  " + mApp.getTargetIpaFilename());
                s.addMessage("Xcode path:    " + result.path);
                s.addMessage("Xcode version: " + result.version);
                break;
            default:
                break;
        }
        s.addMessage("Analytics:     " + getAnalyticsStatus());
        s.addMessage("Expiry:        " + getExpiryStatus());
        s.addMessage("App Builder:   " + mBuild.getFolder("app.builder"));
    }

    private String getAndroidAppAssetsDir() {
        return FileUtils.fileSep(getSettings().getRepoDirForAndroidAppProject(), "assets");
    }

    private boolean iOSBackgroundAudioRequired() {
        boolean required = false;
        AppDefinition app = getAppDefinition();
        // Audio is needed when the "has-audio" trait is present, whatever its value, or when a
        // container app uses audio.
        if (app.getAppConfig().getTraits().containsKey("has-audio") ||
                    (app.getAppContainerType() == AppContainerType.CONTAINER && app.getContainerUsesAudio())) {
            required = true;
        }
        return required;
    }

    private String getAnalyticsStatus() {
        return (mApp.getAppConfig().getAnalytics().isEnabled() ? "Yes" : "No");
    }

    private String getExpiryStatus() {
        String result = "";
        Expiry expiry = mApp.getAppConfig().getExpiry();
        if (expiry.canExpire()) {
            if (expiry.getExpiryType() == ExpiryType.EXPIRY_DATE) {
                result = expiry.getDateAsYYYYMMDDString();
            } else if (expiry.getExpiryType() == ExpiryType.TIME_LIMIT_DAYS) {
                // For example, 30 gives "30 days".
                result = expiry.getNumDays() + " days";
            }
        } else {
            result = "No";
        }
        return result;
    }

}
