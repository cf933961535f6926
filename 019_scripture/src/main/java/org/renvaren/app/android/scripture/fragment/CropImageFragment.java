/*
 * Shows an image read from the file path passed in the arguments, lets the user choose a square
 * region of it, and saves that region as a 1080x1080 JPEG. The source is decoded on the first
 * layout. If it is wider than 1080 pixels, a smaller copy is shown instead, and all crop
 * coordinates are in the pixels of whichever bitmap is shown; cropImageToFile scales them back to
 * the full-size source. Each drag, pinch, rotation or layout draws the shown bitmap again into one
 * reused bitmap, darkening everything outside the crop square and outlining the square.
 */
package org.renvaren.app.android.scripture.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.scripture.R;

public class CropImageFragment extends BaseFragment {
    /**
     * Crop square in pixels of the shown bitmap. The 600 defaults only hold until
     * initCropDimensions runs on a decoded bitmap.
     */
    private int mCropX = 0;
    private int mCropY = 0;
    private int mCropWidth = 600;
    private int mCropHeight = 600;
    /**
     * Composed image (picture, shading and outline) set on the view. It is the size of the shown
     * bitmap, reused by every redraw, and nulled after a rotation so it is rebuilt at the new
     * size.
     */
    private Bitmap mBitmap;
    /**
     * Full-resolution decode, used for saving and as the base for rotation.
     */
    private Bitmap mSourceBitmap;
    /**
     * Copy scaled to 1080 pixels wide, set only when the source is wider than that.
     */
    private Bitmap mSmallerSourceBitmap;
    private String mFilename;
    private ImageView mImageView;
    private GestureDetectorCompat mMoveDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * True between onScaleBegin and onScaleEnd so scroll events during a pinch do not also move
     * the square.
     */
    private boolean mScaling = false;

    public static CropImageFragment newInstance(String filename) {
        CropImageFragment f = new CropImageFragment();

        Bundle args = new Bundle();
        args.putString("filename", filename);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        return 76;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop_image, container, false);

        Bundle args = getArguments();
        if (args != null) {
            mFilename = args.getString("filename");
        }

        mImageView = (ImageView)view.findViewById(R.id.imgView);

        mImageView.setAdjustViewBounds(true);

        // Each event goes to both detectors, and returning true keeps the rest of the gesture
        // coming. The detectors are assigned just below, before any touch can arrive.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mMoveDetector.onTouchEvent(motionEvent);
                mScaleDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        mMoveDetector = new GestureDetectorCompat(mImageView.getContext(), new MoveCropAreaGestureListener());
        mScaleDetector = new ScaleGestureDetector(mImageView.getContext(), new ScaleCropAreaGestureListener());

        // Redrawing on layout also does the first decode, once the view has a width for
        // getStrokeWidth.
        mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redrawImage();
            }
        });

        return view;
    }

    private void redrawImage() {
        Bitmap bm = drawBitmap();
        mImageView.setImageBitmap(bm);
    }

    /**
     * Decodes lazily when nothing is loaded and returns mBitmap, which stays null if the file
     * cannot be decoded.
     */
    private Bitmap drawBitmap() {
        Bitmap picBitmap = getDisplaySourceBitmap();
        if (picBitmap == null) {
            mSourceBitmap = BitmapFactory.decodeFile(mFilename);
            if (mSourceBitmap != null) {
                createSmallerSourceBitmap();
                picBitmap = getDisplaySourceBitmap();
            }
            // With a failed decode picBitmap is null here and initCropDimensions does nothing.
            initCropDimensions(picBitmap);
        }

        if (picBitmap != null) {

            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(picBitmap.getWidth(), picBitmap.getHeight(), getBitmapConfig(picBitmap));
            }
            Canvas canvas = new Canvas(mBitmap);
            // Drawing the picture first wipes the previous shading and outline from the reused
            // bitmap.
            canvas.drawBitmap(picBitmap, 0, 0, null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAlpha(110);
            // Four shaded rectangles: full-height strips left and right of the square, and strips
            // above and below it within its columns. For a 1080x720 bitmap with the square at x
            // 216, y 36, side 648, they are (0,0,216,720), (216,0,864,36), (216,684,864,720) and
            // (864,0,1080,720).
            Rect rect = new Rect(0, 0, mCropX, mBitmap.getHeight());
            canvas.drawRect(rect, paint);
            rect = new Rect(mCropX, 0, mCropX + mCropWidth, mCropY);
            canvas.drawRect(rect, paint);
            rect = new Rect(mCropX, mCropY + mCropHeight, mCropX + mCropWidth, mBitmap.getHeight());
            canvas.drawRect(rect, paint);
            rect = new Rect(mCropX + mCropWidth, 0, mBitmap.getWidth(), mBitmap.getHeight());
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(getStrokeWidth());
            rect = new Rect(mCropX, mCropY, mCropX + mCropWidth, mCropY + mCropHeight);
            canvas.drawRect(rect, paint);
        }
        return mBitmap;
    }

    private Bitmap getDisplaySourceBitmap() {
        return mSmallerSourceBitmap != null ? mSmallerSourceBitmap : mSourceBitmap;
    }

    /**
     * Keeps the aspect ratio. A 4000x3000 source gives 3000 * 1080 / 4000 = 810, so 1080x810.
     * Multiplying before dividing keeps integer precision.
     */
    private void createSmallerSourceBitmap() {
        if (mSourceBitmap != null && mSourceBitmap.getWidth() > 1080) {
            int smallerBitmapHeight = mSourceBitmap.getHeight() * 1080 / mSourceBitmap.getWidth();
            mSmallerSourceBitmap = Bitmap.createScaledBitmap(mSourceBitmap, 1080, smallerBitmapHeight, false);
        }
    }

    @NonNull
    private Bitmap.Config getBitmapConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }

    /**
     * Centres a square whose side is 90% of the shorter side. For 1080x720 the side is 648, x =
     * (1080 - 648) / 2 = 216 and y = (720 - 648) / 2 = 36.
     */
    private void initCropDimensions(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                mCropHeight = (int) (bitmap.getHeight() * 0.9);
                mCropWidth = mCropHeight;
            }
            else {
                mCropWidth = (int) (bitmap.getWidth() * 0.9);
                mCropHeight = mCropWidth;
            }
            mCropX = (bitmap.getWidth() - mCropWidth) / 2;
            mCropY = (bitmap.getHeight() - mCropHeight) / 2;
        }
    }

    /**
     * The view is cleared before recycling so it never draws a recycled bitmap. Then the source,
     * the smaller copy and the composed bitmap are all rebuilt, and the crop square is reset
     * because width and height swap.
     */
    public void rotateImage() {
        if (mSourceBitmap == null) {
            mSourceBitmap = BitmapFactory.decodeFile(mFilename);
        }
        if (mSourceBitmap != null) {
            mImageView.setImageBitmap(null);
            Bitmap sourceBitmap = mSourceBitmap;
            mSourceBitmap = rotateBitmapClockwise(sourceBitmap);
            recycleBitmap(sourceBitmap);
            recycleBitmap(mSmallerSourceBitmap);
            recycleBitmap(mBitmap);
            mSmallerSourceBitmap = null;
            mBitmap = null;
            createSmallerSourceBitmap();
            initCropDimensions(getDisplaySourceBitmap());
            redrawImage();
        }
    }

    /**
     * A 90-degree turn swaps width and height. Passing true filters the result.
     */
    private Bitmap rotateBitmapClockwise(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Converts a 4dp on-screen stroke into bitmap pixels. With a 540 px wide view over a 1080 px
     * bitmap the scale is 0.5, so the stroke is twice dpToPixels(4).
     */
    private int getStrokeWidth() {
        float scale = (float)mImageView.getWidth() / mBitmap.getWidth();
        return (int) (dpToPixels(4) / scale);
    }

    /**
     * Returns the absolute path of the written file, or null when no source is loaded yet or
     * writing fails. Each call overwrites the same cropped.jpg in the media temp folder.
     */
    public String cropImageToFile() {
        String fullFilename = null;
        if (mSourceBitmap != null) {
            float scale = 1.0f;
            if (mSmallerSourceBitmap != null) {
                // Ratio between the full-size and shown bitmaps. For a 4000 px source shown at
                // 1080 it is about 3.70, so a crop x of 216 becomes 800.
                scale = (float)mSourceBitmap.getWidth() / mSmallerSourceBitmap.getWidth();
            }
            Bitmap croppedBitmap = Bitmap.createBitmap(mSourceBitmap, (int)(mCropX * scale), (int)(mCropY * scale), (int)(mCropWidth * scale), (int)(mCropHeight * scale));
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 1080, 1080, false);
            final String filename = "cropped.jpg";
            String destFolder = getMediaTempFolder();
            FileUtils.makeDirectories(destFolder);
            final File dest = new File(FileUtils.fileSep(destFolder, filename));
            try (FileOutputStream out = new FileOutputStream(dest)) {
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                fullFilename = dest.getAbsolutePath();
            } catch (IOException e) {
                Log.e("CropImageFragment", "Failed to save cropped image: " + e.getMessage());
            }
            // createBitmap and createScaledBitmap may return their input when nothing changes, so
            // these checks stop the shared source from being recycled.
            if (resizedBitmap != croppedBitmap && resizedBitmap != mSourceBitmap) {
                resizedBitmap.recycle();
            }
            if (croppedBitmap != mSourceBitmap) {
                croppedBitmap.recycle();
            }
        }
        return fullFilename;
    }

    private class MoveCropAreaGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mScaling) {
                Log.i("onScroll", String.format("dsX: %s, dsY: %s", distanceX, distanceY));
                if (mBitmap != null && mImageView != null) {
                    float scale = (float) mBitmap.getWidth() / mImageView.getWidth();
                    mCropX = (int) Math.min(Math.max(0, mCropX - distanceX * scale), mBitmap.getWidth() - mCropWidth);
                    mCropY = (int) Math.min(Math.max(0, mCropY - distanceY * scale), mBitmap.getHeight() - mCropHeight);
                    redrawImage();
                }
            }
            return true;
        }
    }

    /**
     * Resizes the square about its centre while pinching.
     */
    private class ScaleCropAreaGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mBitmap != null) {
                // Rounding up turns small growth factors into at least one more pixel, so slow
                // pinches can still enlarge the square.
                int size = (int) Math.ceil(mCropWidth * detector.getScaleFactor());
                // The side is kept between one pixel and the shorter bitmap side, so the square always
                // fits.
                size = Math.min(Math.max(1, size), Math.min(mBitmap.getWidth(), mBitmap.getHeight()));
                int sizeChange = size - mCropWidth;
                // Half the size change moves the corner so the centre stays put. Growing 600 to
                // 660 moves x left by 30, clamped so the square stays within the bitmap.
                mCropX = Math.min(Math.max(0, mCropX - sizeChange / 2), mBitmap.getWidth() - size);
                mCropY = Math.min(Math.max(0, mCropY - sizeChange / 2), mBitmap.getHeight() - size);
                mCropWidth = size;
                mCropHeight = size;
                redrawImage();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mScaling = false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mScaling = true;
            return true;
        }
    }
}
