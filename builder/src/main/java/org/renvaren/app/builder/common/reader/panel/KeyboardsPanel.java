/*
 * Shows two tabs, keyboards and lexical models. Each tab is a table panel that is built once in
 * the constructor and never rebuilt. update() passes the current app definition to both tables,
 * and the keyboards table also gets the keyboard change listener that was set on this panel.
 */
package org.renvaren.app.builder.common.reader.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.KeyboardChangeListener;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.KeyboardsTablePanel;
import org.renvaren.app.builder.common.table.LexicalModelsTablePanel;

public class KeyboardsPanel extends BasePanel {

	private final JTabbedPane mTabs;
	private KeyboardsTablePanel mKeyboardsTab;
	private LexicalModelsTablePanel mLexicalModelsTab;
	/**
	 * Stored and passed through to the keyboards table on each update, so
	 * setKeyboardChangeListener should be called before update() for the table to get it.
	 */
	private KeyboardChangeListener mKeyboardChangeListener;

	public KeyboardsPanel(Settings settings) {
		super(settings);

		setLayout(new BorderLayout());

		this.mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(mTabs, BorderLayout.CENTER);

		mTabs.addTab(getString("Keyboards"), buildKeyboardsTab());
		mTabs.addTab(getString("Lexical_Models"), buildLexicalModelsTab());
	}
	
	private JPanel buildKeyboardsTab() {
		mKeyboardsTab = new KeyboardsTablePanel(getSettings(), "Keyboards_Info");
		return mKeyboardsTab;
	}
	
	private JPanel buildLexicalModelsTab() {
		mLexicalModelsTab = new LexicalModelsTablePanel(getSettings(), "Lexical_Models_Info");
		return mLexicalModelsTab;
	}
	
	public void setKeyboardChangeListener(KeyboardChangeListener listener) {
		mKeyboardChangeListener = listener;
	}
	
	public void moveToTab(String tabTitleId) {
		moveToTabWithTitle(mTabs, tabTitleId);
	}

	@Override
	public void update() {
		// Without an app definition, update() does nothing and both tables keep their old content.
		if (getAppDefinition() != null) {
			mKeyboardsTab.update(getAppDefinition(), mKeyboardChangeListener);
			mLexicalModelsTab.update(getAppDefinition());
		}
	}
}
