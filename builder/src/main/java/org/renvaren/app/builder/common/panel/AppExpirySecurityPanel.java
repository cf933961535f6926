package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

/**
 * This panel is used when creating/modifying apps.
 *
 */
public class AppExpirySecurityPanel extends BasePanel {

	private final AppExpiryPanel mExpiryPanel;
	private final AppSecurityPanel mSecurityPanel;
	private final JTabbedPane mTabs;

	/**
	 * Initializes a new instance of the <see cref="AppExpirySecurityPanel"/> class.
	 * 
	 * @param settings   the settings
	 */
	public AppExpirySecurityPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());

		mExpiryPanel = new AppExpiryPanel(settings);
		mSecurityPanel = new AppSecurityPanel(settings);

		JTabbedPane tabbedPane = new JTabbedPane();
		// Three pixels of space above the tabs.
		tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));

		// Tabs appear in the order added: expiry first, then security.
		addTabs(tabbedPane);

		add(tabbedPane, BorderLayout.CENTER);
		mTabs = tabbedPane;
	}

	// ===================================================================
	// Private Methods
	// =============================================================

	//-------------------------------------------------------------------
	//	addTabs
	//-------------------------------------------------------------------

	/**
	 * Add the tabs to the tabbed pane
	 * 
	 * @param tabbedPane   the tabbed pane
	 */
	private void addTabs(JTabbedPane tabbedPane) {
		tabbedPane.addTab(getString("Expiry"), mExpiryPanel);
		tabbedPane.addTab(getString("App_Security"), mSecurityPanel);
	}

	// ===================================================================
	// PANEL METHODS
	// =============================================================

	//-------------------------------------------------------------------
	//	update
	//-------------------------------------------------------------------

	/**
	 * Updates the user interface with the data from the app definition.
	 */
	@Override
	public void update() {
		AppDefinition app = getAppDefinition();
		// Both tabs are refreshed from the same app definition, expiry first.
		mExpiryPanel.update(app);
		mSecurityPanel.update(app);
	}

	// ===================================================================
	// Public Methods
	// =============================================================

	//-------------------------------------------------------------------
	//	moveToTab
	//-------------------------------------------------------------------

	/**
	 * Move to the tab that matches the specified tab classname.
	 * 
	 * @param panelClassName   the panel's class name
	 */
	public void moveToTab(String panelClassName) {
		// Selects the tab whose panel matches the given class name, using the pane stored at
		// construction.
		moveToTabWithClassName(mTabs, panelClassName);
	}

}
