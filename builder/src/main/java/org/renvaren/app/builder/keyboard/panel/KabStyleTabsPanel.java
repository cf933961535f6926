/*
 * Style tabs for keyboard apps, differing from the shared panel by hiding descriptions of imported
 * styles.
 */
package org.renvaren.app.builder.keyboard.panel;

import javax.swing.JPanel;

import org.renvaren.app.builder.common.panel.StyleTabsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.style.Styles;

/**
 * Styles Panel for the KeyboardApp builder
 * 
 *
 */
public class KabStyleTabsPanel extends StyleTabsPanel {
	private static final long serialVersionUID = 1L;
	
	private JPanel mTabModifications;

	public KabStyleTabsPanel(Settings settings) {
		super(settings);
	}

	/**
	 * Answers false to the base class's check on whether imported styles show their descriptions.
	 */
	@Override
	protected boolean isShowDescriptionForImportedStyles() {
		return false;
	}

	@Override
	public void updateTables(AppDefinition app, Styles styles) {
		super.updateTables(app, styles);
	}
}
