package org.renvaren.app.lib.dictionary.lexicon;

/**
 * A field whose kind is given by a type string rather than by a subclass. The text object is
 * final, so only its contents and the type can change.
 */
public class CustomField extends Field {
    private String mType;
    private final MultiText mText;

    /**
     * Creates a new instance of CustomField.
     */
    public CustomField(String relType) {
        mType = relType;
        mText = new MultiText();
    }

    /**
     * Gets the property specifying the type of the custom field.
     *
     * @return The type string.
     */
    public String getType() {
        return mType;
    }

    /**
     * Sets the property specifying the type of the custom field.
     *
     * @param type The type string to set.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * The field text.
     *
     * @return The text and writing system.
     */
    public MultiText getText() {
        return mText;
    }
}
