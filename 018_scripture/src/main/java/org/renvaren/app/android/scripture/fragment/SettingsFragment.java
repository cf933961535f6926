/*
 * Settings screen that, just before display, drops the "audio-speed" preference when the media
 * player cannot change playback speed, so that option is offered only where it can take effect.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.fragment.CommonSettingsFragment;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;

public class SettingsFragment extends CommonSettingsFragment
{
    public static SettingsFragment newInstance()
    {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    protected void doBeforeDisplayingContent()
    {
        UserPreferenceSettings settings = getUserPreferenceSettings();

        // if player does not allow customization of speed, remove speed setting
        if (! AppMediaPlayer.canChangePlayerSpeed()) {
            settings.removeByKey("audio-speed");
        }
    }
}
