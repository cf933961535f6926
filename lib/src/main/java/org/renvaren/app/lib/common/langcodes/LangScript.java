package org.renvaren.app.lib.common.langcodes;

import org.renvaren.app.lib.common.config.Translations;

/**
 * An ISO 15924 script: its four-letter code, its number and its names by language.
 */
public class LangScript {
    private final String mCode;
    /**
     * 0 until setNumber is called.
     */
    private int mNumber;
    /**
     * One set of names per script, kept for the life of the object.
     */
    private final Translations mTranslations = new Translations();

    public LangScript(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public Translations getTranslations() {
        return mTranslations;
    }
}
