/*
 * Holds the fixed string identifiers shared across the library, grouped by prefix into buttons,
 * dates, menus, media download messages, settings, account pages, notifications, sharing, security
 * and user messages. Each constant is a compile-time String constant, so Java copies its value
 * into every class that reads it, and changing a value means recompiling those classes too.
 * Callers that compare or look up by these ids work with the value, not the field name, and Java
 * string comparison of the mixed-case, underscore-joined values is case-sensitive.
 */
package org.renvaren.app.lib.common.config;

/**
 * Declared abstract and holding nothing but static constants, so it cannot be created with new; a
 * subclass can still extend it to add further identifiers and reach these through its own name.
 */
public abstract class CommonStringId {
    /**
     * Generic dialog and form button labels; each value repeats the field name in mixed case, so
     * BUTTON_NO_THANKS holds "Button_No_Thanks".
     */
    public static final String BUTTON_OK = "Button_OK";
    public static final String BUTTON_YES = "Button_Yes";
    public static final String BUTTON_NO = "Button_No";
    public static final String BUTTON_NO_THANKS = "Button_No_Thanks";
    public static final String BUTTON_CLOSE = "Button_Close";
    public static final String BUTTON_CANCEL = "Button_Cancel";
    public static final String BUTTON_CONTINUE = "Button_Continue";
    public static final String BUTTON_DELETE = "Button_Delete";
    public static final String BUTTON_NEXT = "Button_Next";
    public static final String BUTTON_SHARE = "Button_Share";
    public static final String BUTTON_SIGN_UP = "Button_Sign_Up";
    public static final String BUTTON_SKIP = "Button_Skip";
    public static final String BUTTON_START = "Button_Start";
    public static final String BUTTON_SUBMIT = "Button_Submit";
    /**
     * Media controls have separate play and pause ids rather than one toggle, plus two step sizes
     * in each direction: a plain forward and back and a section-sized forward and back.
     */
    public static final String BUTTON_AUDIO_PLAY = "Button_Audio_Play";
    public static final String BUTTON_AUDIO_PAUSE = "Button_Audio_Pause";
    public static final String BUTTON_AUDIO_FORWARD = "Button_Audio_Forward";
    public static final String BUTTON_AUDIO_BACK = "Button_Audio_Back";
    public static final String BUTTON_AUDIO_FORWARD_SECTION = "Button_Audio_Forward_Section";
    public static final String BUTTON_AUDIO_BACK_SECTION = "Button_Audio_Back_Section";
    public static final String BUTTON_OPEN_DRAWER = "Button_Open_Drawer";
    public static final String BUTTON_CLOSE_DRAWER = "Button_Close_Drawer";
    /**
     * Relative day labels for recent dates, kept apart from the weekday and month names that
     * follow.
     */
    public static final String DATE_TODAY = "Date_Today";
    public static final String DATE_YESTERDAY = "Date_Yesterday";
    /**
     * Weekdays run Sunday through Saturday, each as a full-name id followed by a _Short id whose
     * value only adds the "_Short" suffix; nothing in this class indexes them, so the order
     * carries no meaning here.
     */
    public static final String DAY_SUNDAY = "Day_Sunday";
    public static final String DAY_SUNDAY_SHORT = "Day_Sunday_Short";
    public static final String DAY_MONDAY = "Day_Monday";
    public static final String DAY_MONDAY_SHORT = "Day_Monday_Short";
    public static final String DAY_TUESDAY = "Day_Tuesday";
    public static final String DAY_TUESDAY_SHORT = "Day_Tuesday_Short";
    public static final String DAY_WEDNESDAY = "Day_Wednesday";
    public static final String DAY_WEDNESDAY_SHORT = "Day_Wednesday_Short";
    public static final String DAY_THURSDAY = "Day_Thursday";
    public static final String DAY_THURSDAY_SHORT = "Day_Thursday_Short";
    public static final String DAY_FRIDAY = "Day_Friday";
    public static final String DAY_FRIDAY_SHORT = "Day_Friday_Short";
    public static final String DAY_SATURDAY = "Day_Saturday";
    public static final String DAY_SATURDAY_SHORT = "Day_Saturday_Short";
    /**
     * Months use the same full and _Short pairing in calendar order, January to December, giving
     * twenty-four ids.
     */
    public static final String MONTH_JANUARY = "Month_January";
    public static final String MONTH_JANUARY_SHORT = "Month_January_Short";
    public static final String MONTH_FEBRUARY = "Month_February";
    public static final String MONTH_FEBRUARY_SHORT = "Month_February_Short";
    public static final String MONTH_MARCH = "Month_March";
    public static final String MONTH_MARCH_SHORT = "Month_March_Short";
    public static final String MONTH_APRIL = "Month_April";
    public static final String MONTH_APRIL_SHORT = "Month_April_Short";
    public static final String MONTH_MAY = "Month_May";
    public static final String MONTH_MAY_SHORT = "Month_May_Short";
    public static final String MONTH_JUNE = "Month_June";
    public static final String MONTH_JUNE_SHORT = "Month_June_Short";
    public static final String MONTH_JULY = "Month_July";
    public static final String MONTH_JULY_SHORT = "Month_July_Short";
    public static final String MONTH_AUGUST = "Month_August";
    public static final String MONTH_AUGUST_SHORT = "Month_August_Short";
    public static final String MONTH_SEPTEMBER = "Month_September";
    public static final String MONTH_SEPTEMBER_SHORT = "Month_September_Short";
    public static final String MONTH_OCTOBER = "Month_October";
    public static final String MONTH_OCTOBER_SHORT = "Month_October_Short";
    public static final String MONTH_NOVEMBER = "Month_November";
    public static final String MONTH_NOVEMBER_SHORT = "Month_November_Short";
    public static final String MONTH_DECEMBER = "Month_December";
    public static final String MONTH_DECEMBER_SHORT = "Month_December_Short";
    /**
     * Top-level menu entries; the Users entries put the noun first, so adding and listing sit side
     * by side.
     */
    public static final String MENU_HOME = "Menu_Home";
    public static final String MENU_SEARCH = "Menu_Search";
    public static final String MENU_ABOUT = "Menu_About";
    public static final String MENU_SETTINGS = "Menu_Settings";
    public static final String MENU_TEXT_APPEARANCE = "Menu_Text_Appearance";
    public static final String MENU_SHARE_APP = "Menu_Share_App";
    public static final String MENU_DOWNLOADS = "Menu_Downloads";
    public static final String MENU_EDIT = "Menu_Edit";
    public static final String MENU_USERS_ADD = "Menu_Users_Add";
    public static final String MENU_USERS_LIST = "Menu_Users_List";
    public static final String MENU_RESET_CONTENTS = "Menu_Reset_Contents";
    /**
     * The Menu_Item_ ids are a separate set from the top-level menu above, covering copy, share
     * and image actions on a single item.
     */
    public static final String MENU_ITEM_COPY = "Menu_Item_Copy";
    public static final String MENU_ITEM_SHARE = "Menu_Item_Share";
    public static final String MENU_ITEM_IMAGE = "Menu_Item_Image";
    /**
     * Audio download messages cover the title, confirmation, automatic and connection prompts,
     * error and timeout outcomes, and the in-progress states while a file is searched for, created
     * or downloaded.
     */
    public static final String AUDIO_DOWNLOAD_TITLE = "Audio_Download_Title";
    public static final String AUDIO_DOWNLOAD_CONFIRM = "Audio_Download_Confirm";
    public static final String AUDIO_DOWNLOAD_AUTO = "Audio_Download_Auto";
    public static final String AUDIO_DOWNLOAD_CONNECT = "Audio_Download_Connect";
    public static final String AUDIO_DOWNLOAD_ERROR = "Audio_Download_Error";
    public static final String AUDIO_DOWNLOAD_TIMEOUT = "Audio_Download_Timeout";
    public static final String AUDIO_DOWNLOADING = "Audio_Downloading";
    public static final String AUDIO_CHECK_CONNECTION = "Audio_Check_Connection";
    public static final String AUDIO_FILE_NOT_FOUND = "Audio_File_Not_Found";
    public static final String AUDIO_LOOKING_FOR_FILE = "Audio_Looking_For_File";
    public static final String AUDIO_CREATING_AUDIO = "Audio_Creating_Audio";
    /**
     * Video messages mirror part of the audio set and add a downloaded state, but have no
     * automatic, connection, error or timeout ids of their own.
     */
    public static final String VIDEO_DOWNLOAD_TITLE = "Video_Download_Title";
    public static final String VIDEO_DOWNLOAD_CONFIRM = "Video_Download_Confirm";
    public static final String VIDEO_DOWNLOADING = "Video_Downloading";
    public static final String VIDEO_DOWNLOADED = "Video_Downloaded";
    public static final String VIDEO_LOOKING_FOR_FILE = "Video_Looking_For_File";
    public static final String VIDEO_CREATING_VIDEO = "Video_Creating_Video";
    public static final String VIDEO_FILE_NOT_FOUND = "Video_File_Not_Found";
    public static final String APP_DOWNLOADING_APP = "App_Downloading_App";
    /**
     * The field name abbreviates the value: APP_FILE_ERR holds "App_File_Error", so searching the
     * code for the value text will not find the field name.
     */
    public static final String APP_FILE_ERR = "App_File_Error";
    /**
     * Settings ids come in three layers: the screen title, category headings named
     * Settings_Category_, and option labels with their choice values grouped under each option
     * name.
     */
    public static final String SETTINGS_TITLE = "Settings_Title";
    public static final String SETTINGS_CATEGORY_GENERAL = "Settings_Category_General";
    public static final String SETTINGS_CATEGORY_INTERFACE = "Settings_Category_Interface";
    public static final String SETTINGS_CATEGORY_NAVIGATION = "Settings_Category_Navigation";
    public static final String SETTINGS_CATEGORY_NOTIFICATIONS = "Settings_Category_Notifications";
    public static final String SETTINGS_CATEGORY_AUDIO = "Settings_Category_Audio";
    public static final String SETTINGS_CATEGORY_VIDEO = "Settings_Category_Video";
    public static final String SETTINGS_CATEGORY_TEXT_DISPLAY = "Settings_Category_Text_Display";
    /**
     * The border option has a separate _Summary id for its secondary line of text.
     */
    public static final String SETTINGS_SHOW_BORDER = "Settings_Show_Border";
    public static final String SETTINGS_SHOW_BORDER_SUMMARY = "Settings_Show_Border_Summary";
    public static final String SETTINGS_INTERFACE_LANGUAGE = "Settings_Interface_Language";
    /**
     * Layout direction has four choices: fixed left-to-right, fixed right-to-left, or following
     * either the interface language or the text.
     */
    public static final String SETTINGS_LAYOUT_DIRECTION = "Settings_Layout_Direction";
    public static final String SETTINGS_LAYOUT_DIRECTION_LTR = "Settings_Layout_Direction_LTR";
    public static final String SETTINGS_LAYOUT_DIRECTION_RTL = "Settings_Layout_Direction_RTL";
    public static final String SETTINGS_LAYOUT_DIRECTION_INTERFACE_LANGUAGE = "Settings_Layout_Direction_Interface_Language";
    public static final String SETTINGS_LAYOUT_DIRECTION_TEXT = "Settings_Layout_Direction_Text";
    public static final String SETTINGS_KEEP_SCREEN_ON = "Settings_Keep_Screen_On";
    /**
     * Audio speed has a named choice only for the normal speed; no other speed has an id here.
     */
    public static final String SETTINGS_AUDIO_SPEED = "Settings_Audio_Speed";
    public static final String SETTINGS_AUDIO_SPEED_NORMAL = "Settings_Audio_Speed_Normal";
    public static final String SETTINGS_SHARE_USAGE_DATA = "Settings_Share_Usage_Data";
    /**
     * Download mode offers three choices: prompt, automatic, or automatic only over Wi-Fi.
     */
    public static final String SETTINGS_AUDIO_DOWNLOAD_MODE = "Settings_Audio_Download_Mode";
    public static final String SETTINGS_AUDIO_DOWNLOAD_PROMPT = "Settings_Audio_Download_Prompt";
    public static final String SETTINGS_AUDIO_DOWNLOAD_AUTOMATIC = "Settings_Audio_Download_Automatic";
    /**
     * The value drops the word "If": it is "Settings_Audio_Download_Automatic_Wifi", not the field
     * name in mixed case.
     */
    public static final String SETTINGS_AUDIO_DOWNLOAD_AUTOMATIC_IF_WIFI = "Settings_Audio_Download_Automatic_Wifi";
    /**
     * Audio and video each choose between streaming and downloading, with id patterns that differ
     * only in the Audio or Video word.
     */
    public static final String SETTINGS_AUDIO_ACCESS_METHOD = "Settings_Audio_Access_Method";
    public static final String SETTINGS_AUDIO_ACCESS_METHOD_STREAM = "Settings_Audio_Access_Method_Stream";
    public static final String SETTINGS_AUDIO_ACCESS_METHOD_DOWNLOAD = "Settings_Audio_Access_Method_Download";
    public static final String SETTINGS_VIDEO_ACCESS_METHOD = "Settings_Video_Access_Method";
    public static final String SETTINGS_VIDEO_ACCESS_METHOD_STREAM = "Settings_Video_Access_Method_Stream";
    public static final String SETTINGS_VIDEO_ACCESS_METHOD_DOWNLOAD = "Settings_Video_Access_Method_Download";
    /**
     * Account ids run from page titles and button labels through form field labels, password
     * changes and account deletion, to the page text for the signed-out and signed-in states.
     */
    public static final String ACCOUNT_PAGE_TITLE = "Account_Page_Title";
    public static final String ACCOUNT_SIGN_IN_TITLE = "Account_Sign_In_Title";
    public static final String ACCOUNT_SIGN_UP_TITLE = "Account_Sign_Up_Title";
    public static final String ACCOUNT_SIGN_IN_BUTTON = "Account_Sign_In_Button";
    public static final String ACCOUNT_SIGN_UP_BUTTON = "Account_Sign_Up_Button";
    public static final String ACCOUNT_SIGN_OUT_BUTTON = "Account_Sign_Out_Button";
    /**
     * The value inserts a "Button" word that the field name omits:
     * "Account_Sign_Out_Button_Confirmation".
     */
    public static final String ACCOUNT_SIGN_OUT_CONFIRMATION = "Account_Sign_Out_Button_Confirmation";
    public static final String ACCOUNT_FULL_NAME = "Account_Full_Name";
    public static final String ACCOUNT_EMAIL_ADDRESS = "Account_Email_Address";
    public static final String ACCOUNT_PASSWORD = "Account_Password";
    public static final String ACCOUNT_CONFIRM_PASSWORD = "Account_Confirm_Password";
    public static final String ACCOUNT_FORGOT_PASSWORD = "Account_Forgot_Password";
    public static final String ACCOUNT_RESET_PASSWORD = "Account_Reset_Password";
    public static final String ACCOUNT_CHANGE_PASSWORD = "Account_Change_Password";
    public static final String ACCOUNT_CURRENT_PASSWORD = "Account_Current_Password";
    public static final String ACCOUNT_NEW_PASSWORD = "Account_New_Password";
    public static final String ACCOUNT_CONFIRM_NEW_PASSWORD = "Account_Confirm_New_Password";
    public static final String ACCOUNT_CHANGE_PROFILE = "Account_Change_Profile";
    public static final String ACCOUNT_ENTER_PASSWORD = "Account_Enter_Password";
    public static final String ACCOUNT_SAVE_CHANGES_BUTTON = "Account_Save_Changes_Button";
    public static final String ACCOUNT_DELETE_ACCOUNT_BUTTON = "Account_Delete_Account_Button";
    public static final String ACCOUNT_DELETE_ACCOUNT_TITLE = "Account_Delete_Account_Title";
    public static final String ACCOUNT_DELETE_ACCOUNT_INFO = "Account_Delete_Account_Info";
    public static final String ACCOUNT_LOGIN_PAGE_HEADING = "Account_Login_Page_Heading";
    public static final String ACCOUNT_LOGIN_PAGE_INFO = "Account_Login_Page_Info";
    public static final String ACCOUNT_LOGGED_IN_PAGE_INFO = "Account_Logged_In_Page_Info";
    /**
     * Account messages report sign-in, sign-up, database, password, profile and deletion results,
     * plus validation errors for email, password, name and mismatched password fields.
     */
    public static final String ACCOUNT_MESSAGE_INCORRECT_EMAIL_PASSWORD = "Account_Message_Incorrect_Email_Password";
    public static final String ACCOUNT_MESSAGE_SIGN_IN_ERROR = "Account_Message_Sign_In_Error";
    public static final String ACCOUNT_MESSAGE_SIGN_UP_ERROR = "Account_Message_Sign_Up_Error";
    public static final String ACCOUNT_MESSAGE_DATABASE_ERROR = "Account_Message_Database_Error";
    public static final String ACCOUNT_MESSAGE_CHANGE_PASSWORD_ERROR = "Account_Message_Change_Password_Error";
    public static final String ACCOUNT_MESSAGE_CHANGE_PROFILE_ERROR = "Account_Message_Change_Profile_Error";
    /**
     * Distinct from USER_CHECK_INTERNET and AUDIO_CHECK_CONNECTION, which hold their own values.
     */
    public static final String ACCOUNT_MESSAGE_CHECK_INTERNET = "Account_Message_Check_Internet";
    public static final String ACCOUNT_MESSAGE_ENTER_VALID_EMAIL = "Account_Message_Enter_Valid_Email";
    public static final String ACCOUNT_MESSAGE_ENTER_VALID_PASSWORD = "Account_Message_Enter_Valid_Password";
    public static final String ACCOUNT_MESSAGE_ENTER_EMAIL_AND_PASSWORD = "Account_Message_Enter_Email_And_Password";
    public static final String ACCOUNT_MESSAGE_ENTER_NAME = "Account_Message_Enter_Name";
    public static final String ACCOUNT_MESSAGE_PASSWORDS_NOT_MATCHING = "Account_Message_Passwords_Not_Matching";
    public static final String ACCOUNT_MESSAGE_RESET_PASSWORD_EMAIL_SENT = "Account_Message_Reset_Password_Email_Sent";
    public static final String ACCOUNT_MESSAGE_EMAIL_ALREADY_IN_USE = "Account_Message_Email_Already_In_Use";
    public static final String ACCOUNT_MESSAGE_DELETE_ACCOUNT_ERROR = "Account_Message_Delete_Account_Error";
    public static final String ACCOUNT_MESSAGE_DELETE_ACCOUNT_SUCCESS = "Account_Message_Delete_Account_Success";
    public static final String ACCOUNT_MESSAGE_DELETE_ACCOUNT_NEED_PASSWORD = "Account_Message_Delete_Account_Need_Password";
    /**
     * Two notification channel names, then a permission request with three numbered reasons and a
     * separate push-notification reason.
     */
    public static final String NOTIFICATION_CHANNEL_NAME_MESSAGES = "Notification_Channel_Name_Messages";
    public static final String NOTIFICATION_CHANNEL_NAME_MEDIA_PLAYER = "Notification_Channel_Name_Media_Player";
    public static final String NOTIFICATION_PLEASE_ALLOW = "Notification_Please_Allow";
    public static final String NOTIFICATION_REASON_1 = "Notification_Reason_1";
    public static final String NOTIFICATION_REASON_2 = "Notification_Reason_2";
    public static final String NOTIFICATION_REASON_3 = "Notification_Reason_3";
    public static final String NOTIFICATION_REASON_PUSH_NOTIFICATIONS = "Notification_Reason_Push_Notifications";
    /**
     * Sharing ids split into sharing the app itself, by file or by link, and sharing content:
     * text, audio, image and video. The app cases have their own _Via forms, and SHARE_VIA is a
     * general one.
     */
    public static final String SHARE_APK_FILE = "Share_Apk_File";
    public static final String SHARE_APK_FILE_VIA = "Share_Apk_File_Via";
    public static final String SHARE_APK_LINK = "Share_Apk_Link";
    public static final String SHARE_APP_LINK = "Share_App_Link";
    public static final String SHARE_APP_LINK_RECOMMEND = "Share_App_Link_Recommend";
    public static final String SHARE_APP_LINK_VIA = "Share_App_Link_Via";
    public static final String SHARE_TEXT = "Share_Text";
    public static final String SHARE_AUDIO = "Share_Audio";
    public static final String SHARE_IMAGE = "Share_Image";
    public static final String SHARE_VIDEO = "Share_Video";
    public static final String SHARE_VIA = "Share_Via";
    public static final String TEXT_COPIED = "Text_Copied";
    public static final String VERSION_NUMBER = "Version_Number";
    /**
     * Security ids: a calculator label, the device id, PIN entry and an incorrect-PIN message.
     */
    public static final String SECURITY_CALCULATOR = "Security_Calculator";
    public static final String SECURITY_DEVICE_ID = "Security_Device_Id";
    public static final String SECURITY_ENTER_PIN = "Security_Enter_PIN";
    public static final String SECURITY_INCORRECT_PIN = "Security_Incorrect_PIN";
    /**
     * User ids parallel some account messages under a User_ prefix: missing fields, an internet
     * check, and database errors for signing in or adding a user.
     */
    public static final String USER_MISSING_FIELDS = "User_Missing_Fields";
    public static final String USER_CHECK_INTERNET = "User_Check_Internet";
    public static final String USER_DATABASE_SIGN_IN_ERROR = "User_Database_Sign_In_Error";
    public static final String USER_DATABASE_ADD_USER_ERROR = "User_Database_Add_User_Error";
}
