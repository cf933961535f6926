/*
 * Loads the keyboard configuration once and syncs the keyboard-chosen flag with shared
 * preferences. Loading finds a config asset in the assets root and reads it. A name without a dot
 * is treated as encrypted. The file is parsed into the app definition owned by
 * KeyboardApplication, and then config values are decrypted. Analytics starts if the config
 * enables it, and translation mappings are installed.
 */
package org.renvaren.app.android.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.config.Config;
import org.renvaren.app.lib.keyboard.parser.config.ConfigParser;

public class KeyboardDataManager extends CommonDataManager {

    private final KeyboardApplication mApplication;
    private final KeyboardAppDefinition mApp;

    public KeyboardDataManager(Context context) {
        super(context);
        mApplication = (KeyboardApplication) context.getApplicationContext();
        mApp = mApplication.getKeyboardAppDefinition();
    }

    @Override
    protected AppDefinition getAppDefinition() {
        return mApp;
    }

    public void load() {
        // Preferences are read on every call, even when config loading is skipped.
        loadConfig();
        readUserPreferences();
    }

    private void loadConfig() {
        // The isLoaded guard makes repeated load calls skip parsing, analytics setup and the
        // mapping step.
        if (!mApp.isLoaded()) {
            ConfigParser cfgParser = new ConfigParser();
            cfgParser.setApp(mApp);
            String filename = getConfigFilename();
            if (StringUtils.isBlank(filename)) {
                setErrorMessage("Configuration file not found");
            } else {
                // "Config.xml" contains a dot, so it is read as plain text; "Config" has none, so
                // it is read with decryption.
                boolean isEncrypted = !filename.contains(".");
                StringBuilder sb = getFileManager().loadAssetsFileToStringBuilder(filename, isEncrypted);
                if (sb != null) {
                    try {
                        // The text is re-encoded as UTF-8 bytes because the parser takes an
                        // InputStream; the finally block closes the stream even if parsing throws.
                        InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
                        try {
                            cfgParser.setInputStream(is);
                            cfgParser.parse();
                        } finally {
                            is.close();
                        }
                    } catch (IOException e) {
                        // Read or parse failures show up only as an error message; decryption and
                        // analytics setup still run.
                        setErrorMessage("Could not process file: " + filename);
                    }
                }
                getFileManager().decryptConfig(mApp);

                if (getConfig().getAnalytics().isEnabled()) {
                    mApplication.getAnalyticsManager().initialise(getConfig().getAnalytics(), mApplication);
                }
            }

            //Set string manager mappings from config
            StringManager stringManager = StringManager.INSTANCE;
            stringManager.setMappings(getConfig().getTranslationMappings());
        }
    }

    @Override
    public void readUserPreferences() {
        super.readUserPreferences();

        SharedPreferences prefs = getSharedPreferences();

        if (prefs != null) {
            boolean chosen = prefs.getBoolean("keyboard-chosen", false);
            getConfig().setKeyboardChosen(chosen);
        }
    }

    public void saveUserPreferences() {

        SharedPreferences prefs = getSharedPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            // This uses the same key that readUserPreferences reads, so the flag round-trips;
            // apply writes it asynchronously.
            editor.putBoolean("keyboard-chosen", getConfig().isKeyboardChosen());

            editor.apply();
        }
    }

    private Config getConfig() {
        return mApp.getConfig();
    }

    private String getConfigFilename() {
        String output = "";
        try {
            AssetManager assetManager = mApplication.getAssets();
            if (assetManager != null) {
                // Only the assets root is listed. The first entry named exactly "Config.xml" or
                // "Config" wins. An IOException or no match leaves an empty name, which loadConfig
                // reports as not found.
                String[] fileList = assetManager.list("");
                if (fileList != null) {
                    for (String filename : fileList) {
                        if (filename.equals("Config.xml") || filename.equals("Config")) {
                            output = filename;
                            break;
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }

        return output;
    }
}
