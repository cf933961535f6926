/*
 * Checks an app definition against a target platform and checker mode before a build, an asset
 * export or a publish, and reports what must be fixed. Each problem is added to a BuildWarnings
 * list under a numeric id, and the method returns whether the app is ready.
 * buildActionsRequiredList runs the shared checks and then the private check helpers. Each helper
 * takes the running ready flag and returns it, only ever lowering it, so one pass reports every
 * problem it finds. The mode adds either build-specific toolchain and signing checks or
 * publish-specific store listing checks. getActionsRequiredMessage turns the warnings into text,
 * and showMessage shows that text as HTML in a Swing warning dialog; setAppDefinition must be
 * called first because mApp starts null.
 */
package org.renvaren.app.builder.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.BuildWarning;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.CountWarnings;
import org.renvaren.app.builder.common.settings.PListParser;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.KeyStoreUtils;
import org.renvaren.app.builder.common.utils.SigningIdentity;
import org.renvaren.app.builder.common.utils.SigningUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Resigning;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.config.StoreListing;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormat;
import org.renvaren.app.lib.common.config.deeplinking.UriFormatType;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.AndroidMinSDK;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.GooglePlayLanguages;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;

public class AppChecker
{
	/**
	 * Shortest accepted about text. The blank test runs first, so a null text is rejected before
	 * length() is reached.
	 */
	private static final int MIN_ABOUT_TEXT_LENGTH = 10;
	/**
	 * Bullet written before each warning when a user interface is present. toHtmlMessage
	 * recognises list items by this exact prefix, so the writer and the reader of the message
	 * share this constant.
	 */
	private static final String UI_BULLET = " \u2022 ";
	/**
	 * CSS body width for the dialog HTML, so that long warnings wrap instead of widening the
	 * JOptionPane.
	 */
	private static final int MESSAGE_WIDTH_PX = 360;
	
	/**
	 * Starts as BUILD. The mode selects the extra checks in buildActionsRequiredList, the message
	 * header and the dialog title.
	 */
	private AppCheckerMode mMode = AppCheckerMode.BUILD;

	public AppChecker(Settings settings)
	{
		mSettings = settings;
	}
	
	/**
	 * Null until setAppDefinition is called. Almost every check, and showMessage, dereferences it.
	 */
	private AppDefinition mApp;
	private Settings mSettings;

	/**
	 * Passes null options. In PUBLISH mode that skips the store listing checks, because
	 * addPublishSpecificActionsRequired needs a non-null options object.
	 */
	public boolean buildActionsRequiredList(AppPlatform platform, BuildWarnings warnings)
	{
		return buildActionsRequiredList(platform, warnings, null);
	}
	
	/**
	 * Runs the platform-independent name checks, the platform checks, the content and feature
	 * checks, the mode checks and finally the folder checks. Each failure adds a warning, and
	 * ready stays false from then on. Warning ids group related messages so that
	 * getActionsRequiredMessage can limit how many of each id are shown.
	 */
	public boolean buildActionsRequiredList(AppPlatform platform, BuildWarnings warnings, AppCheckerOptions options)
	{
		boolean readyToBuild = true;

		AppDefinition app = getAppDefinition();
		BuildEnvironment build = getSettings().getBuildEnv();

		// A name made only of whitespace counts as blank.
		if (StringUtils.isBlank(app.getAppName().trim()))
		{
			readyToBuild = false;
			warnings.add(1, getString("Message_Build_Valid_App_Name"));
		}
		// build.getError() holds the text from the validation call just made, so it is read
		// straight after that call.
		if (!build.isPackageNameValid(app.getPackageName()))
		{
			readyToBuild = false;
			warnings.add(2, getString("Message_Build_Valid_Package_Name") + " " + build.getError());
		}
		
		if (platform == AppPlatform.ANDROID)
		{
			// A blank APK filename is replaced with the default before validation, so this check
			// changes the app definition, and a blank name alone never raises warning 3.
			if (StringUtils.isBlank(app.getApkFilename()))
				app.setApkFilename(app.getDefaultAppFilename("apk"));
			
			if (!build.isApkFilenameValid(app.getApkFilename()))
			{
				readyToBuild = false;
				warnings.add(3, getString("Message_Build_Valid_APK_Filename") + " " + build.getError());
			}
			
			// The helper adds its own warning 12 that lists the missing icon sizes.
			if (!isAndroidIconSpecifiedInEnoughSizes(warnings))
				readyToBuild = false;
			
			if (app.getAppConfig().getFonts().getFontHandling().isGeckoViewUsed())
			{
			}
		}
		
		if (platform == AppPlatform.IOS)
		{
			// Only CONTAINER and DEDICATED apps get IPA, bundle id and App Store id checks. ASSETS
			// apps are handled in the mode block below.
			if (app.getAppContainerType() == AppContainerType.CONTAINER
					|| app.getAppContainerType() == AppContainerType.DEDICATED)
			{
				// As on Android, a blank IPA name is filled with the default before it is
				// validated.
				if (StringUtils.isBlank(app.getIpaFilename()))
					app.setIpaFilename(app.getDefaultAppFilename("ipa"));
				
				if (!build.isIpaFilenameValid(app.getIpaFilename()))
				{
					readyToBuild = false;
					warnings.add(69, getString("Message_Build_Valid_IPA_Filename") + " " + build.getError());
				}
				
				// An empty bundle id is accepted here. A non-empty one must pass the same rules as
				// a package name.
				if (!app.getBundleId().isEmpty() && !build.isPackageNameValid(app.getBundleId()))
				{
					readyToBuild = false;
					warnings.add(96, getString("Message_Build_Valid_Bundle_Id") + " " + build.getError());
				}
				
				// Specify iOS App Store ID for linking to site.
				readyToBuild = checkShareLinkAppleAppStore(warnings, readyToBuild);
				// Both helpers add the same warning 91 when the Apple id is blank, so it can
				// appear twice.
				readyToBuild = checkRateThisAppAppleId(warnings, readyToBuild);
				
				if (app.getAppContainerType() == AppContainerType.CONTAINER)
					readyToBuild = checkContainerAppUrl(warnings, readyToBuild);
				
			}
			// In ASSETS mode the container type must be ASSETS. The asset filename is still
			// checked even when the type is wrong.
			if (mMode == AppCheckerMode.ASSETS)
			{
				if (app.getAppContainerType() != AppContainerType.ASSETS)
				{
					readyToBuild = false;
					warnings.add(95, getString("Message_Build_Asset_Package"));
				}
				
				readyToBuild = checkAssetFilename(warnings, readyToBuild);
			}
		}
		
		// PWA has a check only in ASSETS mode: the build environment must have a "pwa-repo" folder
		// set.
		if (platform == AppPlatform.PWA && mMode == AppCheckerMode.ASSETS)
		{
			if (StringUtils.isBlank(getSettings().getBuildEnv().getFolder("pwa-repo")))
			{
				readyToBuild = false;
				warnings.add(101, getString("Message_Build_Valid_PWA_Location_Folder"));
			}
		}
		
		String aboutText = app.getAboutText();
		// Example: "Hello" has 5 characters and fails, while "Hello world" has 11 and passes.
		if (StringUtils.isBlank(aboutText) || aboutText.length() < MIN_ABOUT_TEXT_LENGTH)
		{
			readyToBuild = false;
			warnings.add(68, getString("Message_Build_About"));
		}
		
		if (app.getAppConfig().getFonts().isEmpty())
		{
			readyToBuild = false;
			warnings.add(60, getString("Message_Build_Add_Font"));
		}

		if (app.getAppConfig().getInterfaceLanguages().getEnabledCount() == 0)
		{
			readyToBuild = false;
			warnings.add(65, getString("Message_Build_Enable_Interface_Language"));
		}

		// From here on, each helper receives the current flag and returns it, lowered if that
		// helper found a problem.
		readyToBuild = checkKeyboards(warnings, readyToBuild);
		
		readyToBuild = checkDeepLinking(warnings, readyToBuild);
		readyToBuild = checkUserAccounts(warnings, readyToBuild, platform);

		readyToBuild = checkSecurity(warnings, readyToBuild, platform);

		readyToBuild = checkVideos(warnings, readyToBuild);
		readyToBuild = checkFileSources(warnings, readyToBuild);
		
		// Security REGISTER mode and the user-accounts feature also reach checkFirebaseConfigFile
		// through checkFirebaseDatabase, so the same config-file warning can be added more than
		// once.
		if (app.getAppConfig().getFirebaseConfig().isUsingFirebase())
		{
			readyToBuild = checkFirebaseConfigFile(warnings, readyToBuild, platform);
		}

		// ASSETS mode has no case here, so it runs neither the build nor the publish extras.
		switch (getMode())
		{
			case BUILD:
				readyToBuild = addBuildSpecificActionsRequired(platform, warnings, options, readyToBuild);
				break;
			case PUBLISH:
				readyToBuild = addPublishSpecificActionsRequired(warnings, options, readyToBuild);
				break;
		}

		// The folder checks run in every mode, after the mode-specific ones.
		if (!build.isAppBuilderDirValid())
		{
			readyToBuild = false;
			warnings.add(10, getString("Message_Build_Valid_App_Builder_Folder"));
		}

		if (!build.isBuildDirValid())
		{
			readyToBuild = false;
			warnings.add(14, getString("Message_Build_Valid_Build_Folder"));
		}
		
		return readyToBuild;
	}

	/**
	 * Checks Android keystore signing, then iOS resigning and provisioning, then the JDK and
	 * Android SDK or Xcode. Each failure adds a warning and clears ready, which is returned.
	 */
	protected boolean addBuildSpecificActionsRequired(AppPlatform platform, BuildWarnings warnings, AppCheckerOptions option, boolean readyToBuild)
	{
		boolean ready = readyToBuild;

		BuildEnvironment build = getSettings().getBuildEnv();
		AppDefinition app = getAppDefinition();
		Signing signing = app.getSigning();
		
		if (platform == AppPlatform.ANDROID)
		{
			// A missing keystore file is accepted only when the settings provide development
			// signing. Otherwise warning 4 is added.
			String keystoreFilename = FileManager.getFullKeystoreFilename(signing.getKeystoreFilename(), getSettings());
			if (!FileUtils.fileExists(keystoreFilename))
			{
				if (!getSettings().hasDevelopmentSigning() )
				{
					ready = false;
					warnings.add(4, getString("Message_Build_Specify_Keystore"));
				}
			}
			else
			{
				// A null keystore from loadKeyStore is treated as a wrong keystore password
				// (warning 5). Alias checks run only after the keystore loads.
				KeyStore keyStore = KeyStoreUtils.loadKeyStore(keystoreFilename, signing.getKeystorePassword());
				if (keyStore == null)
				{
					ready = false;
					warnings.add(5, getString("Message_Build_Enter_Keystore_Password"));
				}
				else
				{
					// This else-if chain reports only the first alias problem. Example: an alias
					// password "abc12" has 5 characters and fails the length test, while "abc123"
					// passes.
					if (StringUtils.isBlank(signing.getAlias()))
					{
						ready = false;
						warnings.add(6, getString("Message_Build_Select_Key_Alias"));
					}
					else if (StringUtils.isBlank(signing.getAliasPassword()))
					{
						ready = false;
						warnings.add(7, getString("Message_Build_Enter_Key_Alias_Password"));
					}
					else if (signing.getAliasPassword().length() < 6)
					{
						ready = false;
						warnings.add(7, getString("Message_Build_Enter_Valid_Key_Alias_Password"));
					}
				}
			}
		}
		
		if (platform == AppPlatform.IOS)
		{
			Resigning resigning = app.getResigning();
			// A missing signing identity is reported, but the profile checks below still run if a
			// profile exists.
			if (!resigning.hasSigningIdentity())
			{
				ready = false;
				warnings.add(20, getString("Message_Build_Specify_Signing_Identity"));
			}
			// Every check that reads the profile runs only when a profile is set, so a missing
			// profile gives a single warning 21.
			if (!resigning.hasProvisioningProfile())
			{
				ready = false;
				warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile"));
			}
			else
			{
				// Compares the identity's organizational unit with the profile's team id; debug
				// profiles skip this comparison.
				if (!isProvisioningProfileMatchSigningIdentity(resigning.getSigningOrganizationalUnit(), resigning.getProvisioningProfile()))
				{
					ready = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Matches_Signing_Identity"));
				}
				if (!isProvisioningProfileMatchBundleId(app.getIpaBundleId(), resigning.getProvisioningProfile()))
				{
					ready = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Matches_Bundle_Id"));
				}
				if (!isProvisioningProfileAppIdCorrectForType(resigning.getProvisioningProfile()))
				{
					ready = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Explicit_App_Id"));
				}
				// The certificate state is checked here, so it can add a second warning 20 when an
				// identity is present but not Valid.
				if (!isSigningIdentityValid(resigning.getSigningIdentity(), resigning.getSigningIdentityHash())) 
				{
					ready = false;
					warnings.add(20, getString("Message_Build_Specify_Signing_Identity"));
				}
				
				// The type string comes from the build environment. "appstore" and "ad-hoc"
				// profiles need an identity whose name starts with "Apple Distribution", and
				// "debug" profiles need one starting with "Apple Development". Other types skip
				// the prefix check.
				String type = getSettings().getBuildEnv().getProvisioningProfileType(resigning.getProvisioningProfile());
				if (type.compareTo("appstore") == 0 || type.compareTo("ad-hoc") == 0)
				{
					if (!resigning.getSigningIdentity().startsWith("Apple Distribution"))
					{
						ready = false;
						warnings.add(20, getString("Message_Build_Use_Apple_Distribution_Signing_Identity"));
					}
				}
				if (type.compareTo("debug") == 0)
				{
					if (!resigning.getSigningIdentity().startsWith("Apple Development"))
					{
						ready = false;
						warnings.add(20, getString("Message_Build_Use_Apple_Development_Signing_Identity"));
					}
				}
				
				// The profile's associated-domains capability must match the deep-linking
				// settings. MISSING and EXTRA each give a different message.
				ProvisionProfileValidationResult associatedDomainResult = isProvisionProfileAssociatedDomainValid(resigning.getProvisioningProfile());
				if (associatedDomainResult != ProvisionProfileValidationResult.VALID)
				{
					ready = false;
					if (associatedDomainResult == ProvisionProfileValidationResult.MISSING)
						warnings.add(20, getString("Message_Build_Specify_Provisioning_Profile_Associated_Domain"));
					else if (associatedDomainResult == ProvisionProfileValidationResult.EXTRA)
						warnings.add(20, getString("Message_Build_Remove_Provisioning_Profile_Associated_Domain"));
				}
				
				// Same pattern as above for push notifications, driven by whether Firebase
				// messaging is used.
				ProvisionProfileValidationResult pushNotificationResult = isProvisionProfilePushNotificationsValid(resigning.getProvisioningProfile());
				if (pushNotificationResult != ProvisionProfileValidationResult.VALID)
				{
					ready = false;
					if (pushNotificationResult == ProvisionProfileValidationResult.MISSING)
						warnings.add(20, getString("Message_Build_Specify_Provisioning_Profile_Push_Notifications"));
					else if (pushNotificationResult == ProvisionProfileValidationResult.EXTRA)
						warnings.add(20, getString("Message_Build_Remove_Provisioning_Profile_Push_Notifications"));
				}
			
			}
		}
		
		if (platform == AppPlatform.ANDROID)
		{
			// The JDK version is checked only when the folder is valid. The literal 17 is only an
			// argument to the message format.
			if (!build.isJdkDirValid())
			{
				ready = false;
				warnings.add(8, getString("Message_Build_Valid_JDK_Folder"));
			}
			else if (!build.isJdkVersionValid())
			{
				ready = false;
				String msg = getStringFormat("Message_Build_Valid_JDK_Version", 17);
				warnings.add(8, msg);
			}
			
			// The Android SDK checks come last and add warnings 9, 11, 0 and 13.
			ready = checkAndroidSdk(warnings, ready);
		}
		
		if (platform == AppPlatform.IOS)
		{
			// Do we have Xcode installed?
			BuildEnvironment.CheckVersionResult result = build.hasXcode();
			// result.check is false when Xcode was not found.
			if (!result.check)
			{
				ready = false;
				warnings.add(23, getString("Message_Build_Install_Xcode"));
			}
			
			// Has Xcode been launched for the first time and set up?
			int status = build.getXcodeFirstLaunchStatus();
			// Any status other than 0 is treated as Xcode not yet set up.
			if (status != 0)
			{
				ready = false;
				warnings.add(23, getString("Message_Build_Update_Xcode"));
			}
			
			// Does the latest Xcode installation have a simulator for us to test in?
			result = build.hasXcodeSimulatorForLatestSdkVersion();
			if (!result.check)
			{
				ready = false;
				// result.version is placed into the message so that it names the SDK version
				// without a simulator.
				warnings.add(23, getStringFormat("Message_Build_Update_iOS_Platform", result.version));
			}
		}

		return ready;
	}
	
	/**
	 * Checks the Firebase config file in the app data folder for the platform. On Android the file
	 * must list the package name; on iOS it must carry the IPA bundle id. Other platforms return
	 * the flag unchanged.
	 */
	private boolean checkFirebaseConfigFile(BuildWarnings warnings, boolean readyToBuild, AppPlatform platform)
	{
		boolean ready = readyToBuild;
		AppDefinition app = getAppDefinition();
		if (platform == AppPlatform.ANDROID)
		{
			String configFilename = FileManager.getFirebaseAndroidConfigFilename(app.getDataDir());
			if (!FileUtils.fileExists(configFilename))
			{
				ready = false;
				warnings.add(71, getString("Message_Build_Analytics_Firebase_Config_File"));
			}
			else
			{
				// Firebase android config-file must match package name
				String json = FileUtils.readFileToString(configFilename);
				
				try
				{
					// The path read is client[i].client_info.android_client_info.package_name. A
					// missing key, a wrong JSON type or bad JSON throws, and the catch below
					// reports the file as invalid.
					JsonElement jelement = JsonParser.parseString(json);
					JsonObject  jobject = jelement.getAsJsonObject();
					JsonArray client_array = jobject.get("client").getAsJsonArray();

					boolean found = false;
					for (int i = 0; i < client_array.size(); i++)
					{
						JsonObject client = client_array.get(i).getAsJsonObject();
						JsonObject client_info = client.get("client_info").getAsJsonObject();
						JsonObject android_client_info = client_info.get("android_client_info").getAsJsonObject();
						String packageName = android_client_info.get("package_name").getAsString();
						// This comparison is exact and case-sensitive. Example: a client with
						// package_name "org.example.app" matches only a package named exactly
						// that; the loop stops at the first match.
						if (packageName.compareTo(app.getPackageName()) == 0)
						{
							found = true;
							break;
						}
					}
						
					if (!found)
					{
						ready = false;
						warnings.add(70,
								getStringFormat("Message_Build_Analytics_Firebase_Matches_Package_Name", app.getPackageName()));
					}
				}
				catch (Exception ex)
				{
					ready = false;
					warnings.add(70, getString("Message_Build_Analytics_Firebase_Valid_Config_File"));
				}
			}
		}
		else if (platform == AppPlatform.IOS)
		{
			// In ASSETS mode the iOS config file is not checked at all.
			if (mMode == AppCheckerMode.ASSETS)
				return ready;
			
			String configFilename = FileManager.getFirebaseIOSConfigFilename(app.getDataDir());
			if (!FileUtils.fileExists(configFilename))
			{
				ready = false;
				warnings.add(71, getString("Message_Build_Analytics_Firebase_Config_File_iOS"));
			}
			else
			{
				// The plist is read into a Hashtable. Only its BUNDLE_ID key is used, and it is
				// compared case-insensitively, unlike the exact Android comparison.
				Hashtable<String, Object> config = new Hashtable<String, Object>();
				PListParser parser = new PListParser(config);
				parser.readFromFile(configFilename);
				
				boolean found = false;
				if (config.containsKey("BUNDLE_ID"))
				{
					String bundleId = config.get("BUNDLE_ID").toString();
					if (bundleId.equalsIgnoreCase(app.getIpaBundleId()))
					{
						found = true;
					}
				}
				
				if (!found)
				{
					ready = false;
					warnings.add(70,
							getStringFormat("Message_Build_Analytics_Firebase_Matches_Package_Name_iOS", app.getIpaBundleId()));
				}
			}
		}
		return ready;

	}

	/**
	 * Checks the Android SDK folder, then platforms, target API, build tools, platform tools and
	 * the required minimum SDK. Every check after the folder check runs only when the folder is
	 * valid.
	 */
	private boolean checkAndroidSdk(BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		BuildEnvironment build = getSettings().getBuildEnv();
		AppDefinition app = getAppDefinition();

		if (!build.isAndroidSdkDirValid())
		{
			ready = false;
			warnings.add(9, getString("Message_Build_Valid_Android_SDK_Folder"));
		}
		else
		{
			// Called before the platform and build-tool queries below, for its effect on the build
			// environment that they read.
			checkAndroidSdkSubFolderNames(build);
			
			if (!build.hasAndroidPlatforms())
			{
				ready = false;
				warnings.add(11, getString("Message_Build_Install_Android_Platform"));
			}
			
			// The target API is refreshed before it is validated, so the check uses the SDK state
			// just scanned. The literal 36 only feeds the display name in the message.
			build.updateTargetApi();
			if (!build.isValidTargetApi())
			{
				ready = false;
				String targetName = build.getApiVersionDisplayName(36);
				warnings.add(11, getStringFormat("Message_Build_Valid_Target_Platform", targetName));
			}
			
			// Build tools that are missing and build tools that are present but not usable give
			// separate messages, both with id 0. The "36.0.0" literal is inserted into the second
			// message.
			if (!build.hasAndroidBuildTools())
			{
				ready = false;
				warnings.add(0, getString("Message_Build_Install_Android_SDK_Build_Tools"));
			}
			else if (!build.hasUsableBuildTools())
			{
				ready = false;
				warnings.add(0, 
						StringUtils.format(getString("Message_Build_Install_Android_SDK_Build_Tools_Recent"),
								"36.0.0"));
			}
			
			if (!build.hasAndroidPlatformTools())
			{
				ready = false;
				warnings.add(0, getString("Message_Build_Install_Android_SDK_Platform_Tools"));
			}
			
			// The features used by the app may need a higher minimum SDK version than the app specifies.
			AndroidMinSDK minSDK = app.getRequiredMinSdkVersion();
			// A null result means no feature needs a higher minimum. Example: if a feature
			// requires API 24 and the app's minimum is 21, warning 13 names the required version
			// and the feature.
			if (minSDK != null)
			{
				if (minSDK.getApi() > app.getMinSdkVersion())
				{
					String requiredMinName = build.getApiVersionDisplayName(minSDK.getApi()); 
					String message = getStringFormat("Message_Build_Update_Min_SDK_Version", requiredMinName, minSDK.getFunctionality());
					warnings.add(13, message);
					ready = false;
				}
			}
		}
		return ready;
	}

	/**
	 * Runs both folder-name checks on the build environment.
	 */
	private void checkAndroidSdkSubFolderNames(BuildEnvironment build)
	{
		build.checkBuildToolsFolderNames();
		build.checkPlatformsFolderNames();
	}

	/**
	 * When the "share-apple-app-link" feature is on, the "share-apple-id" feature value must not
	 * be blank; otherwise warning 91 is added.
	 */
	private boolean checkShareLinkAppleAppStore(BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		boolean shareAppleAppLink = getAppDefinition().getAppConfig().getFeatures().getBooleanValue("share-apple-app-link");
		String shareAppleId = getAppDefinition().getAppConfig().getFeatures().getValue("share-apple-id");

		if (shareAppleAppLink)
		{
			if (StringUtils.isBlank(shareAppleId))
			{
				warnings.add(91, getString("Message_Build_Apple_Id"));
				ready = false;
			}
		}
		return ready;
	}

	/**
	 * Scans the menu items for an APP_RATING entry. When one exists it requires the same Apple id
	 * and adds the same warning 91 as the share-link check.
	 */
	private boolean checkRateThisAppAppleId(BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		
		// If using Rate This App, then specify Apple Id
		boolean hasRateThisApp = false;
		for (NavigationMenuItem item : getAppDefinition().getAppConfig().getMenuItems())
		{
			if (item.getType() == NavigationMenuItemType.APP_RATING)
			{
				hasRateThisApp = true;
				break;
			}
		}
		String shareAppleId = getAppDefinition().getAppConfig().getFeatures().getValue("share-apple-id");

		if (hasRateThisApp)
		{
			if (StringUtils.isBlank(shareAppleId))
			{
				warnings.add(91, getString("Message_Build_Apple_Id"));
				ready = false;
			}
		}
		return ready;
	}

	private boolean checkContainerAppUrl(BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		String containerAppUrl = getAppDefinition().getAppContainerUrl();

		if (containerAppUrl.isEmpty() || !(containerAppUrl.startsWith("http:") || containerAppUrl.startsWith("https:")))
		{
			ready = false;
			warnings.add(93, getString("Message_Build_Invalid_Container_Url"));
		}
		return ready;
	}
	
	/**
	 * Only an empty asset filename raises warning 94. The test is isEmpty, not isBlank, so a
	 * whitespace-only name passes.
	 */
	private boolean checkAssetFilename(BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		String assetFilename = getAppDefinition().getAssetFilename();

		if (assetFilename.isEmpty())
		{
			ready = false;
			warnings.add(94, getString("Message_Build_Invalid_Asset_Filename"));
		}
		return ready;
	}
	
	/**
	 * When deep linking is enabled, at least one custom URI or URL format must have a non-blank
	 * URI. Branch checks run separately, even when deep linking itself is disabled.
	 */
	private boolean checkDeepLinking(BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		DeepLinking dl = getAppDefinition().getAppConfig().getDeepLinking();

		if (dl.isEnabled())
		{
			// A custom URI scheme or a URL must be specified
			UriFormat customUriFormat = dl.getUriFormats().getFirstOfType(UriFormatType.CUSTOM_URI);
			// A missing format is treated as an empty URI, so a null format and a blank format
			// both fail the same way.
			String customUriFormatUri = customUriFormat != null ? customUriFormat.getUri() : "";
			UriFormat urlFormat = dl.getUriFormats().getFirstOfType(UriFormatType.URL);
			String urlFormatUri = urlFormat != null ? urlFormat.getUri() : "";

			if (StringUtils.isBlank(customUriFormatUri) && StringUtils.isBlank(urlFormatUri))
			{
				ready = false;
				warnings.add(90, getString("Message_Build_Deep_Linking_Scheme"));
			}
		}
		
		// The key and the link domain are checked separately, so both missing adds two warnings
		// with id 90.
		if (dl.isUsingBranch())
		{
			// Check the Branch Key
			if (!dl.hasBranchKey())
			{
				ready = false;
				warnings.add(90, getString("Message_Build_Deep_Linking_Branch_Key"));
			}

			// Check Branch Link Domain
			UriFormat linkDomain = dl.getUriFormats().getFirstOfType(UriFormatType.BRANCH_LINK_DOMAIN);
			String linkDomainUri = linkDomain != null ? linkDomain.getUri() : "";

			if (StringUtils.isBlank(linkDomainUri))
			{
				ready = false;
				warnings.add(90, getString("Message_Build_Deep_Linking_Branch_Link_Domain"));
			}
		}

		return ready;
	}

	/**
	 * Keyboards are checked before lexical models; the lexical model check scans the keyboard list
	 * for a matching language.
	 */
	private boolean checkKeyboards(BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		
		for (Keyboard keyboard : getAppDefinition().getAppConfig().getKeyboards())
		{
			ready = checkKeyboard(keyboard, warnings, ready);
		}

		for (LexicalModel lm : getAppDefinition().getAppConfig().getLexicalModels())
		{
			ready = checkLexicalModel(lm, warnings, ready);
		}

		return ready;
	}
	
	/**
	 * Names the keyboard by its name, or by its id when the name is blank. The parameter and JS
	 * file checks run only when the package file exists.
	 */
	private boolean checkKeyboard(Keyboard keyboard, BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;

		String keyboardFilename = FileManager.getFullKeyboardFilename(keyboard.getPackageFilename(), getAppDefinition().getDataDir());
		String keyboardTitle = keyboard.getKeyboardName();
		if (StringUtils.isBlank(keyboardTitle))
		{
			keyboardTitle = keyboard.getKeyboardId();
		}

		if (!FileUtils.fileExists(keyboardFilename))
		{
			ready = false;
			warnings.add(74, getStringFormat("Message_Build_Keyboard_File", keyboardTitle));
		}
		else
		{
			if (!keyboard.hasRequiredParameters())
			{
				ready = false;
				warnings.add(75, getStringFormat("Message_Build_Keyboard_Parameters", keyboardTitle));
			}
			
			String jsFilename = FileManager.getFullKeyboardFilename(keyboard.getJsFilename(), getAppDefinition().getDataDir());
			if (!FileUtils.fileExists(jsFilename))
			{
				ready = false;
				warnings.add(79, getStringFormat("Message_Build_Keyboard_Js_File", keyboardTitle));
			}
		}

		return ready;
	}

	/**
	 * Builds a title such as "English (en-wordlist)" from the name and id, or uses the id alone
	 * when the name is blank. The package file must exist before the parameters, language match
	 * and JS file are checked.
	 */
	private boolean checkLexicalModel(LexicalModel lm, BuildWarnings warnings, boolean readyToBuild)
	{
		boolean ready = readyToBuild;
		
		String lmFilename = FileManager.getFullKeyboardFilename(lm.getPackageFilename(), getAppDefinition().getDataDir());
		String title = lm.getLexicalModelName();
		if (StringUtils.isBlank(title))
		{
			title = lm.getLexicalModelId();
		}
		else
		{
			title += " (" + lm.getLexicalModelId() + ")";
		}

		if (!FileUtils.fileExists(lmFilename))
		{
			ready = false;
			warnings.add(76, getStringFormat("Message_Build_Lexical_Model_File", title));
		}
		else
		{
			if (lm.hasRequiredParameters())
			{
				// Make sure there is at least one keyboard with the same language code
				String lang = lm.getLanguageId();
				boolean keyboardFound = false;
				for (Keyboard keyboard : getAppDefinition().getAppConfig().getKeyboards())
				{
					if (keyboard.hasLanguageId())
					{
						String keyboardLang = keyboard.getLanguageId();
						// The language comparison ignores case, so "EN" matches "en". Keyboards
						// with no language id are skipped.
						if (keyboardLang.equalsIgnoreCase(lang))
						{
							keyboardFound = true;
							break;
						}
					}
				}
				
				if (!keyboardFound)
				{
					ready = false;
					warnings.add(78, getStringFormat("Message_Build_Lexical_Model_No_Matching_Keyboard_Language", title, lang));
				}
			}
			else
			{
				// With missing parameters, the language match is not tried and warning 77 is added
				// instead.
				ready = false;
				warnings.add(77, getStringFormat("Message_Build_Lexical_Model_Parameters", title));
			}
			
			String jsFilename = FileManager.getFullKeyboardFilename(lm.getJsFilename(), getAppDefinition().getDataDir());
			if (!FileUtils.fileExists(jsFilename))
			{
				ready = false;
				warnings.add(83, getStringFormat("Message_Build_Lexical_Model_Js_File", title));
			}
			
		}

		return ready;
	}

	/**
	 * Checks the security start-screen settings: user details for code and register modes, a
	 * Firebase database for register mode, access codes for game or calculator modes, and the
	 * required messages in every mode.
	 */
	private boolean checkSecurity(BuildWarnings warnings, boolean readyToBuild, AppPlatform platform)
	{
		boolean ready = readyToBuild;

		Security security = getAppDefinition().getAppConfig().getSecurity();
		SecurityMode mode = security.getMode();

		if (mode == SecurityMode.CODE_REQUIRED || mode == SecurityMode.REGISTER)
			if (!security.hasUserDetails())
			{
				ready = false;
				warnings.add(72, getString("Message_Build_Security_User_Details"));
			}

		if (mode == SecurityMode.REGISTER)
		{
			String message = getString("Message_Build_Security_Needs_Firebase_Database");
			// Only a false result from checkFirebaseDatabase is used, and it can only lower ready.
			if (!checkFirebaseDatabase(warnings, ready, platform, message))
			{
				ready = false;
			}
		}

		// && binds tighter than ||, so this reads (CALCULATOR and no code) or ((FALLING_BLOCKS or
		// SNAKE) and no valid sequence).
		if (mode == SecurityMode.CALCULATOR && !security.hasCalculatorCode()
				|| (mode == SecurityMode.FALLING_BLOCKS || mode == SecurityMode.SNAKE) && !security.hasValidGameAccessSequence()
				)
		{
			warnings.add(72, getString("Message_Build_Security_Start_Screen_Access_Code"));
			ready = false;
		}

		if (!security.hasRequiredMessages())
		{
			warnings.add(72, getString("Message_Build_Security_Messages"));
			ready = false;
		}
		
		return ready;
	}

	/**
	 * Runs the platform config-file check, then requires the Firebase database flag. The caller's
	 * message explains which feature needs the database and is added as warning 71.
	 */
	private boolean checkFirebaseDatabase(BuildWarnings warnings, boolean readyToBuild, AppPlatform platform, String message)
	{
		boolean ready = checkFirebaseConfigFile(warnings, readyToBuild, platform);

		if (!getAppDefinition().getAppConfig().getFirebaseConfig().isUsingFirebaseDatabase())
		{
			ready = false;
			warnings.add(71, message);
		}

		return ready;
	}

	private boolean checkUserAccounts(BuildWarnings warnings, boolean readyToBuild, AppPlatform platform)
	{
		boolean ready = readyToBuild;

		// Only the "user-accounts" feature triggers the Firebase database requirement here.
		if (getAppDefinition().getAppConfig().hasFeature("user-accounts"))
		{
			String message = getString("Message_Build_User_Accounts_Needs_Firebase_Database");
			ready = checkFirebaseDatabase(warnings, ready, platform, message);
		}

		return ready;
	}
	
	/**
	 * Makes three passes over the videos, for missing sources, missing thumbnails and URLs with no
	 * domain. Each failing pass adds one warning listing the video ids, for example "v1, v3". The
	 * shared builder is cleared between passes.
	 */
	private boolean checkVideos(BuildWarnings warnings, boolean readyToBuild)
	{
		AppDefinition app = getAppDefinition();
		StringBuilder sb = new StringBuilder();

		boolean hasSourceForEachVideo = true;
		for (Video video : app.getVideos())
		{
			// A source is required only when the video needs one and has no source id.
			if (!video.hasSourceId() && video.needsSource())
			{
				hasSourceForEachVideo = false;
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(video.getId());
			}
		}
		if (!hasSourceForEachVideo)
		{
			warnings.add(80, StringUtils.format(getString("Message_Build_Video_Source"), sb));
		}

		boolean hasThumbnailForEachVideo = true;
		sb.setLength(0);
		for (Video video : app.getVideos())
		{
			if (!video.hasThumbnailFilename())
			{
				hasThumbnailForEachVideo = false;
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(video.getId());
			}
		}
		if (!hasThumbnailForEachVideo)
		{
			warnings.add(81, StringUtils.format(getString("Message_Build_Video_Thumbnail"), sb));
		}

		boolean hasValidUrlsForEachVideo = true;
		sb.setLength(0);
		for (Video video : app.getVideos())
		{
			if (video.hasDownloadUrl())
			{
				// A download URL and an online URL are checked on their own, so a video with both
				// URLs bad is listed twice.
				String domain = StringUtils.getDomainFromWebAddress(video.getDownloadUrl());
				if (StringUtils.isBlank(domain))
				{
					hasValidUrlsForEachVideo = false;
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(video.getId());
				}
			}
			if (video.hasOnlineVideoUrl())
			{
				String domain = StringUtils.getDomainFromWebAddress(video.getOnlineVideoUrl());
				if (StringUtils.isBlank(domain))
				{
					hasValidUrlsForEachVideo = false;
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(video.getId());
				}
			}
		}
		if (!hasValidUrlsForEachVideo)
		{
			warnings.add(82, StringUtils.format(getString("Message_Build_Video_URL"), sb));
		}

		// The result combines the incoming flag with all three passes, so any failure gives false.
		return readyToBuild && hasSourceForEachVideo && hasThumbnailForEachVideo && hasValidUrlsForEachVideo;
	}
	/**
	 * Checks the HTTP address of every audio source except the FCBH type. A blank address is
	 * allowed, and a non-blank address whose domain cannot be extracted is listed by source name
	 * under warning 84.
	 */
	private boolean checkFileSources(BuildWarnings warnings, boolean readyToBuild)
	{
		AppDefinition app = getAppDefinition();
		StringBuilder sb = new StringBuilder();

		boolean hasValidUrlsForEachFileSource = true;
		for (AudioSource source : app.getAppConfig().getAudioSources())
		{
			if (source.getType() != AudioSourceType.FCBH)
			{
				String address = source.getHttpAddress();
				if (StringUtils.isNotBlank(address))
				{
					String domain = StringUtils.getDomainFromWebAddress(address);
					if (StringUtils.isBlank(domain))
					{
						hasValidUrlsForEachFileSource = false;
						if (sb.length() > 0)
							sb.append(", ");
						sb.append(source.getName());
					}
				}
			}
		}
		if (!hasValidUrlsForEachFileSource)
		{
			warnings.add(84, StringUtils.format(getString("Message_Build_File_Source_URL"), sb));
		}

		return readyToBuild && hasValidUrlsForEachFileSource;
	}

	/**
	 * Runs only when options is non-null and GooglePlayListing is set. The store listing for the
	 * default language must have text, icon, feature graphic and screenshots, and every listing is
	 * then checked for limits.
	 */
	private boolean addPublishSpecificActionsRequired(BuildWarnings warnings, AppCheckerOptions options, boolean readyToPublish)
	{
		boolean ready = readyToPublish;
		AppDefinition app = getAppDefinition();

		if (options != null && options.GooglePlayListing == true)
		{
			// The default store listing language must have a store listing
			String defaultLang = app.getPublishing().getDefaultStoreListingLanguage();
			StoreListing sl = app.getPublishing().getStoreListings().getForLanguage(defaultLang);
			if (sl != null)
			{
				if (!sl.hasTitle())
				{
					ready = false;
					warnings.add(50, getString("Message_Publish_Specify_Title"));
				}
				
				if (!sl.hasShortDescription())
				{
					ready = false;
					warnings.add(50, getString("Message_Publish_Specify_Short_Description"));
				}
				
				if (!sl.hasFullDescription())
				{
					ready = false;
					warnings.add(50, getString("Message_Publish_Specify_Full_Description"));
				}
				
				if (!sl.hasIconFilename())
				{
					ready = false;
					warnings.add(51, getString("Message_Publish_Specify_High_Res_Icon"));
				}
				
				if (!sl.hasFeatureGraphicFilename())
				{
					ready = false;
					warnings.add(52, getString("Message_Publish_Specify_Feature_Graphic"));
				}

				// Needs at least 2 screenshots in total across all types.
				if (sl.getTotalScreenshotCount() < 2)
				{
					ready = false;
					warnings.add(53, getString("Message_Publish_Need_Two_Screenshots"));
				}
			}
			else
			{
				ready = false;
				// No listing for the default language gives a single id-0 warning in place of the
				// field checks.
				warnings.add(0, getString("Message_Publish_Need_Store_Listing"));
			}
			
			// Check each store listing for text length and screenshot count
			ready = checkMaxStringLengthsAndScreenshots(warnings, ready);
	
		}
		
		return ready;
	}

	/**
	 * Checks every store listing's text lengths and per-type screenshot counts. Each message names
	 * the listing by its language display name.
	 */
	private boolean checkMaxStringLengthsAndScreenshots(BuildWarnings warnings, boolean readyToPublish)
	{
		boolean ready = readyToPublish;
		AppDefinition app = getAppDefinition();

		for (StoreListing sl : app.getPublishing().getStoreListings())
		{
			String lang = GooglePlayLanguages.getShortDisplayNameFromCode(sl.getLanguage());

			if (sl.hasTitle())
			{
				// Max 30 characters
				int len = sl.getTitle().length();
				// Example: a title of 31 characters fails, while one of 30 passes.
				if (len > 30)
				{
					ready = false;
					warnings.add(50, getStringFormat("Message_Publish_Title_Too_Long", lang));
				}
			}
			
			if (sl.hasShortDescription())
			{
				// Max 80 characters
				int len = sl.getShortDescription().length();
				if (len > 80)
				{
					ready = false;
					warnings.add(50, getStringFormat("Message_Publish_Short_Description_Too_Long", lang));
				}
			}
			
			if (sl.hasFullDescription())
			{
				// Max 4000 characters
				int len = sl.getFullDescription().length();
				if (len > 4000)
				{
					ready = false;
					warnings.add(50, getStringFormat("Message_Publish_Full_Description_Too_Long", lang));
				}
			}

			if (sl.hasWhatsNew())
			{
				// Max 500 characters
				int len = sl.getWhatsNew().length();
				if (len > 500)
				{
					ready = false;
					warnings.add(50, StringUtils.format(getString("Message_Publish_Whats_New_Too_Long"), lang));
				}
			}

			// No more than 8 screenshots of each type
			if (sl.getTotalScreenshotCount() > 2)
			{
				final int maxScreenshots = 8;
				
				int ssPhone = sl.getScreenshotCount("screenshot-phone");
				int ssTab7 = sl.getScreenshotCount("screenshot-tablet-7-inch");
				int ssTab10 = sl.getScreenshotCount("screenshot-tablet-10-inch");
				if (ssPhone > maxScreenshots || ssTab7 > maxScreenshots || ssTab10 > maxScreenshots)
				{
					ready = false;
					warnings.add(53, getString("Message_Publish_Too_Many_Screenshots"));
				}
			}

		}
		return ready;
	}

	/**
	 * Looks up the exact sizes 72 and 144 among the Android icons; a null icon set counts as both
	 * missing. One warning 12 lists what is missing, for example "72x72 (hdpi), 144x144 (xxhdpi)".
	 */
	private boolean isAndroidIconSpecifiedInEnoughSizes(BuildWarnings warnings)
	{
		boolean result = true;
		
		// 72×72 (hdpi), 144×144 (xxhdpi)
		Image icon144 = null;
		Image icon72 = null;
		StringBuilder sb = new StringBuilder();
		Images icons = mApp.getAppConfig().getAndroidIcons();
		if (icons != null)
		{
			icon144 = icons.getMatchingImage(144, 144);
			icon72 = icons.getMatchingImage(72, 72);
		}

		if (icon72 == null)
		{
			sb.append("72x72 (hdpi)");
			result = false;
		}
		
		if (icon144 == null)
		{
			if (sb.length() > 0)
				sb.append(", ");

			sb.append("144x144 (xxhdpi)");
			result = false;
		}

		if (!result)
		{
			String sizeList = sb.toString();
			warnings.add(12, getString("Message_Build_Need_Android_Icon") + " " + sizeList);
		}

		return result;
	}

	protected boolean isProvisioningProfileMatchSigningIdentity(String signingOrganizationalUnit, String provisioningProfile)
	{
		BuildEnvironment build = getSettings().getBuildEnv();
		String type = build.getProvisioningProfileType(provisioningProfile);
		
		// Debug profiles are accepted for any team.
		if (type.compareTo("debug") == 0)
			return true;

		String teamId = build.getProvisioningProfileTeamId(provisioningProfile);

		// Profiles that are not debug must have a team id exactly equal to the identity's
		// organizational unit.
		return (signingOrganizationalUnit.compareTo(teamId)) == 0;
	}

	/**
	 * Only "appstore" profiles are restricted. Their app id must contain no '*' anywhere, so
	 * "ABCDE.com.example.*" fails, and other profile types always pass.
	 */
	protected boolean isProvisioningProfileAppIdCorrectForType(String provisioningProfile)
	{
		BuildEnvironment build = getSettings().getBuildEnv();
		boolean result = true;
		String type = build.getProvisioningProfileType(provisioningProfile);
		if (type.compareTo("appstore") == 0)
		{
			String appId = build.getProvisioningProfileAppId(provisioningProfile);
			int star = appId.indexOf("*");
			
			// A wildcard (*) is not allowed for AppStore profiles
			result = (star == -1);
		}
		return result;
	}
	
	/**
	 * True only when the profile type string is exactly "appstore".
	 */
	private boolean IsProvisionProfileAppStore(String provisioningProfile)
	{
		BuildEnvironment build = getSettings().getBuildEnv();
		String type = build.getProvisioningProfileType(provisioningProfile);
		return (type.compareTo("appstore") == 0);
	}
	
	/**
	 * A debug profile whose app id starts with '*' matches any bundle id. With a '*' at index 2 or
	 * later, only the text before the character just ahead of the star is compared. Example: appId
	 * "com.example.*" has its star at 12, so both strings are cut to "com.example" and
	 * "com.example.app" matches. With no star, or a star at index 0 or 1 in a profile that is not
	 * debug, the whole strings must be equal.
	 */
	protected boolean isProvisioningProfileMatchBundleId(String packageName, String provisioningProfile)
	{
		BuildEnvironment build = getSettings().getBuildEnv();
		String appId = build.getProvisioningProfileAppId(provisioningProfile);
		int star = appId.indexOf("*");
		boolean result = true;
		
		String type = build.getProvisioningProfileType(provisioningProfile);
		if (star == 0 && type.compareTo("debug") == 0)
		{
			// Debug identities with an AppID of * is a wildcard that matches any bundle id.
			result = true;
		}
		else
		{
			// An app id ending with an asterisk matches any bundle id with the same namespace.
			if (star > 1 && packageName.length() >= star)
			{
				String packageNamespace = packageName.substring(0, star - 1);
				String appIdNamespace= appId.substring(0, star - 1);
				result = (packageNamespace.compareTo(appIdNamespace) == 0);
			}
			else
				result = (packageName.compareTo(appId) == 0);
		} 
		
		return result;
	}
	
	/**
	 * VALID means the profile capability matches what the app uses. EXTRA means the profile has a
	 * capability the app does not use. MISSING means the app needs a capability the profile lacks.
	 */
	public enum ProvisionProfileValidationResult
    {
		VALID,
		EXTRA,
		MISSING
    }
	
	private ProvisionProfileValidationResult isProvisionProfileAssociatedDomainValid(String provisioningProfile)
	{
		ProvisionProfileValidationResult value = ProvisionProfileValidationResult.VALID;
		DeepLinking dl = getAppDefinition().getAppConfig().getDeepLinking();
		BuildEnvironment build = getSettings().getBuildEnv();

		// Associated domains are needed when deep linking is enabled or Branch is used. Otherwise
		// their presence in the profile is reported as EXTRA.
		if (dl.isEnabled() || dl.isUsingBranch())
		{
			// Missing when deep linking is used.
			if (!build.hasProvisioningProfileAssociatedDomains(provisioningProfile))
				value = ProvisionProfileValidationResult.MISSING;
		}
		else
		{
			// Extra when deep linking is not used.
			if (build.hasProvisioningProfileAssociatedDomains(provisioningProfile))
				value = ProvisionProfileValidationResult.EXTRA;
		}

		return value;
	}
	
	// Determines if the profile works with the current push notification settings of the project.
	public ProvisionProfileValidationResult isProvisionProfilePushNotificationsValid(String provisioningProfile)
	{
		ProvisionProfileValidationResult value = ProvisionProfileValidationResult.VALID;
		FirebaseConfig fbConfig = getAppDefinition().getAppConfig().getFirebaseConfig();
		boolean usingFirebaseMessaging = fbConfig.isUsingFirebaseMessaging();
		BuildEnvironment build = getSettings().getBuildEnv();

		// Firebase messaging decides whether the profile must have push notifications.
		if (usingFirebaseMessaging)
		{
			// Missing when required to support push notifications.
			if (!build.hasProvisioningProfilePushNotifications(provisioningProfile))
				value = ProvisionProfileValidationResult.MISSING;
		}
		else
		{
			// Extra when push notifications are not used.
			if (build.hasProvisioningProfilePushNotifications(provisioningProfile))
				value = ProvisionProfileValidationResult.EXTRA;
		}
		return value;
	}
	
	/**
	 * Builds an identity from the name and hash and asks SigningUtils for its certificate state.
	 * Only Valid passes.
	 */
	private boolean isSigningIdentityValid(String signingIdentityName, String signingIdentityHash)
	{
		SigningIdentity identity = new SigningIdentity(signingIdentityName, signingIdentityHash);
		SigningIdentity.CertificateState state = SigningUtils.getCertificateState(identity);
		return (state == SigningIdentity.CertificateState.Valid);
	}

	/**
	 * Builds plain text from a header chosen by mode, one bullet line per warning and a trailing
	 * blank line. ASSETS mode has no header. The bullet choice matters because toHtmlMessage turns
	 * only UI_BULLET lines into list items.
	 */
	public String getActionsRequiredMessage(BuildWarnings warnings, boolean hasUserInterface)
	{
		StringBuilder sb = new StringBuilder();
		CountWarnings countWarnings = new CountWarnings();
		
		// Header
		switch (getMode())
		{
			case BUILD:
				sb.append(getString("Message_Before_Building")).append("\n\n");
				break;
			case PUBLISH:
				sb.append(getString("Message_Before_App_Publishing_Send_Data")).append("\n\n");
				break;
		}
		
		// Limit the number of warnings shown for each id, then show the total count
		String bullet = hasUserInterface ? UI_BULLET : " - ";
		for (BuildWarning warning : warnings)
		{
			countWarnings.addCount(warning.getId());
			// Counts are kept per id as the list is walked. The first nine warnings of an id are
			// printed; the tenth is printed together with a line giving the id's total from
			// warnings.countWarning; later ones are skipped. Example: twelve warnings with id 53
			// give ten lines and a total of 12.
			if (countWarnings.getCount(warning.getId()) < 10)
			{
				sb.append(bullet).append(warning.getMessage());
				sb.append("\n");
			}
			else if (countWarnings.getCount(warning.getId()) == 10)
			{
				sb.append(bullet).append(warning.getMessage());
				sb.append("\n");
				// The summary line also starts with the bullet, so in the dialog it shows as
				// another list item.
				sb.append(bullet).append(" ").append(getStringFormat("Message_Before_App_Publishing_Large_Data", warnings.countWarning(warning.getId())));
				sb.append("\n");
			}
		}
		
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * PUBLISH mode uses the publishing service title. Every other mode formats the build title
	 * with the project name.
	 */
	private String getMessageBoxTitle()
	{
		String message;
		switch (getMode())
		{
			case PUBLISH:
				message = getString("Publish_App_Publishing_Service");
				break;
			default:
				message = getStringFormat("Message_Build_App", getAppDefinition().getProjectName());
				break;
		}
		return message;
	}

	public void showMessage(Component parent, String msg)
	{
		// The trimmed project name is added after a dash when it is not blank.
		String title = getMessageBoxTitle();

		// Now add the project name
		if (StringUtils.isNotBlank(mApp.getProjectName().trim()))
			title += " - " + mApp.getProjectName().trim();

		JOptionPane.showMessageDialog(parent, toHtmlMessage(msg), title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Converts the message text to Swing HTML with a fixed width, splitting on newlines. A <ul>
	 * opens at the first UI_BULLET line and closes at the next other line or at the end, and each
	 * item is escaped inside <li>. Other non-blank lines become <p> and blank lines become <br>.
	 * Example: "Header\n\n • A\n • B" gives <p>Header</p><br><ul><li>A</li><li>B</li></ul>.
	 */
	static String toHtmlMessage(String msg)
	{
		StringBuilder sb = new StringBuilder();
		boolean inList = false;
		sb.append("<html><body style='width: ").append(MESSAGE_WIDTH_PX).append("px'>");

		// String.split drops trailing empty strings, so trailing newlines in the message add no
		// <br>.
		for (String line : StringUtils.nullToEmpty(msg).split("\n"))
		{
			boolean isItem = line.startsWith(UI_BULLET);
			if (isItem && !inList)
			{
				sb.append("<ul style='margin-top: 0; margin-bottom: 0; margin-left: 16px'>");
				inList = true;
			}
			else if (!isItem && inList)
			{
				sb.append("</ul>");
				inList = false;
			}

			if (isItem)
				sb.append("<li>").append(HtmlUtils.escapeHtml(line.substring(UI_BULLET.length()).trim())).append("</li>");
			else if (StringUtils.isNotBlank(line))
				sb.append("<p>").append(HtmlUtils.escapeHtml(line.trim())).append("</p>");
			else if (!inList)
				sb.append("<br>");
		}

		if (inList)
			sb.append("</ul>");

		sb.append("</body></html>");

		return sb.toString();
	}

	public Settings getSettings()
	{
		return mSettings;
	}

	/**
	 * Each check reads the build environment through getSettings() when it runs, so a replacement
	 * takes effect on the next check.
	 */
	public void setSettings(Settings settings)
	{
		mSettings = settings;
	}
	protected String getString(String id)
	{
		// Looks up localized text through the shared StringManager instance; every message in the
		// checks comes from here or from getStringFormat.
		return StringManager.INSTANCE.getString(id);
	}
	
	protected String getStringFormat(String id, Object ... args)
	{
		// Forwards the varargs array to StringManager for formatting; callers pass values such as
		// titles, counts and versions.
		return  StringManager.INSTANCE.getStringFormat(id, args);
	}

	/**
	 * @return the app
	 */
	public AppDefinition getAppDefinition()
	{
		return mApp;
	}

	/**
	 * @param app the app to set
	 */
	public void setAppDefinition(AppDefinition app)
	{
		// Must be called before any check or showMessage, because they dereference mApp.
		mApp = app;
	}

	/**
	 * @return the mode
	 */
	public AppCheckerMode getMode()
	{
		return mMode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(AppCheckerMode mode)
	{
		mMode = mode;
	}
}
