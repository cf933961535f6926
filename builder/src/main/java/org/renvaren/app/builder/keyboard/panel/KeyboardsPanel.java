/*
 * Two tabs, keyboards and lexical models, each a shared table panel; update passes the current
 * keyboard app to both.
 */
package org.renvaren.app.builder.keyboard.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.table.KeyboardsTablePanel;
import org.renvaren.app.builder.common.table.LexicalModelsTablePanel;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Shows keyboards and lexical models
 * 
 *
 */
public class KeyboardsPanel extends BaseKabPanel {
	/**
	 * Both tables are created once in the constructor and afterwards only refreshed by update.
	 */
	private KeyboardsTablePanel mKeyboardsTab;
	private LexicalModelsTablePanel mLexicalModelsTab;
	
	public KeyboardsPanel(KabSettings settings) {
		super(settings);
		setLayout(new BorderLayout());
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
		
		JPanel pnlKeyboards = buildKeyboardsTab();
		tabbedPane.addTab(getString("Keyboards"), pnlKeyboards); //$NON-NLS-1$
		
		JPanel pnlLexicalModels = buildLexicalModelsTab();
		tabbedPane.addTab(getString("Lexical_Models"), pnlLexicalModels); //$NON-NLS-1$
		
		add(tabbedPane, BorderLayout.CENTER);
	}
	
	private JPanel buildKeyboardsTab() {
         
        // Each table panel takes settings plus a string in the same key form as the getString
        // arguments, and each tab passes a different one.
        mKeyboardsTab = new KeyboardsTablePanel(getSettings(), "Keyboards_Info_KAB");

		return mKeyboardsTab;
	}
	
	private JPanel buildLexicalModelsTab() {
        
        mLexicalModelsTab = new LexicalModelsTablePanel(getSettings(), "Lexical_Models_Info");

		return mLexicalModelsTab;
	}
	
	/**
	 * Nothing is refreshed until an app is loaded; the keyboards table is given null for its
	 * second parameter.
	 */
	@Override
	public void update() {
		if (getAppDefinition() != null) {
			KeyboardAppDefinition app = getKeyboardAppDefinition();
			mKeyboardsTab.update(app, null);
			mLexicalModelsTab.update(app);
		}
	}
}
