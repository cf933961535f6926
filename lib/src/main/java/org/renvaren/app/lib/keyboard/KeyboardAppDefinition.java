/*
 * Ties the keyboard app into the shared app framework. It owns one Config, built in the
 * constructor, and hands it out both as the generic AppConfig and as the keyboard-specific type.
 * User settings, color schemes and default colors are delegated to that Config and to
 * DefaultColors. The app counts as loaded once its config holds any keyboard.
 */
package org.renvaren.app.lib.keyboard;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.color.ColorSchemes;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.keyboard.config.Config;
import org.renvaren.app.lib.keyboard.config.DefaultColors;

public class KeyboardAppDefinition extends AppDefinition {

    private final Config mConfig;

    /**
     * Creates a new instance.
     */
    public KeyboardAppDefinition() {
        // Both getters return this same instance, so a change made through either one is seen by
        // the other.
        mConfig = new Config();
        setMinSdkVersion(16);
    }

    @Override
    public AppConfig getAppConfig() {
        return mConfig;
    }

    public Config getConfig() {
        return mConfig;
    }

    @Override
    protected void initUserPreferenceSettings(UserPreferenceSettings settings) {
        Features features = getConfig().getFeatures();

        // The list is emptied first, so each call rebuilds it with only the four settings added
        // below, whatever the caller passed in.
        settings.clear();

        addSettingForKeepScreenOn(settings, features);
        addSettingForInterfaceLanguage(settings, features);
        addSettingForAppLayoutDirection(settings, features);
        addSettingForResizeKeyboard(settings, features);
    }

    @Override
    public void buildAboutBox(StringManager sm) {
        // Nothing required for the Keyboard application.
    }

    @Override
    public ColorSchemes getColorSchemes() {
        return DefaultColors.getColorSchemes();
    }

    @Override
    public void addDefaultColors() {
        DefaultColors.addDefaultColors(getConfig());
    }

    @Override
    public boolean isLoaded() {
        // Loaded means at least one keyboard is present; an empty keyboard collection reports
        // false.
        return (!getConfig().getKeyboards().isEmpty());
    }
}
