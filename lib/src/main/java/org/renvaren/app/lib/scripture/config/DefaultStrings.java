/*
 * Supplies the built-in English text for user-interface strings and registers it on a Config. A
 * static table holds one row per string: a program filter code, a lookup key and the English text.
 * addDefaultTranslations walks that table in order and keeps only the rows whose filter matches
 * the program type the Config reports through isSab and isRab. For each kept row it creates a
 * mapping under the key and attaches the text under the language code "en". The table is the only
 * state, nothing in this class modifies it, and the method needs no earlier call or setup here.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.TranslationMapping;

/**
 * Holds only static members, so callers use the class name directly and never need an instance. To
 * add a default string, add one row to the table below; the method picks it up with no other
 * change, as long as the row keeps the three-column shape and its filter contains S, R or both. A
 * key that needs different English wording per program is written as two rows with the same key
 * and complementary filters, as History_None_Info and Notification_Daily_Reminder_Message are.
 */
public class DefaultStrings
{
    /**
     * Each row is read by position: index 0 is the filter, index 1 the key, index 2 the English
     * text. Extra entries are ignored, and a row with fewer than three throws
     * ArrayIndexOutOfBoundsException when the method reaches it. The filter is tested with
     * contains, so only the letters matter: the dash is padding and "RS" would act like "SR".
     * Placeholders such as %d, %s, %,d, %d%% and %book are stored unchanged. Under
     * java.util.Formatter rules, %d%% with 42 renders as "42%", and %,d with 12345 renders as
     * "12,345" in an English locale.
     */
    private static final String[][] DEFAULT_STRINGS = {
            // First column is to specify which programs should use each string.
            // S = SAB, S- = SAB only
            // R = RAB, -R = RAB only

            // Menu strings
            {"S-", "Menu_Bible", "Bible"},
            {"SR", "Menu_Contents", "Contents"},
            {"SR", "Menu_Search", "Search"},
            {"S-", "Menu_Layout", "Language & Layout"},
            {"S-", "Menu_History", "History"},
            {"SR", "Menu_Settings", "Settings"},
            {"SR", "Menu_About", "About"},
            {"SR", "Menu_Text_Appearance", "Text Appearance"},
            {"SR", "Menu_Share_App", "Share App"},
            {"SR", "Menu_Downloads", "Downloads"},
            {"SR", "Menu_Edit", "Edit"},
            {"SR", "Menu_Users_Add", "Add User"},
            {"SR", "Menu_Users_List", "Users"},
            {"SR", "Menu_Home", "Home"},
            {"SR", "Menu_Reset_Contents", "Reset Contents"},
            {"SR", "Menu_Onboarding", "App Tour"},
            {"S-", "Menu_Plans", "Plans"},
            {"S-", "Menu_Compare_Versions", "Compare Versions"},
            {"S-", "Menu_Ask_Assistant", "Ask Assistant"},
            {"SR", "Menu_Item_Copy", "Copy"},
            {"SR", "Menu_Item_Share", "Share"},
            {"SR", "Menu_Item_Image", "Image"},

            {"S-", "Annotation_Bookmarks", "Bookmarks"},
            {"S-", "Annotation_Highlights", "Highlights"},
            {"S-", "Annotation_Notes", "Notes"},
            {"S-", "Annotation_Bookmark", "Bookmark"},
            {"S-", "Annotation_Highlight", "Highlight"},
            {"S-", "Annotation_Note", "Note"},
            {"S-", "Annotation_Note_Add", "Add Note"},
            {"S-", "Annotation_Note_Edit", "Edit Note"},
            {"S-", "Annotation_Menu_View", "View"},
            {"S-", "Annotation_Menu_Delete", "Delete"},
            {"S-", "Annotation_Menu_Edit", "Edit"},
            {"S-", "Annotation_Menu_Share", "Share"},

            {"S-", "Annotation_Sort_Order_Reference", "By Reference"},
            {"S-", "Annotation_Sort_Order_Date", "By Date"},
            {"S-", "Annotation_Sort_Order_Color", "By Color"},

            {"S-", "Annotation_Bookmarks_None", "You do not have any bookmarks"},
            {"S-", "Annotation_Bookmarks_None_Info", "To add one, tap on a verse and press the Bookmark button."},
            {"S-", "Annotation_Highlights_None", "You do not have any highlights"},
            {"S-", "Annotation_Highlights_None_Info", "To add one, tap on a verse, press the Highlight button and select a color."},
            {"S-", "Annotation_Notes_None", "You do not have any notes"},
            {"S-", "Annotation_Notes_None_Info", "To add one, tap on a verse, press the Notes button and type the note."},

            {"SR", "History_None", "There is no history"},
            {"S-", "History_None_Info", "Items will be added here as you select different books and chapters."},
            {"-R", "History_None_Info", "Items will be added here as you select different books and pages."},

            // Button strings
            {"SR", "Button_OK", "OK"},
            {"SR", "Button_Yes", "Yes"},
            {"SR", "Button_No", "No"},
            {"SR", "Button_No_Thanks", "No Thanks"},
            {"SR", "Button_Close", "Close"},
            {"SR", "Button_Cancel", "Cancel"},
            {"S-", "Button_Continue", "Continue"},
            {"S-", "Button_Delete", "Delete"},
            {"S-", "Button_Next", "Next"},
            {"SR", "Button_Share", "Share"},
            {"SR", "Button_Start", "Start"},
            {"SR", "Button_Submit", "Submit"},
            {"SR", "Button_Sign_Up", "Sign Up"},
            {"SR", "Button_Skip", "Skip"},
            {"SR", "Button_Visit_Website", "Visit Website"},
            {"S-", "Button_Read", "Read"},
            {"S-", "Button_Listen", "Listen"},
            {"S-", "Button_Create_Image", "Create Image"},

            {"SR", "Button_Audio_Play", "Play"},
            {"SR", "Button_Audio_Pause", "Pause"},
            {"SR", "Button_Audio_Forward", "Forward"},
            {"SR", "Button_Audio_Back", "Back"},
            {"SR", "Button_Audio_Forward_Section", "Forward Section"},
            {"SR", "Button_Audio_Back_Section", "Back Section"},

            {"SR", "Button_Open_Drawer", "Open Drawer"},
            {"SR", "Button_Close_Drawer", "Close Drawer"},

            // Date strings
            {"SR", "Date_Today", "Today"},
            {"SR", "Date_Yesterday", "Yesterday"},

            // Day of the week strings
            {"S-", "Day_Sunday", "Sunday"},
            {"S-", "Day_Sunday_Short", "Sun"},
            {"S-", "Day_Monday", "Monday"},
            {"S-", "Day_Monday_Short", "Mon"},
            {"S-", "Day_Tuesday", "Tuesday"},
            {"S-", "Day_Tuesday_Short", "Tue"},
            {"S-", "Day_Wednesday", "Wednesday"},
            {"S-", "Day_Wednesday_Short", "Wed"},
            {"S-", "Day_Thursday", "Thursday"},
            {"S-", "Day_Thursday_Short", "Thu"},
            {"S-", "Day_Friday", "Friday"},
            {"S-", "Day_Friday_Short", "Fri"},
            {"S-", "Day_Saturday", "Saturday"},
            {"S-", "Day_Saturday_Short", "Sat"},

            // Month strings
            {"S-", "Month_January", "January"},
            {"S-", "Month_January_Short", "Jan"},
            {"S-", "Month_February", "February"},
            {"S-", "Month_February_Short", "Feb"},
            {"S-", "Month_March", "March"},
            {"S-", "Month_March_Short", "Mar"},
            {"S-", "Month_April", "April"},
            {"S-", "Month_April_Short", "Apr"},
            {"S-", "Month_May", "May"},
            {"S-", "Month_May_Short", "May"},
            {"S-", "Month_June", "June"},
            {"S-", "Month_June_Short", "Jun"},
            {"S-", "Month_July", "July"},
            {"S-", "Month_July_Short", "Jul"},
            {"S-", "Month_August", "August"},
            {"S-", "Month_August_Short", "Aug"},
            {"S-", "Month_September", "September"},
            {"S-", "Month_September_Short", "Sep"},
            {"S-", "Month_October", "October"},
            {"S-", "Month_October_Short", "Oct"},
            {"S-", "Month_November", "November"},
            {"S-", "Month_November_Short", "Nov"},
            {"S-", "Month_December", "December"},
            {"S-", "Month_December_Short", "Dec"},

            // Search strings
            {"SR", "Search", "Search"},
            {"SR", "Search_Text_Hint", "Search"},
            {"SR", "Search_Match_Whole_Words", "Match whole words"},
            {"SR", "Search_Match_Accents", "Match accents and tones"},
            {"SR", "Search_Searching", "Searching..."},
            {"SR", "Search_Number_Found", "Found: %,d"},
            {"SR", "Search_No_Matches_Found", "No matches found"},
            {"SR", "Search_Again_Button", "Search"},
            {"SR", "Search_Cancel_Button", "Cancel"},

            // Audio strings
            {"SR", "Audio_Download_Title", "Audio Download"},
            {"SR", "Audio_Download_Confirm", "Download audio file?"},
            {"SR", "Audio_Download_Auto", "Download automatically from now on"},
            {"SR", "Audio_Download_Connect", "To download audio files, please connect to the internet."},
            {"SR", "Audio_Download_Error", "Download Error:"},
            {"SR", "Audio_Download_Timeout", "Timed out connecting to audio server."},
            {"SR", "Audio_Downloading", "Downloading %book %chapter..."},
            {"SR", "Audio_Check_Connection", "Please check your internet connection."},
            {"SR", "Audio_File_Not_Found", "Audio file not found"},
            {"S-", "Audio_Fail_DBT_Location", "Failed to get audio download information"},
            {"S-", "Audio_Fail_DBT_Permission", "Not allowed to download audio"},
            {"SR", "Audio_Looking_For_File", "Looking for audio file on your device..."},
            {"S-", "Audio_Creating_Audio", "Creating audio file..."},
            {"SR", "Audio_Storage_Offer", "Also save downloaded audio files on your device, so you can find them outside the app?"},
            {"SR", "Audio_Repeat_Off_Continue", "Play to next page"},
            {"SR", "Audio_Repeat_Off_Stop", "Stop at end of page"},
            {"SR", "Audio_Repeat_Page", "Repeat page"},
            {"S-", "Audio_Repeat_Selection", "Repeat selection"},

            // Downloads manager strings
            {"SR", "Download_Title", "Downloads"},
            {"SR", "Download_Select_All", "Select All"},
            {"SR", "Download_Downloading", "Downloading..."},
            {"SR", "Download_Downloading_Percent", "Downloading %d%%..."},
            {"SR", "Download_Downloading_X_Of_Y", "Downloading %d of %d..."},
            {"SR", "Download_Not_Downloaded_Yet", "Not downloaded yet"},
            {"SR", "Download_Waiting_To_Download", "Waiting to download..."},
            {"SR", "Download_Downloaded", "Downloaded"},
            {"SR", "Download_Downloaded_X_Of_Y", "Downloaded %d of %d"},
            {"SR", "Download_Contained_In_App", "Contained in app"},
            {"SR", "Download_Failure_Message", "Failed to download audio file for %book %chapter."},
            {"SR", "Download_Check_Internet_Connection", "Please check that you have an internet connection, then press the Download button to try again."},
            {"SR", "Download_Downloading_Files", "Downloading Files"},
            {"SR", "Download_File_Downloaded", "File downloaded"},
            {"SR", "Download_Book_Chapter_File_Downloaded", "%book %chapter downloaded"},
            {"SR", "Download_N_Files_Downloaded", "%d files downloaded"},
            {"SR", "Download_Cancel_Downloads", "Cancel Downloads"},
            {"SR", "Download_Cancel_Downloads_Confirm", "Do you want to stop all the current downloads?"},
            {"SR", "Download_Delete_Failed", "Delete Failed"},
            {"SR", "Download_Failed_To_Delete_File", "Unable to delete this file.\n\nIt may have been downloaded by a different app, and other apps do not have permission to delete it."},
            {"SR", "Download_Failed_To_Delete_Files", "Unable to delete %d files.\n\nThey may have been downloaded by a different app, and other apps do not have permission to delete them."},

            // Video strings
            {"SR", "Video_Download_Title", "Video Download"},
            {"SR", "Video_Download_Confirm", "Download video file?"},
            {"SR", "Video_Downloading", "Downloading video..."},
            {"SR", "Video_Downloaded", "Video downloaded"},
            {"SR", "Video_Looking_For_File", "Looking for video file on your device..."},
            {"S-", "Video_Creating_Video", "Creating video..."},
            {"SR", "Video_File_Not_Found", "Video file not found"},

            // Apk (app download) strings
            {"SR", "App_Downloading_App", "Downloading app..."},
            {"SR", "App_File_Error", "Error processing downloaded app"},

            // Bible selector strings
            {"S-", "Selector_Book", "BOOK"},
            {"S-", "Selector_Chapter", "CHAPTER"},
            {"S-", "Selector_Verse", "VERSE"},

            // Sharing strings
            {"SR", "Share_Apk_File", "Share App Installer File"},
            {"SR", "Share_Apk_File_Via", "Share App via"},
            {"SR", "Share_App_Link", "Share Link to App on Google Play"},
            {"SR", "Share_App_Link_Recommend", "I can recommend this app:"},
            {"SR", "Share_App_Link_Via", "Share Link via"},
            {"SR", "Share_Via", "Share via"},
            {"SR", "Share_Text", "Share Text"},
            {"SR", "Share_Audio", "Share Audio"},
            {"SR", "Share_Image", "Share Image"},
            {"SR", "Share_Video", "Share Video"},

            // Settings strings
            {"S-", "Settings_Title", "Settings"},
            {"S-", "Settings_Category_Text_Display", "Text Display"},
            {"S-", "Settings_Category_Navigation", "Navigation"},
            {"SR", "Settings_Category_Notifications", "Notifications"},
            {"SR", "Settings_Category_Audio", "Audio"},
            {"SR", "Settings_Category_Video", "Video"},
            {"SR", "Settings_Category_Interface", "User Interface"},
            {"S-", "Settings_Book_Selection", "Book selection"},
            {"S-", "Settings_Book_Selection_List", "List of book names"},
            {"S-", "Settings_Book_Selection_Grid", "Grid of book abbreviations"},
            {"S-", "Settings_Red_Letters", "Red letters"},
            {"S-", "Settings_Red_Letters_Summary", "Show the words of Jesus in red"},
            // SAB-only strings
            {"S-", "Settings_Display_Images_In_Bible_Text", "Images in Bible text"},
            {"S-", "Settings_Display_Videos_In_Bible_Text", "Videos in Bible text"},
            {"S-", "Settings_Display_Images_Normal", "Show images"},
            {"S-", "Settings_Display_Images_Hidden", "Hide images"},
            {"S-", "Settings_Display_Videos_Normal", "Show normal size"},
            {"S-", "Settings_Display_Videos_Small", "Show small size"},
            {"S-", "Settings_Display_Videos_Hidden", "Hide videos"},
            // END SAB-only strings
            {"SR", "Settings_Show_Border", "Show border"},
            {"SR", "Settings_Show_Border_Summary", "Show decorative border around text"},
            {"S-", "Settings_Verse_Numbers", "Show verse numbers"},
            {"S-", "Settings_Verse_Layout", "Verse layout"},
            {"S-", "Settings_Verse_Layout_Paragraphs", "Verses in paragraphs"},
            {"S-", "Settings_Verse_Layout_One_Per_Line", "One verse per line"},
            {"S-", "Settings_Verse_Selection", "Show verse selector"},
            {"SR", "Settings_Interface_Language", "Language"},
            {"SR", "Settings_Layout_Direction", "Layout direction"},
            {"SR", "Settings_Layout_Direction_LTR", "Left to Right"},
            {"SR", "Settings_Layout_Direction_RTL", "Right to Left"},
            {"SR", "Settings_Layout_Direction_Interface_Language", "Direction of interface language"},
            {"SR", "Settings_Layout_Direction_Text", "Direction of current text"},
            {"SR", "Settings_Audio_Highlight_Phrase", "Highlight synchronized phrases"},
            {"SR", "Settings_Audio_Highlight_Phrase_Summary", "Show current phrase in yellow when playing audio"},
            {"SR", "Settings_Audio_Storage", "Save audio to your device"},
            {"SR", "Settings_Audio_Storage_Summary", "Downloaded audio files will be saved to a subfolder within your chosen folder"},
            {"SR", "Settings_Audio_Storage_Not_Connected", "Not connected"},
            {"SR", "Settings_Audio_Storage_Needs_Permission", "Permission needed"},
            {"SR", "Settings_Audio_Storage_Choose", "Choose folder"},
            {"SR", "Settings_Audio_Storage_Change", "Change"},
            {"SR", "Settings_Audio_Storage_Disconnect", "Stop"},
            {"SR", "Settings_Audio_Storage_Reconnect", "Reconnect"},
            {"SR", "Settings_Audio_Speed", "Playback speed"},
            {"SR", "Settings_Audio_Speed_Menu_Item", "Speed:"},
            {"SR", "Settings_Audio_Speed_Normal", "Normal"},
            {"SR", "Settings_Audio_Timer", "Timer"},
            {"SR", "Settings_Audio_Timer_Off", "Off"},
            {"SR", "Settings_Audio_Timer_1_Minute", "1 minute"},
            {"SR", "Settings_Audio_Timer_N_Minutes", "%d minutes"},
            {"SR", "Settings_Audio_Access_Method", "Audio streaming or download"},
            {"SR", "Settings_Audio_Access_Method_Download", "Download audio"},
            {"SR", "Settings_Audio_Access_Method_Stream", "Stream audio"},
            {"SR", "Settings_Video_Access_Method", "Video streaming or download"},
            {"SR", "Settings_Video_Access_Method_Download", "Download videos"},
            {"SR", "Settings_Video_Access_Method_Stream", "Stream videos"},
            {"SR", "Settings_Audio_Download_Mode", "Audio file download"},
            {"SR", "Settings_Audio_Download_Prompt", "Always ask before downloading"},
            {"SR", "Settings_Audio_Download_Automatic", "Download automatically"},
            {"SR", "Settings_Audio_Download_Automatic_Wifi", "Download automatically if using WiFi"},
            {"SR", "Settings_Keep_Screen_On", "Keep screen on"},
            {"SR", "Settings_Share_Usage_Data", "Share usage data"},
            {"S-", "Settings_Verse_Of_The_Day", "Verse of the day"},
            {"S-", "Settings_Verse_Of_The_Day_Time", "Time for verse of the day"},
            {"S-", "Settings_Verse_Of_The_Day_Book_Collection", "Translation for verse of the day"},
            {"SR", "Settings_Daily_Reminder", "Daily reminder"},
            {"SR", "Settings_Daily_Reminder_Time", "Time for daily reminder"},
            {"SR", "Settings_Resize_Keyboard", "Resize Keyboard"},
            {"SR", "Settings_Resize_Drag_The_Keyboard", "Drag the keyboard to resize the height"},
            {"SR", "Settings_Resize_Rotate_the_Device", "Rotate the device to adjust portrait and landscape"},
            {"SR", "Settings_Resize_Reset_To_Defaults", "Reset to Defaults"},
            {"SR", "Settings_Landscape", "Landscape"},
            {"SR", "Settings_Portrait", "Portrait"},

            // Account strings
            {"S-", "Account_Page_Title", "My Account"},
            {"S-", "Account_Sign_In_Title", "Sign In"},
            {"S-", "Account_Sign_In_Button", "Sign In"},
            {"S-", "Account_Sign_Up_Title", "Sign Up"},
            {"S-", "Account_Sign_Up_Button", "Sign Up"},
            {"S-", "Account_Sign_Out_Button", "Sign Out"},
            {"S-", "Account_Sign_Out_Button_Confirmation", "Do you want to sign out?\n\nAny new highlights, notes and bookmarks will not be saved to your account."},
            {"S-", "Account_Full_Name", "Your Name"},
            {"S-", "Account_Email_Address", "Email Address"},
            {"S-", "Account_Password", "Password"},
            {"S-", "Account_Confirm_Password", "Confirm Password"},
            {"S-", "Account_Forgot_Password", "Forgot Password?"},
            {"S-", "Account_Reset_Password", "Reset Password"},
            {"S-", "Account_Change_Password", "Change Password"},
            {"S-", "Account_Current_Password", "Current Password"},
            {"S-", "Account_New_Password", "New Password"},
            {"S-", "Account_Confirm_New_Password", "Confirm New Password"},
            {"S-", "Account_Change_Profile", "Change Profile"},
            {"S-", "Account_Enter_Password", "Enter Password"},
            {"S-", "Account_Save_Changes_Button", "Save Changes"},
            {"S-", "Account_Delete_Account_Button", "Delete Account"},
            {"S-", "Account_Delete_Account_Title", "Delete Account"},
            {"S-", "Account_Delete_Account_Info", "If you delete your account, all your saved highlights, notes and bookmarks will be deleted.\n\nPlease enter your password to confirm that you want to do this."},
            {"S-", "Account_Login_Page_Heading", "Sign In or Sign Up"},
            {"S-", "Account_Login_Page_Info", "You can save your highlights, notes and bookmarks - and synchronize them with other devices."},
            {"S-", "Account_Logged_In_Page_Info", "Your highlights, notes and bookmarks are being saved to your account when you are connected to the internet."},
            {"S-", "Account_Message_Enter_Name", "Please enter your name."},
            {"S-", "Account_Message_Enter_Valid_Email", "Please enter a valid email address."},
            {"S-", "Account_Message_Enter_Valid_Password", "Please enter a valid password. Passwords must have at least six characters and can contain letters, numbers and punctuation."},
            {"S-", "Account_Message_Enter_Email_And_Password", "Please enter your email address and password."},
            {"S-", "Account_Message_Passwords_Not_Matching", "Your password confirmation did not match your new password. Please try again."},
            {"S-", "Account_Message_Incorrect_Email_Password", "Sorry, we cannot find this email address and/or password. Please try again."},
            {"S-", "Account_Message_Sign_In_Error", "Sorry, we were unable to sign you in."},
            {"S-", "Account_Message_Sign_Up_Error", "Sorry, we were unable to sign you up."},
            {"S-", "Account_Message_Database_Error", "Please report the following database error:"},
            {"S-", "Account_Message_Change_Password_Error", "Sorry, we were unable to change your password."},
            {"S-", "Account_Message_Change_Profile_Error", "Sorry, we were unable to change your profile."},
            {"S-", "Account_Message_Check_Internet", "Please check your internet connection."},
            {"S-", "Account_Message_Reset_Password_Email_Sent", "We have sent you an email to reset your password."},
            {"S-", "Account_Message_Email_Already_In_Use", "This email address is already in use."},
            {"S-", "Account_Message_Delete_Account_Error", "Sorry, we were unable to delete your account.\n\nPlease check that you entered your password correctly and that you have an internet connection."},
            {"S-", "Account_Message_Delete_Account_Success", "Your account was deleted successfully."},
            {"S-", "Account_Message_Delete_Account_Need_Password", "Please enter your password to delete this account."},

            {"SR", "Message_Feature_Not_Supported_On_Device", "Sorry, your device does not support this feature."},

            // Notification strings
            {"S-", "Notification_Verse_Of_The_Day_Title", "Verse of the Day"},
            {"SR", "Notification_Daily_Reminder_Title", "Daily Reminder"},
            {"S-", "Notification_Daily_Reminder_Message", "Time to read or listen to God's Word"},
            {"-R", "Notification_Daily_Reminder_Message", "It's time to read!"},

            {"SR", "Notification_Channel_Name_Messages", "Messages"},
            {"SR", "Notification_Channel_Name_Media_Player", "Media Player"},
            {"S-", "Notification_Channel_Name_Verse_Of_The_Day", "Verse of the Day"},
            {"SR", "Notification_Channel_Name_Daily_Reminder", "Daily Reminder"},
            {"S-", "Notification_Channel_Name_Images", "Images"},
            {"S-", "Notification_Channel_Name_Plans", "Plans"},
            {"SR", "Notification_Channel_Name_Download", "Downloads"},

            // Reminders
            {"SR", "Notification_Please_Allow", "Please allow this app to send notifications."},
            {"SR", "Notification_Reason_1", "You can receive %s."},
            {"SR", "Notification_Reason_2", "You can receive %s and %s."},
            {"S-", "Notification_Reason_3", "You can receive %s, %s and %s."},
            {"S-", "Notification_Reason_Verse_Of_The_Day", "a verse of the day"},
            {"SR", "Notification_Reason_Daily_Reminders", "daily reminders"},
            {"SR", "Notification_Reason_Push_Notifications", "messages from the app developers"},

            // Onboarding strings
            {"SR", "Onboarding_Button_Next", "NEXT"},
            {"SR", "Onboarding_Button_Skip", "SKIP"},
            {"SR", "Onboarding_Button_Start", "START"},

            // Song/hymn strings
            {"S-", "Song_List_By_Number", "BY NUMBER"},
            {"S-", "Song_List_By_Title", "BY TITLE"},

            // Editing text on image strings
            {"S-", "Text_On_Image_Title", "Edit Image"},
            {"S-", "Text_On_Image_Saved", "Image saved"},
            {"S-", "Text_On_Image_Video_Saved", "Video saved"},
            {"S-", "Text_On_Image_Save_Image", "Save Image"},
            {"S-", "Text_On_Image_Save_Video", "Save Video"},
            {"S-", "Text_On_Image_Highlight_Words", "Tap on a word to change its color or case"},

            // Crop image strings
            {"S-", "Crop_Image_Title", "Crop Image"},

            // Edit text strings
            {"S-", "Edit_Text_On_Image_Title", "Edit Text"},

            // Book group strings
            {"S-", "Book_Group_OT", "Old Testament"},
            {"S-", "Book_Group_NT", "New Testament"},
            {"S-", "Book_Group_DC", "Deuterocanonical"},

            // Layout strings
            {"S-", "Layout_Screen_Title", "Select Language & Layout"},
            {"S-", "Layout_Apply_Changes", "Apply layout changes?"},
            {"S-", "Layout_Single_Pane", "Single Pane"},
            {"S-", "Layout_Two_Pane", "Two Panes"},
            {"S-", "Layout_Interlinear", "Verse by Verse"},

            // Bible Reading Plan strings
            {"S-", "Plans_Button_Start_Plan", "Start Plan"},
            {"S-", "Plans_Button_Start_Again", "Start Again"},
            {"S-", "Plans_Button_Stop_Plan", "Stop Plan"},
            {"S-", "Plans_Button_Continue_Reading", "Continue"},
            {"S-", "Plans_Button_Next_Reading", "Next"},
            {"S-", "Plans_Button_View_Plan", "View Plan"},
            {"S-", "Plans_Button_View_Plans", "View Plans"},
            {"S-", "Plans_Tab_My_Plans", "My Plans"},
            {"S-", "Plans_Tab_Choose_Plan", "Choose Plan"},
            {"S-", "Plans_Tab_Completed_Plans", "Completed"},
            {"S-", "Plans_Day", "Day"},
            {"S-", "Plans_Number_Days", "%d days"},
            {"S-", "Plans_Date_Started", "You started this plan on %s."},
            {"S-", "Plans_Date_Completed", "You completed this plan on %s."},
            {"S-", "Plans_Day_Items_Empty", "There is nothing to read today"},
            {"S-", "Plans_Progress_Item_Reading", "You are reading"},
            {"S-", "Plans_Progress_Item_Completed", "You have completed"},
            {"S-", "Plans_Progress_Congratulations", "Congratulations!"},
            {"S-", "Plans_Progress_Plan_Completed", "You have completed the plan"},
            {"S-", "Plans_Progress_Next_Reading", "The next reading is"},
            {"S-", "Plans_Reminder_Notification_Message", "It's time to read:"},
            {"S-", "Plans_Config_Setup_Reminders_Info", "To set the reminder times:"},
            {"S-", "Plans_Config_Setup_Reminders_Button", "Set Up Reminders"},
            {"S-", "Plans_Config_Change_Dates_Info", "To change the dates, including the start date:"},
            {"S-", "Plans_Config_Change_Dates_Button", "Change Dates"},
            {"S-", "Plans_Config_Stop_Plan_info", "To stop this plan and delete your progress information:"},
            {"S-", "Plans_Stop_Plan_Confirm_Title", "Stop Plan"},
            {"S-", "Plans_Stop_Plan_Confirm_Message", "Do you want to stop this plan and delete all of your progress information?"},
            {"S-", "Plans_Setup_Question_Assign_Dates", "Would you like to assign dates to the plan?"},
            {"S-", "Plans_Setup_Question_Assign_Dates_Yes", "Yes, assign dates to finish in %d days"},
            {"S-", "Plans_Setup_Question_Assign_Dates_No", "No, I will go at my own pace"},
            {"S-", "Plans_Setup_Question_Start_Date", "On which date would you like to start this plan?"},
            {"S-", "Plans_Setup_Question_Start_Date_Today", "Today"},
            {"S-", "Plans_Setup_Question_Start_Date_Tomorrow", "Tomorrow"},
            {"S-", "Plans_Setup_Question_Start_Date_Other", "Another day"},
            {"S-", "Plans_Setup_Question_Start_Date_Specify", "Specify the start date"},
            {"S-", "Plans_Setup_Question_Days_of_Week", "On which days of the week would you like to do this plan?"},
            {"S-", "Plans_Setup_Question_Reminder", "Would you like to get a reminder notification each day?"},
            {"S-", "Plans_Setup_Question_Reminder_Yes_1", "Yes, once a day"},
            {"S-", "Plans_Setup_Question_Reminder_Yes_2", "Yes, twice a day"},
            {"S-", "Plans_Setup_Question_Reminder_Time", "Specify a time for the reminder"},
            {"S-", "Plans_Setup_Question_Reminder_Time_1", "Specify a time for the first reminder (in~the~morning)"},
            {"S-", "Plans_Setup_Question_Reminder_Time_2", "Specify a time for the second reminder (in~the~evening)"},
            {"S-", "Plans_Setup_Start_Completed_Title", "Setup Completed"},
            {"S-", "Plans_Setup_Start_Completed_Message", "You are ready to start the plan. On the next page, tap on a Bible reference to begin."},
            {"S-", "Plans_Setup_Dates_Completed_Title", "Dates Saved"},
            {"S-", "Plans_Setup_Dates_Completed_Message", "Your date selections have been saved successfully."},
            {"S-", "Plans_Setup_Reminders_Completed_Title", "Reminder Times"},
            {"S-", "Plans_Setup_Reminders_Completed_Message", "Your reminder choices have been saved successfully."},

            // Quiz strings
            {"SR", "Quiz_Score_Label", "Score:"},
            {"SR", "Quiz_Score_Page_Message_Before", "You scored"},
            {"SR", "Quiz_Score_Page_Message_After", "out of %n% questions"},
            {"SR", "Quiz_Button_Start", "Start"},
            {"SR", "Quiz_Button_Next_Quiz", "Next Quiz"},
            {"SR", "Quiz_Button_Try_Again", "Try Again"},
            {"SR", "Quiz_Button_Return_To_Contents", "Return to Contents"},
            {"SR", "Quiz_Access_Code_Message", "Please enter the access code to unlock this quiz."},
            {"SR", "Quiz_Access_After_Message", "Before accessing this quiz, you need to pass the following quizzes:"},

            // Resources configuration strings
            {"S-", "Resources_Config_Title", "Select Resources"},
            {"S-", "Resources_Config_Heading", "Choose the resources to display with this text"},
            {"S-", "Resources_Config_Caption", "Resources"},
            {"S-", "Resources_Config_Caption_With_Name", "Resources - %s"},

            // Assistant menu strings
            {"S-", "Menu_Assistant", "Assistant"},
            {"S-", "Menu_Assistant_Chat", "Assistant Chat"},

            // Assistant strings
            {"S-", "Assistant_Introduction_Chapter_Message", "The Assistant is unavailable for book introductions. To use it, please move to one of the chapters."},
            {"S-", "Assistant_Chat_Placeholder", "Type your question"},

            // Copying to the clipboard
            {"SR", "Text_Copied", "Text copied"},

            // App version
            {"SR", "Version_Number", "Version %s"},

            // Security app
            {"SR", "Security_Calculator", "Calculator"},

            // Calculator strings
            {"SR", "Calculator_Clear", "Clear entry. Hold to clear all"},
            {"SR", "Calculator_Backspace", "Backspace. Hold to clear"},
            {"SR", "Calculator_Change_Sign", "Change sign"},
            {"SR", "Calculator_Percent", "Percent"},
            {"SR", "Calculator_Divide", "Divide"},
            {"SR", "Calculator_Multiply", "Multiply"},
            {"SR", "Calculator_Subtract", "Subtract"},
            {"SR", "Calculator_Add", "Add"},
            {"SR", "Calculator_Equals", "Equals"},
            {"SR", "Calculator_Decimal", "Decimal separator"},
            {"SR", "Calculator_Result", "Result: %s"},
            {"SR", "Calculator_Result_Label", "Calculator result"},
            {"SR", "Calculator_Invalid_Expression", "Invalid expression"},
            {"SR", "Calculator_Divide_By_Zero", "Cannot divide by zero"},

            // Game strings
            {"SR", "Game_Falling_Blocks", "Falling Blocks"},
            {"SR", "Game_Snake", "Snake"},
            {"SR", "Game_Score", "Score: %d"},
            {"SR", "Game_Level", "Level: %d"},
            {"SR", "Game_Next", "Next"},
            {"SR", "Game_Over", "Game Over"},
            {"SR", "Game_Restart", "Tap a button to play again"},
            {"SR", "Game_Left", "Move left"},
            {"SR", "Game_Right", "Move right"},
            {"SR", "Game_Up", "Move up"},
            {"SR", "Game_Down", "Move down"},
            {"SR", "Game_Rotate", "Rotate"},

            // Security strings
            {"SR", "Security_Device_Id", "Device ID"},
            {"SR", "Security_Enter_PIN", "Please enter your PIN"},
            {"SR", "Security_Incorrect_PIN", "Incorrect PIN"},

            // User strings
            {"SR", "User_Missing_Fields", "Please complete the following fields to continue:"},
            {"SR", "User_Select_Option", "Select an option"},
            {"SR", "User_Check_Internet", "Please check that you have an internet connection, then press the button again to continue."},
            {"SR", "User_Database_Sign_In_Error", "Sorry, we were unable to sign in to the database server."},
            {"SR", "User_Database_Add_User_Error", "Sorry, we were unable to add this information to the online database."},

            // YouVersion strings - sab only
            {"S-", "YouVersion_Add_Bible_Button", "Add Bible..."},
            {"S-", "YouVersion_Adding_Bible", "Adding"},
            {"S-", "YouVersion_Languages_Title", "Select Language"},
            {"S-", "YouVersion_Languages_Suggested", "Suggested"},
            {"S-", "YouVersion_Languages_All", "All"},
            {"S-", "YouVersion_Languages_Search", "Search languages"},
            {"S-", "YouVersion_Languages_Not_Found", "No languages found"},
            {"S-", "YouVersion_Bibles_Title", "Select Version"},
            {"S-", "YouVersion_Bibles_Search", "Search Bibles"},
            {"S-", "YouVersion_Bibles_Not_Found", "No Bibles found"},
            {"S-", "YouVersion_Bible_More_Info", "More Info"},
            {"S-", "YouVersion_Bible_Remove", "Remove"},
    };

    /**
     * Registers the default English text of every table row that applies to the given config's
     * program type. A row is taken when the config is the S type and the filter contains S, or
     * when it is the R type and the filter contains R. For example, with isSab true and isRab
     * false, the row {"-R", "History_None_Info", ...} is skipped and the earlier {"S-", ...} row
     * with the same key is added, so the key gets the chapters wording. If both flags are false,
     * no row passes and the mappings are left untouched.
     */
    public static void addDefaultTranslations(Config config) {
        // Rows are visited in declaration order, once each per call, so keys reach the mapping
        // collection in the same order they appear above. Calling the method a second time on the
        // same config repeats every add for the same keys. Whether that replaces, duplicates or
        // rejects an existing key depends on what add does with a key it already holds.
        for (String[] strings : DEFAULT_STRINGS) {
            // The filter code sits in the first column. A filter containing neither letter, such
            // as "-", can never match, so its row would be skipped for every config.
            String programs = strings[0];
            // Short-circuit evaluation fixes the order of the tests: programs.contains("S") runs
            // only when isSab is true, and the R test runs only when the S side is false. A config
            // reporting both flags would take every row containing either letter. That includes
            // both rows of a key listed once as S- and once as -R, so such a key would be added
            // twice, with the -R wording second in table order. Both flags are read again for
            // every row, so the result is consistent only if they stay fixed while the loop runs.
            boolean isStringIncluded = (config.isSab() && programs.contains("S")) || (config.isRab() && programs.contains("R"));

            // Rows that fail the filter are skipped without any message. For example, Menu_Plans
            // is marked S-, so on a config that is only the R type this method adds no mapping for
            // it.
            if (isStringIncluded) {
                // The return value of add is used directly on the next line, so add must return a
                // non-null TranslationMapping; a null would make addTranslation throw
                // NullPointerException. The key is passed exactly as written in the table,
                // including its case and underscores.
                TranslationMapping mapping = config.getTranslationMappings().add(strings[1]);
                // Only English is attached, under the language code "en"; this method adds no
                // other language to the mapping. For example, the row {"SR", "Button_OK", "OK"}
                // passes for either program type, and the mapping for Button_OK receives "OK"
                // under "en". The text is passed on exactly as it appears in the table,
                // placeholders and "\n" line breaks included.
                mapping.addTranslation("en", strings[2]);
            }
        }
    }
}
