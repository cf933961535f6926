/*
 * Registers the built-in English interface strings on an AppConfig. A fixed table pairs each
 * string ID with its English text. addDefaultTranslations walks the table in order, creates one
 * translation mapping per ID, and attaches the text under the language code "en". No other
 * language is set here.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.TranslationMapping;

public class DefaultStrings {

	/**
	 * Column 0 is the string ID and column 1 the English text. Some texts are Java format
	 * patterns: "Found: %,d" formatted with 1234 in an English locale gives "Found: 1,234", so any
	 * other-language text for that ID needs the same %,d placeholder.
	 */
	private static final String[][] DEFAULT_STRINGS = {
		{"Menu_Home", "Home"},
		{"Menu_Search", "Search"},
		{"Menu_Settings", "Settings"},
		{"Menu_About", "About"},
		{"Menu_Share_App", "Share App"},
		{"Menu_Text_Appearance", "Text Appearance"},
		{"Menu_Edit", "Edit"},
		{"Button_OK", "OK"},
		{"Button_Yes", "Yes"},
		{"Button_No", "No"},
		{"Button_Close", "Close"},
		{"Button_Cancel", "Cancel"},
		{"Button_Submit", "Submit"},
		{"Button_Skip", "Skip"},
		{"Audio_Download_Title", "Audio Download"},
		{"Audio_Download_Confirm", "Download audio file?"},
		{"Audio_Download_Auto", "Download automatically from now on"},
		{"Audio_Download_Connect", "To download audio files, please connect to the internet."},
		{"Audio_Download_Error", "Download Error:"},
		{"Audio_Downloading", "Downloading audio..."},
		{"Audio_Check_Connection", "Please check your internet connection."},
		{"Audio_File_Not_Found", "Audio file not found"},
		{"Search_Title", "Search"},
		{"Search_Button", "Search"},
		{"Search_Text_Hint", "Search"},
		{"Search_Results_Title", "Search:"},
		{"Search_Match_Whole_Words", "Match whole words"},
		{"Search_Match_Accents", "Match accents and tones"},
		{"Search_Searching", "Searching..."},
		{"Search_Number_Found", "Found: %,d"},
		{"Search_No_Matches_Found", "No matches found"},
		{"Settings_Title", "Settings"},
		{"Settings_Category_Interface", "User Interface"},
		{"Settings_Interface_Language", "Language"},
		{"Settings_Layout_Direction", "Layout direction"},
		{"Settings_Layout_Direction_LTR", "Left to Right"},
		{"Settings_Layout_Direction_RTL", "Right to Left"},
		{"Settings_Layout_Direction_Interface_Language", "Direction of interface language" },
		{"Settings_Layout_Direction_Text", "Direction of current text"},
		{"Settings_Keep_Screen_On", "Keep screen on"},
		{"Settings_Share_Usage_Data", "Share usage data"},
		{"Share_Apk_File", "Share App Installer File"},
		{"Share_Apk_File_Via", "Share App via"},
		{"Share_App_Link", "Share Link to App on Google Play"},
		{"Share_App_Link_Recommend", "I can recommend this app:"},
		{"Share_App_Link_Via", "Share Link via"},
	};

	public static void addDefaultTranslations(AppConfig appConfig)
	{
		for (String[] translation : DEFAULT_STRINGS)
		{
			// Calls add for every row with no prior lookup, so each table row yields its own
			// mapping keyed by the ID in column 0. Both columns are read directly, so a row
			// shorter than two entries throws ArrayIndexOutOfBoundsException.
			TranslationMapping mapping = appConfig.getTranslationMappings().add(translation[0]);
			// Fills only the "en" entry of the new mapping, taken from column 1 of the row.
			mapping.addTranslation("en", translation[1]);
		}
	}
}
