/*
 * Shows the reader app's style tables and applies deletions and resets from them to the
 * configuration's style list. update() chooses which tabs are visible and reloads the tables,
 * while the StyleChangeListener callbacks write changes back.
 */
package org.renvaren.app.builder.common.reader.panel;

import java.awt.BorderLayout;

import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.panel.StyleTabsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.StylesTablePane;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.config.DefaultStyles;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class CommonReaderStylesPanel extends BasePanel implements StylesTablePane.StyleChangeListener {
	private final StyleTabsPanel mStyleTabsPanel;

	public CommonReaderStylesPanel(Settings settings) {
		super(settings);
		
		setLayout(new BorderLayout());
		
		mStyleTabsPanel = new StyleTabsPanel(settings, true);
		mStyleTabsPanel.setStyleChangeListener(this);
		
		add(mStyleTabsPanel, BorderLayout.CENTER);
	}
	
	@Override
	public void update() {
		// Hide the text and custom styles if this is an only BloomPlayer book
		boolean isOnlyBloomPlayerBooks = getLibrary().hasOnlyBloomPlayerBooks();
		// Both tabs follow the one library check, so a library with any other kind of book shows
		// both.
		mStyleTabsPanel.setTextStylesTab(!isOnlyBloomPlayerBooks);
		mStyleTabsPanel.setCustomStylesTab(!isOnlyBloomPlayerBooks);
		mStyleTabsPanel.updateTables(getAppDefinition(), getAppConfig().getStyles());
	}
	
	@Override
	public void setSimpleView(boolean simpleView) {
		mStyleTabsPanel.setSimpleView(simpleView);
	}

	@Override
	public void onStyleChanged(Style style) {
		// Part of StyleChangeListener; no additional action required here.
	}

	@Override
	public void onStyleDeleted(Style style) {
		// A null style is ignored.
		if (style != null) {
			getAppConfig().getStyles().remove(style);
		}
	}

	@Override
	public void onStyleResetToDefault(Style style) {
		// The table's style and the configuration's style are matched by name. After the
		// configuration copy is restored, its declarations are copied onto the table's style as
		// one line and both are flagged default so they agree. An unknown name changes nothing; a
		// null style fails at getName.
		Style appStyle = getAppConfig().getStyles().getStyle(style.getName());
		if (appStyle != null) {
			DefaultStyles.restoreToDefaults(getLibrary().getConfig(), appStyle);
			style.setDeclarations(appStyle.getDeclarationsString(CssRuleStyle.SINGLE_LINE));
			appStyle.setIsDefault(true);
			style.setIsDefault(true);
		}
	}

	private AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}
}
