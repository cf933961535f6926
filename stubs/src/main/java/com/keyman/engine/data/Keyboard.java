// Stand-in for com.keyman.engine.data.Keyboard (Keyman Engine for Android, SIL; not served by Maven
// Central): one installed keyboard with its language.
package com.keyman.engine.data;

public class Keyboard {
    private final String mPackageID;
    private final String mKeyboardID;
    private final String mKeyboardName;
    private final String mLanguageID;
    private final String mLanguageName;
    private final String mVersion;
    private final String mHelpLink;
    private final String mKMP;
    private final boolean mIsNewKeyboard;
    private final String mFont;
    private final String mOskFont;
    private String mDisplayName;

    public Keyboard(String packageID, String keyboardID, String keyboardName, String languageID,
                    String languageName, String version, String helpLink, String kmp,
                    boolean isNewKeyboard, String font, String oskFont) {
        mPackageID = packageID;
        mKeyboardID = keyboardID;
        mKeyboardName = keyboardName;
        mLanguageID = languageID != null ? languageID.toLowerCase() : null;
        mLanguageName = languageName;
        mVersion = version;
        mHelpLink = helpLink;
        mKMP = kmp;
        mIsNewKeyboard = isNewKeyboard;
        mFont = font;
        mOskFont = oskFont;
    }

    public String getKeyboardID() {
        return mKeyboardID;
    }

    public String getKeyboardName() {
        return mKeyboardName;
    }

    public String getLanguageID() {
        return mLanguageID;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
}
