/*
 * Holds the settings for drawing text over a background image: where the text goes, how it is
 * styled, how the reference line looks, and which image is used and how it is adjusted. The
 * constructor fills in the defaults. Position, text size and line spacing each carry a
 * MeasurementUnit. The *InPixels methods and the percent helpers turn percent values into pixels
 * using the image width or height stored on the same object, so those dimensions must be set
 * before the conversions return anything but 0. Colors are held as HTML hex strings, and the int
 * setters convert to that form. copyFrom moves the style onto another instance without touching
 * that instance's image.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class TextOnImageSettings {
// text placement
    private float mX; // 8% by default
    private float mY; // 8% by default
    private MeasurementUnit mYUnit;
    private VerticalAlignment mVerticalAlignment;
    private float mTextWidth;
    private TextAlignment mTextAlignment; // text justification
    private MeasurementUnit mLineSpacingUnit;
    private int mLineSpacing;
    /**
     * Only a positive value counts as a line limit, as hasMaxLines shows. Zero, the default, and
     * negative values both mean no limit is set.
     */
    private int mMaxLines = 0;
// text formatting
    private String mTextColor;
    /**
     * setTextOpacity stores whatever it is given. The MIN_OPACITY..MAX_OPACITY range below is not
     * applied here.
     */
    private int mTextOpacity;
    private String mTextFontFamily;
    private float mTextSize;
    private MeasurementUnit mTextSizeUnit;
    /**
     * Defaults to false and is not carried over by copyFrom.
     */
    private boolean mReduceTextSizeToFit = false;
    private float mLetterSpacing;
    private boolean mBold;
    private boolean mItalic;
    private ShadowEffect mShadowEffect;
    /**
     * Defaults to 0.15, which sits under MAX_SHADOW_SIZE (0.2). setShadowSize does not clamp the
     * value.
     */
    private float mShadowSize;
// reference
    private boolean mReferenceDisplayed;
    private boolean mReferenceBold;
    private boolean mReferenceItalic;
    /**
     * Bounded in spirit by MIN_REFERENCE_TEXT_SIZE..MAX_REFERENCE_TEXT_SIZE (40..100), but
     * setReferenceTextSize stores any value. The default of 75 means three quarters of the main
     * size.
     */
    private int mReferenceTextSize; // percent of main text size
// background image
    private int mImageWidth; // pixels
    private int mImageHeight; // pixels
    /**
     * Left null by the constructor. setImageFilename always sets it together with
     * mImageFileLocation.
     */
    private String mImageFilename;
    /**
     * null means there is no background color; hasBackgroundColor returns false for it.
     */
    private String mBackgroundColor;
    private FileLocation mImageFileLocation;
// image adjustments
    public final static int DEFAULT_BRIGHTNESS = 0; // -100 to 100
    public final static int DEFAULT_CONTRAST = 0; // -80 to 80
    public final static int DEFAULT_SATURATION = 0; // -100 to 100
    public final static int DEFAULT_BLUR = 0; // 0 to 10

    private int mImageBrightness; // -100 to +100
    private int mImageContrast; // -80 to +80
    private int mImageSaturation; // -100 to +100
    private int mImageBlur; // 0 to 10
// constants
    public final static int MIN_OPACITY = 50;
    public final static int MAX_OPACITY = 100;
    public final static int MIN_BRIGHTNESS = -100;
    public final static int MAX_BRIGHTNESS = 100;
    public final static int MIN_CONTRAST = -80;
    public final static int MAX_CONTRAST = 80;
    public final static int MIN_SATURATION = -100;
    public final static int MAX_SATURATION = 100;
    public final static int MIN_BLUR = 0;
    public final static int MAX_BLUR = 10;

    /**
     * Text width is a percent. setTextWidth stores any value and does not enforce these limits.
     */
    public final static int MIN_TEXT_WIDTH = 20;
    public final static int MAX_TEXT_WIDTH = 100;
    public final static float MAX_LETTER_SPACING = 0.2f;
    public final static float MAX_SHADOW_SIZE = 0.2f;
    public final static int MIN_REFERENCE_TEXT_SIZE = 40;
    public final static int MAX_REFERENCE_TEXT_SIZE = 100;

    /**
     * mImageWidth and mImageHeight keep their Java default of 0, and the filename and font family
     * stay null. Until the dimensions are set, every percent-to-pixel conversion yields 0, for
     * example getYInPixels() with the default 8%.
     */
    public TextOnImageSettings() {
        mX = 8;
        mY = 8;
        mYUnit = MeasurementUnit.PERCENT;
        mVerticalAlignment = VerticalAlignment.NONE;
        mTextWidth = 84;
        mLineSpacing = 0;
        mLineSpacingUnit = MeasurementUnit.PERCENT;
        mTextAlignment = TextAlignment.CENTER;
        mBold = false;
        mItalic = false;
        mTextColor = "#FFFFFF";
        mTextOpacity = 100;
        mTextSize = 7;
        mTextSizeUnit = MeasurementUnit.PERCENT;
        mLetterSpacing = 0;
        mShadowEffect = ShadowEffect.GLOW;
        mShadowSize = 0.15f;
        mReferenceDisplayed = true;
        mReferenceTextSize = 75;
        mReferenceBold = false;
        mReferenceItalic = false;
        mImageBrightness = DEFAULT_BRIGHTNESS;
        mImageContrast = DEFAULT_CONTRAST;
        mImageSaturation = DEFAULT_SATURATION;
        mImageBlur = DEFAULT_BLUR;
        mImageFileLocation = FileLocation.ASSETS;
        mBackgroundColor = null;
    }

    /**
     * Besides the image filename and dimensions, the font family, max lines and reduce-to-fit flag
     * also keep this object's values. Passing null throws a NullPointerException on the first
     * getter call.
     */
    public void copyFrom(TextOnImageSettings settings) {
        // image filename and dimensions are not copied
        mX = settings.getX();
        mY = settings.getY();
        mYUnit = settings.getYUnit();
        mVerticalAlignment = settings.getVerticalAlignment();
        mTextWidth = settings.getTextWidth();
        mLineSpacing = settings.getLineSpacing();
        mLineSpacingUnit = settings.getLineSpacingUnit();
        mTextAlignment = settings.getTextAlignment();

        mBold = settings.isBold();
        mItalic = settings.isItalic();
        mTextColor = settings.getTextColor();
        mTextOpacity = settings.getTextOpacity();
        mTextSize = settings.getTextSize();
        mTextSizeUnit = settings.getTextSizeUnit();
        mLetterSpacing = settings.getLetterSpacing();
        mShadowEffect = settings.getShadowEffect();
        mShadowSize = settings.getShadowSize();
        mReferenceDisplayed = settings.isReferenceDisplayed();
        mReferenceTextSize = settings.getReferenceTextSize();
        mReferenceBold = settings.isReferenceBold();
        mReferenceItalic = settings.isReferenceItalic();
        mImageBrightness = settings.getImageBrightness();
        mImageContrast = settings.getImageContrast();
        mImageSaturation = settings.getImageSaturation();
        mImageBlur = settings.getImageBlur();
        mImageFileLocation = settings.getImageFileLocation();
        mBackgroundColor = settings.getBackgroundColor();
    }

    public String getTextColor() {
        return mTextColor;
    }
    public void setTextColor(String color) {
        mTextColor = color;
    }
    /**
     * The mask drops the alpha byte, so 0x80FF0000 becomes "#FF0000" and the opacity part of the
     * color is lost.
     */
    public void setTextColor(int color) {
        mTextColor = getColorHtmlFromInt(color);
    }

    public String getTextFontFamily() {
        return mTextFontFamily;
    }
    public void setTextFontFamily(String family) {
        mTextFontFamily = family;
    }

    public boolean isBold() {
        return mBold;
    }
    public void setBold(boolean bold) {
        mBold = bold;
    }

    public boolean isItalic() {
        return mItalic;
    }
    public void setItalic(boolean italic) {
        mItalic = italic;
    }
    public float getX() {
        return mX;
    }
    public void setX(float x) {
        mX = x;
    }
    public float getY() {
        return mY;
    }
    /**
     * The unit and the value are set in one call so that mY is never read with a unit it was not
     * written for.
     */
    public void setY(MeasurementUnit unit, float y) {
        mYUnit = unit;
        mY = y;
    }
    public MeasurementUnit getYUnit() {
        return mYUnit;
    }
    /**
     * In PIXELS mode the float is truncated, so 12.9 becomes 12. In PERCENT mode the value is
     * scaled by the image height, so 8% of 1000 px gives 80. Any other unit leaves the result at
     * 0, and a null unit makes the switch throw.
     */
    public int getYInPixels() {
        int result = 0;
        switch (getYUnit()) {
            case PIXELS:
                result = (int) mY;
                break;
            case PERCENT:
                result = yPercentToPixels(mY);
                break;
        }
        return result;
    }
    public VerticalAlignment getVerticalAlignment() {
        return mVerticalAlignment;
    }
    public void setVerticalAlignment(VerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }
    public float getTextWidth() {
        return mTextWidth; // percent
    }
    public void setTextWidth(float value) {
        mTextWidth = value;
    }

    public float getTextSize() {
        return mTextSize;
    }
    public MeasurementUnit getTextSizeUnit() {
        return mTextSizeUnit;
    }
    public void setTextSize(MeasurementUnit unit, float value) {
        mTextSizeUnit = unit;
        mTextSize = value;
    }
    /**
     * Percent text sizes are scaled by the image height, not the width. For example, 7% of 1080 px
     * is 75.6, truncated to 75.
     */
    public int getTextSizeInPixels() {
        int result = 0;
        switch (getTextSizeUnit()) {
            case PIXELS:
                result = (int) mTextSize;
                break;
            case PERCENT:
                result = yPercentToPixels(mTextSize);
                break;
        }
        return result;
    }
    public TextAlignment getTextAlignment() {
        return mTextAlignment;
    }
    public void setTextAlignment(TextAlignment align) {
        mTextAlignment = align;
    }
    public int getTextOpacity() {
        return mTextOpacity; // 0 to 100
    }
    public void setTextOpacity(int value) {
        mTextOpacity = value;
    }
    public float getLetterSpacing() {
        return mLetterSpacing;
    }
    public void setLetterSpacing(float value) {
        mLetterSpacing = value;
    }
    public int getImageWidth() {
        return mImageWidth;
    }
    public void setImageWidth(int pixels) {
        mImageWidth = pixels;
    }
    public int getImageHeight() {
        return mImageHeight;
    }
    public void setImageHeight(int pixels) {
        mImageHeight = pixels;
    }
    public String getImageFilename() {
        return mImageFilename;
    }
    /**
     * True only when a non-blank filename has been set. The constructor leaves it null, so this
     * starts out false.
     */
    public boolean hasImageFilename() {
        return StringUtils.isNotBlank(mImageFilename);
    }
    public void setImageFilename(FileLocation location, String imageFilename) {
        mImageFileLocation = location;
        mImageFilename = imageFilename;
    }
    public String getBackgroundColor() {
        return mBackgroundColor; // expected to be in RGB HTML format (e.g. #FF0000 for red)
    }
    public boolean hasBackgroundColor() {
        return StringUtils.isNotBlank(mBackgroundColor);
    }
    public void setBackgroundColor(String color) {
        mBackgroundColor = color;
    }
    public void setBackgroundColor(int color) {
        mBackgroundColor = getColorHtmlFromInt(color);
    }
    public int getImageBlur() {
        return mImageBlur;
    }
    public void setImageBlur(int value) {
        mImageBlur = value;
    }
    public int getImageBrightness() {
        return mImageBrightness;
    }
    public void setImageBrightness(int value) {
        mImageBrightness = value;
    }
    public int getImageContrast() {
        return mImageContrast;
    }
    public void setImageContrast(int value) {
        mImageContrast = value;
    }
    public int getImageSaturation() {
        return mImageSaturation;
    }
    public void setImageSaturation(int value) {
        mImageSaturation = value;
    }
    /**
     * True as soon as any one of brightness, contrast, saturation or blur differs from its
     * default. Callers can use it to skip image processing when every value is at its default.
     */
    public boolean isBackgroundImageAdjusted() {

        return (mImageBrightness != DEFAULT_BRIGHTNESS ||
                mImageContrast != DEFAULT_CONTRAST ||
                mImageSaturation != DEFAULT_SATURATION ||
                mImageBlur != DEFAULT_BLUR);
    }

    public int getLineSpacing() {
        return mLineSpacing;
    }
    public void setLineSpacing(MeasurementUnit unit, int lineSpacing) {
        mLineSpacingUnit = unit;
        mLineSpacing = lineSpacing;
    }
    public MeasurementUnit getLineSpacingUnit() {
        return mLineSpacingUnit;
    }
    /**
     * In PERCENT mode the spacing is a percent of the caller's line height, not of the image. The
     * math is integer: with lineHeight 50 and spacing 15, 50 * 15 = 750, and 750 / 100 = 7.
     * Multiplying before dividing keeps 15% from rounding down to 0.
     */
    public int getLineSpacingInPixels(int lineHeight) {
        int result = 0;
        switch (getLineSpacingUnit()) {
            case PIXELS:
                result = getLineSpacing();
                break;
            case PERCENT:
                result = lineHeight * getLineSpacing() / 100;
                break;
        }
        return result;
    }
    public ShadowEffect getShadowEffect() {
        return mShadowEffect;
    }
    public void setShadowEffect(ShadowEffect effect) {
        mShadowEffect = effect;
    }
    public float getShadowSize() {
        return mShadowSize;
    }
    public void setShadowSize(float value) {
        mShadowSize = value;
    }
    public boolean isReferenceDisplayed() {
        return mReferenceDisplayed;
    }
    public void setReferenceDisplayed(boolean value) {
        mReferenceDisplayed = value;
    }
    public int getReferenceTextSize() {
        return mReferenceTextSize; // percent of main text size
    }
    public void setReferenceTextSize(int percent) {
        mReferenceTextSize = percent;
    }
    public boolean isReferenceBold() {
        return mReferenceBold;
    }
    public void setReferenceBold(boolean bold) {
        mReferenceBold = bold;
    }
    public boolean isReferenceItalic() {
        return mReferenceItalic;
    }
    public void setReferenceItalic(boolean italic) {
        mReferenceItalic = italic;
    }

    public FileLocation getImageFileLocation() {
        return mImageFileLocation;
    }
    public void setImageFileLocation(FileLocation location) {
        mImageFileLocation = location;
    }
    public int getMaxLines() {
        return mMaxLines;
    }
    /**
     * Mirrors the rule on mMaxLines: any value of 0 or less reports no limit.
     */
    public boolean hasMaxLines() {
        return mMaxLines > 0;
    }
    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
    }

    // converts a percentage of the image size to pixels
    public int xPercentToPixels(float percent) {
        // The result is truncated toward zero, so 8% of a 1920 px width is 153.6, which becomes
        // 153.
        return (int)((percent * mImageWidth) / 100.0f);
    }

    public int yPercentToPixels(float percent) {
        // Same conversion against the height: 8% of 1080 px is 86.4, which becomes 86.
        return (int)((percent * mImageHeight) / 100.0f);
    }

    public float yPixelsToPercent(int pixels) {
        // The reverse of yPercentToPixels, done in double, so 86 px of 1080 gives about 7.96
        // rather than exactly 8. With a height of 0 the division gives Infinity, or NaN when
        // pixels is also 0.
        return (float)((pixels * 100.0) / mImageHeight);
    }

    private String getColorHtmlFromInt(int color) {
        // Keeps only the low 24 bits and prints six upper-case hex digits with zero padding. For
        // example, 255 gives "#0000FF" and 0xFFFFFFFF gives "#FFFFFF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public boolean isReduceTextSizeToFit() {
        return mReduceTextSizeToFit;
    }

    public void setReduceTextSizeToFit(boolean value) {
        mReduceTextSizeToFit = value;
    }
}
