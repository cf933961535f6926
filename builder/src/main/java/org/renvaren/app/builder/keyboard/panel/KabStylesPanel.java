/*
 * Hosts the style tabs for a keyboard app and acts as their change listener, applying deletions
 * and resets to the style list in the app config.
 */
package org.renvaren.app.builder.keyboard.panel;

import java.awt.BorderLayout;

import org.renvaren.app.builder.common.table.StylesTablePane;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.keyboard.config.DefaultStyles;

/**
 * Styles Panel for the KeyboardApp builder
 * 
 *
 */
public class KabStylesPanel extends BaseKabPanel implements StylesTablePane.StyleChangeListener {
	private static final long serialVersionUID = 1L;
	
	private KabStyleTabsPanel mStyleTabsPanel;
	

	public KabStylesPanel(KabSettings settings) {
		super(settings);

		setLayout(new BorderLayout());
		
		mStyleTabsPanel = new KabStyleTabsPanel(settings);
		mStyleTabsPanel.setStyleChangeListener(this);
		add(mStyleTabsPanel, BorderLayout.CENTER);
	}
	
	/**
	 * The base refresh runs first, then the tables are rebuilt from the current config's styles.
	 */
	@Override
	public void update() {
		super.update();
		mStyleTabsPanel.updateTables(getAppDefinition(), getAppConfig().getStyles());
	}

	@Override
	public void onStyleChanged(Style style) {
		// Nothing to do for now
	}

	/**
	 * A null argument is ignored rather than passed to remove.
	 */
	@Override
	public void onStyleDeleted(Style style) {
		if (style != null) {
			getAppConfig().getStyles().remove(style);
		}
	}

	/**
	 * Matches by name in the app config; with no match nothing changes. Otherwise the config style
	 * is restored, its declarations copied as one line into the table's style, and both flagged
	 * default so they agree. style must not be null, since its name is read first.
	 */
	@Override
	public void onStyleResetToDefault(Style style) {
		Style appStyle = getAppConfig().getStyles().getStyle(style.getName());
		if (appStyle != null) {
			DefaultStyles.restoreToDefaults(getAppDefinition().getAppConfig(), appStyle);
			
			style.setDeclarations(appStyle.getDeclarationsString(CssRuleStyle.SINGLE_LINE));
			appStyle.setIsDefault(true);
			style.setIsDefault(true);
		}
	}
}
