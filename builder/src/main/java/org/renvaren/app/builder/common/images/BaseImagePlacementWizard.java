/*
 * Declares a wizard dialog that is also a page-change listener, handing the owner window, settings
 * prefix and settings straight to BaseWizardDialog and adding no members of its own.
 */
package org.renvaren.app.builder.common.images;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.settings.Settings;

public class BaseImagePlacementWizard extends BaseWizardDialog implements WizardPageChangeListener {

	public BaseImagePlacementWizard(Window window, String settingsPrefix, Settings settings) {
		super(window, settingsPrefix, settings);
	}
	
}
