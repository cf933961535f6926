/*
 * Extends the shared reader navigation drawer panel with History and Search tabs, and builds the
 * ordered list of settings offered to app users. initSettingFeatures appends entries to the given
 * SettingFeatures in display order. Category rows use an empty key and info string, and several
 * settings are added only when the library or its features call for them: words of Jesus, a border
 * image, a glossary book, illustrations, video, notifications, several book collections or
 * embedded Keyman.
 */
package org.renvaren.app.builder.scripture.panel;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.reader.panel.CommonReaderNavigationDrawerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.SettingFeatures;

/******************************************************************************
 * Panel for the History and Search tabs.
 *****************************************************************************/
public class SabNavigationDrawerPanel extends CommonReaderNavigationDrawerPanel {
	/**************************************************************************
	 * Constructor.
	 *************************************************************************/
	public SabNavigationDrawerPanel(Settings settings) { 
		super(settings);
	}
	
	/**************************************************************************
	 * Add the tabs.
	 *************************************************************************/
	@Override
	protected void addTabs(JTabbedPane tabs) {
		// The base tabs are added first, so History and Search appear after them.
		super.addTabs(tabs);

		JPanel panelHistory = buildHistoryPanel();
		tabs.addTab(getString("Features_History"), panelHistory);
		
		JPanel panelSearch = buildSearchPanel();
		tabs.addTab(getString("Features_Search"), panelSearch);
	}
	
	/**************************************************************************
	 * Initialize setting features.
	 *************************************************************************/
	@Override
	protected void initSettingFeatures(SettingFeatures sfs) {
		// Feature flags come from the library's config, while the border check below uses
		// getAppConfig().
		Features features = getLibrary().getConfig().getFeatures();

		// Text Display Category
		sfs.add("", "Settings_Category_Text_Display", "");

		// Red letter words.
		if( features.hasFeature("wj-enabled")) {
			sfs.add("settings-red-letters", "Settings_Red_Letters", "Features_Settings_Red_Letters_Info");
		}

		// Verse Numbers
		sfs.add("settings-verse-numbers", "Settings_Verse_Numbers", "Features_Settings_Verse_Numbers_Info");
		
		// Verse Layout
		sfs.add("settings-verse-layout", "Settings_Verse_Layout", "Features_Settings_Verse_Layout_Info");

		// Show Text Border
		if( getAppConfig().isBorderImageSpecified()) {
			sfs.add("settings-show-border", "Settings_Show_Border", "Features_Settings_Show_Border_Info");
		}
		
		// Show Glossary Words
		if( getLibrary().hasGlossaryBook()) {
			sfs.add("settings-glossary-links", "Settings_Glossary_Words", "Features_Settings_Glossary_Words_Info");
		}

		// Inline Images
		if( !getLibrary().getAppConfig().getIllustrations().isEmpty()) {
			sfs.add("settings-display-images-in-bible-text", "Settings_Display_Images_In_Bible_Text", "Features_Settings_Images_In_Bible_Text_Info");
		}
		
		// Audio Category
		sfs.add("", "Settings_Category_Audio", "");
		
		sfs.add("settings-audio-highlight-phrase", "Settings_Audio_Highlight_Phrase", "Features_Settings_Audio_Highlight_Phrase_Info");

		sfs.add("settings-audio-speed", "Settings_Audio_Speed", "Features_Settings_Audio_Speed_Info");

		sfs.add("settings-audio-access-method", "Settings_Audio_Access_Method", "Features_Settings_Audio_Access_Method_Info");

		sfs.add("settings-audio-download-mode", "Settings_Audio_Download_Mode", "Features_Settings_Audio_Download_Mode_Info");
		
		// Video Category
		if( getLibrary().hasVideo()) {
			sfs.add("", "Settings_Category_Video", "");

			sfs.add("settings-display-videos-in-bible-text", "Settings_Display_Videos_In_Bible_Text", "Features_Settings_Videos_In_Bible_Text_Info");

			sfs.add("settings-video-access-method", "Settings_Video_Access_Method", "Features_Settings_Video_Access_Method_Info");
		}
		
		// Navigation Category
		sfs.add("", "Settings_Category_Navigation", "");
		
		sfs.add("settings-book-selection", "Settings_Book_Selection", "Features_Settings_Book_Selection_Info");
		
		sfs.add("settings-verse-selection", "Settings_Verse_Selection", "Features_Settings_Verse_Selection_Info");
		
		// Notifications Category
		if(  features.hasFeature("verse-of-the-day") || features.hasFeature("daily-reminder")) {
			sfs.add("", "Settings_Category_Notifications", "");
		}

		// Verse of the day.
		if( features.hasFeature("verse-of-the-day")) {
			// This entry and the verse-of-the-day time entry pass false as a fourth argument,
			// unlike the three-argument calls around them.
			sfs.add("settings-verse-of-the-day",
					"Settings_Verse_Of_The_Day", 
					"Features_Settings_Verse_Of_The_Day_Info", 
					false
			);

			sfs.add("settings-verse-of-the-day-time",
					"Settings_Verse_Of_The_Day_Time", 
					"Features_Settings_Verse_Of_The_Day_Time_Info", 
					false
			);
			
			// The book collection choice is offered only when there are at least two collections;
			// with one collection it is left out.
			if( getLibrary().getBookCollections().size() > 1) {
				sfs.add("settings-verse-of-the-day-book-collection", "Settings_Verse_Of_The_Day_Book_Collection", "Features_Settings_Verse_Of_The_Day_Book_Collection_Info");
			}
		}
		
		// Daily reminder.
		if( features.hasFeature("daily-reminder")) {
			sfs.add("settings-daily-reminder", "Settings_Daily_Reminder", "Features_Settings_Daily_Reminder_Info", false);
			sfs.add("settings-daily-reminder-time", "Settings_Daily_Reminder_Time", "Features_Settings_Daily_Reminder_Time_Info", false);
		}
		

		// Interface Category
		sfs.add("", "Settings_Category_Interface", "");

		sfs.add("settings-keep-screen-on", "Settings_Keep_Screen_On", "Features_Settings_Keep_Screen_On_Info");
		
		sfs.add("settings-share-usage-data", "Settings_Share_Usage_Data", "Features_Settings_Share_Usage_Data_Info");

		sfs.add("settings-interface-language", "Settings_Interface_Language", "Features_Settings_Interface_Language_Info");

		sfs.add("settings-app-layout-direction", "Settings_Layout_Direction", "Features_Settings_App_Layout_Direction_Info");
		
		// Show Keyboard Height setting for text boxes using embedded Keyman
		if( getLibrary().isKeymanEmbedded()) {
			sfs.add("settings-resize-keyboard", "Settings_Resize_Keyboard", "Features_Settings_Resize_Keyboard_Info");
		}
	}
}
