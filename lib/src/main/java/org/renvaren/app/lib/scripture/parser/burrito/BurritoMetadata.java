package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a parsed Scripture Burrito Metadata JSON file.
 * This is the main container class that holds all metadata sections.
 */
public class BurritoMetadata {
    
    /**
     * Starts empty rather than null, so callers can compare it without a null check when the JSON
     * has no "format" key.
     */
    private String mFormat = "";
    /**
     * Every section object exists from construction and is filled in place by the parser, so
     * getters never return null even for empty input.
     */
    private final BurritoMeta mMeta = new BurritoMeta();
    private final BurritoIdentification mIdentification = new BurritoIdentification();
    private final List<BurritoLanguage> mLanguages = new ArrayList<>();
    private final BurritoFlavorType mFlavorType = new BurritoFlavorType();
    private final BurritoBookNames mBookNames = new BurritoBookNames();
    private final BurritoIngredients mIngredients = new BurritoIngredients();
    private final BurritoCopyright mCopyright = new BurritoCopyright();

    /**
     * Gets the format type.
     * @return the format (e.g., "scripture burrito")
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * Sets the format type.
     * @param format the format type
     */
    public void setFormat(final String format) {
        mFormat = format;
    }

    /**
     * Checks if this is a scripture burrito.
     * @return true if format is "scripture burrito"
     */
    public boolean isScriptureBurrito() {
        // The comparison ignores case, so "Scripture Burrito" also counts; a null format gives
        // false instead of throwing.
        return "scripture burrito".equalsIgnoreCase(mFormat);
    }

    /**
     * Gets the meta section.
     * @return the meta section
     */
    public BurritoMeta getMeta() {
        return mMeta;
    }

    /**
     * Gets the identification section.
     * @return the identification section
     */
    public BurritoIdentification getIdentification() {
        return mIdentification;
    }

    /**
     * Gets the language list.
     * @return list of languages
     */
    public List<BurritoLanguage> getLanguages() {
        // Returns the live list, so changes made by callers alter this metadata.
        return mLanguages;
    }

    /**
     * Adds a language to the list.
     * @param language the language to add
     */
    public void addLanguage(final BurritoLanguage language) {
        mLanguages.add(language);
    }

    /**
     * Gets the first language.
     * @return the first language or null
     */
    public BurritoLanguage getFirstLanguage() {
        // Returns null when the JSON had no usable language objects, so callers must check before
        // use.
        return mLanguages.isEmpty() ? null : mLanguages.get(0);
    }

    /**
     * Gets the flavor type section.
     * @return the flavor type
     */
    public BurritoFlavorType getFlavorType() {
        return mFlavorType;
    }

    /**
     * Gets the book names section.
     * @return the book names
     */
    public BurritoBookNames getBookNames() {
        return mBookNames;
    }

    /**
     * Gets the ingredients section.
     * @return the ingredients
     */
    public BurritoIngredients getIngredients() {
        return mIngredients;
    }

    /**
     * Gets the copyright section.
     * @return the copyright
     */
    public BurritoCopyright getCopyright() {
        return mCopyright;
    }
}
