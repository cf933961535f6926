/*
 * Keyboard app settings screen that reuses CommonSettingsFragment unchanged, created through
 * newInstance.
 */
package org.renvaren.app.android.keyboard.fragment;

import org.renvaren.app.android.common.fragment.CommonSettingsFragment;

public class SettingsFragment extends CommonSettingsFragment
{
    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }
}
