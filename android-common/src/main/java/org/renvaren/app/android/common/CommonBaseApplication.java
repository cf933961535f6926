/*
 * Base application that holds app-wide state and lazily created managers. onCreate builds the
 * download set, the asset-listing cache and the page stack, then initialises the messaging and
 * deep-linking managers. Subclasses supply the analytics, database, data and notification managers
 * and may override the other factory hooks. The class also records whether an activity is visible
 * and the last granted or denied permission request codes, and it checks whether a file exists in
 * the packaged assets.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.android.common.media.MediaPlayerManager;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.TypeSafeSharedPreferences;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.utils.PageStack;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class CommonBaseApplication extends MultiDexApplication {
	private AppDefinition mApp;
	/**
	 * Names of downloads in progress; as a set, the same name added twice is held once and removed
	 * once. It is null until onCreate runs.
	 */
	private Set<String> mCurrentDownloads;

	private SharedPreferences mPrefs = null;
	private DeepLinkingManager mDeepLinkingManager;
	private boolean mActivityVisible = false; // Whether an activity of the app is currently visible
	/**
	 * Holds the last request code passed in; the has-methods treat only values above zero as set.
	 */
	private int mPermissionRequestGranted = 0; // Permission value non-zero indicates has granted permission.
	private int mPermissionRequestDenied = 0; // Permission value non-zero indicates has been denied permission.
	private InformationManager mInfoManager;
	private KeyboardManager mKeyboardManager;
	private UserManager mUserManager;
	private MediaPlayerManager mMediaPlayerManager;
	private CommonNotificationsManager mNotificationsManager;

	@Override
	public void onCreate() {
		super.onCreate();

		// These three fields are only assigned here, so their getters and isFileInAssets need
		// onCreate to have run.
		mCurrentDownloads = new HashSet<>();
		mAssetLists = new HashMap<>();
		mPageStack = new PageStack();

		// getMessagingManager returns a new instance on every call unless a subclass overrides it.
		getMessagingManager().initialize(this);
		// Creates the deep-linking manager on first use and caches it.
		getDeepLinkingManager().initialize(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here so that classes in secondary dex files can load before
		// onCreate.
		MultiDex.install(this);
	}

	public AppDefinition getAppDefinition() {
		return mApp;
	}

	public void setAppDefinition(AppDefinition aDefinition) {
		mApp = aDefinition;
	}

	public SharedPreferences getPreferences() {
		// Created on first call and cached; the wrapper is returned on every later call.
		if (mPrefs == null) {
			// This ensures the shared preferences are of the correct object type and
			// not a previously saved different type which throws a class cast exception.
			SharedPreferences lPrefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
			mPrefs = new TypeSafeSharedPreferences(lPrefs);
		}
		return mPrefs;
	}

	public Set<String> getCurrentDownloads() {
		return mCurrentDownloads;
	}

	public void addDownload(String aDownloadName) {
		mCurrentDownloads.add(aDownloadName);
	}

	public boolean isAlreadyDownloading(String aDownloadName) {
		return (mCurrentDownloads.contains(aDownloadName));
	}

	public void removeDownload(String aDownloadName) {
		mCurrentDownloads.remove(aDownloadName);
	}

	public boolean isDownloading() {
		return !mCurrentDownloads.isEmpty();
	}

	public int getLauncherIconId() {
		return 0;
	}

	public int getNotificationIconId() {
		return 0;
	}

	public abstract AnalyticsManager getAnalyticsManager();

	/**
	 * Returns null by default, so AnalyticsManager.initialise registers no listener unless a
	 * subclass overrides this.
	 */
	public AnalyticsListener getAnalyticsListener(AnalyticsProvider aProvider) {
		return null;
	}

	public abstract DatabaseManager getDatabaseManager();

	public DatabaseHandler getDatabaseHandler() {
		return null;
	}

	public boolean hasDatabaseHandler() {
		return getDatabaseHandler() != null;
	}

	public MessagingManager getMessagingManager() {
		// Returns a fresh MessagingManager each time, with nothing cached.
		return new MessagingManager();
	}

	public WebViewer createWebViewer(Context aContext, int aBackgroundColor) {
		WebViewer webviewer = new CustomisedWebView(aContext);
		webviewer.setBackgroundColor(aBackgroundColor);
		return webviewer;
	}

	public JsInterfaceBuilder getJsInterfaceBuilder() {
		return null;
	}

	public abstract CommonDataManager getDataManager();

	public boolean isGeckoViewUsed() {
		// Reads through the app definition, so setAppDefinition must have been called first or
		// this throws NullPointerException.
		return getAppDefinition().getAppConfig().getFonts().getFontHandling().isGeckoViewUsed();
	}

	public boolean isAndroidWebViewUsed() {
		return getAppDefinition().getAppConfig().getFonts().getFontHandling().isAndroidWebViewUsed();
	}

	public DeepLinkingManager getDeepLinkingManager() {
		if (mDeepLinkingManager == null) {
			// Built through the overridable factory on first call, then reused.
			mDeepLinkingManager = createDeepLinkingManager();
		}
		return mDeepLinkingManager;
	}

	protected DeepLinkingManager createDeepLinkingManager() {
		return new DeepLinkingManager();
	}

	public KeyboardManager getKeyboardManager() {
		if (mKeyboardManager == null) {
			mKeyboardManager = createKeyboardManager();
		}
		return mKeyboardManager;
	}

	protected KeyboardManager createKeyboardManager() {
		return new KeyboardManager();
	}

	public UserManager getUserManager() {
		if (mUserManager == null) {
			// Receives whatever getAppDefinition returns at first call, so set the definition
			// before this runs.
			mUserManager = new UserManager(this, getAppDefinition());
		}
		return mUserManager;
	}

	public InformationManager getInformationManager() {
		if (mInfoManager == null) {
			mInfoManager = createInformationManager();
		}
		return mInfoManager;
	}

	protected InformationManager createInformationManager() {
		return new InformationManager(getApplicationContext());
	}

	public CommonNotificationsManager getNotificationsManager() {
		if (null == mNotificationsManager) {
			mNotificationsManager = createNotificationsManager();
		}
		return mNotificationsManager;
	}

	public MediaPlayerManager getMediaPlayerManager() {
		if (null == mMediaPlayerManager) {
			// Like UserManager, this takes the app definition current at first use.
			mMediaPlayerManager = new MediaPlayerManager(getAppDefinition());
		}
		return mMediaPlayerManager;
	}

	protected abstract CommonNotificationsManager createNotificationsManager();

	public Class<?> getMainActivityClass() {
		return getActivityClass("Main");
	}

	public Class<?> getOnboardingActivityClass() {
		return getActivityClass("Onboarding");
	}

	public Class<?> getAlertReceiverClass() {
		return null;
	}

	/**
	 * Returns the first manifest activity whose fully qualified name contains the given text, in
	 * the order the package manager lists them. For example, "Main" matches any name containing
	 * Main. Returns null if nothing matches or a lookup fails.
	 */
	public Class<?> getActivityClass(String partialPathMatchClassName) {
		Class<?> result = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			for (ActivityInfo activityInfo : packageInfo.activities) {
				String activityCls = activityInfo.name;
				if (activityCls.contains(partialPathMatchClassName)) {
					result = Class.forName(activityCls);
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			result = null;
		}
		return result;
	}

	public boolean isActivityVisible() {
		return mActivityVisible;
	}

	/**
	 * Activities call this on resume and activityPaused on pause to keep the visibility flag
	 * current.
	 */
	public void activityResumed() {
		mActivityVisible = true;
	}

	public void activityPaused() {
		mActivityVisible = false;
	}

	public int getPermissionRequestGranted() {
		return mPermissionRequestGranted;
	}

	public boolean hasPermissionRequestGranted() {
		// Negative or zero codes count as no grant.
		return mPermissionRequestGranted > 0;
	}

	public void setPermissionRequestGranted(int aPermissionRequestCode) {
		mPermissionRequestGranted = aPermissionRequestCode;
	}

	public void clearPermissionRequestDenied() {
		mPermissionRequestDenied = 0;
	}

	public int getPermissionRequestDenied() {
		return mPermissionRequestDenied;
	}

	public boolean hasPermissionRequestDenied() {
		return mPermissionRequestDenied > 0;
	}

	public void setPermissionRequestDenied(int aPermissionRequestCode) {
		mPermissionRequestDenied = aPermissionRequestCode;
	}

	public void clearPermissionRequestGranted() {
		mPermissionRequestGranted = 0;
	}
	private PageStack mPageStack;

	public PageStack getPageStack() {
		return mPageStack;
	}

	/**
	 * Caches asset directory paths to their file names. Only non-null listings are stored, and
	 * entries are never removed.
	 */
	private Map<String, String[]> mAssetLists;

	public boolean isFileInAssets(String aFilename) {
		boolean result = false;
		if (StringUtils.isNotBlank(aFilename)) {
			String directory = FileUtils.filePath(aFilename);
			// Strips the asset URL prefix so that the remaining relative directory can be passed
			// to AssetManager.list and used as the cache key.
			directory = directory.replace("file:///android_asset/", "");
			String fileWithoutPath =  StringUtils.filenameWithoutPath(aFilename);
			String[] filesInAssetPath = mAssetLists.get(directory);
			if (filesInAssetPath == null) {
				try {
					AssetManager assetManager = getAssets();
					if (assetManager != null) {
						// On an IOException nothing is cached, so a later call retries the
						// listing.
						filesInAssetPath = assetManager.list(directory);
						if (filesInAssetPath != null) {
							mAssetLists.put(directory, filesInAssetPath);
						}
					}
				} catch (IOException e) {
					//Do nothing
				}

			}
			if (filesInAssetPath != null) {
				for (String filename : filesInAssetPath) {
					// Exact, case-sensitive comparison against the bare file name.
					if (filename.equals(fileWithoutPath)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

}
