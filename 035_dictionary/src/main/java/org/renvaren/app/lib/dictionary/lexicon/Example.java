package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * The example class contains the example sentence and translation.
 *
 */
public class Example extends Field {
    /**
     * Gets the example text.
     *
     * @return The example text in any number of writing systems.
     */
    public MultiText getText() {
        // The same MultiText instance is always returned, so changes made through it affect this
        // example directly.
        return mText;
    }

    /**
     * Sets the example text.
     *
     * @param ws    The writing system for the text.
     * @param value The text to set.
     */
    public void setText(WritingSystem ws, String value) {
        // Text is added into the existing MultiText for the given writing system. The text object
        // itself is final and never replaced.
        mText.add(ws, value);
    }

    private final MultiText mText;

    /**
     * Gets the reference to where this example occurs.
     *
     * @return The reference.
     */
    public String getReference() {
        return mReference;
    }

    /**
     * Sets the reference to where this example occurs.
     *
     * @param value The reference to set.
     */
    public void setReference(String value) {
        mReference = value;
    }

    private String mReference;

    /**
     * Gets the translations.
     *
     * @return The example translations in any number of writing systems.
     */
    public MultiText getTranslations() {
        return mTranslations;
    }

    /**
     * Sets the example translation.
     *
     * @param ws    The writing system for the translation.
     * @param value The translation to set.
     */
    public void setTranslation(WritingSystem ws, String value) {
        mTranslations.add(ws, value);
    }

    private final MultiText mTranslations;

    /**
     * Gets a value indicating whether this example has a one or more translations.
     *
     * @return Returns true if at least one non-blank translation exists; otherwise false.
     */
    public boolean hasTranslations() {
        // Delegates to MultiText.hasText, so entries added with blank values may not count.
        return mTranslations.hasText();
    }

    /**
     * Creates a new instance of Example.
     */
    public Example() {
        // Text and translations always exist from construction. Media is left null and created
        // only on first access.
        mText = new MultiText();
        mTranslations = new MultiText();
        mMedia = null;
    }

    /**
     * The media items contained in the example.
     *
     * @return An object containing the media items in the example.
     */
    public MediaItems getMedia() {
        // Calling this getter creates an empty collection, which hasMedia still reports as having
        // no media.
        if (mMedia == null) {
            mMedia = new MediaItems();
        }
        return mMedia;
    }

    /**
     * Gets a value indicating whether this example has one or more media items.
     *
     * @return Returns true if at least one media item exists; otherwise false.
     */
    public boolean hasMedia() {
        return (mMedia != null && !mMedia.isEmpty());
    }

    private MediaItems mMedia;
}
