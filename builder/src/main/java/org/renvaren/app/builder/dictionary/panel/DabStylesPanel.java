package org.renvaren.app.builder.dictionary.panel;

import java.awt.BorderLayout;

import org.renvaren.app.builder.dictionary.settings.DabSettings;

/**
 * Dictionary App Builder Styles panel which contains a tabbed panel.
 * The Modifications tab is only available for Flex XHTML lexicons.
 *
 * See DabStyleTabsPanel for the implementation.
 *
 */
public class DabStylesPanel extends BaseDabPanel {

	private final DabStyleTabsPanel mStyleTabsPanel;

	public DabStylesPanel(DabSettings settings) {

		super(settings);

		setLayout(new BorderLayout());
		mStyleTabsPanel = new DabStyleTabsPanel(settings);
		add(mStyleTabsPanel, BorderLayout.CENTER);
	}

	@Override
	public void update() {

		super.update();

		// Called after super.update(), so the base panel state is current before the style tables
		// are rebuilt.
		mStyleTabsPanel.updateTables(getAppDefinition(), getAppConfig().getStyles());
	}
}
