/*
 * Holds everything needed to draw text onto an image: position, width and area; font, size, colour
 * and spacing; highlighted words; reference styling; and the background image with its
 * adjustments. Sizes and positions are floats paired with a MeasurementUnit. The pixel getters
 * turn percentages into pixels using mImageWidth and mImageHeight, so those must be set before any
 * pixel value is read, or the results are 0. Colours are stored as "#RRGGBB" strings, and the int
 * overloads convert packed colour ints into that form. copyFrom copies one instance's values into
 * another, with the highlight maps copied into new maps.
 */
package org.renvaren.app.lib.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class TextOnImageSettings {
	/**
	 * Left edge of the text, used as a percentage of image width. For example, setTextArea stores
	 * rect.left 0.1 as 10.
	 */
	private float mX;
	private float mY;
	/**
	 * Decides how mY is read. getYInPixels scales it by image height for PERCENT and uses it as is
	 * for PIXELS.
	 */
	private MeasurementUnit mYUnit;
	private VerticalAlignment mVerticalAlignment;
	/**
	 * Percentage of image width. setTextArea stores rect.width * 100 here.
	 */
	private float mTextWidth;
	/** Height of the text area in percent of the image height; 0 when there is no text area. */
	private float mTextAreaHeight = 0;
	private TextAlignment mTextAlignment;
	private boolean mBold;
	private boolean mItalic;
	private String mTextColor;
	private int mTextOpacity;
	private float mLetterSpacing;

	/**
	 * Not set by the constructor, so it stays null until setTextFontFamily is called.
	 */
	private String mTextFontFamily;
	private float mTextSize;
	private MeasurementUnit mTextSizeUnit;
	private boolean mReduceTextSizeToFit = false;
	private MeasurementUnit mLineSpacingUnit;
	/**
	 * Read through mLineSpacingUnit. With PERCENT it is a share of the line height (see
	 * getLineSpacingInPixels); with PIXELS it is an absolute value.
	 */
	private int mLineSpacing;
	/**
	 * Zero or less means no limit, because hasMaxLines only tests for a value above 0.
	 */
	private int mMaxLines = 0;

	private String mHighlightWordsColor;
	private int mHighlightWordsOpacity;
	/**
	 * Keyed by word index, with a parallel opacity map below. setHighlightedWordColor adds and
	 * removes entries in both maps together. LinkedHashMap keeps the order in which words were
	 * highlighted.
	 */
	private Map<Integer,String> mHighlightedWordColors;
	private Map<Integer,Integer> mHighlightedWordOpacities;

	private ShadowEffect mShadowEffect;
	private float mShadowSize;

	private boolean mReferenceDisplayed;
	private boolean mReferenceBold;
	private boolean mReferenceItalic;
	private int mReferenceTextSize;

	/**
	 * Both stay 0 until set. With height 0, the percent-to-pixel conversions return 0, and
	 * yPixelsToPercent returns Infinity or NaN, since it divides as double.
	 */
	private int mImageWidth;
	private int mImageHeight;
	private String mImageFilename;
	private String mBackgroundColor;
	private FileLocation mImageFileLocation;
	private int mImageBrightness;
	private int mImageContrast;
	private int mImageSaturation;
	private int mImageBlur;

	/**
	 * Zero means the background image is unadjusted. isBackgroundImageAdjusted compares against
	 * these four values.
	 */
	public static final int DEFAULT_BRIGHTNESS = 0;
	public static final int DEFAULT_CONTRAST = 0;
	public static final int DEFAULT_SATURATION = 0;
	public static final int DEFAULT_BLUR = 0;
	/**
	 * Bounds for the matching settings. The setters in this class store whatever value they are
	 * given.
	 */
	public static final int MIN_OPACITY = 50;
	public static final int MAX_OPACITY = 100;
	public static final int MIN_BRIGHTNESS = -100;
	public static final int MAX_BRIGHTNESS = 100;
	public static final int MIN_CONTRAST = -80;
	public static final int MAX_CONTRAST = 80;
	public static final int MIN_SATURATION = -100;
	public static final int MAX_SATURATION = 100;
	public static final int MIN_BLUR = 0;
	public static final int MAX_BLUR = 10;
	public static final int MIN_TEXT_WIDTH = 20;
	public static final int MAX_TEXT_WIDTH = 100;
	public static final float MAX_LETTER_SPACING = 0.2F;
	public static final float MAX_SHADOW_SIZE = 0.2F;
	public static final int MIN_REFERENCE_TEXT_SIZE = 40;
	public static final int MAX_REFERENCE_TEXT_SIZE = 100;

	/**
	 * The defaults put the text 8% in from the left and top, 84% wide, so margins are 8% on each
	 * side (8 + 84 + 8 = 100). Text size is 7% of image height. The image filename and background
	 * colour start null, so hasImageFilename and hasBackgroundColor both return false.
	 */
	public TextOnImageSettings()
	{
		mX = 8.0F;
		mY = 8.0F;
		mYUnit = MeasurementUnit.PERCENT;
		mVerticalAlignment = VerticalAlignment.NONE;
		mTextWidth = 84.0F;
		mLineSpacing = 0;
		mLineSpacingUnit = MeasurementUnit.PERCENT;
		mTextAlignment = TextAlignment.CENTER;
		mBold = false;
		mItalic = false;
		mTextColor = "#FFFFFF";
		mTextOpacity = 100;
		mTextSize = 7.0F; //7% of image height
		mTextSizeUnit = MeasurementUnit.PERCENT;
		mLetterSpacing = 0.0F;
		mShadowEffect = ShadowEffect.GLOW;
		mShadowSize = 0.15F;

		mHighlightWordsColor = "#FFC107";
		mHighlightWordsOpacity = 100;
		mHighlightedWordColors = new LinkedHashMap<>();
		mHighlightedWordOpacities = new LinkedHashMap<>();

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
	 * Reads each listed value through the other instance's getters; a null argument throws
	 * NullPointerException. Fields not assigned here keep this instance's current values. The
	 * highlight maps are copied into new LinkedHashMaps, so adding or removing highlights on
	 * either instance afterwards leaves the other unchanged.
	 */
	public void copyFrom(TextOnImageSettings other)
	{
		this.mX = other.getX();
		this.mY = other.getY();
		this.mYUnit = other.getYUnit();
		this.mVerticalAlignment = other.getVerticalAlignment();
		this.mTextWidth = other.getTextWidth();
		this.mTextAreaHeight = other.getTextAreaHeight();
		this.mLineSpacing = other.getLineSpacing();
		this.mLineSpacingUnit = other.getLineSpacingUnit();
		this.mTextAlignment = other.getTextAlignment();
		this.mBold = other.isBold();
		this.mItalic = other.isItalic();
		this.mTextColor = other.getTextColor();
		this.mTextOpacity = other.getTextOpacity();
		this.mTextSize = other.getTextSize();
		this.mTextSizeUnit = other.getTextSizeUnit();
		this.mLetterSpacing = other.getLetterSpacing();
		this.mShadowEffect = other.getShadowEffect();
		this.mShadowSize = other.getShadowSize();

		this.mHighlightWordsColor = other.getHighlightWordsColor();
		this.mHighlightWordsOpacity = other.getHighlightWordsOpacity();
		this.mHighlightedWordColors = new LinkedHashMap<>(other.getHighlightedWordColors());
		this.mHighlightedWordOpacities = new LinkedHashMap<>(other.getHighlightedWordOpacities());

		this.mReferenceDisplayed = other.isReferenceDisplayed();
		this.mReferenceTextSize = other.getReferenceTextSize();
		this.mReferenceBold = other.isReferenceBold();
		this.mReferenceItalic = other.isReferenceItalic();

		this.mImageBrightness = other.getImageBrightness();
		this.mImageContrast = other.getImageContrast();
		this.mImageSaturation = other.getImageSaturation();
		this.mImageBlur = other.getImageBlur();

		this.mImageFileLocation = other.getImageFileLocation();
		this.mBackgroundColor = other.getBackgroundColor();
	}

	public String getTextColor() {
		return mTextColor;
	}

	public void setTextColor(String textColor) {
		this.mTextColor = textColor;
	}

	/**
	 * Takes a packed colour int and stores only its RGB part as "#RRGGBB"; the alpha byte is
	 * dropped.
	 */
	public void setTextColor(int textColor) {
		this.mTextColor = getColorHtmlFromInt(textColor);
	}

	public String getTextFontFamily() { return mTextFontFamily; }

	public void setTextFontFamily(String textFontFamily) { this.mTextFontFamily = textFontFamily; }

	public boolean isBold() {
		return mBold;
	}

	public void setBold(boolean bold) {
		this.mBold = bold;
	}

	public boolean isItalic() {
		return mItalic;
	}

	public void setItalic(boolean italic) {
		this.mItalic = italic;
	}

	public float getX() {
		return mX;
	}

	public void setX(float x) {
		this.mX = x;
	}

	public float getY() {
		return mY;
	}

	/**
	 * Sets unit and value in one call, so getYInPixels never reads a value with the wrong unit.
	 */
	public void setY(MeasurementUnit yUnit, float y) {
		this.mYUnit = yUnit;
		this.mY = y;
	}

	public MeasurementUnit getYUnit() {
		return mYUnit;
	}

	/**
	 * With PERCENT, mY 8 and image height 1000 give 80. With PIXELS, the float is truncated. Any
	 * other unit gives 0.
	 */
	public int getYInPixels()
	{
		int result;
		switch (getYUnit())
		{
			case PERCENT:
				result = yPercentToPixels(mY); break;
			case PIXELS:
				result = (int)mY; break;
			default:
				result = 0;
		}
		return result;
	}

	public VerticalAlignment getVerticalAlignment() {
		return mVerticalAlignment;
	}

	public void setVerticalAlignment(VerticalAlignment value) {
		this.mVerticalAlignment = value;
	}

	/**
	 * Places the text in the image's text area: the area's left, top and width become the text
	 * position and width, and its height bounds the text.
	 */
	public void setTextArea(ImageRect rect) {
		// The rect fields are fractions of the image. The default rect (0.1, 0.1, 0.8, 0.8)
		// becomes x 10, y 10%, width 80 and area height 80. The Y unit is forced to PERCENT
		// because rect.top is a fraction. Vertical alignment is left unchanged.
		mX = rect.left * 100f;
		setY(MeasurementUnit.PERCENT, rect.top * 100f);
		mTextWidth = rect.width * 100f;
		mTextAreaHeight = rect.height * 100f;
	}

	/**
	 * Only the height is zeroed, which is enough to make hasTextArea false. Position and width
	 * keep the values setTextArea gave them.
	 */
	public void clearTextArea() {
		mTextAreaHeight = 0;
	}

	public boolean hasTextArea() {
		return mTextAreaHeight > 0;
	}

	public float getTextAreaHeight() {
		return mTextAreaHeight;
	}

	public void setTextAreaHeight(float textAreaHeight) {
		mTextAreaHeight = textAreaHeight;
	}

	/**
	 * Treats the area height as a percentage of image height. It returns 0 when there is no text
	 * area.
	 */
	public int getTextAreaHeightInPixels() {
		return yPercentToPixels(mTextAreaHeight);
	}

	public float getTextWidth() {
		return mTextWidth;
	}

	public void setTextWidth(float textWidth) {
		this.mTextWidth = textWidth;
	}

	public float getTextSize() {
		return mTextSize;
	}

	public MeasurementUnit getTextSizeUnit()
	{
		return mTextSizeUnit;
	}

	public void setTextSize(MeasurementUnit textSizeUnit, float textSize) {
		this.mTextSizeUnit = textSizeUnit;
		this.mTextSize = textSize;
	}

	/**
	 * Get text size in pixels
	 */
	public int getTextSizeInPixels()
	{
		int result;
		// With PERCENT, 7% of a 1080-pixel image is 75.6, which the int cast truncates to 75.
		// PIXELS truncates the stored float. Other units give 0.
		switch (getTextSizeUnit())
		{
			case PERCENT:
				result = yPercentToPixels(mTextSize); break;
			case PIXELS:
				result = (int)mTextSize; break;
			default:
				result = 0;
		}
		return result;
	}

	public TextAlignment getTextAlignment() {
		return mTextAlignment;
	}

	public void setTextAlignment(TextAlignment textAlignment) {
		this.mTextAlignment = textAlignment;
	}

	public int getTextOpacity() {
		return mTextOpacity;
	}

	public void setTextOpacity(int textOpacity) {
		this.mTextOpacity = textOpacity;
	}

	public float getLetterSpacing() {
		return mLetterSpacing;
	}

	public void setLetterSpacing(float letterSpacing) {
		this.mLetterSpacing = letterSpacing;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.mImageWidth = imageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.mImageHeight = imageHeight;
	}

	public String getImageFilename() {
		return mImageFilename;
	}

	public boolean hasImageFilename() {
		return StringUtils.isNotBlank(mImageFilename);
	}

	public void setImageFilename(FileLocation imageFileLocation, String imageFilename) {
		mImageFileLocation = imageFileLocation;
		this.mImageFilename = imageFilename;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public boolean hasBackgroundColor() {
		return StringUtils.isNotBlank(mBackgroundColor);
	}

	public void setBackgroundColor(String backgroundColor) {
		this.mBackgroundColor = backgroundColor;
	}

	public void setBackgroundColor(int textColor) {
		this.mBackgroundColor = getColorHtmlFromInt(textColor);
	}

	public int getImageBlur() {
		return mImageBlur;
	}

	public void setImageBlur(int imageBlur) {
		this.mImageBlur = imageBlur;
	}

	public int getImageBrightness() {
		return mImageBrightness;
	}

	public void setImageBrightness(int imageBrightness) {
		this.mImageBrightness = imageBrightness;
	}

	public int getImageContrast() {
		return mImageContrast;
	}

	public void setImageContrast(int imageContrast) {
		this.mImageContrast = imageContrast;
	}

	public int getImageSaturation() { return mImageSaturation; }

	public void setImageSaturation(int imageSaturation) { this.mImageSaturation = imageSaturation; }

	/**
	 * True as soon as any one of brightness, contrast, saturation or blur differs from its
	 * default.
	 */
	public boolean isBackgroundImageAdjusted()
	{
		return mImageBrightness != DEFAULT_BRIGHTNESS ||
			mImageContrast != DEFAULT_CONTRAST ||
				mImageSaturation != DEFAULT_SATURATION ||
			mImageBlur != DEFAULT_BLUR;
	}

	public int getLineSpacing() {
		return mLineSpacing;
	}

	public void setLineSpacing(MeasurementUnit lineSpacingUnit, int lineSpacing) {
		this.mLineSpacingUnit = lineSpacingUnit;
		this.mLineSpacing = lineSpacing;
	}

	public MeasurementUnit getLineSpacingUnit() {
		return mLineSpacingUnit;
	}

	/**
	 * Get line spacing in pixels, given the actual line height in pixels
	 * @param lineHeightInPixels line height in pixels
	 */
	public int getLineSpacingInPixels(int lineHeightInPixels)
	{
		int result;
		switch (getLineSpacingUnit())
		{
			case PERCENT:
				// Integer arithmetic truncates. A line height of 40 with spacing 25 gives 10; with
				// spacing 33, 1320 / 100 gives 13.
				result = lineHeightInPixels * getLineSpacing() / 100; break;
			case PIXELS:
				result = getLineSpacing(); break;
			default:
				result = 0;
		}
		return result;
	}

	public ShadowEffect getShadowEffect() {
		return mShadowEffect;
	}

	public void setShadowEffect(ShadowEffect shadowEffect) {
		this.mShadowEffect = shadowEffect;
	}

	public float getShadowSize() {
		return mShadowSize;
	}

	public void setShadowSize(float shadowSize) {
		this.mShadowSize = shadowSize;
	}

	public String getHighlightWordsColor() {
		return mHighlightWordsColor;
	}

	public void setHighlightWordsColor(String hightlightWordsColor) {
		this.mHighlightWordsColor = hightlightWordsColor;
	}

	public void setHighlightWordsColor(int highlightWordsColor) {
		this.mHighlightWordsColor = getColorHtmlFromInt(highlightWordsColor);
	}

	public int getHighlightWordsOpacity() {
		return mHighlightWordsOpacity;
	}

	public void setHighlightWordsOpacity(int highlightWordsOpacity) {
		this.mHighlightWordsOpacity = highlightWordsOpacity;
	}

	/**
	 * Both getters return the live maps. Changes made through them skip the pairing that
	 * setHighlightedWordColor keeps between colours and opacities.
	 */
	public Map<Integer, String> getHighlightedWordColors() {
		return mHighlightedWordColors;
	}

	public Map<Integer, Integer> getHighlightedWordOpacities() {
		return mHighlightedWordOpacities;
	}

	/**
	 * Tests only the colour map, since every highlighted word has a colour entry.
	 */
	public boolean hasHighlightedWords() {
		return !mHighlightedWordColors.isEmpty();
	}

	/**
	 * Returns null for a word that is not highlighted.
	 */
	public String getHighlightedWordColor(int wordIndex) {
		return mHighlightedWordColors.get(wordIndex);
	}

	public int getHighlightedWordOpacity(int wordIndex) {
		// A word with no stored opacity counts as fully opaque.
		int result = 100;
		if(mHighlightedWordOpacities.containsKey(wordIndex))
		{
			result = mHighlightedWordOpacities.get(wordIndex);
		}
		return result;
	}

	public void setHighlightedWordColor(int wordIndex) {
		// Highlights the word with the shared highlight colour and opacity currently set.
		setHighlightedWordColor(wordIndex, getHighlightWordsColor(), getHighlightWordsOpacity());
	}

	public void setHighlightedWordColor(int wordIndex, String hightlightedWordColor) {
		// Keeps the word's existing opacity, or 100 when it has none.
		setHighlightedWordColor(wordIndex, hightlightedWordColor, getHighlightedWordOpacity(wordIndex));
	}

	public void setHighlightedWordColor(int wordIndex, String hightlightedWordColor, int hightlightedWordOpacity) {
		// A null or blank colour removes the highlight, dropping the word from both maps.
		if(StringUtils.isBlank(hightlightedWordColor))
		{
			this.mHighlightedWordColors.remove(wordIndex);
			this.mHighlightedWordOpacities.remove(wordIndex);
		}
		else {
			this.mHighlightedWordColors.put(wordIndex, hightlightedWordColor);
			this.mHighlightedWordOpacities.put(wordIndex, hightlightedWordOpacity);
		}
	}

	public void setHighlightedWordOpacity(int wordIndex, int hightlightedWordOpacity) {
		// Only words that already have a colour get an opacity, so the opacity map never gains
		// keys the colour map lacks.
		if(this.mHighlightedWordColors.containsKey(wordIndex))
		{
			this.mHighlightedWordOpacities.put(wordIndex, hightlightedWordOpacity);
		}
	}

	public void clearHighlightedWordColors() {
		this.mHighlightedWordColors.clear();
		this.mHighlightedWordOpacities.clear();
	}

	public boolean isReferenceDisplayed() {
		return mReferenceDisplayed;
	}

	public void setReferenceDisplayed(boolean referenceDisplayed) {
		this.mReferenceDisplayed = referenceDisplayed;
	}

	public int getReferenceTextSize() {
		return mReferenceTextSize;
	}

	public void setReferenceTextSize(int referenceTextSize) {
		this.mReferenceTextSize = referenceTextSize;
	}

	public boolean isReferenceBold() {
		return mReferenceBold;
	}

	public void setReferenceBold(boolean referenceBold) {
		this.mReferenceBold = referenceBold;
	}

	public boolean isReferenceItalic() {
		return mReferenceItalic;
	}

	public void setReferenceItalic(boolean referenceItalic) {
		this.mReferenceItalic = referenceItalic;
	}

	public FileLocation getImageFileLocation()
	{
		return mImageFileLocation;
	}

	public void setImageFileLocation(FileLocation fileLocation)
	{
		mImageFileLocation = fileLocation;
	}

	public int getMaxLines() { return mMaxLines; }

	public boolean hasMaxLines() { return mMaxLines > 0; }

	public void setMaxLines(int value) {
		this.mMaxLines = value;
	}

	public int xPercentToPixels(float xPercent) {
		// Truncates toward zero: 8% of 1920 is 153.6, which becomes 153.
		return (int)(xPercent * mImageWidth / 100.0f);
	}

	public int yPercentToPixels(float yPercent) {
		return (int)(yPercent * mImageHeight / 100.0f);
	}

	/**
	 * Computed in double before the cast, so fractional percentages survive. For example, 75
	 * pixels of 1080 is about 6.94%.
	 */
	public float yPixelsToPercent(int yPixels) { return (float)(yPixels * 100.0 / mImageHeight); }

	private String getColorHtmlFromInt(int textColor)
	{
		//produce "#rrggbb" string
		//convert signed negative values to unsigned positive values in hex string with caps with 6 digits
		textColor &= 0x00FFFFFF; //drop the alpha
		// 0xFF336699 masked to 0x336699 formats as "#336699". The mask also clears the sign bit of
		// negative ints, so the output is always six uppercase hex digits.
		return String.format("#%06X", textColor);
	}

	public boolean isReduceTextSizeToFit() {
		return mReduceTextSizeToFit;
	}

	public void setReduceTextSizeToFit(boolean reduceTextSizeToFit) {
		this.mReduceTextSizeToFit = reduceTextSizeToFit;
	}

	/**
	 * The text area used when an image sets none: a tenth of the image in from each side.
	 */
	public static ImageRect createDefaultTextAreaRect() {
		// Arguments are left, top, width, height as fractions of the image. 0.1 + 0.8 leaves 0.1
		// on the right and bottom too.
		return new ImageRect(0.1f, 0.1f, 0.8f, 0.8f);
	}

	public static boolean isDefaultTextAreaRect(ImageRect rect) {
		ImageRect def = createDefaultTextAreaRect();
		// Each component may differ by less than 0.0005, so a rect rebuilt from rounded
		// percentages, such as 10.0001 / 100, still counts as the default.
		return Math.abs(rect.left - def.left) < 0.0005f && Math.abs(rect.top - def.top) < 0.0005f
				&& Math.abs(rect.width - def.width) < 0.0005f && Math.abs(rect.height - def.height) < 0.0005f;
	}
}
