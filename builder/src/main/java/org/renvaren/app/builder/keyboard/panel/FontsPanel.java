/*
 * Shows two tabs, font files and font handling, for a keyboard app. The constructor builds both
 * tab panels and keeps them in fields. update pushes the current app into each, giving the font
 * files table whatever listener was set through setFontChangeListener.
 */
package org.renvaren.app.builder.keyboard.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.panel.FontHandlingTabPanel;
import org.renvaren.app.builder.common.table.FontFilesTablePanel;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Shows a font listing and allows management of fonts and font to style
 * assignments.
 * 
 *
 */
public class FontsPanel extends BaseKabPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept so moveToTab can select one of these tabs later by title id.
	 */
	private final JTabbedPane mTabs;
	private FontFilesTablePanel mFontFilesPanel;
	private FontHandlingTabPanel mFontHandlingPanel;
	private FontChangeListener mFontChangeListener;
	
	public FontsPanel(KabSettings settings) {
		super(settings);

		setLayout(new BorderLayout());
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3,  0,  0,  0));
		
		JPanel pnlFiles = buildFontFilesPanel();
		mTabs.addTab(getString("Fonts_Font_Files"), pnlFiles); //$NON-NLS-1$
		
		JPanel pnlHandling = buildFontHandlingPanel();
		mTabs.addTab(getString("Fonts_Font_Handling"), pnlHandling); //$NON-NLS-1$
		
		add(mTabs, BorderLayout.CENTER);
	}
	
	public void moveToTab(String tabTitleId) {
		moveToTabWithTitle(mTabs, tabTitleId);
	}
	
	/**
	 * Each builder also stores its panel in a field; update relies on both being set, which the
	 * constructor ensures.
	 */
	private JPanel buildFontFilesPanel() {
		mFontFilesPanel = new FontFilesTablePanel(getSettings());
		return mFontFilesPanel;
	}
	
	private JPanel buildFontHandlingPanel() {
		mFontHandlingPanel = new FontHandlingTabPanel(getSettings());
		return mFontHandlingPanel;
	}

	private void enableOrDisableControls() {
		// Nothing to do for now
	}
	
	/**
	 * With no app loaded nothing is refreshed. The listener passed on is still null if
	 * setFontChangeListener has not been called before this.
	 */
	@Override
	public void update() {
		if (getAppDefinition() != null) {
			KeyboardAppDefinition app = getKeyboardAppDefinition();
			
			mFontHandlingPanel.update(app);
			mFontFilesPanel.update(app, mFontChangeListener);
		}
		
		enableOrDisableControls();
	}
	
	public void setFontChangeListener(FontChangeListener listener) {
		mFontChangeListener = listener;
	}
	
	/**
	 * The app argument is not read; the refresh uses this panel's own current definition.
	 */
	public void updateOnFontChange(AppDefinition app) {
		update();
	}
}
