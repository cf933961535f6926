/*
 * Builds the verse-of-the-day item from today's reference. It loads that reference once and
 * resolves its collection, book and chapter, then formats the reference label and verse text. On
 * request it renders a background image with the text drawn on it, encodes that image as a JPEG
 * data URI, and picks a share icon colour from how bright the image's corner is. Every result is
 * cached in fields after first use. The background filename is stored in shared preferences with
 * today's date key, so repeated builds on the same day reuse the same image.
 */
package org.renvaren.app.android.scripture.contents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.ImageManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.TextOnImageTextFormatter;
import org.renvaren.app.lib.common.config.FileLocation;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.MeasurementUnit;
import org.renvaren.app.lib.common.config.ShadowEffect;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.VerticalAlignment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class VerseOfTheDayContentsItemBuilder
{
	/**
	 * Widest background kept after scaling, and also the side length of the square dark-gray
	 * fallback image.
	 */
	private static final int MAX_IMAGE_WIDTH = 1080;
	/**
	 * Saved date key and filename let the same background be reused until the date key changes.
	 */
	private static final String PREF_BACKGROUND_DATE = "verse-of-the-day-contents-background-date";
	private static final String PREF_BACKGROUND_FILENAME = "verse-of-the-day-contents-background-filename";

	private final Context mContext;
	private final DataManager mDataManager;
	private final AppLibrary mLibrary;
	private final Random mRandom;

	/**
	 * Set after the first load attempt even when nothing was found, so a failed lookup is not
	 * retried by later getters.
	 */
	private boolean mLoaded;
	private String mImageDataUri;
	private String mReferenceString;
	private String mReferenceText;
	private String mVerseText;
	private String mShareIconColor;
	/**
	 * Null means no choice has been made yet; an empty string means no background is configured or
	 * none could be chosen.
	 */
	private String mBackgroundImageFilename;
	private Bitmap mBitmap;
	/**
	 * Filled by createTextOnImageSettings when the bitmap is built; stays null until getBitmap
	 * succeeds.
	 */
	private TextOnImageSettings mTextOnImageSettings;

	private Reference mReference;
	private BookCollection mBookCollection;
	private Book mBook;
	private Chapter mChapter;

	public VerseOfTheDayContentsItemBuilder(Context context, DataManager dataManager, AppLibrary library)
	{
		mContext = context;
		mDataManager = dataManager;
		mLibrary = library;
		mRandom = new Random();
	}

	/**
	 * Returns null when there is no verse; otherwise encodes the rendered bitmap once and returns
	 * the cached string afterwards.
	 */
	public String getImageDataUri()
	{
		loadIfRequired();

		if (mImageDataUri == null && hasVerse())
			mImageDataUri = encodeBitmapAsDataUri(getBitmap());

		return mImageDataUri;
	}

	public Bitmap getBitmap()
	{
		loadIfRequired();
		if (mBitmap == null && hasVerse())
			mBitmap = buildImageBitmap();
		return mBitmap;
	}

	/**
	 * Reads the rendered bitmap, so the first call builds it: a dark corner gives "#FFFFFF" and a
	 * light one gives "#000000".
	 */
	public String getShareIconColor()
	{
		if (mShareIconColor == null)
			mShareIconColor = isBottomRightAreaDark() ? "#FFFFFF" : "#000000";
		return mShareIconColor;
	}

	public String getReferenceText()
	{
		loadIfRequired();
		return mReferenceText;
	}

	public String getVerseText()
	{
		loadIfRequired();
		return mVerseText;
	}

	/**
	 * Calls getBitmap only so that mTextOnImageSettings gets filled. It returns a new copy with
	 * text shrinking turned off, or empty settings if no bitmap was built.
	 */
	public TextOnImageSettings getTextOnImageSettings()
	{
		getBitmap();
		TextOnImageSettings result = new TextOnImageSettings();
		if (mTextOnImageSettings != null)
		{
			result.copyFrom(mTextOnImageSettings);
			result.setImageWidth(mTextOnImageSettings.getImageWidth());
			result.setImageHeight(mTextOnImageSettings.getImageHeight());
			result.setReduceTextSizeToFit(false);
			result.setTextFontFamily(mTextOnImageSettings.getTextFontFamily());

			if (StringUtils.isNotBlank(mBackgroundImageFilename))
				result.setImageFilename(FileLocation.ASSETS, mBackgroundImageFilename);
		}
		return result;
	}

	public String getReferenceString()
	{
		loadIfRequired();
		return mReferenceString;
	}

	public Reference getReference()
	{
		loadIfRequired();
		return mReference;
	}

	public BookCollection getBookCollection()
	{
		loadIfRequired();
		return mBookCollection;
	}

	public Book getBook()
	{
		loadIfRequired();
		return mBook;
	}

	public Chapter getChapter()
	{
		loadIfRequired();
		return mChapter;
	}

	/**
	 * Reads fields without loading them, so it returns false until some getter has triggered
	 * loadIfRequired.
	 */
	public boolean hasVerse()
	{
		return mReference != null && mBookCollection != null && mBook != null && StringUtils.isNotBlank(mVerseText);
	}

	private void loadIfRequired()
	{
		if (!mLoaded)
		{
			loadVerse();
			mLoaded = true;
		}
	}

	/**
	 * Each lookup depends on the one before it. If the reference, collection, book or chapter is
	 * missing, the later fields stay null and hasVerse stays false.
	 */
	private void loadVerse()
	{
		if (mDataManager == null || mLibrary == null)
			return;

		String ref = mDataManager.getVerseOfTheDayReference(YearMonthDay.today());
		if (StringUtils.isNotBlank(ref))
		{
			mReferenceString = ref;
			mReference = new Reference(ref);
			mBookCollection = getBookCollectionForVerseOfTheDay(mReference);
			mBook = mBookCollection != null ? mBookCollection.getBook(mReference.getBookId()) : null;
			if (mBook != null)
			{
				// The book and chapter contents are loaded before the display text and verse text
				// are taken from them.
				mDataManager.loadBookIfNotAlready(mBookCollection, mBook);
				mChapter = mBook.getChapter(mReference.getChapterNumber());
				if (mChapter != null)
				{
					mDataManager.loadChapterIfNotAlready(mBookCollection, mBook, mChapter, false);
					mReferenceText = mLibrary.getReferenceDisplayString(mBookCollection, mReference);
					DisplayWriter writer = new DisplayWriter(mLibrary, ExportType.APP);
					// The trailing comma is trimmed from the notification-style verse text before
					// it is drawn on the image.
					mVerseText = TextOnImageTextFormatter.trimTrailingComma(writer.getNotificationVerseText(mBookCollection, mReference));
				}
			}
		}
	}

	/**
	 * Tries the collection id carried by the reference first, then the
	 * "verse-of-the-day-book-collection" feature value, then the library's first collection.
	 */
	private BookCollection getBookCollectionForVerseOfTheDay(Reference reference)
	{
		BookCollection result = null;
		if (reference != null && reference.hasBookCollectionId())
			result = mLibrary.getBookCollection(reference.getBookCollectionId());
		if (result == null)
		{
			String bcId = mLibrary.getConfig().getFeatures().getValue("verse-of-the-day-book-collection");
			if (StringUtils.isNotBlank(bcId))
				result = mLibrary.getBookCollectionFromId(bcId);
		}
		if (result == null)
			result = mLibrary.getFirstBookCollection();
		return result;
	}

	/**
	 * Returns null only if no background bitmap could be made. Otherwise it draws the verse and
	 * reference onto the mutable background it received.
	 */
	private Bitmap buildImageBitmap()
	{
		Bitmap result = createBackgroundBitmap();
		if (result == null)
			return result;

		TextOnImageSettings settings = createTextOnImageSettings(result);
		TextOnImageSettings drawSettings = new TextOnImageSettings();
		// Drawing uses a separate settings object rather than the one kept in
		// mTextOnImageSettings.
		drawSettings.copyFrom(settings);

		Typefaces typefaces = loadTypefaces();
		Canvas canvas = new Canvas(result);
		getImageManager().drawTextOnImage(canvas, drawSettings, typefaces, mVerseText, mReferenceText);
		return result;
	}

	private String encodeBitmapAsDataUri(Bitmap bitmap)
	{
		String result = null;
		if (bitmap != null)
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// JPEG at quality 88; NO_WRAP keeps the Base64 text on one line for the data URI.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 88, buffer);
			result = "data:image/jpeg;base64," + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
		}
		return result;
	}

	/**
	 * Samples the bottom-right quarter of the image on a coarse grid. For a 1080x1080 image,
	 * sampling starts at 810 on each axis with a step of 27, which gives 10x10 = 100 samples.
	 */
	private boolean isBottomRightAreaDark()
	{
		Bitmap bitmap = getBitmap();
		if (bitmap == null)
			return true;

		int startX = Math.max(0, bitmap.getWidth() - (bitmap.getWidth() / 4));
		int startY = Math.max(0, bitmap.getHeight() - (bitmap.getHeight() / 4));
		long luminance = 0;
		int count = 0;
		int step = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 40);
		for (int y = startY; y < bitmap.getHeight(); y += step)
		{
			for (int x = startX; x < bitmap.getWidth(); x += step)
			{
				// Weighted luminance, scaled by 1000
				int color = bitmap.getPixel(x, y);
				// The weights 299, 587 and 114 add up to 1000, so a pure white pixel adds 255000,
				// and the later division by 1000 brings the mean back to 0..255.
				luminance += (299L * Color.red(color)) + (587L * Color.green(color)) + (114L * Color.blue(color));
				count++;
			}
		}

		// A mean below 128 counts as dark; having no samples also counts as dark.
		return count > 0 ? (luminance / count / 1000L) < 128L : true;
	}

	/**
	 * Uses the chosen asset if it decodes; otherwise it makes a 1080x1080 dark-gray square, which
	 * is already mutable.
	 */
	private Bitmap createBackgroundBitmap()
	{
		Bitmap result = null;
		String filename = getBackgroundImageFilename();
		if (StringUtils.isNotBlank(filename) && mContext != null)
			result = GraphicsUtils.getBitmapFromAssets(mContext.getAssets(), filename);

		if (result == null)
		{
			result = Bitmap.createBitmap(MAX_IMAGE_WIDTH, MAX_IMAGE_WIDTH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawColor(Color.DKGRAY);
		}
		else
		{
			result = getScaledMutableBitmap(result);
		}
		return result;
	}

	/**
	 * Chosen at most once per instance; the empty string marks a finished attempt that found
	 * nothing.
	 */
	private String getBackgroundImageFilename()
	{
		if (mBackgroundImageFilename == null)
		{
			mBackgroundImageFilename = "";
			Images images = mLibrary.getAppConfig().getImageCollections().getImages("background");
			if (images != null && !images.isEmpty())
				mBackgroundImageFilename = getSavedOrNewBackgroundImageFilename(images);
		}
		return mBackgroundImageFilename;
	}

	/**
	 * The saved file is reused only when its date key equals today's and it is still in the
	 * background list. Otherwise a new file is picked, avoiding the previous one, and saved
	 * together with today's key.
	 */
	private String getSavedOrNewBackgroundImageFilename(Images images)
	{
		String result = "";
		SharedPreferences prefs = getSharedPreferences();
		YearMonthDay today = YearMonthDay.today();
		String todayKey = getDateKey(today);

		if (prefs != null)
		{
			String savedDate = prefs.getString(PREF_BACKGROUND_DATE, "");
			String savedFilename = prefs.getString(PREF_BACKGROUND_FILENAME, "");
			if (todayKey.equals(savedDate) && containsBackgroundImage(images, savedFilename))
				result = savedFilename;

			if (StringUtils.isBlank(result))
			{
				result = chooseBackgroundImageFilename(images, savedFilename);
				prefs.edit()
					.putString(PREF_BACKGROUND_DATE, todayKey)
					.putString(PREF_BACKGROUND_FILENAME, result)
					.apply();
			}
		}
		else
		{
			// Without preferences nothing is saved, so each instance picks a new random
			// background.
			result = chooseBackgroundImageFilename(images, "");
		}
		return result;
	}

	/**
	 * Picks a random image and redraws up to 10 times while it matches the previous filename. With
	 * one image it keeps that image even if it repeats.
	 */
	private String chooseBackgroundImageFilename(Images images, String previousFilename)
	{
		String result = "";
		if (images != null && !images.isEmpty())
		{
			Image image = images.get(mRandom.nextInt(images.size()));
			if (images.size() > 1 && StringUtils.isNotBlank(previousFilename))
			{
				int attempts = 0;
				while (image != null && previousFilename.equals(image.getFilename()) && attempts < 10)
				{
					image = images.get(mRandom.nextInt(images.size()));
					attempts++;
				}
			}
			if (image != null)
				result = image.getFilename();
		}
		return result;
	}

	/**
	 * Linear scan; a blank filename never matches.
	 */
	private boolean containsBackgroundImage(Images images, String filename)
	{
		boolean result = false;
		if (images != null && StringUtils.isNotBlank(filename))
		{
			for (Image image : images)
			{
				if (image != null && filename.equals(image.getFilename()))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private SharedPreferences getSharedPreferences()
	{
		return mContext != null ? mContext.getSharedPreferences("pref", Context.MODE_PRIVATE) : null;
	}

	/**
	 * Only equality with the stored key matters, so any stable day format works.
	 */
	private String getDateKey(YearMonthDay date)
	{
		return date.getYear() + "-" + date.getMonth() + "-" + date.getDay();
	}

	/**
	 * Scales down only images wider than 1080 and keeps the aspect ratio: a 2160x1440 image
	 * becomes 1080x720. The result is a mutable ARGB_8888 copy, because Canvas needs a mutable
	 * bitmap to draw on.
	 */
	private Bitmap getScaledMutableBitmap(Bitmap bitmap)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > MAX_IMAGE_WIDTH && height > 0)
		{
			height = (int) (height * (float) MAX_IMAGE_WIDTH / width);
			width = MAX_IMAGE_WIDTH;
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// If the copy fails, the bitmap is painted onto a new blank one of the same size.
		if (result == null)
		{
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		return result;
	}

	/**
	 * Text is centered vertically from the top, shrinks to fit, and has 10% line spacing. Bold,
	 * italic and colour come from the "ui.text-on-image" style, and a glow shadow is applied.
	 */
	private TextOnImageSettings createTextOnImageSettings(Bitmap bitmap)
	{
		TextOnImageSettings settings = new TextOnImageSettings();
		settings.setImageWidth(bitmap.getWidth());
		settings.setImageHeight(bitmap.getHeight());
		settings.setY(MeasurementUnit.PERCENT, 0);

		// Only an asset background gets the image's filename and text area; the gray fallback
		// keeps the default text area.
		if (StringUtils.isNotBlank(mBackgroundImageFilename))
		{
			settings.setImageFilename(FileLocation.ASSETS, mBackgroundImageFilename);
			applyDefaultTextArea(settings);
		}

		settings.setVerticalAlignment(VerticalAlignment.CENTER);
		settings.setReduceTextSizeToFit(true);
		settings.setLineSpacing(MeasurementUnit.PERCENT, 10);

		String fontWeight = mLibrary.getConfig().getStylePropertyValue("ui.text-on-image", "font-weight");
		if ("bold".equals(fontWeight))
			settings.setBold(true);
		String fontStyle = mLibrary.getConfig().getStylePropertyValue("ui.text-on-image", "font-style");
		if ("italic".equals(fontStyle))
			settings.setItalic(true);
		String color = mLibrary.getConfig().getStylePropertyColorValue("ui.text-on-image", "color");
		if (StringUtils.isNotBlank(color))
			settings.setTextColor(color);

		settings.setShadowEffect(ShadowEffect.GLOW);
		mTextOnImageSettings = settings;
		return settings;
	}

	/**
	 * Uses the background's configured text rectangle when it has one; otherwise it clears any
	 * text area.
	 */
	private void applyDefaultTextArea(TextOnImageSettings settings)
	{
		Image image = getBackgroundImage(mBackgroundImageFilename);
		if (image != null && image.hasTextAreaRect())
			settings.setTextArea(image.getTextAreaRect());
		else
			settings.clearTextArea();
	}

	private Image getBackgroundImage(String filename)
	{
		Image result = null;
		Images images = mLibrary.getAppConfig().getImageCollections().getImages("background");
		if (images != null && StringUtils.isNotBlank(filename))
		{
			for (Image image : images)
			{
				if (image != null && filename.equals(image.getFilename()))
				{
					result = image;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the font chosen for the collection and book, falling back to the app's first text font
	 * family when that is blank.
	 */
	private Typefaces loadTypefaces()
	{
		String fontFamily = mBookCollection != null ? mBookCollection.getSelectedTextFontFamily(mBook) : "";
		if (StringUtils.isBlank(fontFamily))
			fontFamily = mLibrary.getAppConfig().getFonts().getFirstTextFontFamily();
		return FontManager.INSTANCE.loadFontTypefaces(mContext, mLibrary, fontFamily);
	}

	private ImageManager getImageManager()
	{
		return mDataManager.getImageManager();
	}
}
