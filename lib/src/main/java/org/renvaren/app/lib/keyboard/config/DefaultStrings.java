/*
 * Registers the built-in English text for the user-visible strings. Each row of DEFAULT_STRINGS
 * pairs a string ID with its English wording, and addDefaultTranslations adds one translation
 * mapping per row to the config under language code "en". Config's initConfig calls it last while
 * building the configuration, after styles, colors and features.
 */
package org.renvaren.app.lib.keyboard.config;

import org.renvaren.app.lib.common.config.TranslationMapping;

/**
 * This class provides all of the basic English strings for the GUI elements of the application.
 * The ID for each string defines the context of the string.  The string itself is
 * displayed to the user when the "en" language code is chosen.
 */
public class DefaultStrings {

    /**
     * Column 0 is the ID, and column 1 is the English text; only these two columns are read. The
     * ID prefix groups strings by screen or control, such as Menu_, Button_, Settings_, Share_,
     * Keyboard_Setup_, Keyboard_IOS_Setup_ and Keyboard_Chooser_. Text may contain placeholder
     * tokens such as %app-name%, which are stored exactly as written because nothing in this class
     * replaces them. Rows are added in the order listed.
     */
    private static final String[][] DEFAULT_STRINGS = {
        {"Menu_Home", "Home"},
        {"Menu_Settings", "Settings"},
        {"Menu_About", "About"},
        {"Menu_Share_App", "Share App"},
        {"Menu_Text_Appearance", "Text Appearance"},

        {"Button_OK", "OK"},
        {"Button_Yes", "Yes"},
        {"Button_No", "No"},
        {"Button_Close", "Close"},
        {"Button_Cancel", "Cancel"},
        {"Button_Submit", "Submit"},

        {"User_Select_Option", "Select an option"},

        {"Settings_Title", "Settings"},
        {"Settings_Category_Interface", "User Interface"},
        {"Settings_Interface_Language", "Language"},
        {"Settings_Layout_Direction", "Layout direction"},
        {"Settings_Layout_Direction_LTR", "Left to Right"},
        {"Settings_Layout_Direction_RTL", "Right to Left"},
        {"Settings_Layout_Direction_Interface_Language", "Direction of interface language"},
        {"Settings_Layout_Direction_Text", "Direction of current text"},
        {"Settings_Keep_Screen_On", "Keep screen on"},
        {"Settings_Share_Usage_Data", "Share usage data"},
        {"Settings_Resize_Keyboard", "Resize Keyboard"},
        {"Settings_Resize_Drag_The_Keyboard", "Drag the keyboard to resize the height"},
        {"Settings_Resize_Rotate_the_Device", "Rotate the device to adjust portrait and landscape"},
        {"Settings_Resize_Reset_To_Defaults", "Reset to Defaults"},
        {"Settings_Landscape", "Landscape"},
        {"Settings_Portrait", "Portrait"},

        {"Share_Apk_File", "Share App Installer File"},
        {"Share_Apk_File_Via", "Share App via"},
        {"Share_App_Link", "Share Link to App on Google Play"},
        {"Share_App_Link_Recommend", "I can recommend this app:"},
        {"Share_App_Link_Via", "Share Link via"},

        {"Keyboard_Home_Title", "%app-name%"},
        {"Keyboard_Home_Introduction",
            "To start using the keyboard, please follow the instructions on the Setup page:"},
        {"Keyboard_Home_Set_Up_Keyboard_Button", "Set Up Keyboard"},
        {"Keyboard_Home_Conclusion",
            "After you have set up the keyboard, you can use it to type in other apps such as WhatsApp, Gmail and Facebook."},

        {"Keyboard_Setup_Title", "Set Up Keyboard"},
        {"Keyboard_Setup_Introduction", "To set up the keyboard, please do the following:"},
        {"Keyboard_Setup_Step_1", "Step 1"},
        {"Keyboard_Setup_Step_2", "Step 2"},
        {"Keyboard_Setup_Step_3", "Step 3"},
        {"Keyboard_Setup_Choose_Info", "Choose which keyboard layouts to include:"},
        {"Keyboard_Setup_Choose_Keyboards_Button", "Choose Keyboards"},
        {"Keyboard_Setup_Enable_Info",
            "Enable %app-name% on your device."},
        {"Keyboard_Setup_Enable_Keyboard_Button", "Enable Keyboard"},
        {"Keyboard_Setup_Enable_Note",
            "Android will warn you that this input method could be dangerous. Please do not worry; this keyboard does not collect any of your personal data."},
        {"Keyboard_Setup_Change_Info", "Change the current keyboard to be %app-name%."},
        {"Keyboard_Setup_Change_Keyboard_Button", "Change Keyboard"},
        {"Keyboard_Setup_Conclusion",
            "You can now use the keyboard to type in other apps such as WhatsApp, Gmail and Facebook."},

        {"Keyboard_IOS_Setup_Introduction", "To start using the keyboard, please do the following:"},
        {"Keyboard_IOS_Setup_Choose_Info", "Choose one or more keyboards to use:"},
        {"Keyboard_IOS_Setup_Enable_Info", "Enable keyboards."},
        {"Keyboard_IOS_Setup_Enable_Step_1", "1. Open \"%app_name\" Settings (button above) and select \"Keyboards\""},
        {"Keyboard_IOS_Setup_Enable_Step_2", "2. Enable \"%app_name\""},
        {"Keyboard_IOS_Setup_Enable_Step_3", "3. Enable \"Allow Full Access\""},
        {"Keyboard_IOS_Setup_Enable_Note",
            "iOS will warn you that this input method can allow access to sensitive information. Please do not worry; this keyboard does not collect any of your personal data."},
        {"Keyboard_Setup_Use_Info", "Use %app-name% keyboards:"},
        {"Keyboard_IOS_Setup_Conclusion",
            "To start using keyboards in any app, tap the Globe icon in the iOS keyboard.  If you have multiple keyboards installed, you can tap and hold the Globe icon to see a menu of available keyboards."},
        {"Keyboard_Chooser_Title", "Choose Keyboards"},
        {"Keyboard_Chooser_Introduction", "Choose one or more keyboards to use:"},
    };

    /**
     * This method adds the default English text strings to the configuration.
     * @param config The configuration
     */
    public static void addDefaultTranslations(Config config) {
        // Walks every row once. An empty table would leave the config with no default English
        // strings at all.
        for (String[] translation : DEFAULT_STRINGS) {
            // The mapping is keyed by the row's ID. Each ID appears once in the table, so each add
            // here names a different mapping.
            TranslationMapping mapping = config.getTranslationMappings().add(translation[0]);
            // Only the "en" entry is set here, and text for other language codes is not touched.
            // This English wording is what the user sees when "en" is the chosen language.
            mapping.addTranslation("en", translation[1]);
        }
    }
}
