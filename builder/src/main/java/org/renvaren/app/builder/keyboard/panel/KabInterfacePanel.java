/*
 * Interface settings panel for keyboard apps that adds nothing to the shared base panel beyond its
 * constructor.
 */
package org.renvaren.app.builder.keyboard.panel;

import org.renvaren.app.builder.common.panel.BaseInterfacePanel;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Interface Settings panel for the KeyboardApp builder
 * 
 *
 */
public class KabInterfacePanel extends BaseInterfacePanel {
	private static final long serialVersionUID = 1L;

	public KabInterfacePanel(Settings settings) {
		super(settings);
	}
}
