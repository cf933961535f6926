/*
 * Holds app-wide data services for an Android app. It copies saved SharedPreferences into the app
 * definition's configuration, lazily creates and caches the file manager, image manager, drawable
 * map and SQLite databases, and builds writers whose base URL is set from the font handling.
 * Subclasses supply the app definition and, for onboarding, a config parser. loadOnboardingConfig
 * finds the onboarding file name, parses it through parseConfigFile, then passes the translation
 * mappings to StringManager. saveUserPreferenceSetting writes a value and then re-runs
 * readUserPreferences, so the configuration stays in step with storage.
 */
package org.renvaren.app.android.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.feed.FeedDataManager;
import org.renvaren.app.android.common.utils.InternetCheck;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;
import org.renvaren.app.lib.common.feed.FeedDisplayWriter;
import org.renvaren.app.lib.common.onboarding.OnboardingDisplayWriter;
import org.renvaren.app.lib.common.parser.BaseConfigParser;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.MessageBoxWriter;
import org.renvaren.app.lib.common.writer.SettingsScreenWriter;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Subclasses must implement getAppDefinition. Most members call it on each use rather than keeping
 * its result, but the cached FileManager is tied to the definition it was built with until
 * setAppDefinition clears it.
 */
public abstract class CommonDataManager {

    protected Context mContext;
    /**
     * Error text set by parseConfigFile or by subclasses. It is null until set, and
     * getErrorMessage fills it from the file manager when it is blank.
     */
    private String mErrorMessage = null;
    private FileManager mFileManager;
    private ImageManager mImageManager;
    /**
     * Created on first call to getDrawableCache. Nothing in this class removes entries.
     */
    private Map<String,Drawable> mDrawableCache = null;
    private List<String> mIllustrationFilenames = null;
    /**
     * Guard that lets scheduleFeedRefreshWorkManagers do its work at most once per instance.
     */
    private boolean mStartedFeedWorkManagers = false;
    /**
     * Opened on first request and kept open for reuse.
     */
    private SQLiteDatabase mReadOnlySqlDatabase;
    protected static final String LOG_DATA_MANAGER = "AB-DataManager";
    /**
     * Opened on first request and kept until closeReadWriteDatabase nulls it.
     */
    private SQLiteDatabase mReadWriteSqlDatabase;


    public CommonDataManager(Context context) {
        mContext = context;
    }

    protected abstract AppDefinition getAppDefinition();

    protected AppConfig getAppConfig() {
        return getAppDefinition().getAppConfig();
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * The default reports failure, so this returns false unless a subclass overrides it.
     */
    public boolean loadAppDefinition() {
        return false;
    }

    /**
     * With null prefs nothing changes and the config keeps its defaults. Each reader writes the
     * config only when a saved value exists or its settings feature is enabled.
     */
    public void readUserPreferences() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            readDownloadModePreference(prefs);
            readAudioAccessMethodPreference(prefs);
            readVideoAccessMethodPreference(prefs);
            readInterfaceLanguagePreference(prefs);
            readAppLayoutDirectionPreference(prefs);
            readKeepScreenOnPreference(prefs);
            readShareUsageDataPreference(prefs);
        }
    }

    /**
     * Copies saved values into the definition's UserPreferenceSetting objects, but only for keys
     * that prefs contains. Settings with absent keys, or of a type other than LIST or CHECKBOX,
     * keep their current values.
     */
    public void readCurrentValuesOfUserPreferences() {
        SharedPreferences prefs = getSharedPreferences();
        UserPreferenceSettings prefSettings = getAppDefinition().getUserPreferenceSettings();
        for (UserPreferenceSetting prefSetting : prefSettings) {
            String key = prefSetting.getKey();

            if (prefs.contains(key)) {
                boolean bPref;
                String sPref;

                // LIST values are read as strings and CHECKBOX values as booleans, matching how
                // saveUserPreferenceSetting stores them. Reading a key with the other getter would
                // throw ClassCastException.
                switch (prefSetting.getType()) {
                    case LIST:
                        sPref = prefs.getString(key, null);
                        prefSetting.setValue(sPref);
                        break;

                    case CHECKBOX:
                        bPref = prefs.getBoolean(key, false);
                        prefSetting.setValue(bPref);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes synchronously with commit so that readUserPreferences, called just after, sees the
     * new value. Checkbox values are stored as booleans; other values are stored as strings.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public void saveUserPreferenceSetting(UserPreferenceSetting prefSetting) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        switch (prefSetting.getType()) {
            case CHECKBOX:
                // Boolean.parseBoolean returns true only for "true", ignoring case, so a null or
                // any other value is saved as false.
                prefsEditor.putBoolean(prefSetting.getKey(), Boolean.parseBoolean(prefSetting.getValue()));
                break;

            default:
                prefsEditor.putString(prefSetting.getKey(), prefSetting.getValue());
                break;
        }
        prefsEditor.commit();
        readUserPreferences();
    }

    /**
     * Chooses the translation language. With exactly one interface language, that language is
     * always used and the saved preference is ignored. Otherwise a saved code is honoured only
     * when the feature is on and the code maps to an enabled writing system. Failing that, the
     * device language is used if configured to do so. If neither applies, the mappings keep their
     * current language.
     */
    private void readInterfaceLanguagePreference(SharedPreferences prefs) {
        InterfaceLanguages langs = getAppConfig().getInterfaceLanguages();
        if (langs.size() == 1) {
            WritingSystem ws = langs.get(0);
            getAppConfig().getTranslationMappings().setLanguage(ws.getCode());
        }
        else {
            boolean foundSavedLanguage = false;

            Features features = getAppConfig().getFeatures();
            if (features.hasFeature("settings-interface-language")) {
                String sPref = prefs.getString("interface-language", ""); // Empty value if preference hasn't been set.
                if (StringUtils.isNotBlank(sPref)) {
                    WritingSystem ws = langs.getWritingSystem(sPref);
                    if (ws != null && ws.isEnabled()) {
                        getAppConfig().getTranslationMappings().setLanguage(sPref);
                        foundSavedLanguage = true;
                    }
                }
            }

            if (!foundSavedLanguage) {
                if (langs.isUseSystemLanguageAsDefault()) {
                    // getLanguage gives only the language code, such as "en", with no region part,
                    // so the lookup is by that code alone.
                    String sysLang = Locale.getDefault().getLanguage();
                    WritingSystem ws = langs.getWritingSystem(sysLang);
                    if (ws != null && ws.isEnabled()) {
                        getAppConfig().getTranslationMappings().setLanguage(ws.getCode());
                    }
                }
            }
        }
    }

    private void readAudioAccessMethodPreference(SharedPreferences prefs) {
        // A missing or blank saved value leaves the configured feature value unchanged.
        String sPref = prefs.getString("audio-access-method", "");
        if (StringUtils.isNotBlank(sPref)) {
            getAppConfig().getFeatures().setValue("audio-access-method", sPref);
        }
    }

    private void readVideoAccessMethodPreference(SharedPreferences prefs) {
        String sPref = prefs.getString("video-access-method", "");
        if (StringUtils.isNotBlank(sPref)) {
            getAppConfig().getFeatures().setValue("video-access-method", sPref);
        }
    }

    private void readDownloadModePreference(SharedPreferences prefs) {
        // The download mode is stored under this key. DownloadMode.fromString turns the text
        // written by saveDownloadModePreference back into a mode.
        String sPref = prefs.getString("audio-auto-download", "");
        if (StringUtils.isNotBlank(sPref)) {
            DownloadMode mode = DownloadMode.fromString(sPref);
            getAppConfig().setDownloadMode(mode);
        }
    }

    /**
     * The config is updated directly here, so the asynchronous apply is enough. No re-read from
     * prefs is needed, unlike the commit and re-read in saveUserPreferenceSetting.
     */
    public void saveDownloadModePreference(DownloadMode downloadMode) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("audio-auto-download", downloadMode.getText());
        getAppConfig().setDownloadMode(downloadMode);
        editor.apply();
    }

    private void readAppLayoutDirectionPreference(SharedPreferences prefs) {
        Features features = getAppConfig().getFeatures();
        if (features.hasFeature("settings-app-layout-direction")) {
            // With no saved value, getString returns the current feature value, so the setValue
            // below writes back the same value.
            String sPref = prefs.getString("app-layout-direction", features.getValue("app-layout-direction"));
            features.setValue("app-layout-direction", sPref); // Saved preference overrides the feature value, which serves as the default
        }
    }

    private void readKeepScreenOnPreference(SharedPreferences prefs) {
        Features features = getAppConfig().getFeatures();
        if (features.hasFeature("settings-keep-screen-on")) {
            // Stored in runtime values rather than features. It defaults to off when never saved.
            boolean value = prefs.getBoolean("keep-screen-on", false);
            getAppConfig().getRuntimeValues().putBoolean("keep-screen-on", value);
        }
    }

    private void readShareUsageDataPreference(SharedPreferences prefs) {
        Features features = getAppConfig().getFeatures();
        if (features.hasFeature("settings-share-usage-data")) {
            // Defaults to true, so analytics stays enabled until the user turns it off. The value
            // is applied only when the settings feature exists.
            boolean value = prefs.getBoolean("share-usage-data", true);
            getAppConfig().getAnalytics().setEnabled(value);
        }
    }

    protected SharedPreferences getSharedPreferences() {
        // Requires the context to be a CommonBaseApplication. Any other Context makes this cast
        // throw ClassCastException.
        return ((CommonBaseApplication) (this.mContext)).getPreferences();
    }

    public String getErrorMessage() {
        // A message set through setErrorMessage takes precedence. When it is blank, the file
        // manager's message is fetched and cached in the field.
        if (StringUtils.isBlank(mErrorMessage)) {
            mErrorMessage = getFileManager().getErrorMessage();
        }
        return mErrorMessage;
    }

    protected void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public FileManager getFileManager() {
        // Built on first use against the current app definition. setAppDefinition clears it, so
        // the next call builds a new one.
        if (mFileManager == null) {
            mFileManager = new FileManager(mContext, getAppDefinition());
        }
        return mFileManager;
    }

    public ImageManager getImageManager() {
        if (mImageManager == null) {
            mImageManager = new ImageManager(mContext);
        }
        return mImageManager;
    }

    /**
     * Clears the cached FileManager so that getFileManager builds a new one against whatever
     * getAppDefinition returns next.
     */
    protected void setAppDefinition(AppDefinition app) {
        // Discard fileManager that is referring to appDefinition object
        mFileManager = null;
    }

    public Map<String,Drawable> getDrawableCache() {
        if (mDrawableCache == null) {
            mDrawableCache = new HashMap<String,Drawable>();
        }
        return mDrawableCache;
    }

    public String getAboutBoxText() {
        String aboutText = this.getAppDefinition().getAboutText();
        // If the about text has not been loaded yet, the file manager loads it into the definition
        // and the text is read again. It can still be blank if loading finds nothing.
        if (StringUtils.isBlank(aboutText)) {
            this.getFileManager().loadAbout();
            aboutText = this.getAppDefinition().getAboutText();
        }
        return aboutText;
    }

    protected SQLiteDatabase getReadOnlySqlDatabase() {
        // Returns null when no filename is configured or opening fails, so callers must check. A
        // null result is not cached, so the next call tries again.
        if (mReadOnlySqlDatabase == null) {
            String dbFilename = getAppDefinition().getDatabaseFilename();
            if (StringUtils.isBlank(dbFilename)) {
                Log.e( "DataManager", "Database filename not specified for app");
            }
            else {
                try {
                    SQLiteDatabaseHelper dbHelper = new SQLiteDatabaseHelper(mContext, dbFilename, true);
                    if (dbHelper.openDatabase()) {
                        dbHelper.close(); // Closing database here for reopening in the line below

                        mReadOnlySqlDatabase = dbHelper.getReadableDatabase();
                    }
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return mReadOnlySqlDatabase;
    }

    public SQLiteDatabase getReadWriteSqlDatabase() {
        if (mReadWriteSqlDatabase == null) {
            // A fixed file name, kept separate from the read-only database whose name comes from
            // the app definition.
            String dbFilename = "database.db";
            try {
                SQLiteDatabaseHelper dbHelper = new SQLiteDatabaseHelper(mContext, dbFilename, false);
                if (dbHelper.openDatabase()) {
                    dbHelper.close();

                    mReadWriteSqlDatabase = dbHelper.getWritableDatabase();
                }
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return mReadWriteSqlDatabase;
    }

    protected void closeReadWriteDatabase() {
        if (mReadWriteSqlDatabase != null) {
            // The field is nulled after closing so the next getReadWriteSqlDatabase call opens it
            // again.
            mReadWriteSqlDatabase.close();
            mReadWriteSqlDatabase = null;
        }
    }

    public String getUniqueId() {
        // A random UUID in its 36-character hyphenated form, new on each call.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    protected long getCurrentTimeMs() {
        return Calendar.getInstance().getTimeInMillis();
    }

    protected void logTimeTaken(String title, long startTimeMs) {
        long nowTimeMs = Calendar.getInstance().getTimeInMillis();
        // For example, a start of 1000 and a current time of 1250 logs "title (250ms)".
        long duration = nowTimeMs - startTimeMs;
        Log.i(LOG_DATA_MANAGER, title + " (" + duration + "ms)");
    }

    protected List<String> getIllustrationFilenames() {
        // Read once, then cached. If listing fails, the empty list is cached as well.
        if (mIllustrationFilenames == null) {
            mIllustrationFilenames = getIllustrationFilenamesFromAssets();
        }
        return mIllustrationFilenames;
    }

    public List<String> getIllustrationFilenamesFromAssets() {
        List<String> filenames = new ArrayList<String>();
        addAssetFilenames(AppDefinition.getIllustrationsFolderNameInAssets(), filenames);
        return filenames;
    }

    /**
     * Lists only the direct entries of path, not the contents of subfolders. An IOException is
     * logged and leaves filenames unchanged.
     */
    private void addAssetFilenames(String path, List<String> filenames) {
        try {
            String[] list = this.mContext.getAssets().list(path);
            if (list != null) {
                filenames.addAll(Arrays.asList(list));
            }
        } catch (IOException e) {
            Log.e( "DataManager", "Unable to get list of asset filenames");
        }
    }

    /**
     * Reports false to the listener at once, without using the network, when the permission is
     * missing, the context is null or there is no connection. Otherwise InternetCheck reports the
     * result later through the listener.
     */
    public void initiateInternetCheck(Context context, InternetCheck.InternetListener listener) {
        Log.i("DataManager", "Checking internet connection...");

        boolean canAccessNetworkState = FileManager.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        if (!canAccessNetworkState || context == null || !FileManager.isConnectedToInternet(context)) {
            listener.onInternetCheckResult(false);
        } else {
            new InternetCheck(listener);
        }
    }

    /**
     * Returns true only when the file loads to non-blank text and parsing finishes without
     * IOException. A blank filename sets an error message. Blank loaded content returns false
     * without setting one.
     */
    protected boolean parseConfigFile(BaseConfigParser cfgParser, String filename, String logInfo) {
        boolean success = false;
        if (StringUtils.isBlank(filename)) {
            setErrorMessage(logInfo + " file not found");
        }
        else {
            long startTime = getCurrentTimeMs();
            String xml = getFileManager().loadStringAndDecrypt(filename);
            logTimeTaken(logInfo + " loaded", startTime);

            startTime = getCurrentTimeMs();
            if (StringUtils.isNotBlank(xml)) {
                try {
                    // UnsupportedEncodingException is a subclass of IOException, so an encoding
                    // failure ends in the same catch below.
                    InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                    try {
                        // The definition, Android release and stream are all given to the parser
                        // before parse is called.
                        cfgParser.setAppDefinition(getAppDefinition());
                        cfgParser.setAndroidVersion(Build.VERSION.RELEASE);
                        cfgParser.setInputStream(is);
                        cfgParser.parse();
                    }
                    finally {
                        // The stream is closed even if parse throws. Unchecked exceptions from the
                        // parser still propagate out of this method.
                        is.close();
                    }
                    success = true; // Nothing failed
                    logTimeTaken(logInfo + " completed", startTime);
                } catch (IOException e) {
                    setErrorMessage("Could not process " + logInfo + ": " + filename);
                }
            }
        }

        return success;
    }

    /**
     * The default is no parser. A subclass that calls loadOnboardingConfig must override this, or
     * parseConfigFile throws NullPointerException once a file is found.
     */
    protected BaseConfigParser getConfigParser() { return null; }

    protected boolean isDataCompressed() {
        return this.getAppDefinition().isDataCompressed();
    }

    public boolean loadOnboardingConfig() {
        BaseConfigParser cfgParser = getConfigParser();
        String filename = getOnboardingConfigFilename();
        boolean success = parseConfigFile(cfgParser, filename, "Onboarding configuration");

        // Only after a successful parse are the translation mappings passed to StringManager, so
        // strings resolve in the chosen language.
        if (success) {
            prepareStringMappings();
        }

        return success;
    }

    private void prepareStringMappings() {
        StringManager.INSTANCE.setMappings(getAppDefinition().getAppConfig().getTranslationMappings());
    }

    /**
     * The name comes first from a string resource. If that value is not the default name, it is
     * reversed, e.g. "cba" becomes "abc". With no resource, the root asset files are scanned. The
     * result is null if listing fails and "" if nothing matches.
     */
    private String getOnboardingConfigFilename() {
        String filename = getStringResourceByName("of");
        if (StringUtils.isNotBlank(filename)) {
            if (!filename.equals("OnboardingConfig.xml")) {
                filename = StringUtils.reverse(filename); // Any other filename in the resources is stored reversed
            }
        }
        else {
            try {
                String[] assetFiles = this.mContext.getAssets().list(""); // This should return a list of all files in the APK's assets folder
                if (assetFiles != null) {
                    List<String> fileList = Arrays.asList(assetFiles);
                    filename = getFilenameInAssetsContaining(fileList, "OnboardingConfig.xml", "o");
                }
            } catch (IOException e) {
                String message = "Unable to get Onboarding Config filename";
                if (e.getMessage() != null) {
                    message += ": " + e.getMessage();
                }
                Log.e("DataManager", message);
            }
        }

        return filename;
    }

    /**
     * Accepts an exact match of defaultFilename, or a name that contains textInFilename, has no
     * dot and is exactly 10 characters long. The first match in list order wins. E.g. with "o",
     * "a1b2o3c4d5" matches but "o.xml" does not.
     */
    private String getFilenameInAssetsContaining(List<String> fileList, String defaultFilename, String textInFilename) {
        String output = "";
        for (String filename : fileList) {
            if (StringUtils.isNotBlank(filename)) {
                if (filename.equals(defaultFilename) ||
                        (filename.contains(textInFilename) && !filename.contains(".") && filename.length() == 10) // Otherwise a 10-character name without an extension
                ) {
                    output = filename;
                    break;
                }
            }
        }
        return output;
    }

    protected String getStringResourceByName(String name) {
        String result = null;

        String packageName = mContext.getPackageName();
        // getIdentifier returns 0 when no string resource has this name, and then null is
        // returned.
        int resId = mContext.getResources().getIdentifier(name, "string", packageName);
        if (resId != 0) {
            try {
                result = mContext.getResources().getString(resId);
            }
            catch (Resources.NotFoundException ex) {
                // Nothing to do: result will still be null
            }
        }

        return result;
    }

    @NotNull
    public FeedDataManager getFeedDataManager() {
        // A new FeedDataManager is built on each call. It shares the cached FileManager and gets a
        // fresh feed display writer.
        FeedDataManager dataManager = new FeedDataManager(getAppDefinition(), getFileManager());
        dataManager.setFeedDisplayWriter(getFeedDisplayWriter());
        return dataManager;
    }

    public FeedDisplayWriter getFeedDisplayWriter() {
        FeedDisplayWriter writer = new FeedDisplayWriter(getAppDefinition(), ExportType.APP);
        initWriter(writer);
        return writer;
    }

    public MessageBoxWriter getMessageBoxWriter() {
        MessageBoxWriter writer = new MessageBoxWriter(getAppDefinition());
        initWriter(writer);
        return writer;
    }

    public OnboardingDisplayWriter getOnboardingDisplayWriter() {
        OnboardingDisplayWriter writer = new OnboardingDisplayWriter(getAppDefinition(), ExportType.APP);
        initWriter(writer);
        return writer;
    }

    public SettingsScreenWriter getSettingsScreenWriter() {
        SettingsScreenWriter writer = new SettingsScreenWriter(getAppDefinition());
        initWriter(writer);
        readCurrentValuesOfUserPreferences(); // This is where the user's preference settings are loaded into the UserPreferenceSetting objects in the app definition.
        return writer;
    }

    public UsersDisplayWriter getUsersDisplayWriter() {
        UsersDisplayWriter writer = new UsersDisplayWriter(getAppDefinition());
        initWriter(writer);
        return writer;
    }

    /**
     * With the Android WebView in use, the base URL points at the assets folder so relative
     * references resolve to bundled files. Otherwise it is empty. A null writer is ignored.
     */
    protected void initWriter(BaseWriter writer) {
        if (writer != null) {
            // Use the assets folder as base URL when the Android WebView is used
            if (this.getAppConfig().getFonts().getFontHandling().isAndroidWebViewUsed()) {
                writer.setBaseUrl("file:///android_asset/");
            }
            else {
                writer.setBaseUrl("");
            }
        }
    }

    protected void scheduleFeedRefreshWorkManagers() {
        if (mStartedFeedWorkManagers) {
            return;
        }

        if (getAppDefinition().hasFeed()) {
            FeedDataManager feedDataManager = getFeedDataManager();
            feedDataManager.scheduleFeedRefreshWorkManagers(getContext());
        }
        // The flag is set even when the app has no feed, so all later calls return at once.
        mStartedFeedWorkManagers = true;
    }

}
