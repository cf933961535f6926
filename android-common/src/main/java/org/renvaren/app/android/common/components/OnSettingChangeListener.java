package org.renvaren.app.android.common.components;

import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;

/**
 * Called when user selects one of the settings in a setting listview
 */
public interface OnSettingChangeListener {
    /**
     * Receives the setting that the user selected.
     */
    void onSettingSelected(UserPreferenceSetting setting);
}
