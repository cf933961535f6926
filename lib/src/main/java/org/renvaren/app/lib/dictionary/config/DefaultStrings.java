/*
 * Supplies the English text for the interface string keys the dictionary app ships with and
 * registers that text in an app configuration. The keys are grouped by screen: menus, buttons,
 * audio download, search, topics, games, settings, sharing and contributions.
 * addDefaultTranslations walks the key and text table in order. For each key it creates a
 * translation mapping through the config's mapping collection and attaches the English text under
 * the language code "en".
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.TranslationMapping;

/**
 * Declares only static members, so callers use it without creating an instance.
 */
public class DefaultStrings {

	/**
	 * Each row is {key, English text}. Several keys share the same English text, such as
	 * Search_Title, Search_Button and Search_Text_Hint, but remain separate keys so that each can
	 * get its own translation. Some texts hold java.util.Formatter placeholders. "Found: %,d"
	 * expects an integer and groups its digits, so 12345 formats as "Found: 12,345" under an
	 * English locale. "Round %s of %s" and the similar rows take two arguments in order, so 3 and
	 * 10 give "Round 3 of 10". If these are passed to String.format, a non-integer for %,d throws
	 * IllegalFormatConversionException, and too few arguments throw
	 * MissingFormatArgumentException.
	 */
	private static final String DEFAULT_STRINGS[][] = new String[][] {
		{ "Menu_Home", "Home" },
		{ "Menu_Search", "Search" },
		{ "Menu_Settings", "Settings" },
		{ "Menu_About", "About" },
		{ "Menu_Share_App", "Share App" },
		{ "Menu_Text_Appearance", "Text Appearance" },

		{ "Menu_Edit", "Edit" },

		{ "Button_OK", "OK" },
		{ "Button_Yes", "Yes" },
		{ "Button_No", "No" },
		{ "Button_Close", "Close" },
		{ "Button_Cancel", "Cancel" },
		{ "Button_Submit", "Submit" },
		{ "Button_Skip", "Skip" },

		{ "User_Select_Option", "Select an option" },

		{ "Audio_Download_Title", "Audio Download" },
		{ "Audio_Download_Confirm", "Download audio file?" },
		{ "Audio_Download_Auto", "Download automatically from now on" },
		{ "Audio_Download_Connect", "To download audio files, please connect to the internet." },
		{ "Audio_Download_Error", "Download Error:" },
		{ "Audio_Downloading", "Downloading audio..." },
		{ "Audio_Check_Connection", "Please check your internet connection." },
		{ "Audio_File_Not_Found", "Audio file not found" },

		{ "Search_Title", "Search" },
		{ "Search_Button", "Search" },
		{ "Search_Text_Hint", "Search" },
		{ "Search_Results_Title", "Search:" },
		{ "Search_Match_Whole_Words", "Match whole words" },
		{ "Search_Match_Accents", "Match accents and tones" },
		{ "Search_Searching", "Searching..." },
		{ "Search_Number_Found", "Found: %,d" },
		{ "Search_No_Matches_Found", "No matches found" },

		{ "Semantic_Domains_Title", "Topics"},
		{ "Semantic_Domains_In_Topic", "Words in this topic"},
		{ "Semantic_Domains_Search_Hint", "Search topics"},
		{ "Semantic_Domains_About", "About this topic"},

		// Games of learning.
		{ "Menu_Flashcards", "Flashcards" },
		{ "Menu_Word_Games", "Word Games" },

		{ "Flashcards_Tap_To_Turn", "Tap the card to turn it over" },
		{ "Flashcards_Previous", "Previous" },
		{ "Flashcards_Next", "Next" },
		{ "Flashcards_Shuffle", "Shuffle" },
		{ "Flashcards_None", "There are no words with meanings to show" },
		{ "Flashcards_Swap_Sides", "Swap Sides" },
		{ "Flashcards_Languages", "Languages" },
		{ "Flashcards_Languages_Intro", "Choose the languages to show for the meanings on the cards." },

		{ "Games_Flashcards_Info", "Turn over cards to learn words" },
		{ "Games_Quiz", "Quiz" },
		{ "Games_Quiz_Info", "Choose the right meaning or word" },
		{ "Games_Pairs", "Pairs" },
		{ "Games_Pairs_Info", "Match words with their meanings" },
		{ "Games_Letters", "Missing Letters" },
		{ "Games_Letters_Info", "Fill in the missing letters of words" },
		{ "Games_Word_Search", "Word Search" },
		{ "Games_Word_Search_Info", "Find words hidden in a grid of letters" },
		{ "Games_Spell", "Spell the Word" },
		{ "Games_Spell_Info", "Build words from their letters" },

		{ "Games_Score", "Score" },
		{ "Games_Round", "Round %s of %s" },
		{ "Games_Round_Question", "Question %s of %s" },
		{ "Games_Round_Word", "Word %s of %s" },
		{ "Games_Quiz_Choose_Meaning", "What does this word mean?" },
		{ "Games_Quiz_Choose_Word", "Which word has this meaning?" },
		{ "Games_Pairs_Instructions", "Tap a word, then tap its meaning" },
		{ "Games_Letters_Instructions", "Move the letters into the gaps" },
		{ "Games_Word_Search_Instructions", "Drag across the letters to find the words" },
		{ "Games_Word_Search_Hint", "Tap a meaning to see its word" },
		{ "Games_Spell_Instructions", "Put the letters in order to spell the word" },
		{ "Games_Correct", "Correct!" },
		{ "Games_Try_Again", "Not quite. Try again." },
		{ "Games_Result", "You scored %s out of %s" },
		{ "Games_Play_Again", "Play Again" },
		{ "Games_Not_Enough_Words", "There are not enough words with meanings for this activity" },
		{ "Games_Language", "Language" },
		{ "Games_Language_Intro", "Choose the language for the meanings in the games." },

		{ "Settings_Title", "Settings" },
		{ "Settings_Category_Interface", "User Interface" },
		{ "Settings_Interface_Language", "Language" },
		{ "Settings_Layout_Direction", "Layout direction" },
		{ "Settings_Layout_Direction_LTR", "Left to Right" },
		{ "Settings_Layout_Direction_RTL", "Right to Left" },
		{ "Settings_Layout_Direction_Interface_Language", "Direction of interface language" },
		{ "Settings_Layout_Direction_Text", "Direction of current text" },
		{ "Settings_Keep_Screen_On", "Keep screen on" },
		{ "Settings_Share_Usage_Data", "Share usage data" },
		{ "Settings_Resize_Keyboard", "Resize Keyboard" },
		{ "Settings_Resize_Drag_The_Keyboard", "Drag the keyboard to resize the height" },
		{ "Settings_Resize_Rotate_the_Device", "Rotate the device to adjust portrait and landscape" },
		{ "Settings_Resize_Reset_To_Defaults", "Reset to Defaults" },
		{ "Settings_Landscape", "Landscape" },
		{ "Settings_Portrait", "Portrait" },
		
		{ "Share_Apk_File", "Share App Installer File" },
		{ "Share_Apk_File_Via", "Share App via" },
		{ "Share_App_Link", "Share Link to App on Google Play" },
		{ "Share_App_Link_Recommend", "I can recommend this app:" },
		{ "Share_App_Link_Via", "Share Link via" },

		{ "Share_Image", "Share Image" },
		{ "Share_Word", "Share Word" },
		{ "Sharing_Word", "Share word via" },

		// Contributions and the contributor's details.
		{ "Menu_Propose_Word", "Propose a New Word" },
		{ "Menu_Comment_Entry", "Comment on Word" },
		{ "Menu_My_Contributions", "My Contributions" },

		{ "Propose_Word_Title", "Propose a New Word" },
		{ "Propose_Word_Intro",
			"Is a word missing from the dictionary? Type the word, then explain it by writing its meaning, recording your voice or taking a photo." },
		{ "Propose_Word_Word", "Word" },
		{ "Propose_Word_Meaning", "Meaning" },
		{ "Propose_Word_Meaning_Hint", "Meaning or explanation" },
		{ "Propose_Word_Already_Exists", "This word is already in the dictionary:" },
		{ "Propose_Word_Similar_Exists", "Similar words are already in the dictionary:" },
		{ "Propose_Word_Still_Possible", "You can still propose it if you mean something different." },
		{ "Propose_Word_Need_Word", "Please enter the word." },
		{ "Propose_Word_Need_Explanation", "Please give a meaning, a recording or a photo." },
		{ "Propose_Word_Saved", "Your proposal has been saved. You can send it from My Contributions." },

		{ "Comment_Entry_Title", "Comment on Word" },
		{ "Comment_Entry_Intro",
			"Is something wrong or missing for this word? Tell the dictionary team by writing, recording your voice or taking a photo." },
		{ "Comment_Entry_Text", "Comment" },
		{ "Comment_Entry_Text_Hint", "Your correction or comment" },
		{ "Comment_Entry_Need_Comment", "Please write a comment, or add a recording or a photo." },
		{ "Comment_Entry_Saved", "Your comment has been saved. You can send it from My Contributions." },

		{ "Contribute_Recording", "Recording" },
		{ "Contribute_Record", "Record" },
		{ "Contribute_Stop", "Stop" },
		{ "Contribute_Play", "Play" },
		{ "Contribute_Replace", "Replace" },
		{ "Contribute_Remove", "Remove" },
		{ "Contribute_Photo", "Photo" },
		{ "Contribute_Take_Photo", "Take Photo" },
		{ "Contribute_Choose_Photo", "Choose Photo" },
		{ "Contribute_Save", "Save" },
		{ "Contribute_Mic_Permission", "Please allow the app to use the microphone so that you can record." },
		{ "Contribute_Error", "Sorry, something went wrong. Please try again." },

		{ "Contributions_Title", "My Contributions" },
		{ "Contributions_Pending", "Waiting to be sent (%s)" },
		{ "Contributions_Sent", "Sent (%s)" },
		{ "Contributions_None", "You have not commented on any words or proposed any new ones yet." },
		{ "Contributions_Send", "Send Now" },
		{ "Contributions_Sending", "Sending..." },
		{ "Contributions_Send_Via", "Send via" },
		{ "Contributions_Confirm_Sent", "Did you send your contributions? If you answer Yes, they will be moved to the Sent list." },
		{ "Contributions_Confirm_Delete", "Delete this item?" },
		{ "Contributions_New_Word", "new word" },
		{ "Contributions_Audio", "audio" },
		{ "Contributions_Photo", "photo" },
		{ "Contributions_Delete", "Delete" },

		{ "Contributor_Title", "Your Details" },
		{ "Contributor_Intro",
			"The details you provide are sent with your comments and proposed words, so the dictionary team can follow up if needed. Nothing is sent until you press Send Now." },
	};

	
	/**
	 * Registers one mapping for each row of DEFAULT_STRINGS. Calling it twice on the same config
	 * calls add again for every key. What happens to a key that already exists is decided by the
	 * mapping collection, not by this method.
	 */
	public static void addDefaultTranslations(AppConfig appConfig) {
		// Rows are handled in table order, so the keys are added group by group in the order they
		// are listed above.
		for (String[] pair : DEFAULT_STRINGS) {
			// The returned mapping is used on the next line, so a null return from add would stop
			// the loop with a NullPointerException.
			TranslationMapping mapping = appConfig.getTranslationMappings().add(pair[0]);
			// Only English is attached here. A lookup of this key in any other language finds
			// nothing that came from this table.
			mapping.addTranslation("en", pair[1]);
		}
	}

}
