/*
 * Turns a rendered entry bitmap into a PNG in the app cache for sharing. saveImageForSharing first
 * makes a software copy if the bitmap is hardware-backed. It then crops blank rows off the bottom,
 * adds a border of the background colour, clears the share folder and writes a file named after
 * the entry. Intermediate bitmaps are recycled, while the caller's bitmap is left alone.
 */
package org.renvaren.app.android.dictionary.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;

import java.io.File;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public final class EntryImageHelper {

    private static final String LOG_TAG = "AB-EntryImage";
    private static final String SHARE_FOLDER = "share-images";
    private static final String DEFAULT_FILENAME = "entry";
    private static final int MAX_FILENAME_LENGTH = 60;

    private EntryImageHelper() {
        // instances of this class are not allowed
    }

    /**
     * Returns the absolute path of the written PNG, or null if the copy, the margin image, the
     * folder or the write fails. Only one shared image exists at a time, because the folder is
     * emptied before each save.
     */
    public static String saveImageForSharing(Context context, Bitmap entryImage,
                                             String entryName, int border) {
        String shareFile = null;
        Bitmap softwareImg = getSoftwareBitmap(entryImage);
        // add space around image and ensure image has full background color
        Bitmap img = softwareImg != null ? createImageWithMargin(softwareImg, border) : null;
        if (img != null) {
            // clean up previous images
            File dir = new File(context.getCacheDir(), SHARE_FOLDER);
            deletePreviousImages(dir);
            if (dir.exists() || dir.mkdirs()) {
                String filename = getImageFilename(entryName);
                File file = new File(dir, filename);
                String fullPathToFile = file.getAbsolutePath();
                if (GraphicsUtils.saveImageToPngFile(img, fullPathToFile)) {
                    shareFile = fullPathToFile;
                }
            }
            img.recycle();
        }
        // Only a copy made by getSoftwareBitmap is recycled here; the caller's bitmap stays
        // usable.
        if (softwareImg != null && softwareImg != entryImage) {
            softwareImg.recycle();
        }
        return shareFile;
    }

    private static Bitmap getSoftwareBitmap(Bitmap bitmap) {
        // Hardware bitmaps exist from API 26 and do not allow pixel reads. getPixel and getPixels
        // below need those reads, so such bitmaps are first copied to ARGB_8888.
        if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return bitmap;
    }

    private static Bitmap createImageWithMargin(Bitmap bitmap, int margin) {
        Bitmap imgOut = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 0 && height > 0) {
            // The bottom-left pixel is taken as the background colour for both the trimming and
            // the border.
            int backColor = bitmap.getPixel(0, height - 1);
            int contentHeight = getContentHeight(bitmap, backColor);

            // Example: a 200x500 image whose last 100 rows are blank, with a margin of 16, gives a
            // 232x432 output.
            try {
                // add a margin of the background color around the content
                imgOut = Bitmap.createBitmap(width + (margin * 2), contentHeight + (margin * 2),
                        Bitmap.Config.ARGB_8888);
                Canvas can = new Canvas(imgOut);
                can.drawColor(backColor);
                Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, width, contentHeight);
                can.drawBitmap(temp, margin, margin, null);
                // createBitmap can return the source itself when the region covers all of it, so
                // only a separate copy is recycled.
                if (temp != bitmap) {
                    temp.recycle();
                }
            } catch (OutOfMemoryError | IllegalArgumentException err) {
                Log.e(LOG_TAG, "Unable to create entry image: " + err.getMessage());
                imgOut = null;
            }
        }
        return imgOut;
    }

    // Get the actual height of the content by trimming bottom rows that are entirely the
    // background color.
    private static int getContentHeight(Bitmap bitmap, int backColor) {
        int width = bitmap.getWidth();
        int[] row = new int[width];
        int height = bitmap.getHeight();
        boolean isBlankRow = true;
        // Stops at the first row from the bottom that holds any other colour and never trims below
        // one row, so an image that is all background keeps a height of 1.
        while (isBlankRow && height > 1) {
            bitmap.getPixels(row, 0, width, 0, height - 1, width, 1);
            isBlankRow = true;
            for (int x = 0; isBlankRow && x < width; x++) {
                isBlankRow = (row[x] == backColor);
            }
            if (isBlankRow) {
                // the current bottom row is entirely the background color, so remove it
                height--;
            }
        }
        return height;
    }

    private static void deletePreviousImages(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.w(LOG_TAG, "Unable to delete " + file.getName());
                }
            }
        }
    }

    private static String getImageFilename(String entryName) {
        // Each run of path-unsafe characters or whitespace becomes one underscore, so "ice
        // cream/cone" yields "ice_cream_cone.png".
        String filename = entryName != null ? entryName.replaceAll("[\\\\/:*?\"<>|\\s]+", "_").trim() : "";
        // A name that is empty or only separators, such as "  ", falls back to entry.png. Longer
        // names are cut to 60 characters before the extension is added.
        if (StringUtils.isBlank(filename) || filename.equals("_")) {
            filename = DEFAULT_FILENAME;
        } else if (filename.length() > MAX_FILENAME_LENGTH) {
            filename = filename.substring(0, MAX_FILENAME_LENGTH);
        }
        return filename + ".png";
    }
}
