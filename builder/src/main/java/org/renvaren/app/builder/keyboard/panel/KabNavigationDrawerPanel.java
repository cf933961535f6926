package org.renvaren.app.builder.keyboard.panel;

import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.SettingFeatures;

/**
 * Navigation Drawer Settings panel for the KeyboardApp builder
 * 
 *
 */
public class KabNavigationDrawerPanel extends BaseNavigationDrawerPanel {

	public KabNavigationDrawerPanel(Settings settings) {
		super(settings);
	}

	@Override
	protected void initSettingFeatures(SettingFeatures sfs) { 
		sfs.add("", "Settings_Category_Interface", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sfs.add("settings-interface-language", "Settings_Interface_Language", "Features_Settings_Interface_Language_Info"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sfs.add("settings-app-layout-direction", "Settings_Layout_Direction", "Features_Settings_App_Layout_Direction_Info"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// The resize option is offered only when Keyman is embedded in the app.
		if (getAppDefinition().isKeymanEmbedded()) {
			sfs.add("settings-resize-keyboard", "Settings_Resize_Keyboard", "Features_Settings_Resize_Keyboard_Info");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Override
	protected void saveProgramSpecificFeatures(Features features) {
		// None in Keyboard App 
	}

	@Override
	protected void updateProgramSpecificFeatures(Features features) {
		// None in Keyboard App
	}

}
