/*
 * Interface settings panel for the dictionary builder, passing its settings straight to
 * BaseInterfacePanel.
 */
package org.renvaren.app.builder.dictionary.panel;

import org.renvaren.app.builder.common.panel.BaseInterfacePanel;
import org.renvaren.app.builder.common.settings.Settings;

public class DabInterfacePanel extends BaseInterfacePanel {

	public DabInterfacePanel(Settings settings) {
		super(settings);
	}

}
