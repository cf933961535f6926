/*
 * Declares which settings-screen entries a built dictionary app offers, grouped under Interface
 * and Audio category rows. Each add call passes a feature key followed by two text keys. The two
 * program-specific update and save hooks are empty, so this panel reads or writes no extra feature
 * values of its own.
 */
package org.renvaren.app.builder.dictionary.panel;

import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.SettingFeatures;

public class DabNavigationDrawerPanel extends BaseNavigationDrawerPanel {

	public DabNavigationDrawerPanel(Settings settings) {
		super(settings);
	}

	@Override
	protected void initSettingFeatures(SettingFeatures sfs) {

		// A call with empty first and third values carries only a category name, which starts the
		// Interface group.
		sfs.add("", "Settings_Category_Interface", "");
		sfs.add("settings-keep-screen-on", "Settings_Keep_Screen_On", "Features_Settings_Keep_Screen_On_Info");
		sfs.add("settings-interface-language", "Settings_Interface_Language", "Features_Settings_Interface_Language_Info");
		sfs.add("settings-app-layout-direction","Settings_Layout_Direction","Features_Settings_App_Layout_Direction_Info");

		// The resize-keyboard entry is offered only when the app definition reports
		// isKeymanEmbedded as true.
		if(getAppDefinition().isKeymanEmbedded())
			sfs.add("settings-resize-keyboard","Settings_Resize_Keyboard","Features_Settings_Resize_Keyboard_Info");

		sfs.add("", "Settings_Category_Audio", "");
		sfs.add("settings-audio-access-method",
				"Settings_Audio_Access_Method","Features_Settings_Audio_Access_Method_Info");

		sfs.add("settings-audio-download-mode",
				"Settings_Audio_Download_Mode","Features_Settings_Audio_Download_Mode_Info");
	}

	@Override
	protected void updateProgramSpecificFeatures(Features features) {
	}

	@Override
	protected void saveProgramSpecificFeatures(Features features) {
	}
}
