package org.renvaren.app.builder.common.writer;
import java.util.ArrayList;
import java.util.List;
import org.renvaren.app.builder.common.settings.BuildDependencies;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

/**
 * Generates Android source and resource files by building each file as a list of lines and passing
 * it to writeToFile. Subclasses supply the start activity, build dependencies and any extra
 * application-class members.
 */
public abstract class AppWriter implements ConfigWriterCallback
{
	private String mProjectDir;

	/**
	 * The service is emitted only when hasSystemKeyboard is true. Its ".AppKeyboard" name must
	 * match the class written by writeKeyboardJavaFile under the same condition.
	 */
	protected void addKeyboardServiceToManifest(List<String> strs)
	{
		if (hasSystemKeyboard())
		{
			strs.add("");
			strs.add("        <service");
			strs.add("            android:name=\".AppKeyboard\"");
			strs.add("            android:configChanges=\"keyboard|keyboardHidden|orientation|screenLayout|screenSize|smallestScreenSize\"");
			strs.add("            android:exported=\"true\"");
			strs.add("            android:permission=\"android.permission.BIND_INPUT_METHOD\">");
			strs.add("            <intent-filter>");
			strs.add("                <action android:name=\"android.view.InputMethod\"/>");
			strs.add("            </intent-filter>");
			strs.add("            <meta-data");
			strs.add("                android:name=\"android.view.im\"");
			strs.add("                android:resource=\"@xml/method\"/>");
			strs.add("        </service>");
		}
	}

	/**
	 * MAIN plus LAUNCHER makes the activity carrying this filter the app's launcher entry point.
	 */
	protected void addLauncherIntentFilter(List<String> intents)
	{
		intents.add("<intent-filter>");
		intents.add("    <action android:name=\"android.intent.action.MAIN\" />");
		intents.add("    <category android:name=\"android.intent.category.LAUNCHER\" />");
		intents.add("</intent-filter>");
	}

	protected abstract String getStartActivityName();

	protected void writeActivityJavaFile(String srcDir, String className,
										 String classImport)
	{
		List<String> strs = new ArrayList<>();

		String packageName = getAppDefinition().getPackageName();
		// The generated subclass is prefixed with "App". For example, "ImageViewerActivity" is
		// written as AppImageViewerActivity.java in srcDir.
		String appClassName = "App" + className;

		strs.add("package " + packageName + ";");
		strs.add("");
		strs.add("import " + classImport + ";");
		// This condition must stay identical to the one guarding getSettingsResizeKeyboardFragment
		// below. That method uses these imported types, so the two blocks have to appear together.
		// The check matches any class name containing "Main".
		if (isKeymanEmbedded() && className.contains("Main")) {  // KEYMAN
			strs.add("import org.renvaren.app.android.common.components.OnSettingChangeListener;");
			strs.add("import org.renvaren.app.android.common.fragment.CommonAdjustKeyboardHeightFragment;");
			strs.add("import org.renvaren.app.android.common.keyboard.AdjustKeyboardHeightFragment;");
		}
		strs.add("");
		strs.add("public class " + appClassName + " extends " + className + " {");
		strs.add("");
		if (isKeymanEmbedded() && className.contains("Main")) { // KEYMAN
			strs.add("");
			strs.add("    @Override");
			strs.add("    public CommonAdjustKeyboardHeightFragment getSettingsResizeKeyboardFragment(int index, OnSettingChangeListener listener) {");
			strs.add("        AdjustKeyboardHeightFragment newFragment = AdjustKeyboardHeightFragment.newInstance(index, listener);");
			strs.add("        return newFragment;");
			strs.add("    }");
			strs.add("");
		}
		if (isKeymanEmbedded() && className.contains("Main")) {
			strs.add("");
			strs.add("    @Override");
			strs.add("    protected void openWebsite(final String url) {");
			strs.add("        if (url != null) {");
			strs.add("            String normalizedUrl = url.replaceFirst(\"^file:/+\", \"\");");
			strs.add("            String docsPrefix = \"android_asset/keyboard/docs/\";");
			strs.add("            if (normalizedUrl.startsWith(docsPrefix)) {");
			strs.add("                String tail = normalizedUrl.substring(docsPrefix.length());");
			strs.add("                int slash = tail.indexOf('/');");
			// The keyboard id is the folder right after the docs prefix: a tail of
			// "kb1/index.html" gives "kb1". A tail with no slash, or one starting with a slash,
			// gives null, so no keyboard name is attached.
			strs.add("                String keyboardId = (slash > 0) ? tail.substring(0, slash) : null;");
			strs.add("                String keyboardName = null;");
			strs.add("                if (keyboardId != null) {");
			strs.add("                    java.util.List<com.keyman.engine.data.Keyboard> kbds = com.keyman.engine.KMManager.getKeyboardsList(this);");
			strs.add("                    if (kbds != null) {");
			strs.add("                        for (com.keyman.engine.data.Keyboard kbd : kbds) {");
			strs.add("                            if (keyboardId.equals(kbd.getKeyboardID())) {");
			strs.add("                                keyboardName = kbd.getKeyboardName();");
			strs.add("                                break;");
			strs.add("                            }");
			strs.add("                        }");
			strs.add("                    }");
			strs.add("                }");
			strs.add("                android.content.Intent kmIntent = new android.content.Intent(this, com.keyman.engine.KMHelpFileActivity.class);");
			// The keyboard name is added only when an installed keyboard's id matches. The help
			// link is always passed, even when no keyboard is found.
			strs.add("                if (keyboardName != null && !keyboardName.isEmpty()) {");
			strs.add("                    kmIntent.putExtra(com.keyman.engine.KMManager.KMKey_KeyboardName, keyboardName);");
			strs.add("                }");
			strs.add("                kmIntent.putExtra(com.keyman.engine.KMManager.KMKey_CustomHelpLink, normalizedUrl);");
			strs.add("                startActivity(kmIntent);");
			// Returning here keeps keyboard doc links out of the default handler. Null URLs and
			// all other URLs fall through to super.openWebsite.
			strs.add("                return;");
			strs.add("            }");
			strs.add("        }");
			strs.add("        super.openWebsite(url);");
			strs.add("    }");
			strs.add("");
		}
		strs.add("}");

		writeToFile(strs, fileSep(srcDir, appClassName + ".java"));
	}

	protected void writeApplicationJavaFile(String srcDir, String applicationClassName,
											String applicationClassImport)
	{
		List<String> strs = new ArrayList<>();

		String packageName = getAppDefinition().getPackageName();

		Analytics analytics = getAppConfig().getAnalytics();
		// Analytics code is generated only when analytics is enabled and at least one provider
		// exists. The imports and getAnalyticsListener share this flag, so they appear or
		// disappear together.
		boolean hasAnalytics = analytics.isEnabled() && analytics.hasProviders();
		boolean hasDatabase = isUsingFirebaseDatabase();
		// Web debugging is switched on by the presence of this settings key. Its value is not
		// read.
		boolean debugWeb = getSettings().hasKey("D03B-4851-BF1E-6DEE");

		strs.add("package " + packageName + ";");
		strs.add("");
		strs.add("import android.util.Log;"); // used in adb logcat (for debugging)
		strs.add("import " + applicationClassImport + ";");
		if (hasAnalytics)
		{
			strs.add("import org.renvaren.app.android.common.AnalyticsListener;");
			strs.add("import org.renvaren.app.lib.common.config.AnalyticsProvider;");
			strs.add("import org.renvaren.app.lib.common.config.AnalyticsProviderType;");
		}
		if (hasDatabase)
			strs.add("import org.renvaren.app.android.common.DatabaseHandler;");
		if (isUsingFirebaseInAppMessaging())
		{
			strs.add("import org.renvaren.app.android.common.MessagingManager;");
			strs.add("import org.renvaren.app.android.common.firebase.messaging.FirebaseMessagingManager;");
		}
		// Context is needed by either createWebViewer variant, and by the Keyman case.
		if (isGeckoViewUsed() || isKeymanEmbedded() || debugWeb) { // KEYMAN
			strs.add("import android.content.Context;");
			strs.add("import org.renvaren.app.lib.common.AppDefinition;");
		}
		// The import blocks use the same if / else-if order as the createWebViewer blocks further
		// down. GeckoView wins over debugWeb, so only one createWebViewer override is ever
		// emitted.
		if (isGeckoViewUsed())
		{
			strs.add("import org.renvaren.app.android.common.components.WebViewer;");
			strs.add("import org.renvaren.app.android.common.gecko.GeckoViewFactory;");
		} else if (debugWeb) { 	// KEYMAN:  allow debugging of webviews.
			strs.add("import org.renvaren.app.android.common.components.WebViewer;");
			strs.add("import org.renvaren.app.android.common.components.CustomisedWebView;");
		}
		if (getAppConfig().getDeepLinking().isUsingBranch())
		{
			strs.add("import org.renvaren.app.android.common.DeepLinkingManager;");
			strs.add("import org.renvaren.app.android.common.branch.BranchDeepLinkingManager;");
		}
		if (isKeymanEmbedded()) { // KEYMAN
			strs.add("import org.renvaren.app.android.common.keyboard.KeyboardManager;");
			strs.add("import org.renvaren.app.android.common.keyboard.KeymanKeyboardManager;");
		}
		if (needsSecurityInformationManager())
		{
			strs.add("import org.renvaren.app.android.common.InformationManager;");
			strs.add("import org.renvaren.app.android.common.info.SecurityInformationManager;");
		}
		strs.add("");
		// The class name is fixed and must match the AppApplication.java file name written at the
		// end.
		strs.add("public class AppApplication extends " + applicationClassName + " {");
		strs.add("    private static final String LOG_TAG = \"AB-AppApplication\";");
		if (isGeckoViewUsed())
		{
			strs.add("");
			strs.add("    private GeckoViewFactory mGeckoViewFactory;");
			strs.add("");
			strs.add("    @Override");
			strs.add("    public WebViewer createWebViewer(Context context, int backgroundColor) {");
			strs.add("        initialiseGeckoViewFactory(context);");
			strs.add("        return mGeckoViewFactory.createGeckoView(context, backgroundColor);");
			strs.add("    }");
			strs.add("");
			strs.add("    private void initialiseGeckoViewFactory(Context context) {");
			// The factory is created lazily, on the first createWebViewer call. Images and fonts
			// are copied into its cache folder only that once.
			strs.add("        if (mGeckoViewFactory == null) {");
			strs.add("            mGeckoViewFactory = new GeckoViewFactory(context);");
			strs.add("            String destFolder = mGeckoViewFactory.getCacheFolder(context);");
			strs.add("            getDataManager().getFileManager().copyImagesToDeviceFolder(destFolder);");
			strs.add("            getDataManager().getFileManager().copyFontsToDeviceFolder(getAppDefinition().getAppConfig().getFonts(), destFolder);");
			strs.add("        }");
			strs.add("    }");
		} else if (debugWeb) {  // KEYMAN:  allow a way to enable remote inspection of webview.
			strs.add("");
			strs.add("    @Override");
			strs.add("    public WebViewer createWebViewer(Context context, int backgroundColor) {");
			strs.add("        WebViewer viewer = new CustomisedWebView(context);");
			strs.add("        viewer.setDebugging(true);");
			strs.add("        return viewer;");
			strs.add("    }");
		}
		strs.add("");
		strs.add("    @Override");
		strs.add("    public int getLauncherIconId() {");
		strs.add("        return R.mipmap.ic_launcher;");
		strs.add("    }");
		// The override is emitted only when an image collection holds a "notification" image.
		// Otherwise the superclass's notification icon is used.
		boolean hasNotificationIcon = getAppConfig().getImageCollections().hasImage("notification");
		if (hasNotificationIcon)
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public int getNotificationIconId() {");
			strs.add("        return R.drawable.ic_notification;");
			strs.add("    }");
		}
		if (getAppConfig().getDeepLinking().isUsingBranch())
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public DeepLinkingManager createDeepLinkingManager() {");
			strs.add("        return new BranchDeepLinkingManager();");
			strs.add("    }");
		}
		if (isKeymanEmbedded()) { // KEYMAN
			strs.add("");
			strs.add("    private static final boolean USE_KEYMAN = true;");
			strs.add("    @Override");
			strs.add("    public KeyboardManager createKeyboardManager() {");
			strs.add("        return new KeymanKeyboardManager();");
			strs.add("    }");
		}
		if (needsSecurityInformationManager())
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public InformationManager createInformationManager() {");
			strs.add("        return new SecurityInformationManager(getApplicationContext());");
			strs.add("    }");
		}
		if (hasAnalytics)
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public AnalyticsListener getAnalyticsListener(AnalyticsProvider provider) {");
			strs.add("        AnalyticsListener listener = null;");
			strs.add("        AnalyticsProviderType type = provider.getType();");
			strs.add("");
			// A branch is emitted only for provider types in use. Any other type leaves the
			// listener null in the generated method.
			if (isAnalyticsProviderUsed(AnalyticsProviderType.AMPLITUDE))
			{
				strs.add("        if (type == AnalyticsProviderType.AMPLITUDE) {");
				strs.add("            Log.i(LOG_TAG, \"Adding AMPLITUDE AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.amp.AmplitudeAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.FIREBASE))
			{
				strs.add("        if (type == AnalyticsProviderType.FIREBASE) {");
				strs.add("            Log.i(LOG_TAG, \"Adding FIREBASE AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.firebase.analytics.FirebaseAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST))
			{
				strs.add("        if (type == AnalyticsProviderType.S3_DIGEST) {");
				strs.add("            Log.i(LOG_TAG, \"Adding S3_DIGEST AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.ama.S3DigestAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
			{
				strs.add("        if (type == AnalyticsProviderType.FCBH_DIGEST) {");
				strs.add("            Log.i(LOG_TAG, \"Adding FCBH_DIGEST AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.ama.S3DigestAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.MATOMO))
			{
				strs.add("        if (type == AnalyticsProviderType.MATOMO) {");
				strs.add("            Log.i(LOG_TAG, \"Adding MATOMO AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.matomo.MatomoAnalyticsListener(this);");
				strs.add("        }");
			}
			strs.add("");
			strs.add("        return listener;");
			strs.add("    }");
		}
		if (hasDatabase)
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public DatabaseHandler getDatabaseHandler() {");
			strs.add("        return new org.renvaren.app.android.common.firebase.database.FirebaseRealtimeDatabaseHandler();");
			strs.add("    }");
		}
		if (isUsingFirebaseInAppMessaging())
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public MessagingManager getMessagingManager() {");
			strs.add("        return new FirebaseMessagingManager();");
			strs.add("    }");
		}
		// This hook lets subclasses add members before the closing brace. The default adds
		// nothing.
		writeProgramSpecificFunctionsForApplicationClass(strs);
		strs.add("}");

		// The generated file is written into srcDir alongside the activity subclasses.
		writeToFile(strs, fileSep(srcDir, "AppApplication.java"));
	}

	protected void writeImageViewerActivityJavaFile(String srcDir)
	{
		writeActivityJavaFile(srcDir, "ImageViewerActivity",
							  "org.renvaren.app.android.common.ImageViewerActivity");
	}

	protected void writeOnboardingActivityJavaFile(String srcDir)
	{
		writeActivityJavaFile(srcDir, "OnboardingActivity",
				"org.renvaren.app.android.common.OnboardingActivity");
	}

	protected void writeKeyboardJavaFile(String srcDir)
	{
		if (hasSystemKeyboard())
		{
			String packageName = getAppDefinition().getPackageName();

			List<String> strs = new ArrayList<>();

			strs.add("package " + packageName + ";");
			strs.add("");
			strs.add("import org.renvaren.app.android.common.keyboard.SystemKeyboard;");
			strs.add("");
			// This name must match the android:name ".AppKeyboard" in the manifest service entry.
			strs.add("public class AppKeyboard extends SystemKeyboard {");
			strs.add("");
			strs.add("}");

			writeToFile(strs, fileSep(srcDir, "AppKeyboard.java"));
		}
	}

	protected void writeProgramSpecificFunctionsForApplicationClass(List<String> strs)
	{
	}

	private boolean needsSecurityInformationManager()
	{
		SecurityMode securityMode = getAppConfig().getSecurity().getMode();
		// Only these two security modes need a SecurityInformationManager. All other modes keep
		// the superclass's information manager.
		return securityMode == SecurityMode.CODE_REQUIRED ||
				securityMode == SecurityMode.RESTRICTED_DEVICES;
	}

	private void writeNetworkSecurityXml()
	{
		List<String> strs = new ArrayList<>();

		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<network-security-config>");
		// Cleartext is refused by default. Only domains returned by getHttpDomains, and their
		// subdomains, are allowed plain HTTP. An empty list writes no domain-config element at
		// all.
		strs.add("    <base-config cleartextTrafficPermitted=\"false\"/>");

		// Get the list of http domains that are needed for this config.
		// Create a Domain Configuration for each http domain and set the permitted flag to true.
		List<String> httpDomains = getHttpDomains();
		if (!httpDomains.isEmpty())
		{
			strs.add("    <domain-config cleartextTrafficPermitted=\"true\">");
			for (String domain : httpDomains)
				strs.add("        <domain includeSubdomains=\"true\">" + domain + "</domain>");
			strs.add("    </domain-config>");
		}

		strs.add("</network-security-config>");
		writeToFile(strs, fileSep(getResDir(), "xml", "network_security_config.xml"));
	}

	protected List<String> getHttpDomains()
	{
		List<String> domains = new ArrayList<>();

		// Extract the http domains from the audio file paths in each audio source.
		for (AudioSource source : getAppDefinition().getAppConfig().getAudioSources())
		{
			String address = source.getHttpAddress();
			// Audio hosts are collected only for addresses starting with "http:", compared
			// case-insensitively, so https audio hosts are never listed. Video URLs below are
			// collected whatever their scheme.
			if (StringUtils.isNotBlank(address) && address.toLowerCase().startsWith("http:"))
			{
				String domain = StringUtils.getDomainFromWebAddress(address);
				if (StringUtils.isNotBlank(domain))
					domains.add(domain.toLowerCase());
			}
		}

		// Extract the domains from each video
		for (Video video : getAppDefinition().getVideos())
		{
			if (video.hasOnlineVideoUrl())
			{
				// Extract the domain from the video url (e.g., https://player.vimeo.com...)
				String domain = StringUtils.getDomainFromWebAddress(video.getOnlineVideoUrl());
				if (StringUtils.isNotBlank(domain))
					domains.add(domain.toLowerCase());
			}

			if (video.hasDownloadUrl())
			{
				// Extract the domain from the download url
				String domain = StringUtils.getDomainFromWebAddress(video.getDownloadUrl());
				if (StringUtils.isNotBlank(domain))
					domains.add(domain.toLowerCase());
			}
		}

		// Domains were lowercased when added, so case variants of the same host count as
		// duplicates here.
		StringUtils.removeDuplicatesFromStringList(domains);
		return domains;
	}

	private void writeProviderFilePathsXml()
	{
		List<String> strs = new ArrayList<>();

		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<paths xmlns:android=\"http://schemas.android.com/apk/res/android\">");
		// A path of "." exposes the whole root of each area (cache, external storage, external
		// cache) through the file provider.
		strs.add("    <cache-path name=\"cache\" path=\".\"/>");
		strs.add("    <external-path name=\"external_files\" path=\".\"/>");
		strs.add("    <external-cache-path name=\"external_cache\" path=\".\"/>");
		strs.add("</paths>");

		writeToFile(strs, fileSep(getResDir(), "xml", "file_paths.xml"));
	}

	protected boolean isGeckoViewUsed() { return getAppConfig().getFonts().getFontHandling().isGeckoViewUsed(); }

	protected boolean isKeymanEmbedded() { return getAppDefinition().isKeymanEmbedded(); } // KEYMAN

	protected boolean hasSystemKeyboard() { return false; } // KEYMAN.

	private boolean isBuildUniversalApk()
	{
		return false;
	}

	private boolean isWebmAudioUsed()
	{
		return getAppDefinition().hasWebmAudio();
	}

	protected abstract BuildDependencies getBuildDependencies();

	private String getApkBuildDir()
	{
		// This resolves to <projectDir>/build/outputs/apk/release.
		return fileSep(fileSep(mProjectDir, "build", "outputs"), "apk", "release");
	}

	private String getAndroidAppBundleBuildDir()
	{
		return fileSep(fileSep(mProjectDir, "build", "outputs"), "bundle", "release");
	}

	private String getReleaseProGuardMappingDir()
	{
		return fileSep(fileSep(mProjectDir, "build", "outputs"), "mapping", "release");
	}

	private String getReleaseProGuardMappingFilename()
	{
		String dir = getReleaseProGuardMappingDir();
		return fileSep(dir, "mapping.txt");
	}

	private String getReleaseApkFilename()
	{
		String dir = getApkBuildDir();
		return fileSep(dir, getPlatformFolderName() + "-release.apk");
	}

	private String getReleaseApkFilename(String abi)
	{
		String dir = getApkBuildDir();
		// A blank abi gives the same name as the no-argument overload. An abi of "arm64-v8a" gives
		// "<platform folder>-arm64-v8a-release.apk".
		String abiStr = StringUtils.isNotBlank(abi) ? "-" + abi : "";
		return fileSep(dir, getPlatformFolderName() + abiStr + "-release.apk");
	}

	private String getReleaseAppBundleFilename()
	{
		String dir = getAndroidAppBundleBuildDir();
		return fileSep(dir, getPlatformFolderName() + "-release.aab");
	}

	private List<String> getAbiListForSplittingApks()
	{
		List<String> abiList = new ArrayList<>();

		// When APKs are not split, the list is empty. The "universal" entry is added only when
		// isBuildUniversalApk returns true.
		if (isCreateMultipleApks())
		{
			abiList.add("armeabi-v7a");
			abiList.add("x86");
			abiList.add("arm64-v8a");
			abiList.add("x86_64");

			if (isBuildUniversalApk())
				abiList.add("universal");
		}

		return abiList;
	}

	private boolean isCreateMultipleApks()
	{
		AppDefinition app = getAppDefinition();
		// A null app definition counts as not splitting. The app must both request multiple APKs
		// and be able to build them.
		return (app != null && app.isCreateMultipleApks() && app.canBuildMultipleApks());
	}

	protected String getProjectName()
	{
		String projectName = FileUtils.filenameWithoutPathAndExt(getAppDefinition().getFilename());
		// Spaces become underscores. For example, a file "My App.appDef" gives the project name
		// "My_App".
		projectName = projectName.replace(" ", "_");
		return projectName;
	}
	protected String getProjectDir()
	{
		return mProjectDir;
	}

	protected static String fileSep(String dir, String str) { return FileUtils.fileSep(dir, str); }
	protected static String fileSep(String dir, String str1, String str2) { return FileUtils.fileSep(dir, str1, str2); }
	protected static String fileSep(String dir, String str1, String str2, String str3) { return FileUtils.fileSep(dir, str1, str2, str3); }
	protected static String fileSep(String dir, String str1, String str2, String str3, String str4) { return FileUtils.fileSep(dir, str1, str2, str3, str4); }

	protected void encryptSigningPasswords(AppDefinition app)
	{
		Signing signing = app.getSigning();
		// One Encryption instance, keyed by getKey(), encrypts the keystore password, the alias
		// password, and the security key and PIN. Each result is stored in its matching *Encrypted
		// field, and the plain values are not cleared here.
		Encryption encrypter = new Encryption(getKey());

		String encrypted = encrypter.encrypt(signing.getKeystorePassword());
		signing.setKeystorePasswordEncrypted(encrypted);

		encrypted = encrypter.encrypt(signing.getAliasPassword());
		signing.setAliasPasswordEncrypted(encrypted);

		encrypted = encrypter.encrypt(app.getAppConfig().getSecurity().getKey());
		app.getAppConfig().getSecurity().setKeyEncrypted(encrypted);

		encrypted = encrypter.encrypt(app.getAppConfig().getSecurity().getPin());
		app.getAppConfig().getSecurity().setPinEncrypted(encrypted);
	}
}
