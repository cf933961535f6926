/*
 * Builds the radio stations panel: a tabbed pane whose single tab holds two info texts, an Add
 * button and a RadioTablePane listing the library's stations. The Add button runs
 * RadioStationAddWizard and, when it reports success, reloads the table and marks the library
 * modified. update() re-adds the tab if the pane is empty and reloads the table from the current
 * library. mTable is created only inside buildRadioStationsTab during construction, so the table
 * exists before any update or add can reach updateTable.
 */
package org.renvaren.app.builder.common.reader.radio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;

public class RadioPanel extends BaseCommonReaderPanel {

	/**
	 * Assigned in buildRadioStationsTab rather than at declaration, which is why it is not final;
	 * updateTable reads it.
	 */
	private RadioTablePane mTable;
	private final JTabbedPane mTabs;
	private boolean mPauseListeners = false;
	private final JPanel mTabPlans;

	public RadioPanel(CommonReaderSettings settings) {
		super(settings);
		
		setLayout(new BorderLayout());
		mTabPlans = buildRadioStationsTab();
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(mTabs, BorderLayout.CENTER);
		
		updateTabs();
	}
	
	private void updateTabs() {
		// Tabs are added only when the pane is empty: the constructor's call adds the stations
		// tab, and later update calls leave the existing tab alone.
		boolean rebuildTabs = (mTabs.getTabCount() == 0);
		if (rebuildTabs) {
			mTabs.removeAll();
			mTabs.addTab(getString("Radio_Stations"), mTabPlans);
		}
	}
	
	private JPanel buildRadioStationsTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel infoPanel = new JPanel();
		// Each info text starts at column 2 and spans three columns (60dlu, 70dlu and the growing
		// column), in rows 2 and 4.
		FormLayout layout = new FormLayout("6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 6dlu, pref, 6dlu");
		infoPanel.setLayout(layout);
		JTextComponent lbl = buildTextAreaLabel(getString("Radio_Stations_Info_1"));
		infoPanel.add(lbl, "2, 2, 3, 1");
		lbl = buildTextAreaLabel(getString("Radio_Stations_Info_2"));
		infoPanel.add(lbl, "2, 4, 3, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Radio_Stations_Add_Button"));
		btnAdd.addActionListener(e -> addRadioStation());
		buttonsPanel.add(btnAdd);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		tab.add(topPanel, BorderLayout.PAGE_START);
		mTable = new RadioTablePane(getLibrary(), getSettings());
		tab.add(mTable, BorderLayout.CENTER);
		
		return tab;
	}

	private void addRadioStation() {
		RadioStationAddWizard dlg = new RadioStationAddWizard(getRootWindow(), getSettings(), getLibrary());
		dlg.setVisible(true);
		// isSuccessful is read once setVisible returns; the wizard flags success in its final-page
		// step, so cancelling leaves the table and library untouched.
		if (dlg.isSuccessful()) {
			updateTable();
			getLibrary().setModified();
		}
	}

	private void saveSettings() {
		if (mPauseListeners) {
			// don't save anything now
		} else {
		}
	}
	
	private void updateSettingsTab() {
		mPauseListeners = true;
		mPauseListeners = false;
	}
	
	private JPanel buildSettingsTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 12dlu, 30dlu, 60dlu, 160dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu");
		panel.setLayout(layout);
		return panel;
	}

	@Override
	public void update() {
		updateTabs();
		updateTable();
		updateSettingsTab();
	}

	private void updateTable() {
		// The library is handed to the table again before refreshing, so the table reflects
		// whatever getLibrary currently returns.
		mTable.setAppDefinition(getLibrary());
		mTable.updateTable();
	}

}
