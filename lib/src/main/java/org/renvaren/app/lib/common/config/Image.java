/*
 * Holds one image's description: two filenames, original and resized sizes, zoom and resizing
 * rules, an optional language, an optional text area and lazily created placements. copyFrom and
 * the copy constructor take a copy that gets its own text-area rect and its own placements. clear
 * resets the size, names and the two types but keeps language, text area and placements. The has*
 * methods test presence without side effects, but getPlacements creates an empty collection on
 * first call, so use hasPlacements to test.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placements;

public class Image {
	
	private String mFilename;
	/**
	 * Second filename, read and written only through the boolean overloads of getFilename and
	 * setFilename; the three-argument constructor sets only mFilename.
	 */
	private String mObfFilename;
	private int mWidth;
	private int mHeight;
	/**
	 * Stay 0 until setResizedDimension runs; isResized treats any value of 0 or below as not
	 * resized.
	 */
	private int mResizedWidth = 0;
	private int mResizedHeight = 0;
	private Placements mPlacements;
	private ImageZoomType mZoomType = ImageZoomType.DEFAULT;
	private ImageResizingType mResizingType = ImageResizingType.DEFAULT;
	private int mResizingWidth = 0; 
	private String mLanguage;
	private ImageRect mTextAreaRect;

	// -------------------------------------
	// Constructors
	// -------------------------------------

	public Image(String filename, int width, int height) {
		setFilename(filename);
		mWidth = width;
		mHeight = height;
	}
	
	public Image() {
	}
	
	public Image(Image image) {
		copyFrom(image);
	}

	// -------------------------------------
	// Public methods
	// -------------------------------------

	public void copyFrom(Image image) {
		mFilename = image.mFilename;
		mObfFilename = image.mObfFilename;
		mWidth = image.mWidth;
		mHeight = image.mHeight;
		mResizedWidth = image.mResizedWidth;
		mResizedHeight = image.mResizedHeight;
		mZoomType = image.mZoomType;
		mResizingType = image.mResizingType;
		mResizingWidth = image.mResizingWidth;
		mLanguage = image.mLanguage;
		// The rect is copied so the two images don't share one; placements below get a new
		// Placements for the same reason.
		mTextAreaRect = (image.mTextAreaRect != null) ? image.mTextAreaRect.copy() : null;
		
		// When the source has no placements (null or empty), this object's mPlacements is left as
		// it was.
		if (image.hasPlacements()) {
			mPlacements = new Placements();
			mPlacements.copyFrom(image.getPlacements());
		}
	}
	
	/**
	 * Filenames become empty strings rather than null, so hasFilename is false afterwards.
	 */
	public void clear() {
		mFilename = "";
		mObfFilename = "";
		mWidth = 0;
		mHeight = 0;
		mResizedWidth = 0;
		mResizedHeight = 0;
		mZoomType = ImageZoomType.DEFAULT;
		mResizingType = ImageResizingType.DEFAULT;
		mResizingWidth = 0;		
	}
	
	public String getFilename() {
		return mFilename;
	}

	public boolean hasFilename() {
		return StringUtils.isNotBlank(mFilename);
	}

	public void setFilename(String filename) {
		mFilename = filename;
	}

	public String getFilename(boolean obfuscated) {
		return obfuscated ? mObfFilename : mFilename;
	}

	public void setFilename(String filename, boolean obfuscated) {
		if (obfuscated) {
			mObfFilename = filename;
		}
		else {
			mFilename = filename;
		}
	}
	
	public boolean hasDimensions() {
		return hasWidth() && hasHeight();
	}

	public int getWidth() {
		return mWidth;
	}

	public boolean hasWidth() {
		return (mWidth > 0);
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}
	
	public boolean hasHeight() {
		return (mHeight > 0);
	}

	public void setHeight(int height) {
		mHeight = height;
	}
	
	public void setDimensions(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public String getDimensionString() {
		return getWidth() + " x " + getHeight();
	}
	
	/**
	 * A square counts as portrait, not landscape: 100 x 100 gives true here and false from
	 * isLandscape.
	 */
	public boolean isPortrait() {
		return (mHeight >= mWidth);
	}
	
	public boolean isLandscape() {
		return (mWidth > mHeight);
	}
	
	public void setResizedDimension(int width, int height) {
		mResizedWidth = width;
		mResizedHeight = height;
	}
	
	/**
	 * Both sizes must be positive; setResizedDimension(800, 0) still reads as not resized.
	 */
	public boolean isResized() {
		return (mResizedWidth > 0) && (mResizedHeight > 0);
	}

	public float getWidthHeightRatio() {
		// Gives 0 instead of dividing by zero when the height is not positive; 1920 x 1080 gives
		// about 1.78.
		float ratio = 0;
		if (mHeight > 0) {
			ratio = ((float)mWidth) / ((float)mHeight);
		}
		return ratio;
	}

	public Placements getPlacements() {
		if (mPlacements == null) { // always return a collection
			mPlacements = new Placements();
		}
		return mPlacements;
	}
	
	public boolean hasPlacements() {
		return (mPlacements != null) && (!mPlacements.isEmpty());
	}

	public ImageZoomType getZoomType() {
		return mZoomType;
	}

	/**
	 * A null argument is replaced with DEFAULT so getZoomType never returns null; setResizingType
	 * does the same for its type.
	 */
	public void setZoomType(ImageZoomType zoomType) {
		mZoomType = zoomType;
		if (mZoomType == null) {
			mZoomType = ImageZoomType.DEFAULT;
		}
	}
	
	public ImageResizingType getResizingType() {
		return mResizingType;
	}

	public void setResizingType(ImageResizingType resizingType) {
		mResizingType = resizingType;
		if (mResizingType == null) {
			mResizingType = ImageResizingType.DEFAULT;
		}
	}
	
	public int getResizingWidth() {
		return mResizingWidth;
	}

	public void setResizingWidth(int value) {
		mResizingWidth = value;
	}

	/** The language the image is for, or null for any language. */
	public String getLanguage() {
		return mLanguage;
	}

	public boolean hasLanguage() {
		return StringUtils.isNotBlank(mLanguage);
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	/** The area of the image that text is drawn in (verse-of-the-day images), or null. */
	public ImageRect getTextAreaRect() {
		return mTextAreaRect;
	}

	public boolean hasTextAreaRect() {
		return mTextAreaRect != null;
	}

	public void setTextAreaRect(ImageRect rect) {
		mTextAreaRect = rect;
	}
}
