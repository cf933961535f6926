package org.renvaren.app.builder.common.writer;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Shared functionality for scripting app builds
 */
public abstract class AppWriter implements ConfigWriterCallback {
    
	protected Settings mSettings;
	private final BuildEnvironment mBuild;
	private String mProjectDir;
	private String mScriptFilename;
	private Boolean mSim;
    
    /**
     * Emits the iOS build script only when running on a Mac; on any other OS nothing is written
     * and mScriptFilename keeps its previous value. The simulator bundle is always built. The
     * signed IPA steps and the subroutines are added only when mSim is false.
     */
    private void writeiOSBuildScript(String scriptName) {
        if (OsUtils.isMac()) {
            AppDefinition app = getAppDefinition();
            ScriptWriter s = getScriptWriter();
            String logFile = fileSep(mProjectDir, "output.log");
            // Output is teed to logFile. DO_LOG_EXISTS later copies this same file to the output
            // folder.
            s.add(s.tee(logFile));
            // ERROR_CODE starts at 0 and is returned by the final exit. Only DO_NO_IPA_EXISTS sets
            // it to 1.
            s.add(s.setLocalVariable("ERROR_CODE", 0));
            s.beginScript();
            s.add(s.hideCommands());
            s.addBlankMessage();
            s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
            s.addHeaderMessage(mSettings.getVersion());
            s.addBlankMessage();
            s.addHeaderMessage("Building iOS app");
            s.addBlankMessage();
            addAppInformation(s);
            s.addBlankMessage();
            String iosDir = fileSep(getProjectDir(), "ios");
            String assetsSrc = fileSep(getProjectDir(), "assets");
            String iconSrcDir = FileUtils.fileSep(getProjectDir(), "ios", "AppIcon.appiconset");
            String lgIconSrc = FileUtils.fileSep(getAppDefinition().getDataDir(), "images", "ios", "iconset", "LGIcon.icon");
            AppConfig config = getAppDefinition().getAppConfig();
            ImageCollections imgs = config.getImageCollections();
            Images iconImages = imgs.getImages("ios-launcher");
            fileSep(iosDir, "GoogleService-Info.plist");
            boolean hasTextOnImage = getAppDefinition().getAppConfig().hasFeature("text-on-image");
            String assetZip = fileSep(iosDir, getTemplateAppAssetFilename());
            String assetDir = fileSep(iosDir, "Images.xcassets");
            String assetIconDir = fileSep(assetDir, "AppIcon.appiconset");
            s.add(s.mkdir(assetDir));
            // The template asset catalog is unpacked first. Its AppIcon.appiconset is then removed
            // so the project's icon set copied next replaces it instead of merging with it.
            s.add("unzip -q " + s.quote(assetZip) + " -d " + s.quote(assetDir));
            s.add(s.rmdir(assetIconDir));
            
            s.add(s.copydirIncludingFolder(iconSrcDir, assetDir));
            // Now do the slide menu icon.
            String drawerSrcDir = FileUtils.fileSep(getProjectDir(), "ios", "SlideMenuIcon.imageset");
            s.add(s.copydirIncludingFolder(drawerSrcDir, assetDir));

            Features features = config.getFeatures();
            if (features.hasFeature("splash-screen-ios")) {
                String splashSrcDir = FileUtils.fileSep(getProjectDir(), "ios", "SplashImage.imageset");
                s.add(s.copydirIncludingFolder(splashSrcDir, assetDir));
            }

            String displayName = escapePlistValue(app.getAppName());

            s.addHeaderMessage("Build iOS Simulator app");
            s.addBlankMessage();

            String simApp = fileSep(iosDir, getSimulatorTemplateFilename());
            // now extract app bundle into simulator folder
            String simDir = fileSep(iosDir, "simulator");
            String simAppDir = fileSep(simDir, getTemplateAppBundleName());
            // The simulator folder is cleared first so nothing from an earlier build survives in
            // the extracted bundle.
            s.add(s.rmdir(simDir));
            s.add(s.mkdir(simAppDir));
            // Any template name not ending in .zip is treated as a tar archive.
            if (StringUtils.hasFilenameExt(simApp, "zip")) {
                s.add("unzip -q " + s.quote(simApp) + " -d " + s.quote(simAppDir));
            }
            else {
                s.add("tar xf " + s.quote(simApp) + " -C " + s.quote(simAppDir));
            }
            String simInfoPList = fileSep(simAppDir, "Info.plist");
            s.add(macPlistSet("CFBundleDisplayName", displayName, simInfoPList));
            // Now localizeApp name
            for (Translation appNameTranslation : app.getAppNames()) {
                String language = appNameTranslation.getLanguage();
                // Languages whose code contains "default" are skipped. They rely on the
                // CFBundleDisplayName already set in Info.plist.
                if (language.contains("default")) continue;
                String projDir = fileSep(simAppDir, language + ".lproj");
                String plistStrings = fileSep(projDir, "InfoPlist.strings");
                s.add(s.mkdir(projDir));
                s.add(macPlistAdd("CFBundleDisplayName",
                                  "string",
                                  escapePlistValue(appNameTranslation.getText()),
                                  plistStrings));
                // Each InfoPlist.strings file is converted to binary after its key is added.
                s.add("plutil -convert binary1 " + s.quote(plistStrings));
            }
            // The English usage strings go into Info.plist itself. Without text-on-image, the
            // TextImageComposite framework is removed from the bundle.
            if (hasTextOnImage) {
                String usageDescription = app.getAppConfig().getTranslationMappings()
                        .getTranslatedString("iOS_Photo_Library_Usage_Description", "en");
                s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                        "string",
                        escapePlistValue(usageDescription),
                        simInfoPList));
                String addUsageDescription = app.getAppConfig().getTranslationMappings()
                        .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", "en");
                s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                        "string",
                        escapePlistValue(addUsageDescription),
                        simInfoPList));
            }
            else {
                s.add(s.rmdirIfExists(fileSep(simAppDir, "Frameworks", "TextImageComposite.framework")));
            }
            if (app.getAppContainerType() == AppContainerType.CONTAINER) {
                String containerUrl = app.getAppContainerUrl();
                // The key is deleted before it is added, so any ContainerAppUrl already in the
                // template is replaced by the configured one.
                s.add(macPlistDelete("ContainerAppUrl", simInfoPList));
                s.add(macPlistAdd("ContainerAppUrl",
                        "string",
                        escapePlistValue(containerUrl),
                        simInfoPList));
            }
            // Now add the array of languages for the translations we do.
            s.add(macPlistAddArray("CFBundleLocalizations", simInfoPList));
            // Only enabled interface languages are listed in CFBundleLocalizations. A language
            // gets per-language usage strings only when both translations are non-blank; otherwise
            // its .lproj gets no usage keys.
            for (WritingSystem ws : app.getAppConfig().getInterfaceLanguages()) {
                if (ws.isEnabled()) {
                    s.add(macPlistAddArrayElement("CFBundleLocalizations", "string", ws.getCode(), simInfoPList));
                    if (hasTextOnImage) {
                        String projDir = fileSep(simAppDir, ws.getCode() + ".lproj");
                        String plistStrings = fileSep(projDir, "InfoPlist.strings");
                        s.add(s.mkdir(projDir));
                        String usageDescription = app.getAppConfig().getTranslationMappings()
                                .getTranslatedString("iOS_Photo_Library_Usage_Description", ws.getCode());
                        String addUsageDescription = app.getAppConfig().getTranslationMappings()
                                .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", ws.getCode());
                        if (StringUtils.isNotBlank(usageDescription) && StringUtils.isNotBlank(addUsageDescription)) {
                            s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                                    "string",
                                    escapePlistValue(usageDescription),
                                    plistStrings));
                            s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                                    "string",
                                    escapePlistValue(addUsageDescription),
                                    plistStrings));
                            s.add("plutil -convert binary1 " + s.quote(plistStrings));
                        }
                    }
                }
            }

            if (!isUsingFirebaseIOS()) {
                s.add(s.rmdirIfExists(fileSep(simAppDir, "Frameworks", "ABFirebase.framework")));
            }
            // This stripped name is used only for CFBundleName in the simulator bundle. The
            // executable there keeps its template name.
            String simAppExeName = FileUtils.filenameWithoutPathAndExt(app.getIpaFilename()).replaceAll("[^a-zA-Z0-9]", "");
            if (!simAppExeName.isEmpty()) {
                String appBundleName = simAppExeName;
                if (appBundleName.length() > 15) appBundleName = appBundleName.substring(0, 15);
                s.add(macPlistSet("CFBundleName", appBundleName, simInfoPList));
            }
            // In keyboard builds the simulator keeps the template's bundle identifier. The device
            // build at line 329 always sets it.
            if (!getSettings().isKab()) {
                s.add(macPlistSet("CFBundleIdentifier", app.getIpaBundleId(), simInfoPList));
            }
            s.add(macPlistSet("CFBundleVersion", Integer.toString(app.getIpaBuildNumber()), simInfoPList));
            s.add(macPlistSet("CFBundleShortVersionString", app.getIpaVersionName(), simInfoPList));
            s.add(macPlistSet("AppBuilderVersion", getSettings().getVersion(), simInfoPList));
            s.add(macPlistSet("AppBuilderBuild", getSettings().getVersionBuild(), simInfoPList));
            s.add(macPlistSet("AppBuilderName", getSettings().getProgramName(), simInfoPList));
            if (iOSBackgroundAudioRequired()) {
                // add background audio to UIBackgroundModes
                s.add(macPlistAddArray("UIBackgroundModes", simInfoPList));
                s.add(macPlistAddArrayElement("UIBackgroundModes",
                        "string",
                        "audio",
                        simInfoPList));
            }
            // If we use a *new* splash screen for iOS then enable it
            if (features.hasFeature("splash-screen-ios")) {
                s.add(macPlistSet("ShowSplashScreen", "Y", simInfoPList));
            }
            addDeepLinkURIInfoIOS(s, simInfoPList);
            updatePrivacyManifestFile(s, simAppDir);
            if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
                addS3PermissionsIOS(s, simInfoPList);
            // Copy over assets files
            String simAssetsDest = fileSep(simAppDir, "assets");
            s.add(s.rmdir(simAssetsDest));
            s.add(String.format("cp -R %s %s", s.quote(assetsSrc), s.quote(simAppDir)));
            // When launcher icons are configured, the compiled Assets.car and the old AppIcon PNGs
            // are removed, and the catalog is recompiled. The icon keys in Info.plist are then
            // replaced by the plist the tool writes.
            if (!iconImages.isEmpty()) {
                s.add(s.rm(fileSep(simAppDir, "Assets.car")));
                String iconFiles = fileSep(simAppDir, "AppIcon");
                s.add(s.rm(iconFiles) + "*.png");
                String iconPlist = fileSep(simAppDir, "appicon.plist");
                // Now compile the asset collection catalog
                s.add(macACTool(assetDir, lgIconSrc, "iphonesimulator", simAppDir, iconPlist));
                s.add(macPlistDelete("CFBundleIcons", simInfoPList));
                s.add(macPlistDelete("CFBundleIcons~ipad", simInfoPList));
                s.add(macPlistMerge(iconPlist, simInfoPList));
                s.add(s.rm(iconPlist));
            }
            else if (features.hasFeature("splash-screen-ios")) {
                s.add(s.rm(fileSep(simAppDir, "Assets.car")));
                String iconPlist = fileSep(simAppDir, "appicon.plist");
                // Now compile the asset collection catalog
                s.add(macACTool(assetDir, lgIconSrc, "iphonesimulator", simAppDir, iconPlist));
                s.add(s.rm(iconPlist));
            }
            // This is where we know what the output is going to be called for the .ia.
            String oldSimAppDir = simAppDir;
            // We need to get the files names without extensions!
            String simAppName = FileUtils.filenameWithoutPathAndExt(app.getTargetIpaFilename());
            // The bundle takes the target IPA's base name. For example, "MyApp.ipa" gives
            // "MyApp.app" under the simulator folder.
            simAppDir = fileSep(simDir, simAppName + ".app");
            s.add(s.mv(oldSimAppDir, simAppDir));
            String targetSimAppDir = fileSep(mBuild.getSimOutputDir(), simAppName + ".app");
            s.add(s.rmdir(targetSimAppDir));
            s.addMessage("Copying sim to output folder");
            s.addBlankMessage();
            s.addMessage(targetSimAppDir);
            s.addBlankMessage();
            s.add(s.copydirIncludingFolder(simAppDir, targetSimAppDir));
            // A simulator-only run ends the script here, so none of the resigning steps or
            // subroutines are emitted.
            if (mSim) {
                s.add(s.exit(s.localVariableReference("ERROR_CODE")));
                s.endScript(false);
            }
            else {
                String resignPath = fileSep(mBuild.getAdkIOSDir(), "resign");
                s.addHeaderMessage("Resigning iOS app");
                s.addBlankMessage();
                String templateApp = fileSep(iosDir, getTemplateAppFilename());
                // now extract app bundle into extract folder
                String extractDir = fileSep(iosDir, "extract");
                String outputDir = fileSep(iosDir, "output");
                // Both folders are removed so the unzip and zip below start from empty
                // directories.
                s.add(s.rmdir(extractDir));
                s.add(s.rmdir(outputDir));
                s.add(s.mkdir(outputDir));
                s.add("unzip -q " + s.quote(templateApp) + " -d " + s.quote(extractDir));
                // Now copy over any files which may have changed that we need in the app bundle
                String appDir = fileSep(fileSep(extractDir, "Payload"), getTemplateAppBundleName());
                String infoPlist = fileSep(appDir, "Info.plist");
                s.add(macPlistSet("CFBundleDisplayName", displayName, infoPlist));
                // Now localized the app name for localized languages
                for (Translation appNameTranslation : app.getAppNames()) {
                    String language = appNameTranslation.getLanguage();
                    if (language.contains("default")) continue;
                    String projDir = fileSep(appDir, language + ".lproj");
                    String plistStrings = fileSep(projDir, "InfoPlist.strings");
                    s.add(s.mkdir(projDir));
                    s.add(macPlistAdd("CFBundleDisplayName",
                                      "string",
                                      escapePlistValue(appNameTranslation.getText()),
                                      plistStrings));
                    s.add("plutil -convert binary1 " + s.quote(plistStrings));
                }
                if (hasTextOnImage) {
                    String usageDescription = app.getAppConfig().getTranslationMappings()
                            .getTranslatedString("iOS_Photo_Library_Usage_Description", "en");
                    s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                            "string",
                            escapePlistValue(usageDescription),
                            infoPlist));
                    String addUsageDescription = app.getAppConfig().getTranslationMappings()
                            .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", "en");
                    s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                            "string",
                            escapePlistValue(addUsageDescription),
                            infoPlist));
                }
                else {
                    s.add(s.rmdirIfExists(fileSep(appDir, "Frameworks", "TextImageComposite.framework")));
                }
                if (app.getAppContainerType() == AppContainerType.CONTAINER) {
                    String containerUrl = app.getAppContainerUrl();
                    s.add(macPlistDelete("ContainerAppUrl", infoPlist));
                    s.add(macPlistAdd("ContainerAppUrl",
                            "string",
                            escapePlistValue(containerUrl),
                            infoPlist));
                }
                // Now add the array of languages for the translations we do.
                s.add(macPlistAddArray("CFBundleLocalizations", infoPlist));
                for (WritingSystem ws : app.getAppConfig().getInterfaceLanguages()) {
                    if (ws.isEnabled()) {
                        s.add(macPlistAddArrayElement("CFBundleLocalizations", "string", ws.getCode(), infoPlist));
                        if (hasTextOnImage) {
                            String projDir = fileSep(appDir, ws.getCode() + ".lproj");
                            String plistStrings = fileSep(projDir, "InfoPlist.strings");
                            s.add(s.mkdir(projDir));
                            String usageDescription = app.getAppConfig().getTranslationMappings()
                                    .getTranslatedString("iOS_Photo_Library_Usage_Description", ws.getCode());
                            String addUsageDescription = app.getAppConfig().getTranslationMappings()
                                    .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", ws.getCode());
                            if (StringUtils.isNotBlank(usageDescription) && StringUtils.isNotBlank(addUsageDescription)) {
                                s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                                        "string",
                                        escapePlistValue(usageDescription),
                                        plistStrings));
                                s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                                        "string",
                                        escapePlistValue(addUsageDescription),
                                        plistStrings));
                                s.add("plutil -convert binary1 " + s.quote(plistStrings));
                            }
                        }
                    }
                }

                String symbolsDir = fileSep(extractDir, "Symbols");
                if (!isUsingFirebaseIOS()) {
                    s.add(s.rmdirIfExists(fileSep(appDir, "Frameworks", "ABFirebase.framework")));
                    // Now remove any .symbols files that match the name of the Frameworks we just removed
                    s.add("REMOVE_SYMBOLS \"ABFirebase\" " + s.quote(symbolsDir));
                }
                // Strip the characters that cannot be used in the bundle name; if nothing is left
                // then don't set the name.
                String appExeName = FileUtils.filenameWithoutPathAndExt(app.getIpaFilename()).replaceAll("[^a-zA-Z0-9]", "");
                if (!appExeName.isEmpty()) {
                    String appBundleName = appExeName;
                    // CFBundleName is cut to 15 characters, but CFBundleExecutable keeps the full
                    // stripped name. For example, "MyBibleAppForKids2024" becomes
                    // "MyBibleAppForKi" for the name only.
                    if (appBundleName.length() > 15) appBundleName = appBundleName.substring(0, 15);
                    s.add(macPlistSet("CFBundleName", appBundleName, infoPlist));
                    s.add(macPlistSet("CFBundleExecutable", appExeName, infoPlist));
                }
                s.add(macPlistSet("CFBundleIdentifier", app.getIpaBundleId(), infoPlist));
                s.add(macPlistSet("CFBundleVersion", Integer.toString(app.getIpaBuildNumber()), infoPlist));
                s.add(macPlistSet("CFBundleShortVersionString", app.getIpaVersionName(), infoPlist));
                s.add(macPlistSet("AppBuilderVersion", getSettings().getVersion(), infoPlist));
                s.add(macPlistSet("AppBuilderBuild", getSettings().getVersionBuild(), infoPlist));
                s.add(macPlistSet("AppBuilderName", getSettings().getProgramName(), infoPlist));
                if (iOSBackgroundAudioRequired()) {
                    // add background audio to UIBackgroundModes
                    s.add(macPlistAddArray("UIBackgroundModes", infoPlist));
                    s.add(macPlistAddArrayElement("UIBackgroundModes",
                            "string",
                            "audio",
                            infoPlist));
                }
                // If we use a *new* splash screen for iOS then enable it
                if (features.hasFeature("splash-screen-ios")) {
                    s.add(macPlistSet("ShowSplashScreen", "Y", infoPlist));
                }
                addDeepLinkURIInfoIOS(s, infoPlist);
                updatePrivacyManifestFile(s, appDir);
                if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
                    addS3PermissionsIOS(s, infoPlist);
                // Copy over assets files
                String assetsDest = fileSep(appDir, "assets");
                s.add(s.rmdir(assetsDest));
                s.add(String.format("cp -R %s %s", s.quote(assetsSrc), s.quote(appDir)));
                // These are the same icon and splash branches as the simulator build, but compiled
                // for the "iphoneos" platform.
                if (!iconImages.isEmpty()) {
                    s.add(s.rm(fileSep(appDir, "Assets.car")));
                    String iconFiles = fileSep(appDir, "AppIcon");
                    s.add(s.rm(iconFiles) + "*.png");
                    String iconPlist = fileSep(appDir, "appicon.plist");
                    // Now compile the asset collection catalog
                    s.add(macACTool(assetDir, lgIconSrc, "iphoneos", appDir, iconPlist));
                    s.add(macPlistDelete("CFBundleIcons", infoPlist));
                    s.add(macPlistDelete("CFBundleIcons~ipad", infoPlist));
                    s.add(macPlistMerge(iconPlist, infoPlist));
                    s.add(s.rm(iconPlist));
                }
                else if (features.hasFeature("splash-screen-ios")) {
                    s.add(s.rm(fileSep(appDir, "Assets.car")));
                    String iconPlist = fileSep(appDir, "appicon.plist");
                    // Now compile the asset collection catalog
                    s.add(macACTool(assetDir, lgIconSrc, "iphoneos", appDir, iconPlist));
                    s.add(s.rm(iconPlist));
                }
                else {
                    s.addMessage("iOS Icons not set, using defaults");
                    String imagesDir = fileSep(mBuild.getFolder("app.builder"), "images");
                    String defaultImageSrcDir = fileSep(imagesDir, "icons");
                    writeIOSDefaultIcon(defaultImageSrcDir, iconSrcDir);
                }
                if (getSettings().isKab()) {
                    addKeyboardTemplateChanges(s, infoPlist, appDir);
                }

                String provisioningProfile;
                if (!appExeName.isEmpty()) {
                    String baseFileName = getTemplateAppBaseName();
                    // Renames the template executable so it matches CFBundleExecutable set
                    // earlier. Both steps use the same non-empty appExeName guard, so the name in
                    // Info.plist and the binary on disk never diverge.
                    s.add(s.mv(fileSep(appDir, baseFileName), fileSep(appDir, appExeName)));
                }
                String oldAppDir = appDir;
                // We need to get the files names without extensions!
                String appName = FileUtils.filenameWithoutPathAndExt(app.getTargetIpaFilename());
                // The bundle is renamed only after every edit above, because those commands were
                // built with paths under the template bundle name.
                appDir = fileSep(fileSep(extractDir, "Payload"), appName + ".app");
                s.add(s.mv(oldAppDir, appDir));
                // Now created the new zip file that is the new IPA/
                String newIpaFile = fileSep(outputDir, appName + ".ipa");
                // Zips from inside extractDir so archive entries start at Payload/ rather than at
                // the full build path. pushd and popd restore the working directory.
                s.add("pushd " + s.quote(extractDir) + "> /dev/null");
                s.add("zip -qr " + s.quote(newIpaFile) + " *");
                s.add("popd > /dev/null");
                // The entitlements file is created now, and its command-line options are spliced
                // into the resign command below.
                String entitlementsOpts = createEntitlementsFile(app, s);
                s.addMessage("Resigning the app");
                String signingIdentityName = app.getResigning().getSigningIdentity();
                String signingIdentitySha = getSigningIdentitySha(signingIdentityName, app.getResigning().getSigningIdentityHash());
                provisioningProfile = app.getResigning().getProvisioningProfile();
                // Now do this with set -x to echo the command
                // Now actually call the script to do the resigning and re-packaging
                s.add("set -x");
                if (!getSettings().isKab()) {
                    // The same IPA path is passed as input and output, so the resign step rewrites
                    // newIpaFile in place.
                    s.add(String.format("%s %s %s -p %s %s %s",
                            s.quote(resignPath),
                            s.quote(newIpaFile),
                            signingIdentitySha,
                            s.quote(provisioningProfile),
                            entitlementsOpts,
                            s.quote(newIpaFile)));
                }
                else {
                    // The keyboard build signs two bundles, each with its own profile. The
                    // extension id is the app id plus ".swkeyboard", e.g. "com.example.kb" gives
                    // "com.example.kb.swkeyboard".
                    String extProvisioningProfile = app.getResigning().getExtensionAppProvisioningProfile();
                    String extPackageName = app.getIpaBundleId() + ".swkeyboard";
                    String packageName = app.getIpaBundleId();
                    s.add(String.format("%s %s %s -p %s=%s -p %s=%s %s %s",
                            s.quote(resignPath),
                            s.quote(newIpaFile),
                            signingIdentitySha,
                            s.quote(packageName),
                            s.quote(provisioningProfile),
                            s.quote(extPackageName),
                            s.quote(extProvisioningProfile),
                            entitlementsOpts,
                            s.quote(newIpaFile)));
                }
                // Braces with stderr sent to /dev/null stop bash from echoing the "set +x" itself.
                s.add("{ set +x; } 2>/dev/null");

                // HERE is where we copy the ipa file, and the log out to the output folder
                String targetIpaFilename = fileSep(mBuild.getIpaOutputDir(), app.getTargetIpaFilename());
                s.addMessage("Resigned the app");
                // Any old target IPA is removed first, so the output folder cannot show a stale
                // IPA after a failed build. The existence of newIpaFile then picks the success or
                // failure subroutine.
                s.add(s.rmIfExists(targetIpaFilename));
                // Note we need to test to see that the files exist - so fill in the
                // the route to take here depending on whether it exists or not...
                s.add(s.ifConditionDoElse(s.conditionFileExists(newIpaFile), "DO_IPA_EXISTS", "DO_NO_IPA_EXISTS"));
                // The log is copied only if it exists.
                s.add(s.ifConditionDo(s.conditionFileExists(logFile), "DO_LOG_EXISTS"));

                if (isUsingFirebaseCrashlytics()) {
                    s.add("");
                    s.addBlankMessage();
                    s.addMessage("Copying dSYM file to output folder");
                    s.addBlankMessage();
                    // Both dSYM names are removed first so the extract and the rename below do not
                    // mix with output from an earlier build.
                    String templateSymbolFilename = fileSep(mBuild.getIpaOutputDir(), getTemplateAppSymbolFilename());
                    String targetSymbolFilename = fileSep(mBuild.getIpaOutputDir(), getTargetIpaSymbolFilename());
                    s.addMessage("Template:" + templateSymbolFilename + " target:" + targetSymbolFilename);
                    s.add(s.rmdir(targetSymbolFilename));
                    s.add(s.rmdir(templateSymbolFilename));
                    // Now unpackage the dSYM file from the iOS folder
                    String dsymbolFile = fileSep(iosDir, getTemplateAppSymbolZippedFilename());
                    s.add("tar xf " + s.quote(dsymbolFile) + " -C " + s.quote(mBuild.getIpaOutputDir()));
                    // now rename to match app
                    s.add(s.mv(templateSymbolFilename, targetSymbolFilename));
                }
                s.add(s.exit(s.localVariableReference("ERROR_CODE")));

                s.endScript(false);

                // Subroutines for setting the values if we found this or not
                s.add("");
                s.add(s.beginSub("DO_LOG_EXISTS"));
                s.addBlankMessage();
                s.addMessage("Copying log to output folder");
                s.addBlankMessage();
                s.add(s.copy(logFile, getTargetIpaLogFilename()));
                s.add(s.endSub("DO_LOG_EXISTS"));

                s.add("");
                s.add(s.beginSub("DO_IPA_EXISTS"));
                s.addBlankMessage();
                s.addMessage("Copying ipa to output folder");
                s.addBlankMessage();
                s.add(s.copy(newIpaFile, targetIpaFilename));
                // Also copy out an icon for use when prepping the app for the App Store
                // Just grab this from the source icons folder and copy it across
                s.addMessage("Copying iOS App Icon File");
                String srcImageFilename = fileSep(iconSrcDir, "ITunesArtwork@2x.png");
                s.add(s.ifConditionDoElse(s.conditionFileExists(srcImageFilename), "DO_ICON_EXISTS", "DO_NO_ICON_EXISTS"));
                s.addBlankMessage();
                s.addBlankMessage();
                s.addMessage("Signed release IPA built successfully.");
                s.addBlankMessage();
                s.add(s.dir(targetIpaFilename));
                s.add("");
                s.add(s.chdir(mBuild.getFolder("ipa.output")));
                s.add(s.endSub("DO_IPA_EXISTS"));

                s.add("");
                s.add(s.beginSub("DO_NO_IPA_EXISTS"));
                s.addBlankMessage();
                s.addMessage(getString("Message_Build_Apk_Build_Failed")); // reuse message from Android build
                s.addBlankMessage();
                s.add("");
                // Flag this build as having errors
                s.add(s.setLocalVariable("ERROR_CODE", 1));
                s.add(s.endSub("DO_NO_IPA_EXISTS"));

                s.add(s.beginSub("DO_ICON_EXISTS"));
                // Copy to the output directory - we use the iOS simulator name rather than the IPA name
                String targetImageFilename = fileSep(mBuild.getIpaOutputDir(), simAppName + "_ITunesArtwork@2x.png");
                s.add(s.copy(srcImageFilename, targetImageFilename));
                s.add("");
                s.add(s.endSub("DO_ICON_EXISTS"));

                s.add("");
                s.add(s.beginSub("DO_NO_ICON_EXISTS"));
                s.addBlankMessage();
                s.addMessage("iOS Icon Not Found");
                s.addMessage("Icon file ITunesArtwork@2x.png not created for App Store");
                s.addBlankMessage();
                s.add("");
                s.add(s.endSub("DO_NO_ICON_EXISTS"));

                s.add("");
                s.add(s.beginSub("REMOVE_SYMBOLS"));
                s.add("local count=0");
                s.add("echo \"REMOVE_SYMBOLS 1=$1, 2=$2\"");
                s.add("for i in \"${2}\"/*.symbols; do");
                // grep matches the name as a substring anywhere in the file's strings, so any file
                // mentioning it is deleted.
                s.add("  count=$(strings \"$i\" | grep \"$1\" | wc -l)");
                s.add("  if [ $count -gt 0 ]");
                s.add("  then");
                s.add("    echo \"$count: ${i}\"");
                s.add("    rm -f \"${i}\"");
                s.add("  fi");
                s.add("done");
                s.add("");
                s.add(s.endSub("REMOVE_SYMBOLS"));
            }
            // The output folders are created in Java while the script is generated, so the script
            // can write to them directly.
            FileUtils.makeDirectories(mBuild.getFolder("ipa.output"));
            FileUtils.makeDirectories(mBuild.getFolder("sim.output"));
            String scriptFilename = fileSep(mProjectDir, s.getScriptFileName("build-" + scriptName));
            s.writeToFile(scriptFilename);
            // This records the generated script path for later use by the caller.
            mScriptFilename = scriptFilename;
        }
    }
}
