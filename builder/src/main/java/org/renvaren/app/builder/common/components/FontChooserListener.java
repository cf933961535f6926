package org.renvaren.app.builder.common.components;

/**
 * Interface for font name validation.
 */
public interface FontChooserListener {
    /**
     * Called when the font name is being validated
     * @param fontName the font name
     * @param isCustom flag that is true if the font is a custom font
     * @return the validation result
     */
    int onValidateFont(String fontName, boolean isCustom);
}
