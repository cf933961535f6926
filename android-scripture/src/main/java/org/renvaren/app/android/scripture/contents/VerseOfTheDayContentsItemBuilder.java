/*
 * Builds today's verse-of-the-day card: the reference and verse text, a background image with that
 * text drawn on it, a base64 JPEG data URI of the image, and an icon colour that contrasts with
 * the image's bottom-right corner. Every public getter first calls loadIfRequired, directly or
 * through getBitmap, so the verse is looked up at most once per instance. Results are cached in
 * fields and built on first request. getBitmap must run before the text-on-image settings exist,
 * and the background file name must be resolved before those settings are created. The background
 * choice is stored in shared preferences with today's date, so the same image is reused for the
 * rest of the day.
 */
package org.renvaren.app.android.scripture.contents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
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

public class VerseOfTheDayContentsItemBuilder {
    /**
     * Widest background kept after scaling, and the side of the square grey fallback image.
     */
    private static final int MAX_IMAGE_WIDTH = 1080;
    private static final String PREF_BACKGROUND_DATE = "verse-of-the-day-contents-background-date";
    private static final String PREF_BACKGROUND_FILENAME = "verse-of-the-day-contents-background-filename";
    private final Context mContext;
    private final DataManager mDataManager;
    private final AppLibrary mLibrary;
    private final Random mRandom;
    /**
     * Set even when nothing is found, so a failed lookup is not retried by this instance.
     */
    private boolean mLoaded;

    private String mImageDataUri;
    private String mReferenceString;
    private String mReferenceText;
    private String mVerseText;
    private String mShareIconColor;
    private String mBackgroundImageFilename;
    private Bitmap mBitmap;
    private TextOnImageSettings mTextOnImageSettings;
    private Reference mReference;
    private BookCollection mBookCollection;
    private Book mBook;
    private Chapter mChapter;

    public VerseOfTheDayContentsItemBuilder(Context context, DataManager dataManager, AppLibrary library) {
        mContext = context;
        mDataManager = dataManager;
        mLibrary = library;
        mRandom = new Random();
    }

    public String getImageDataUri() {
        loadIfRequired();
        // Stays null when there is no verse, and is then recomputed on every call.
        if (mImageDataUri == null && hasVerse()) {
            mImageDataUri = encodeBitmapAsDataUri(getBitmap());
        }
        return mImageDataUri;
    }

    public Bitmap getBitmap() {
        loadIfRequired();
        if (mBitmap == null && hasVerse()) {
            mBitmap = buildImageBitmap();
        }
        return mBitmap;
    }

    public String getShareIconColor() {
        if (mShareIconColor == null) {
            // Needs no explicit load, because isBottomRightAreaDark goes through getBitmap; with
            // no image the corner counts as dark, giving white.
            mShareIconColor = (isBottomRightAreaDark() ? "#FFFFFF" : "#000000");
        }
        return mShareIconColor;
    }

    public String getReferenceText() {
        loadIfRequired();
        return mReferenceText;
    }

    public String getVerseText() {
        loadIfRequired();
        return mVerseText;
    }

    public TextOnImageSettings getTextOnImageSettings() {
        // make sure the settings are set
        getBitmap();

        // A fresh copy is handed out so callers cannot change the cached settings.
        TextOnImageSettings result = new TextOnImageSettings();

        if (mTextOnImageSettings != null) {
            result.copyFrom(mTextOnImageSettings);
            // Image size, fit-to-size, font family and background file are set explicitly
            // alongside copyFrom.
            result.setImageWidth(mTextOnImageSettings.getImageWidth());
            result.setImageHeight(mTextOnImageSettings.getImageHeight());
            result.setReduceTextSizeToFit(mTextOnImageSettings.isReduceTextSizeToFit());
            result.setTextFontFamily(mTextOnImageSettings.getTextFontFamily());
            if (StringUtils.isNotBlank(mBackgroundImageFilename)) {
                result.setImageFilename(FileLocation.ASSETS, mBackgroundImageFilename);
            }
        }

        return result;
    }

    public String getReferenceString() {
        loadIfRequired();
        return mReferenceString;
    }

    public Reference getReference() {
        loadIfRequired();
        return mReference;
    }

    public BookCollection getBookCollection() {
        loadIfRequired();
        return mBookCollection;
    }

    public Book getBook() {
        loadIfRequired();
        return mBook;
    }

    public Chapter getChapter() {
        loadIfRequired();
        return mChapter;
    }

    public boolean hasVerse() {
        loadIfRequired();
        // The chapter is not checked directly, but verse text is only set once a chapter is found.
        return (mReference != null && mBookCollection != null && mBook != null
            && StringUtils.isNotBlank(mVerseText));
    }

    private void loadIfRequired() {
        if (!mLoaded) {
            loadVerse();
            mLoaded = true;
        }
    }

    /**
     * Each step runs only if the previous one succeeded, so a failure can leave only some fields
     * set, e.g. a reference with no book.
     */
    private void loadVerse() {
        if (mDataManager != null && mLibrary != null) {
            String refStr = mDataManager.getVerseOfTheDayReference(YearMonthDay.today());
            if (StringUtils.isNotBlank(refStr)) {
                mReferenceString = refStr;
                mReference = new Reference(refStr);
                mBookCollection = getBookCollectionForVerseOfTheDay(mReference);
                mBook = (mBookCollection != null ? mBookCollection.getBook(mReference.getBookId()) : null);

                if (mBook != null) {
                    mDataManager.loadBookIfNotAlready(mBookCollection, mBook);
                    mChapter = mBook.getChapter(mReference.getChapterNumber());
                    if (mChapter != null) {
                        // The chapter's content is loaded before the display writer reads the
                        // verse text from it.
                        mDataManager.loadChapterIfNotAlready(mBookCollection, mBook, mChapter, false);
                        mReferenceText = mLibrary.getReferenceDisplayString(mBookCollection, mReference);
                        DisplayWriter writer = new DisplayWriter(mLibrary, ExportType.APP);
                        mVerseText = TextOnImageTextFormatter.trimTrailingComma(writer.getNotificationVerseText(mBookCollection, mReference));
                    }
                }
            }
        }
    }

    /**
     * Tries, in order, the collection named in the reference, the collection set by the
     * "verse-of-the-day-book-collection" feature, and the first collection in the library.
     */
    private BookCollection getBookCollectionForVerseOfTheDay(Reference reference) {
        BookCollection result = null;

        if (reference != null && reference.hasBookCollectionId()) {
            result = mLibrary.getBookCollection(reference.getBookCollectionId());
        }
        if (result == null) {
            String bcId = mLibrary.getConfig().getFeatures().getValue("verse-of-the-day-book-collection");
            if (StringUtils.isNotBlank(bcId)) {
                result = mLibrary.getBookCollectionFromId(bcId);
            }
        }
        if (result == null) {
            result = mLibrary.getFirstBookCollection();
        }

        return result;
    }

    private Bitmap buildImageBitmap() {
        // The background is made mutable here, which the Canvas below requires to draw on it.
        Bitmap result = createBackgroundBitmap();
        if (result != null) {
            TextOnImageSettings textOnImageSettings = createTextOnImageSettings(result);
            Typefaces typefaces = loadTypefaces();
            Canvas canvas = new Canvas(result);
            // Draws the verse text and its display reference onto the background.
            getImageManager().drawTextOnImage(canvas, textOnImageSettings, typefaces, mVerseText, mReferenceText);
        }

        return result;
    }

    private String encodeBitmapAsDataUri(Bitmap bitmap) {
        String result = null;

        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 88;
            // JPEG at quality 88 keeps the data URI smaller than a lossless format would.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] blob = baos.toByteArray();
            // NO_WRAP keeps the base64 text on one line, as a data URI needs.
            result = "data:image/jpeg;base64," + Base64.encodeToString(blob, Base64.NO_WRAP);
        }

        return result;
    }

    private boolean isBottomRightAreaDark() {
        Bitmap bitmap = getBitmap();
        boolean result = true;

        if (bitmap != null) {
            // Samples the last quarter of each dimension, e.g. x from 810 to 1079 on a 1080-wide
            // image.
            int startX = Math.max(0, bitmap.getWidth() - (bitmap.getWidth() / 4));
            int startY = Math.max(0, bitmap.getHeight() - (bitmap.getHeight() / 4));
            // Grid spacing is 1/40 of the shorter side, at least 1 pixel; a 1080 by 1080 image
            // gives step 27 and 10 by 10 = 100 samples.
            int step = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 40);
            long luminanceSum = 0;
            int sampleCount = 0;

            for (int y = startY; y < bitmap.getHeight(); y += step) {
                for (int x = startX; x < bitmap.getWidth(); x += step) {
                    int color = bitmap.getPixel(x, y);
                    // Weights 299, 587 and 114 are the usual luma factors scaled by 1000, so pure
                    // white adds 255000.
                    luminanceSum += (299L * Color.red(color)) + (587L * Color.green(color)) + (114L * Color.blue(color));
                    ++sampleCount;
                }
            }

            if (sampleCount > 0) {
                long averageLuminance = luminanceSum / sampleCount;
                // Dividing by 1000 returns to the 0 to 255 range; pure white gives 255, which is
                // not below 128, so the area counts as light.
                result = (averageLuminance / 1000) < 128;
            }
        }

        return result;
    }

    private Bitmap createBackgroundBitmap() {
        Bitmap result = null;
        String filename = getBackgroundImageFilename();

        if (StringUtils.isNotBlank(filename) && mContext != null) {
            result = GraphicsUtils.getBitmapFromAssets(mContext.getAssets(), filename);
        }

        if (result == null) {
            // With no usable asset, a 1080 by 1080 dark grey square is used instead.
            result = Bitmap.createBitmap(MAX_IMAGE_WIDTH, MAX_IMAGE_WIDTH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.DKGRAY);
        } else {
            result = getScaledMutableBitmap(result);
        }

        return result;
    }

    private String getBackgroundImageFilename() {
        // An empty string marks a finished lookup that found no image, so the lookup is not
        // repeated.
        if (mBackgroundImageFilename == null) {
            String result = "";
            Images images = mLibrary.getAppConfig().getImageCollections().getImages("background");

            if (images != null && !images.isEmpty()) {
                result = getSavedOrNewBackgroundImageFilename(images);
            }

            mBackgroundImageFilename = result;
        }

        return mBackgroundImageFilename;
    }

    private String getSavedOrNewBackgroundImageFilename(Images images) {
        String result = "";
        SharedPreferences prefs = getSharedPreferences();
        YearMonthDay today = YearMonthDay.today();
        String todayKey = getDateKey(today);

        if (prefs != null) {
            String savedDate = prefs.getString(PREF_BACKGROUND_DATE, "");
            String savedFilename = prefs.getString(PREF_BACKGROUND_FILENAME, "");
            // The saved file is reused only if it was chosen today and is still in the configured
            // set.
            if (todayKey.equals(savedDate) && containsBackgroundImage(images, savedFilename)) {
                result = savedFilename;
            }
            if (StringUtils.isBlank(result)) {
                // Yesterday's or a stale file is passed along so that a different image is
                // preferred.
                result = chooseBackgroundImageFilename(images, savedFilename);
                prefs.edit()
                    .putString(PREF_BACKGROUND_DATE, todayKey)
                    .putString(PREF_BACKGROUND_FILENAME, result)
                    .apply();
            }
        } else {
            // Without preferences the choice is neither saved nor reused.
            result = chooseBackgroundImageFilename(images, "");
        }

        return result;
    }

    private String chooseBackgroundImageFilename(Images images, String previousFilename) {
        String result = "";

        if (images != null && !images.isEmpty()) {
            Image image = images.get(mRandom.nextInt(images.size()));
            if (images.size() > 1 && StringUtils.isNotBlank(previousFilename)) {
                // Redraws up to 10 times to avoid the previous file; with a single image there are
                // no redraws, and a repeat is still possible after 10 tries.
                for (int attempts = 0; image != null && previousFilename.equals(image.getFilename()) && attempts < 10; ++attempts) {
                    image = images.get(mRandom.nextInt(images.size()));
                }
            }
            if (image != null) {
                result = image.getFilename();
            }
        }

        return result;
    }

    private boolean containsBackgroundImage(Images images, String filename) {
        boolean result = false;

        if (images != null && StringUtils.isNotBlank(filename)) {
            for (Image image : images) {
                if (image != null && filename.equals(image.getFilename())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private SharedPreferences getSharedPreferences() {
        return (mContext != null ? mContext.getSharedPreferences("pref", Context.MODE_PRIVATE) : null);
    }

    private String getDateKey(YearMonthDay date) {
        // Parts are joined with hyphens without padding, and the key is compared only for
        // equality.
        return date.getYear() + "-" + date.getMonth() + "-" + date.getDay();
    }

    private Bitmap getScaledMutableBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > MAX_IMAGE_WIDTH && height > 0) {
            // Keeps the aspect ratio, e.g. 2160 by 1440 becomes 1080 by 1440 × 1080 / 2160 = 720.
            height = (int)(height * ((float) MAX_IMAGE_WIDTH) / width);
            width = MAX_IMAGE_WIDTH;
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        // Drawing on a Canvas needs a mutable bitmap, so an ARGB_8888 mutable copy is always made.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (result == null) {
            // If copying fails, the image is drawn into a new blank bitmap of the same size
            // instead.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        return result;
    }

    private TextOnImageSettings createTextOnImageSettings(Bitmap bitmap) {
        TextOnImageSettings result = new TextOnImageSettings();

        result.setImageWidth(bitmap.getWidth());
        result.setImageHeight(bitmap.getHeight());
        // Depends on getBackgroundImageFilename having already run through createBackgroundBitmap.
        if (StringUtils.isNotBlank(mBackgroundImageFilename)) {
            result.setImageFilename(FileLocation.ASSETS, mBackgroundImageFilename);
        }
        result.setY(MeasurementUnit.PERCENT, 0);
        result.setVerticalAlignment(VerticalAlignment.CENTER);
        result.setReduceTextSizeToFit(true);
        result.setLineSpacing(MeasurementUnit.PERCENT, 10);
        // Bold, italic and colour come from the "ui.text-on-image" style; any other value leaves
        // the default.
        String fontWeight = mLibrary.getConfig().getStylePropertyValue("ui.text-on-image", "font-weight");
        if ("bold".equals(fontWeight)) {
            result.setBold(true);
        }
        String fontStyle = mLibrary.getConfig().getStylePropertyValue("ui.text-on-image", "font-style");
        if ("italic".equals(fontStyle)) {
            result.setItalic(true);
        }
        String color = mLibrary.getConfig().getStylePropertyColorValue("ui.text-on-image", "color");
        if (StringUtils.isNotBlank(color)) {
            result.setTextColor(color);
        }
        result.setShadowEffect(ShadowEffect.GLOW);

        // Cached so getTextOnImageSettings can hand out copies later.
        mTextOnImageSettings = result;

        return result;
    }

    private Typefaces loadTypefaces() {
        String fontFamily = (mBookCollection != null ? mBookCollection.getSelectedTextFontFamily(mBook) : "");
        // Falls back to the app's first configured font, and may stay blank if the app has no
        // fonts.
        if (StringUtils.isBlank(fontFamily) && mLibrary.getAppConfig().getFonts().hasFonts()) {
            fontFamily = mLibrary.getAppConfig().getFonts().getFirst().getFamily();
        }
        return FontManager.INSTANCE.loadFontTypefaces(mContext, mLibrary, fontFamily);
    }

    private ImageManager getImageManager() {
        return mDataManager.getImageManager();
    }
}
