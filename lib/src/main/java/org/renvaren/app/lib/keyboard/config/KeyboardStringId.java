/*
 * String ids used as keys into the strings configuration, extending the shared ids from
 * CommonStringId with keyboard-app screens: home, setup, iOS setup and the keyboard chooser.
 * DisplayWriter imports these statically and passes them to getString, so each value must match an
 * entry name in the strings file. The step-title values also follow a numbered pattern that
 * DisplayWriter rebuilds at run time rather than reading these constants.
 */
package org.renvaren.app.lib.keyboard.config;

import org.renvaren.app.lib.common.config.CommonStringId;

/**
 * This defines the id's of strings that should be in the strings configuration file that are used
 * in the code.
 *
 */
public class KeyboardStringId extends CommonStringId
{
    // Home Screen
    public static final String KEYBOARD_HOME_TITLE = "Keyboard_Home_Title";
    /**
     * Shown under the title on the home page; any %app-name% in the text is replaced with the app
     * name.
     */
    public static final String KEYBOARD_HOME_INTRODUCTION = "Keyboard_Home_Introduction";
    /**
     * Caption of the home page button that navigates to 'setup-keyboard'; used as-is, with no
     * %app-name% substitution.
     */
    public static final String KEYBOARD_HOME_SET_UP_KEYBOARD_BUTTON = "Keyboard_Home_Set_Up_Keyboard_Button";
    public static final String KEYBOARD_HOME_CONCLUSION = "Keyboard_Home_Conclusion";

    // Keyboard Setup
    public static final String KEYBOARD_SETUP_TITLE = "Keyboard_Setup_Title";
    public static final String KEYBOARD_SETUP_INTRODUCTION = "Keyboard_Setup_Introduction";
    /**
     * The values for steps 1 to 3 must keep the exact form "Keyboard_Setup_Step_" plus a number,
     * because DisplayWriter.getStepTitle builds the id from the step index. With one keyboard only
     * steps 1 and 2 are shown; with more than one, all three are shown.
     */
    public static final String KEYBOARD_SETUP_STEP_1 = "Keyboard_Setup_Step_1";
    public static final String KEYBOARD_SETUP_STEP_2 = "Keyboard_Setup_Step_2";
    public static final String KEYBOARD_SETUP_STEP_3 = "Keyboard_Setup_Step_3";
    public static final String KEYBOARD_SETUP_CHOOSE_INFO = "Keyboard_Setup_Choose_Info";
    /**
     * Rendered with the app name in bold, as is the change info below.
     */
    public static final String KEYBOARD_SETUP_ENABLE_INFO = "Keyboard_Setup_Enable_Info";
    public static final String KEYBOARD_SETUP_ENABLE_NOTE = "Keyboard_Setup_Enable_Note";
    public static final String KEYBOARD_SETUP_CHANGE_INFO = "Keyboard_Setup_Change_Info";
    public static final String KEYBOARD_SETUP_CHOOSE_KEYBOARDS_BUTTON = "Keyboard_Setup_Choose_Keyboards_Button";
    public static final String KEYBOARD_SETUP_ENABLE_KEYBOARD_BUTTON = "Keyboard_Setup_Enable_Keyboard_Button";
    public static final String KEYBOARD_SETUP_CHANGE_KEYBOARD_BUTTON = "Keyboard_Setup_Change_Keyboard_Button";
    public static final String KEYBOARD_SETUP_CONCLUSION = "Keyboard_Setup_Conclusion";

    // Keyboard Setup on iOS
    public final static String KEYBOARD_IOS_SETUP_INTRODUCTION = "Keyboard_IOS_Setup_Introduction";
    public final static String KEYBOARD_IOS_SETUP_CHOOSE_INFO = "Keyboard_IOS_Setup_Choose_Info";
    public final static String KEYBOARD_IOS_SETUP_ENABLE_INFO = "Keyboard_IOS_Setup_Enable_Info";
    public final static String KEYBOARD_IOS_SETUP_ENABLE_STEP_1 = "Keyboard_IOS_Setup_Enable_Step_1";
    public final static String KEYBOARD_IOS_SETUP_ENABLE_STEP_2 = "Keyboard_IOS_Setup_Enable_Step_2";
    public final static String KEYBOARD_IOS_SETUP_ENABLE_STEP_3 = "Keyboard_IOS_Setup_Enable_Step_3";
    public final static String KEYBOARD_IOS_SETUP_ENABLE_NOTE = "Keyboard_IOS_Setup_Enable_Note";
    public final static String KEYBOARD_IOS_SETUP_USE_INFO = "Keyboard_Setup_Use_Info";
    public final static String KEYBOARD_IOS_SETUP_CONCLUSION = "Keyboard_IOS_Setup_Conclusion";

    // Keyboard Chooser
    public static final String KEYBOARD_CHOOSER_TITLE = "Keyboard_Chooser_Title";
    public static final String KEYBOARD_CHOOSER_INTRODUCTION = "Keyboard_Chooser_Introduction";
}
