package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Defined a class to hold the config data for the adaptive icon of the app
 */
public class AdaptiveIcon {

    private final Image mForegroundImage; // holds foreground adaptive image for app
    private double mForegroundInset;
    private final Image mBackgroundImage;
    private String mBackgroundColor;

    /**
     * Both images are created once and are final, so getters never return null and clear resets
     * them in place.
     */
    public AdaptiveIcon() {
        mForegroundImage = new Image();
        mBackgroundImage = new Image();
        clear();
    }

    /**
     * Clears all values
     */
    public void clear() {
        mForegroundImage.clear();
        mBackgroundImage.clear();
        mForegroundInset = 0;
        mBackgroundColor = "";
    }

    /**
     * Gets the foreground image for the adaptive icon of the app
     *
     * @return
     */
    public Image getForegroundImage() {

        return mForegroundImage;
    }

    /**
     * Indicates whether there is an icon foreground image for the app
     *
     * @return
     */
    public boolean hasForegroundImage() {
        return mForegroundImage.hasFilename();
    }

    /**
     * Gets the foreground inset amount for the adaptive icon of the app
     *
     * @return
     */
    public double getForegroundInset() {
        return mForegroundInset;
    }

    /**
     * Indicates whether there is an icon foreground inset amount for the app
     *
     * @return
     */
    public boolean hasForegroundInset() {
        // Zero or negative insets count as unset.
        return mForegroundInset > 0;
    }

    /**
     * Sets the foreground inset amount for the adaptive icon of the app
     *
     * @param value
     */
    public void setForegroundInset(double value) {
        mForegroundInset = value;
    }

    /**
     * Gets the background image for the adaptive icon of the app
     *
     * @return
     */
    public Image getBackgroundImage() {
        return mBackgroundImage;
    }

    /**
     * Indicates whether there is an icon background image for the app
     *
     * @return
     */
    public boolean hasBackgroundImage() {
        return mBackgroundImage.hasFilename();
    }

    /**
     * Gets the background color for the adaptive icon of the app
     *
     * @return
     */
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Indicates whether there is an icon background color for the app
     *
     * @return
     */
    public boolean hasBackgroundColor() {
        // A colour of only whitespace counts as unset.
        return StringUtils.isNotBlank(mBackgroundColor);
    }

    /**
     * Sets the background color for the adaptive icon of the app
     *
     * @param value
     */
    public void setBackgroundColor(String value) {
        mBackgroundColor = value;
    }

   /**
     * Indicates whether there is an adaptive icon for the app
     *
     * @return
     */
    public boolean isDefined() {
        return hasForegroundImage();
    }
}
