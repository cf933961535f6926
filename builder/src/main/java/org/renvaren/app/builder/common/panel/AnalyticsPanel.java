/*
 * Builds an analytics settings panel with a single tab holding two explanatory labels, an enable
 * checkbox, an allow-opt-out checkbox, an add button and a provider table. update copies the app's
 * analytics state into the controls and hands the app definition to the table; a click on either
 * checkbox calls save, which writes both boxes back into the AppConfig, then re-derives which
 * controls are enabled.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.AnalyticsProvidersTablePane;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Analytics;

public class AnalyticsPanel extends BasePanel {

	private JCheckBox chkEnabled;
	private JCheckBox chkAllowOptOut;
	private boolean mPauseListeners = false;
	private JPanel mSetupTab;
	private AnalyticsProvidersTablePane mTablePane;
	private JButton btnAdd;
	
	public AnalyticsPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
		// createTabs must run before addTabs, because addTabs reads mSetupTab, which createTabs
		// assigns last.
		createTabs();
		addTabs(tabbedPane);
		add(tabbedPane, BorderLayout.CENTER);
	}

	private void createTabs() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());
		
		JPanel formPanel = new JPanel();
		// Eight columns and eight rows; a constraint such as "2, 2, 6, 1" means column 2, row 2,
		// spanning 6 columns and 1 row, so the labels cover columns 2-7 while the checkboxes start
		// at column 3, indented by the 8dlu column, and cover 3-8.
		FormLayout layout = new FormLayout(
				"6dlu, 8dlu, 60dlu, 6dlu, 80dlu, 6dlu, 20dlu:grow, 40dlu",
				"12dlu, pref, 8dlu, pref, 8dlu, 15dlu, 1dlu, 15dlu");
		formPanel.setLayout(layout);
		
		// Shared by both checkboxes: save runs first, then enablement is refreshed from the new
		// selection.
		ActionListener actionListener = e -> { save(); enableDisableControls(); };
		
		JTextComponent lbl1 = buildTextAreaLabel(getString("Analytics_Settings_Info_1"));
		formPanel.add(lbl1, "2, 2, 6, 1");
		JTextComponent lbl2 = buildTextAreaLabel(getString("Analytics_Settings_Info_2"));
		formPanel.add(lbl2, "2, 4, 6, 1");
		chkEnabled = new JCheckBox(getString("Analytics_Enable_Analytics"));
		chkEnabled.addActionListener(actionListener);
		formPanel.add(chkEnabled, "3, 6, 6, 1");
		chkAllowOptOut = new JCheckBox(getString("Analytics_Allow_Opt_Out"));
		chkAllowOptOut.addActionListener(actionListener);
		formPanel.add(chkAllowOptOut, "3, 8, 6, 1");
		
		topPanel.add(formPanel, BorderLayout.PAGE_START);
		
		JPanel buttonsPanel = buildButtonPanel();
		btnAdd = new JButton(getString("Analytics_Button_Add"));
		// mTablePane is assigned further down, which works because the lambda reads the field only
		// when the button is clicked.
		btnAdd.addActionListener(e -> { mTablePane.addProvider(); });
		buttonsPanel.add(btnAdd);

		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		tab.add(topPanel, BorderLayout.PAGE_START);
		
		mTablePane = new AnalyticsProvidersTablePane(getSettings());
		tab.add(mTablePane, BorderLayout.CENTER);

		mSetupTab = tab;
	}

	private void addTabs(JTabbedPane tabbedPane) {
		tabbedPane.addTab(getString("Analytics_Settings"), mSetupTab);
	}

	private void enableDisableControls() {
		// The add button and the opt-out box both depend on analytics being enabled; unticking it
		// greys them out without clearing the opt-out selection.
		btnAdd.setEnabled(chkEnabled.isSelected());
		chkAllowOptOut.setEnabled(chkEnabled.isSelected());
	}

	protected void save() {
		if (getAppDefinition() != null) {
			// mPauseListeners is true only while update is loading values, so save writes nothing
			// during that window.
			if (!mPauseListeners) {
				AppConfig config = getAppDefinition().getAppConfig();
				Analytics analytics = config.getAnalytics();
				analytics.setEnabled(chkEnabled.isSelected());
				// The opt-out box is stored as the settings-share-usage-data feature flag rather
				// than on the Analytics object.
				config.getFeatures().setBooleanValue("settings-share-usage-data", chkAllowOptOut.isSelected());
			}
		}
	}

	@Override
	public void update() {
		// Set before touching the checkboxes and cleared at the end; unlike save, this method
		// dereferences getAppDefinition() without a null check, so it expects an app to be loaded.
		mPauseListeners = true;
		AppConfig config = getAppDefinition().getAppConfig();
		Analytics analytics = config.getAnalytics();
		chkEnabled.setSelected(analytics.isEnabled());
		chkAllowOptOut.setSelected(config.hasFeature("settings-share-usage-data"));
		mTablePane.setAppDefinition(getAppDefinition());
		mTablePane.updateTable();
		enableDisableControls();
		mPauseListeners = false;
	}
}
