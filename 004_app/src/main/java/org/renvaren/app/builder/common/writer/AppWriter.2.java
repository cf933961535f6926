package org.renvaren.app.builder.common.writer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.xml.XmlUtils;

public abstract class AppWriter implements ConfigWriterCallback {
	
	// Variables used in various methods
	private AppDefinition mApp;
	private AppPlatform mPlatform;
	private AppBuildType mAppBuildType;
	private final BuildEnvironment mBuild;
	protected Settings mSettings;
	private String mProjectDir;
	private String mScriptFilename;
	private String mConfigFilename;
	private String mOnboardingConfigFilename;

	//region PWA Pieces

	protected void writePWARunScript(String scriptName) {
		ScriptWriter s = getScriptWriter();
				
		s.beginScript();
		s.addUtf8CodePage();
		s.addBlankMessage();
		s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
		s.addHeaderMessage(mSettings.getVersion());
		s.addBlankMessage();
		
		s.addHeaderMessage("Running PWA");
		s.add(s.beginLocalEnvironment());
		String nodePath = getSettings().getBuildEnv().getNodePath();
		s.add(s.prependEnvironment("PATH", nodePath));
		
		s.addBlankMessage();
		s.addHeaderMessage("NPM Version");
		s.add(s.call("npm --version"));
		s.add(s.which("npm"));
		s.addHeaderMessage("NPM Preview");
		s.add(s.call("npm run preview -- --open"));

		s.add("");
		s.add(s.endLocalEnvironment());
		s.endScript(false);
		
		String scriptFilename = fileSep(mProjectDir, "appbuilder-pwa", s.getScriptFileName(scriptName));
		s.writeToFile(scriptFilename);
	}
	
	protected void writePWABuildScript(String scriptName, String syncResult) {
		ScriptWriter s = getScriptWriter();
		// Stays null on other systems. Line 131 uses that null to skip setting NODE_OPTIONS.
		String windowsFileAccessHelper = null;
		if (OsUtils.isWindows()) {
			windowsFileAccessHelper = fileSep(mProjectDir, "node-windows-file-access.cjs");
			writeToFile(getWindowsNodeFileAccessHelper(), windowsFileAccessHelper);
		}
				
		String logFile = fileSep(mProjectDir, "output.log");
		s.add(s.tee(logFile));

		s.beginScript();
		s.add(s.hideCommands());
		s.addUtf8CodePage();
		s.add(s.chdir("appbuilder-pwa"));
		s.addBlankMessage();
		s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
		s.addHeaderMessage(mSettings.getVersion());
		s.addBlankMessage();
		
		s.addHeaderMessage("Building PWA");
		
		s.addBlankMessage();
		addAppInformation(s);
		
		s.add(s.beginLocalEnvironment());
		String nodePath = getSettings().getBuildEnv().getNodePath();
		s.add(s.prependEnvironment("PATH", nodePath));

		String pwaSubDir = mApp.getPwaSettings().getSubDirectory();
		// Preview builds never get BUILD_BASE_PATH, even when a PWA subdirectory is configured.
		if (StringUtils.isNotBlank(pwaSubDir) && mAppBuildType != AppBuildType.PWA_PREVIEW) {
			s.add(s.setEnvironment("BUILD_BASE_PATH", pwaSubDir));
		}

		s.addBlankMessage();
		s.addHeaderMessage("Node Version");
		s.add(s.call("node --version"));
		s.add(s.which("node"));

		s.addBlankMessage();
		s.addHeaderMessage("NPM Version");
		s.add(s.call("npm --version"));
		s.add(s.which("npm"));

		s.addBlankMessage();
		s.addHeaderMessage("NPM Install");
		s.addMessage("Installing dependencies...");
		s.add(s.call("npm install --loglevel info"));
		s.add(s.exitIfError());
		
		s.addBlankMessage();
		s.addMessage("Setting environment variables...");
		s.add(s.setEnvironment("BUILD_ENV", "appbuilders"));
		// UTC ISO-8601 with a trailing Z and no fractional seconds.
		s.add(s.setEnvironment("VITE_BUILD_DATE", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
		if (syncResult != null) {
			s.add(s.setEnvironment("VITE_GIT_HASH", syncResult));
		} 
		if (windowsFileAccessHelper != null) {
			String nodeHelperPath = windowsFileAccessHelper.replace('\\', '/');
			// Appends to any NODE_OPTIONS value already set rather than replacing it. Backslashes
			// become forward slashes so the quoted path has no characters that NODE_OPTIONS
			// parsing could read as escapes.
			String nodeOptions = s.variableReference("NODE_OPTIONS") + " --require=\"" + nodeHelperPath + "\"";
			s.add(s.setEnvironment("NODE_OPTIONS", nodeOptions));
		}

		s.addHeaderMessage("NPM Build");
		s.add(s.call("npm run build"));
		s.add(s.exitIfError());

		if (mAppBuildType == AppBuildType.DEFAULT) {
			s.addBlankMessage();
			s.addMessage("Copying PWA to output folder");
			String targetPwaDir = fileSep(mBuild.getPwaOutputDir(), mApp.getPackageName());
			// Removing the target first keeps files from an earlier build out of the copied
			// output.
			s.add(s.rmdirIfExists(targetPwaDir));
			s.add(s.mkdir(targetPwaDir));
			s.add(s.copydir("build/", targetPwaDir));
			s.addBlankMessage();
			s.addMessage("PWA Output: " + targetPwaDir);
			s.addBlankMessage();
			s.add(s.dir(targetPwaDir));
		} else if (mAppBuildType == AppBuildType.PWA_PREVIEW) {
			s.addBlankMessage();
			if (!OsUtils.isWindows()) {
				s.addMessage("Moving PWA to preview folder...");
				String pwaPreviewDir = fileSep(FileManager.getTempAppBuilderDir(), "preview");
				s.add(s.rmdirIfExists(pwaPreviewDir));
				s.add(s.mkdir(pwaPreviewDir));
				// The script is running inside appbuilder-pwa (from line 88), so it steps out
				// before moving that folder and then changes into its new location.
				s.add(s.chdir(".."));
				s.add(s.mv("appbuilder-pwa", pwaPreviewDir));
				s.add(s.chdir(fileSep(pwaPreviewDir, "appbuilder-pwa")));
				s.addBlankMessage();
			}
			s.addHeaderMessage("NPM Preview");
			s.addMessage("Starting a local web server in a terminal window.");
			s.addMessage("A separate browser tab will open to preview the PWA.");
			s.addMessage("You can connect to the PWA using another device on the same network.");
			s.addMessage("Open a web browser on the device and browse to one of the \"Network\" URLs displayed in the terminal window.");
			s.addMessage("Stop the web server by closing the terminal window before doing \"Run PWA App\" again.");
			s.add(s.comment("Run npm run preview in the separate command window"));
	        switch (OsUtils.getOS()) {
	            case Windows:
	    			// start takes its first quoted argument as the window title, so the title must
	    			// come before the quoted npm path.
	    			s.add(s.call("start \"Preview Web Server\" \"" + nodePath + "\\npm\" run preview -- --open"));
	                break;
	            case Mac:
	            	s.add("osascript <<EOF");
	            	s.add("tell application \"Terminal\"");
	            	// Runs the run script from the moved folder. That script is written inside
	            	// appbuilder-pwa (line 70) and only on Mac (line 201), so it moves along with
	            	// the folder.
	            	s.add("  do script \"cd \\\"$PWD\\\" && \\\"./" + scriptName + "-run.sh\\\"\"");
	            	s.add("  activate");
	            	s.add("end tell");
	            	s.add("EOF");
	                break;
	            case Linux:
	            	s.add("xterm -e bash -c \"cd '${PWD}' && npm run preview -- --open\"");
	                break;
	            default:
	                break;
	        }
		}
		
		s.add("");
		s.add(s.endLocalEnvironment());
		s.endScript(false);
		
		FileUtils.makeDirectories(mBuild.getFolder("pwa.output"));
		String scriptFilename = fileSep(mProjectDir, s.getScriptFileName(scriptName));
		s.writeToFile(scriptFilename);
		
		// Records the build script, never the Mac run script.
		mScriptFilename = scriptFilename;

		if (OsUtils.isMac()) {
			writePWARunScript(scriptName + "-run");
		}
	}

	/**
	 * Node code that wraps fs.chmodSync to retry EPERM failures up to 8 times, waiting attempt *
	 * 75 ms each time (75, 150 … 600, about 2.7 s in all). If every attempt fails but the path is
	 * still readable and writable, it returns without error; otherwise it throws the last EPERM.
	 * syncBuiltinESMExports makes code that imports fs as an ES module see the patched function
	 * too.
	 */
	private String getWindowsNodeFileAccessHelper() {
		return String.join("\n",
				"const fs = require('fs');",
				"const { syncBuiltinESMExports } = require('module');",
				"const originalChmodSync = fs.chmodSync.bind(fs);",
				"const sleepBuffer = new Int32Array(new SharedArrayBuffer(4));",
				"fs.chmodSync = (path, mode) => {",
				"    let lastError;",
				"    for (let attempt = 1; attempt <= 8; attempt++) {",
				"        try {",
				"            return originalChmodSync(path, mode);",
				"        } catch (error) {",
				"            if (!error || error.code !== 'EPERM') throw error;",
				"            lastError = error;",
				"            Atomics.wait(sleepBuffer, 0, 0, attempt * 75);",
				"        }",
				"    }",
				"    try {",
				"        fs.accessSync(path, fs.constants.R_OK | fs.constants.W_OK);",
				"    } catch (accessError) {",
				"        throw lastError;",
				"    }",
				"};",
				"syncBuiltinESMExports();",
				"");
	}

	
	//endregion
	//region Writing Assets and Resources
	
	/**
	 * Write all of the asset files.
	 */
	protected void writeAssets() {
		updateProgress(getString("Build_Progress_Writing_Assets"), 0);

		FileUtils.makeDirectories(getAssetsDir());
		// Cleared before any asset is written, so entries from an earlier call do not carry over.
		getObsFilenames().clear();
		writeDocumentsToAssets();
		writePdfJsFiles();
		writeFeeds();
		writeOnboardingImages();
		writeAndroidDeveloperIdentifier();
	}
	
	/**
	 * Write the colors.xml Android resource file.
	 */
	private void writeAndroidColorResources() {
		List<String> strs = new ArrayList<>();
		ColorDefs colorDefs = getAppConfig().getColorDefs();
		String theme = ColorTheme.DEFAULT_COLOR_THEME;
		
		String colorPrimary = colorDefs.getColorStringFromName("PrimaryColor", theme);
		String colorPrimaryDark = colorDefs.getColorStringFromName("PrimaryDarkColor", theme);
		String colorAccent = colorDefs.getColorStringFromName("AccentColor", theme);
		
		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<resources>");
		strs.add("    <color name=\"colorPrimary\">" + colorPrimary + "</color>");
		strs.add("    <color name=\"colorPrimaryDark\">" + colorPrimaryDark + "</color>");
		strs.add("    <color name=\"colorAccent\">" + colorAccent + "</color>");
		AdaptiveIcon ai = getAppConfig().getAdaptiveIcon();
		// When there is a background image but no background color, no colorAdaptiveIconBackground
		// entry is written.
		if (ai.hasBackgroundColor()) {
			strs.add("    <color name=\"colorAdaptiveIconBackground\">" + ai.getBackgroundColor() + "</color>");
		} else if (!ai.hasBackgroundImage()) {
			// Neither a background color nor a background image: default to white
			strs.add("    <color name=\"colorAdaptiveIconBackground\">#FFFFFF</color>");
		}
		strs.add("</resources>");
		
		writeToFile(strs, fileSep(getResDir(), "values", "colors.xml"));
	}	
	
	/**
	 * Write the strings.xml Android resources file(s).
	 */
	private void writeStringResources() {
		AppDefinition app = getAppDefinition();
		TranslationMappings mappings = getAppConfig().getTranslationMappings();


		// Languages come from app names with non-blank text, then from enabled interface
		// languages. A code is added only once.
		List<String> langs = new ArrayList<>();
		for (Translation tr : app.getAppNames()) {
			String appName = tr.getText();
			if (StringUtils.isNotBlank(appName)) {
				langs.add(tr.getLanguage());
			}
		}
		for (WritingSystem interfaceLangs : getAppConfig().getInterfaceLanguages()) {
			if (interfaceLangs.isEnabled() && !langs.contains(interfaceLangs.getCode())) {
				langs.add(interfaceLangs.getCode());
			}
		}
		
		for (String lang : langs) {
			boolean isDefault = lang.equals("default");
			// "default" goes to the plain values folder. Any other code that fails validation is
			// skipped silently, and no strings.xml is written for it.
			if (!isDefault && !isValidLangCodeForAndroidResources(lang)) {
				continue;
			}

			List<String> lines = new ArrayList<String>();
			lines.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			lines.add("<resources>");

			String appName = app.getAppNames().getString(lang);
			if (StringUtils.isNotBlank(appName)) {
				appName = StringUtils.encodeForXml(appName);
				// Android string resources need an apostrophe written as \' and do not accept the
				// &apos; entity, so the entity is swapped back. Only app_name gets this swap.
				appName = appName.replace("&apos;", "\\'");
				lines.add("    <string name=\"app_name\">" + appName + "</string>");
			}

			String openDrawer = mappings.getTranslatedString("Button_Open_Drawer", lang);
			if (StringUtils.isNotBlank(openDrawer)) {
				lines.add("    <string name=\"drawer_open\">" + StringUtils.encodeForXml(openDrawer) + "</string>");
			}

			String closeDrawer = mappings.getTranslatedString("Button_Close_Drawer", lang);
			if (StringUtils.isNotBlank(closeDrawer)) {
				lines.add("    <string name=\"drawer_close\">" + StringUtils.encodeForXml(closeDrawer) + "</string>");
			}

			if (StringUtils.isNotBlank(mConfigFilename)) {
				// The cf string holds the name unchanged only when it is exactly "Config.xml"; any
				// other name is stored reversed. mConfigFilename is set by writeConfigFileForApp,
				// so if this runs before that, the entry is left out.
				String cfgFilename = (mConfigFilename.equals("Config.xml")) ? mConfigFilename : StringUtils.reverse(mConfigFilename);
				lines.add("    <string name=\"cf\">" + cfgFilename + "</string>");		
			}

			// The of entry is always stored reversed, and only when an onboarding config is needed
			// and its name has been set.
			if (needsOnboardingConfig() && StringUtils.isNotBlank(mOnboardingConfigFilename)) {
				String cfgFilename = StringUtils.reverse(mOnboardingConfigFilename);
				lines.add("    <string name=\"of\">" + cfgFilename + "</string>");		
			}

			lines.add("</resources>");

			String valuesDir = (isDefault) ? "values" : "values-" + lang;
			writeToFile(lines, fileSep(getResDir(), valuesDir, "strings.xml"));
		}
	}
	
	/**
	 * Return true if the language code is valid for use as a sub-folder in the Android resources folder.
	 */
	private boolean isValidLangCodeForAndroidResources(String langCode) {
		// Accepts at most three hyphen-separated parts, and the first must be a known two-letter
		// language. The second may be "r" plus a two-character known country, optionally followed
		// by a known script, as in "pt-rBR"; or it may be a four-character known script, as in
		// "zh-Hans". An empty code gives false.
		boolean valid = false;
		
		var langParts = StringUtils.split(langCode, '-', true);
		if (langParts.size() <= 3) {
			if (!langParts.isEmpty()) {
				valid = getSettings().getLangCodes().hasLanguageCode2Letter(langParts.get(0));
			}
			if (valid && langParts.size() >= 2) {
				String secondPart = langParts.get(1);
				if (secondPart.startsWith("r") && secondPart.length() == 3) {
					String countryCode = secondPart.substring(1);
					valid = getSettings().getCountries().hasCountryCode(countryCode);
					if (valid && langParts.size() == 3) {
						valid = getSettings().getLangScripts().hasScript(langParts.get(2));
					}
				} else if (secondPart.length() == 4) {
					valid = getSettings().getLangScripts().hasScript(secondPart);
				} else {
					valid = false;
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Write the settings.xml Android resources file.
	 */
	private void writeSettingsResources() {
		List<String> strs = new ArrayList<>();
		
		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<resources>");
		// True only when the splash-screen feature is on and an Android splash image exists.
		boolean hasSplashImage = getAppDefinition().getAppConfig().hasFeature("splash-screen") && hasSplashImage(AppPlatform.ANDROID);
		String splash = hasSplashImage ? "true" : "false";
		strs.add("    <bool name=\"splash_image\">" + splash + "</bool>");
		String duration = Integer.toString(getAppDefinition().getAppConfig().getSplashScreenDuration(AppPlatform.ANDROID));
		strs.add("    <integer name=\"splash_duration\">" + duration + "</integer>");
		strs.add("</resources>");
		
		writeToFile(strs, fileSep(getResDir(), "values", "settings.xml"));
	}
	
	/**
	 * Write the xml/method.xml resource file specifying that this app uses a system keyboard.
	 * If the app does not have a system keyboard, no file is written.
	 */
	protected void writeAndroidKeyboardResources() {
		if (hasSystemKeyboard()) {
			List<String> strs = new ArrayList<>();
			
			strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			strs.add("<input-method xmlns:android=\"http://schemas.android.com/apk/res/android\"");
			strs.add("              android:supportsSwitchingToNextInputMethod=\"true\" />");
	
			writeToFile(strs, fileSep(getResDir(), "xml", "method.xml"));
		}		
	}
	
	protected void writeImagesForUseInWritingHtml() {
		String srcDir = fileSep(getSettings().getImagesDir(), "html");
		// PWA files go into an "icons" subfolder. Unless a subclass overrides the needs* methods,
		// a PWA gets only the video icon from this method, because each of them returns false for
		// PWA.
		String subDir = isPWA() ? "icons" : null;
		
		if (needsSettingsIcons()) {
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_outline_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_24_white.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_outline_24_white.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_checked_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_unchecked_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_checked_24_white.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_unchecked_24_white.png"), subDir, EncryptMode.NONE);
		}

		if (needsShareIcon()) {
			saveToAssetsSubDir(fileSep(srcDir, "ic_share_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_share_24_white.png"), subDir, EncryptMode.NONE);
		}

		if (needsKeyboardIcons()) {
			saveToAssetsSubDir(fileSep(srcDir, "ic_done_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_done_24_white.png"), subDir, EncryptMode.NONE);
		}
		
		if (needsProgressBar()) {
			// 21 images, progress_000 to progress_100 in steps of 5. For example, 5 is padded to
			// "005".
			for (int i = 0; i <= 100; i += 5) {
				String filename = "progress_" + StringUtils.padWithInitialZeros(i, 3) + ".png";
				saveToAssetsSubDir(fileSep(srcDir, "progress", filename), subDir, EncryptMode.NONE);
			}
			// 34 images, progress_i000 to progress_i165.
			for (int i = 0; i <= 165; i+= 5) {
				String filename = "progress_i" + StringUtils.padWithInitialZeros(i, 3) + ".png";
				saveToAssetsSubDir(fileSep(srcDir, "progress", filename), subDir, EncryptMode.NONE);
			}
		}
		
		if (getAppDefinition().hasVideo()) {
			saveToAssetsSubDir(fileSep(srcDir, "video_play_01.png"), subDir, EncryptMode.NONE);
		}
	}

	protected boolean needsProgressBar() {
		return (mPlatform != AppPlatform.PWA);
	}

	protected boolean needsSettingsIcons() {
		return (mPlatform != AppPlatform.PWA);
	}
	
	protected boolean needsShareIcon() {
		return (mPlatform != AppPlatform.PWA);		
	}
	
	protected boolean needsKeyboardIcons() {
		return (mPlatform != AppPlatform.PWA);		
	}
	
	//endregion
	//region Configuration
	
	protected void writeConfigFileForApp() {
		ConfigWriter writer = createConfigWriter();
		writer.setIsForPWA(mPlatform == AppPlatform.PWA);
		writer.setKeys(getSettings().getKeys());
		
		// Both forms are always built. Only the debug copies at line 489 use both.
		String obfuscatedConfigXml = writer.getConfigXml(true, 1);
		String plainConfigXml = writer.getConfigXml(false, 1);
		
		if (mPlatform == AppPlatform.PWA) {
			mConfigFilename = "appdef.xml";
			// A PWA gets the plain form, pretty-printed, as appdef.xml. It gets no onboarding
			// config.
			writeToFile(XmlUtils.prettyFormat(plainConfigXml), fileSep(getAssetsDir(), mConfigFilename));
		} else {
			mConfigFilename = generateConfigFilename();
			// Non-PWA apps store the form from getConfigXml(true, 1) under a generated name,
			// compressed when the app's data is compressed.
			var encryptMode = getAppDefinition().isDataCompressed() ? EncryptMode.COMPRESS : EncryptMode.SIMPLE;
			saveStringToAssetsDir(obfuscatedConfigXml, mConfigFilename, encryptMode);
			saveOnboardingConfigIfRequired(writer);
		}
		
		// Only when the settings hold this key are both forms also written to the project folder.
		if (getSettings().hasKey("E73F-10E7-41C6-96F2")) {
			writeToFile(obfuscatedConfigXml, fileSep(getProjectDir(), "config-obfuscated.xml"));
			writeToFile(plainConfigXml, fileSep(getProjectDir(), "config-plain.xml"));
		}
	}
	
	private void saveOnboardingConfigIfRequired(ConfigWriter writer) {
		if (needsOnboardingConfig()) {
			String onboardingConfigXml = writer.getOnboardingConfigXml(true);
			mOnboardingConfigFilename = generateOnboardingConfigFilename();
			saveStringToAssetsDir(onboardingConfigXml, mOnboardingConfigFilename, EncryptMode.COMPRESS);
		}
	}
	
	private boolean needsOnboardingConfig() {
		// An onboarding config is produced only when there is an onboarding screen and the
		// splash-screen feature is off.
		return getAppDefinition().hasOnboardingScreen() && !getAppConfig().hasFeature("splash-screen");
	}
	
	abstract protected ConfigWriter createConfigWriter();
	
	abstract protected String getHtmlForAbout(String langCode, ExportType exportType);
	
	//	endregion

	@Override
	public Feature beforeWriteFeature(Feature feature, boolean isForApp) {
		// Only features written for the app are changed. A new Feature is returned instead of
		// altering the one passed in, and any other feature comes back as is.
		Feature retval = feature;
		if (isForApp) {
			// Android App Bundle builds always turn share-apk-file off.
			if (getBuildType() == AppBuildType.ANDROID_APP_BUNDLE && feature.getName().equals("share-apk-file")) {
				retval = new Feature(feature.getName(), "false");
			}
			// When analytics is disabled, settings-share-usage-data is forced off.
			if (!getAppConfig().getAnalytics().isEnabled() && feature.getName().equals("settings-share-usage-data")) {
				retval = new Feature(feature.getName(), "false");
			}
		}
		return retval;
	}

}
