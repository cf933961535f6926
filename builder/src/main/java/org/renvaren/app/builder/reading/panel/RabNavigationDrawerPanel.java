/*
 * Navigation drawer panel for the reading builder. It adds History and, unless the library holds
 * only Bloom Player books, Search to the base tabs. It also lists the settings the app exposes,
 * grouped under headings chosen by the app configuration and the library.
 */
package org.renvaren.app.builder.reading.panel;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.reader.panel.CommonReaderNavigationDrawerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.SettingFeatures;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("serial")
public class RabNavigationDrawerPanel extends CommonReaderNavigationDrawerPanel {

	public RabNavigationDrawerPanel(Settings settings) {
		super(settings);
	}
	
	@Override
	protected void addTabs(JTabbedPane tabs) {
		// Base tabs come first. History is always added, and Search only when the library is not
		// all Bloom Player books.
		super.addTabs(tabs);
		
		JPanel panelHistory = buildHistoryPanel();
		tabs.addTab(getString("Features_History"), panelHistory);
		if (hasSearchTab()) {
			JPanel panelSearch = buildSearchPanel();
			tabs.addTab(getString("Features_Search"), panelSearch);
		}
	}

	/**
	 * Extends the base check so the tabs are rebuilt when the search tab's expected presence
	 * changes.
	 */
	@Override
	protected boolean isTabRebuildNeeded() {
		return super.isTabRebuildNeeded() || 
				isTabRebuildNeeded(hasSearchTab(), getTabs(), "Features_Search");
	}

	private boolean hasSearchTab() {
		return !hasOnlyBloomPlayerBooks();
	}

	@Override
	protected void initSettingFeatures(SettingFeatures sfs) {
		// Entries with an empty id and a Settings_Category key head a group; each group is added
		// only when one of its settings applies.
		if (getAppConfig().isBorderImageSpecified()) {
			sfs.add("", "Settings_Category_Text_Display", "");
			sfs.add("settings-show-border", "Settings_Show_Border", "Features_Settings_Show_Border_Info");
		}
		if (!hasOnlyBloomPlayerBooks()) {
			sfs.add("", "Settings_Category_Audio", "");
			sfs.add("settings-audio-highlight-phrase", "Settings_Audio_Highlight_Phrase", "Features_Settings_Audio_Highlight_Phrase_Info");
		}
		sfs.add("", "Settings_Category_Interface", "");
		sfs.add("settings-keep-screen-on", "Settings_Keep_Screen_On", "Features_Settings_Keep_Screen_On_Info");
		sfs.add("settings-interface-language", "Settings_Interface_Language", "Features_Settings_Interface_Language_Info");
		sfs.add("settings-app-layout-direction", "Settings_Layout_Direction", "Features_Settings_App_Layout_Direction_Info");
		// The keyboard resize setting is offered only when Keyman is embedded in the library.
		if (getLibrary().isKeymanEmbedded())
			sfs.add("settings-resize-keyboard", "Settings_Resize_Keyboard", "Features_Settings_Resize_Keyboard_Info");
		if (getAppConfig().getFeatures().hasFeature("daily-reminder")) {
			sfs.add("", "Settings_Category_Notifications", "");
			sfs.add("settings-daily-reminder", "Settings_Daily_Reminder", "Features_Settings_Daily_Reminder_Info", false);
			sfs.add("settings-daily-reminder-time", "Settings_Daily_Reminder_Time", "Features_Settings_Daily_Reminder_Time_Info", false);
		}
	}

	/**
	 * Returns false when no library is loaded, so the search tab and the audio settings are shown
	 * by default.
	 */
	protected boolean hasOnlyBloomPlayerBooks() {
		AppLibrary library = getLibrary();
		return library != null && library.hasOnlyBloomPlayerBooks();
	}	
}
