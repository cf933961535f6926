/*
 * Holds one app's access-control configuration: the security mode, a device list, a key and a PIN
 * each with a separate encrypted string, a Features store of named settings, translated messages,
 * styles and user detail fields. Most typed accessors, such as the access code length, calculator
 * code and game sequence, read and write entries in the shared Features store under the name
 * constants rather than own fields. Changing the mode through setMode resyncs the style list with
 * a built-in table of default styles tagged per mode. hasRequiredMessages checks that every
 * message the current mode needs has translations.
 */
package org.renvaren.app.lib.common.config;

import java.security.SecureRandom;

import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.users.UserDetailFields;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Security {

    /**
     * Seeded into the Features store by the no-argument constructor only; the copy constructor
     * takes whatever length the source holds.
     */
    private static final int DEFAULT_ACCESS_CODE_LENGTH = 8;
    /**
     * Stored as the initial access-code-algorithm feature by the no-argument constructor; nothing
     * in this class reads it back.
     */
    private static final String DEFAULT_ACCESS_CODE_ALGORITHM = "C";

    /**
     * Names of entries in the Features store; the accessors below read and write values under
     * these keys, so changing a string here changes which stored entry they find.
     */
    public static final String   ACCESS_CODE_LENGTH = "access-code-length";
    public static final String   ACCESS_CODE_ALGORITHM = "access-code-algorithm";
    public static final String   TOP_IMAGE = "top-image";
    public static final String   FEATURE_REQUIRE_INTERNET = "require-internet";
    public static final String   FEATURE_CALCULATOR_CODE = "calc-code";
    public static final String   FEATURE_GAME_ACCESS_SEQUENCE = "game-access-sequence";
    public static final String   FEATURE_RELOCK_ON_BACKGROUND = "relock-on-background";
    public static final String   FEATURE_REGISTER_ALLOW_SKIP = "register-allow-skip";
    public static final String   FEATURE_REGISTER_SKIP_ACTION = "register-skip-action";
    public static final String   FEATURE_REGISTER_SKIP_NUM_DAYS = "register-skip-days";
    public static final String   FEATURE_USERS_DATABASE_PATH = "users-database-path";

    /**
     * Keys into the translated messages; hasRequiredMessages decides per mode which of them must
     * have translations.
     */
    public static final String   MESSAGE_ACCESS_INPUT_TITLE = "Access_Input_Title";
    public static final String   MESSAGE_ACCESS_INPUT_MESSAGE = "Access_Input_Info";
    public static final String   MESSAGE_ACCESS_SHOW_CODE_TITLE = "Access_Show_Code_Title";
    public static final String   MESSAGE_ACCESS_SHOW_CODE_MESSAGE = "Access_Show_Code_Message";
    public static final String   MESSAGE_ACCESS_ADD_USER_TITLE = "Access_Add_User_Title";
    public static final String   MESSAGE_ACCESS_ADD_USER_MESSAGE_TOP = "Access_Add_User_Message_Top";
    public static final String   MESSAGE_ACCESS_ADD_USER_MESSAGE_BOTTOM = "Access_Add_User_Message_Bottom";
    public static final String   MESSAGE_ACCESS_EXPLAIN_PERMISSION = "Access_Explain_Permission";
    public static final String   MESSAGE_ACCESS_CODE_INCORRECT = "Access_Code_Incorrect";
    public static final String   MESSAGE_ACCESS_PERMISSION_DENIED = "Access_Permission_Denied";
    public static final String   MESSAGE_ACCESS_REGISTRATION_COMPLETED_TITLE = "Access_Registration_Completed_Title";
    public static final String   MESSAGE_ACCESS_REGISTRATION_COMPLETED_MESSAGE = "Access_Registration_Completed_Message";

    /**
     * Starts as ANY_DEVICE from init; styles only follow it when it is changed through setMode.
     */
    private SecurityMode         mMode;
    private Devices              mDevices;
    private String               mKey;
    private String               mKeyEncrypted;
    private Features             mFeatures;
    private TranslationMappings  mMessages;
    private Styles               mStyles;
    private UserDetailFields     mUserDetails;
    /**
     * Plaintext PIN, possibly blank until getPin first runs.
     */
    private String               mPin;
    private String               mPinEncrypted;

    public Security() {
        init();
        mFeatures.add(ACCESS_CODE_LENGTH, Integer.toString(DEFAULT_ACCESS_CODE_LENGTH));
        mFeatures.add(ACCESS_CODE_ALGORITHM, DEFAULT_ACCESS_CODE_ALGORITHM);
        mFeatures.setBooleanValue(FEATURE_REQUIRE_INTERNET, false);
        // An empty calculator code keeps hasCalculatorCode false until a real code is set.
        mFeatures.add(FEATURE_CALCULATOR_CODE, "");
        // With the mode still ANY_DEVICE from init, isStyleIncluded is false for every table row,
        // so this call adds no default styles yet.
        addRemoveDefaultStyles();
    }

    /**
     * init must run first so the collection objects exist for copyFrom to fill; there is no
     * addRemoveDefaultStyles call, so styles come only from the source.
     */
    public Security(Security security) {
        init();
        copyFrom(security);
    }

    /**
     * Does nothing for a null source. The mode and strings are assigned directly, while devices,
     * features, messages, styles and user details are copied into this instance's own collection
     * objects through their copyFrom methods. The mode is set without setMode, so styles are not
     * resynced.
     */
    public void copyFrom(Security security) {
        if (security != null) {
            mMode = security.getMode();
            mDevices.copyFrom(security.getDevices());
            mFeatures.copyFrom(security.getFeatures());
            mMessages.copyFrom(security.getMessages());
            mStyles.copyFrom(security.getStyles());
            mUserDetails.copyFrom(security.getUserDetails());
            // Reading through getPin gives the source a random PIN if it had none, so both
            // instances end up with the same value.
            mPin = security.getPin();
            mPinEncrypted = security.getPinEncrypted();
            mKey = security.getKey();
            mKeyEncrypted = security.getKeyEncrypted();
        }
    }

    /**
     * Creates empty collections and sets the default mode; both constructors call it before
     * touching any collection.
     */
    private void init() {
        mMode = SecurityMode.ANY_DEVICE;
        mDevices = new Devices();
        mFeatures = new Features();
        mMessages = new TranslationMappings();
        mStyles = new Styles();
        mUserDetails = new UserDetailFields();
    }

    public Devices getDevices() {
        return mDevices;
    }

    /**
     * Lazily generates and stores a PIN, so repeated calls return the same value until setPin
     * changes it.
     */
    public String getPin() {
        if (!hasPin()) {
            mPin = getRandomPin();
        }
        return mPin;
    }

    public boolean hasPin() {
        return StringUtils.isNotBlank(mPin);
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public String getPinEncrypted() { return mPinEncrypted; }

    public void setPinEncrypted(String pinEncrypted) { mPinEncrypted = pinEncrypted; }

    /**
     * Returns a fresh value on each call without storing it; only getPin keeps one.
     */
    public String getRandomPin() {
        // four-digit PIN in the range 1000..9999
        int randomPIN = new SecureRandom().nextInt(9000) + 1000;

        // nextInt(9000) yields 0 to 8999, so adding 1000 gives 1000 to 9999 and the text always
        // has four digits with no leading zero.
        return String.valueOf(randomPIN);
    }

    public SecurityMode getMode() {
        return mMode;
    }

    /**
     * Resyncs default styles for the new mode, e.g. switching from CODE_REQUIRED to REGISTER
     * removes rows tagged "C-" such as span.device-id and adds "-R" rows such as #skip-button.
     */
    public void setMode(SecurityMode mode) {
        mMode = mode;
        addRemoveDefaultStyles();
    }

    /**
     * True only for RESTRICTED_DEVICES and CODE_REQUIRED; every other mode falls to the default
     * branch. A null mode makes the switch throw NullPointerException.
     */
    public boolean needsToReadImeiNumber() {
        boolean result;

        switch (mMode) {
            case RESTRICTED_DEVICES:
            case CODE_REQUIRED:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKeyEncrypted() { return mKeyEncrypted; }

    public void setKeyEncrypted(String keyEncrypted) { mKeyEncrypted = keyEncrypted; }

    public boolean hasKey() {
        return StringUtils.isNotBlank(mKey);
    }

    /**
     * The value lives in the Features store as a decimal string, 8 by default from the no-argument
     * constructor.
     */
    public int getAccessCodeLength() {
        return mFeatures.getIntegerValue(ACCESS_CODE_LENGTH);
    }

    /**
     * Stored as text, so 6 becomes "6", which getAccessCodeLength reads back as an integer.
     */
    public void setAccessCodeLength(int len) {
        mFeatures.addOrModify(ACCESS_CODE_LENGTH, Integer.toString(len));
    }

    public String getCalculatorCode() {
        return getFeatures().getValue(FEATURE_CALCULATOR_CODE);
    }

    /**
     * False for the empty default the no-argument constructor stores, so a code must be set before
     * this reports one.
     */
    public boolean hasCalculatorCode() {
        return StringUtils.isNotBlank(getCalculatorCode());
    }

    public void setCalculatorCode(String code) {
        getFeatures().addOrModify(FEATURE_CALCULATOR_CODE, code);
    }

    /**
     * The directions (U, D, L, R) to play in a start-screen game (falling blocks or snake) to
     * open the app, e.g. "UDDLRLUR".
     */
    public String getGameAccessSequence() {
        return getFeatures().getValue(FEATURE_GAME_ACCESS_SEQUENCE);
    }

    public void setGameAccessSequence(String sequence) {
        getFeatures().addOrModify(FEATURE_GAME_ACCESS_SEQUENCE, sequence);
    }

    /**
     * A valid sequence is 4 to 20 of the letters U, D, L and R.
     */
    public boolean hasValidGameAccessSequence() {
        String sequence = getGameAccessSequence();
        // matches needs the whole string to fit, so "UDLR" passes while "UDL" (too short), "udlr"
        // (lower case) and a 21-letter sequence fail; a missing sequence gives false.
        return sequence != null && sequence.matches("[UDLR]{4,20}");
    }

    /**
     * Whether the start screen is shown again when the app returns from the background.
     */
    public boolean isRelockOnBackgroundEnabled() {
        return getFeatures().getBooleanValue(FEATURE_RELOCK_ON_BACKGROUND);
    }

    public void setRelockOnBackgroundEnabled(boolean enabled) {
        getFeatures().setBooleanValue(FEATURE_RELOCK_ON_BACKGROUND, enabled);
    }

    /**
     * Returns the live store, so changes made through it change this configuration.
     */
    public Features getFeatures() {
        return mFeatures;
    }

    public TranslationMappings getMessages() {
        return mMessages;
    }

    public Styles getStyles() {
        return mStyles;
    }

    public UserDetailFields getUserDetails() {
        return mUserDetails;
    }

    public boolean hasUserDetails() {
        // Treats an empty user detail list the same as none.
        return mUserDetails != null && !mUserDetails.isEmpty();
    }

    // ----------------------------------
    // Security Styles
    // ----------------------------------

    private static final String[][] SECURITY_STYLES = {

            // Code Access Controlled Pages
            {"C-",   "body.user-access",     "Body for User Access",                    "font-family: sans-serif; margin-left: 5%; margin-right: 5%;"},
            {"CR",  "body.user-add",        "Body for Add User",                       "font-family: sans-serif; margin-left: 5%; margin-right: 5%;"},
            {"-R",  "body.user-registered", "Body for User Registered",                "font-family: sans-serif; margin-left: 5%; margin-right: 5%;"},
            {"C-",   "body.user-list",       "Body for Users List",                     "font-family: sans-serif;"},
            {"CR",  "div.image-block",      "Image block",                             "text-align: center;"},
            {"CR",  "img.top-image",        "Top image",                               "margin-left: auto; margin-right: auto; margin-bottom: 10px; width: 50%;"},
            {"CR", "div.title",            "Title",                                   "padding-top: 0.4em; padding-bottom: 0.9em; font-size: 120%; font-weight: bold; text-align: center;"},
            {"CR",  "div.message-top",      "Message (top)",                           "padding-top: 0.0em; padding-bottom: 0.0em;"},
            {"CR",  "div.message-bottom",   "Message (bottom)",                        "padding-top: 0.9em; padding-bottom: 0.2em;"},
            {"CR",  "div.text-line",        "Line with text",                          "padding-top: 0.4em;"},
            {"CR",  "div.blank-line",       "Blank line",                              "padding-top: 0;"},
            {"C-", "span.device-id",       "Device ID",                               "font-size: 120%; font-weight: bold;"},
            {"C-", "span.access-code",     "Access Code",                             "font-size: 130%; font-weight: bold;"},
            {"CR",  "div.input-form",       "Input Form",                              "padding-top: 0; padding-bottom: 20em;"},
            {"CR",  "div.user-detail-title","User Detail Title",                       "font-weight: bold; padding-top: 1em; padding-bottom: 0.2em;"},
            {"CR",  "div.user-detail-description","User Detail Description",           "padding-top: 0em; padding-bottom: 0.3em; font-size: 90%;"},
            {"CR",  "input.user-detail-input","User Detail Input",                     "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;"},
            {"CR",  "input.user-detail-input:focus","User Detail Input Focus",         "outline: none; border-bottom: 2px solid #404040; background-color: white;"},
            {"CR",  "select.user-detail-list","User Detail List",                          "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;"},
            {"CR",  "select.user-detail-list:focus","User Detail List Focus",              "outline: none; border-bottom: 2px solid #404040; background-color: white;"},
            {"CR",  "span.input-field",     "Input Field Span",                        "display: block; overflow: hidden;"},
            {"C-", "#input-device-id",     "Device ID Input",                         "width: 90%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;"},
            {"C-", "#input-device-id:focus","Device ID Input Focus",                   "outline: none; border-bottom: 2px solid #404040; background-color: white;"},
            {"C-", "#input-access-code",   "Access Code Input",                       "width: 90%; margin-top: 0.3em; font-size: 140%; padding-left: 0.5em; padding-right: 0.5em; border:none; border-bottom: 2px solid #D0D0D0;"},
            {"C-", "#input-access-code:focus", "Access Code Input Focus",              "outline: none; border-bottom: 2px solid #404040; background-color: white;"},
            {"-R",  "div.button-block-center", "Button block (center)",                "margin-top: 1em; text-align: center;"},
            {"CR",  "#submit-button",       "Submit button",                           "margin-top: 1.2em; margin-left: 0.3em; color: #fff; background-color: PrimaryColor; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
            {"CR",  "#submit-button:focus", "Submit button (focused)",                 "outline: 0;"},
            {"-R",  "#skip-button",         "Skip button",                             "margin-top: 1.2em; margin-left: 0.3em; color: #000; background-color: #eee; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
            {"-R",  "#skip-button:focus",   "Skip button (focused)",                   "outline: 0;"},
            {"-R",  "#start-button",        "Start button",                            "margin-top: 2em; color: #fff; background-color: PrimaryColor; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
            {"CR",  ".button1",             "Button (one on line)",                    "width: 90%;"},
            {"-R",  ".button2",             "Button (two on line)",                    "width: 45%;"},

            // Users List Pages
            {"C-",   "div.user-block",       "Users List Block",                       "background-color: AnnotationItemBackgroundColor; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border-bottom: 1px hidden #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 8px; padding-right: 8px"},
            {"C-",   "div.user-date",        "Users List Date",                        "width: 100%; text-align: right; font-weight:normal; font-size: 90%; color: gray; margin-top: 0.5em; padding-right: 12px;"},
            {"C-",   "div.app-version",      "App Version",                            "text-align: center; font-weight:normal; font-size: 90%; color: gray; margin-top: 2em;"},
};

    /**
     * Walks SECURITY_STYLES, whose rows hold a mode tag, a selector, a description and CSS
     * declarations. A row whose tag matches the current mode is added as a default style only when
     * no style of that name exists, so edited declarations are kept. A non-matching row removes
     * any style of that name, including one not flagged as default. A row with a blank selector
     * adds a section heading instead. E.g. in REGISTER mode the "-R" row #skip-button is added and
     * the "C-" row span.device-id is removed.
     */
    public void addRemoveDefaultStyles() {

        for (String[] styles : SECURITY_STYLES) {
            String modes = styles[0];
            String styleName = styles[1];
            String description = styles[2];
            String declarations = styles[3];
            if (StringUtils.isNotBlank(styleName)) {

                Style style = getStyles().getStyle(styleName);
                if (isStyleIncluded(modes)) {
                    // add if it does not exist
                    if (style == null) {
                        // New rows start with the table's declarations and an empty fourth value,
                        // and are flagged as default.
                        style = getStyles().addStyle(styleName, description, declarations, "");
                        style.setIsDefault(true);
                    }
                } else {
                    // remove if it exists
                    if (style != null) {
                        getStyles().removeStyle(style);
                    }
                }
            } else {
                getStyles().addStyleSectionHeading(description);
            }
        }
    }

    /**
     * C in the tag selects CODE_REQUIRED and R selects REGISTER, so "CR" is included in both and
     * "-R" only in REGISTER. ANY_DEVICE, RESTRICTED_DEVICES and CALCULATOR have no case and get
     * false, so every table style is removed in those modes.
     */
    private boolean isStyleIncluded(final String modes) {
        boolean result = false;
        switch (getMode()) {
            case CODE_REQUIRED:
                result = modes.contains("C");
                break;
            case REGISTER:
                result = modes.contains("R");
                break;
        }
        return result;
    }

    /**
     * Modes without a case, ANY_DEVICE and CALCULATOR, need no messages and return true.
     * RESTRICTED_DEVICES needs two keys, CODE_REQUIRED nine and REGISTER five; the && chain stops
     * at the first key without translations.
     */
    public boolean hasRequiredMessages() {
        boolean result = true;

        switch (getMode()) {
            case RESTRICTED_DEVICES:
                result =  mMessages.hasTranslations(MESSAGE_ACCESS_EXPLAIN_PERMISSION) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_PERMISSION_DENIED);
                break;
            case CODE_REQUIRED:
                result =  mMessages.hasTranslations(MESSAGE_ACCESS_INPUT_TITLE) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_INPUT_MESSAGE) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_SHOW_CODE_TITLE) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_SHOW_CODE_MESSAGE) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_ADD_USER_TITLE) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_ADD_USER_MESSAGE_TOP) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_ADD_USER_MESSAGE_BOTTOM) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_EXPLAIN_PERMISSION) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_CODE_INCORRECT);
                break;
            case REGISTER:
                result =  mMessages.hasTranslations(MESSAGE_ACCESS_ADD_USER_TITLE) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_ADD_USER_MESSAGE_TOP) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_ADD_USER_MESSAGE_BOTTOM) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_REGISTRATION_COMPLETED_MESSAGE) &&
                          mMessages.hasTranslations(MESSAGE_ACCESS_REGISTRATION_COMPLETED_TITLE);
                break;
        }

        return result;
    }

    /**
     * A missing entry falls back to the every-time token. A stored token that fromString does not
     * recognise, such as "weekly", yields null and is also turned into EVERY_TIME, so the result
     * is never null.
     */
    public SkipAction getRegistrationSkipAction() {

        String skipAction = getFeatures().getValueOrDefault(
                Security.FEATURE_REGISTER_SKIP_ACTION,
                SkipAction.EVERY_TIME.getText());

        SkipAction action = SkipAction.fromString(skipAction);

        return action != null ? action : SkipAction.EVERY_TIME;
    }

    /**
     * Same fallback as the skip action: a missing or unrecognised value, such as "external", gives
     * APP_SPECIFIC, so callers never see null.
     */
    public SecurityDatabasePath getUsersDatabasePath() {

        String path = getFeatures().getValueOrDefault(
                Security.FEATURE_USERS_DATABASE_PATH,
                SecurityDatabasePath.APP_SPECIFIC.getText());

        SecurityDatabasePath dbPath = SecurityDatabasePath.fromString(path);

        return dbPath != null ? dbPath : SecurityDatabasePath.APP_SPECIFIC;
    }
}
