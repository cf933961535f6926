/*
 * A dictionary settings screen that adds only a public no-argument constructor and a factory
 * method to CommonSettingsFragment.
 */
package org.renvaren.app.android.dictionary.fragment;

import org.renvaren.app.android.common.fragment.CommonSettingsFragment;

public class SettingsFragment extends CommonSettingsFragment
{
	public SettingsFragment() {}

	public static SettingsFragment newInstance()
	{
		return new SettingsFragment();
	}
}
