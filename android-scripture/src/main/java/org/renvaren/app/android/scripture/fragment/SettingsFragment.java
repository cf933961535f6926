package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.fragment.CommonSettingsFragment;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;

/**
 * Fragment for displaying the settings page
 */
public class SettingsFragment extends CommonSettingsFragment {
    /**
     * Takes no arguments, so no bundle is needed.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    protected void doBeforeDisplayingContent() {
        // Check if the player speed can be changed
        UserPreferenceSettings settings = getUserPreferenceSettings();
        // On devices that cannot change playback speed, the speed setting is removed so it is
        // never shown.
        if (!AppMediaPlayer.canChangePlayerSpeed()) {
            // Cannot be changed - remove the preference setting
            settings.removeByKey("audio-speed");
        }
    }
}
