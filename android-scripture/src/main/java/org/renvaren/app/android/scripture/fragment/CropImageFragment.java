/*
 * Lets the user choose a square region of an image file and saves it as a 1080 by 1080 JPEG. The
 * image is decoded lazily on layout and scaled to 1080 wide for display when it is wider. A copy
 * is painted with a dark overlay outside the square and a white outline around it. Drags move the
 * square and pinches resize it, both clamped inside the display bitmap, and all crop fields are in
 * display-bitmap pixels. cropImageToFile maps the square back to full-size pixels by the width
 * ratio, and rotateImage turns the source a quarter clockwise and resets the crop.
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

    private ImageView mImageView;

    private Bitmap mSmallerSourceBitmap;  // used for display performance
    /**
     * Full-resolution decoded image; this is the bitmap that gets rotated and cropped.
     */
    private Bitmap mSourceBitmap;
    /**
     * Drawing surface the size of the display source, reused and repainted on every redraw.
     */
    private Bitmap mBitmap;

    /**
     * The 600 defaults apply only until initCropDimensions runs on the first successful decode.
     */
    private int mCropX = 0;
    private int mCropY = 0;
    private int mCropWidth = 600;
    private int mCropHeight = 600;

    private GestureDetectorCompat mMoveDetector;
    private ScaleGestureDetector mScaleDetector;

    private String mFilename;

    /**
     * this is used for determining whether to move the box.
     * We don't want to move the box if the user is pinching to zoom.
     */
    private boolean mScaling = false;

    public static CropImageFragment newInstance(String filename) {

        CropImageFragment f = new CropImageFragment();

        // Supply initial parameters as an argument.
        Bundle args = new Bundle();
        args.putString("filename", filename);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        return 76;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_crop_image, container, false);

        Bundle args = getArguments();
        if (args != null) {
            mFilename = args.getString("filename");
        }

        mImageView = view.findViewById(R.id.imgView);
        mImageView.setAdjustViewBounds(true);

        // The detectors are assigned just below; touches only arrive after onCreateView returns,
        // so they exist by then.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // track both moving and scaling.
                // note that "true" is returned each time so that the gesture event constantly refires.
                mMoveDetector.onTouchEvent(motionEvent);
                mScaleDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        mMoveDetector = new GestureDetectorCompat(mImageView.getContext(), new MoveCropAreaGestureListener());
        mScaleDetector = new ScaleGestureDetector(mImageView.getContext(), new ScaleCropAreaGestureListener());

        // redraw image when view is laid out
        mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redrawImage();
            }
        });

        return view;
    }

    private void redrawImage() {
        Bitmap bm = drawBitmap();
        mImageView.setImageBitmap(bm);
    }

    private Bitmap drawBitmap() {
        Bitmap picBitmap = getDisplaySourceBitmap();
        // Decoding happens on the first call only. If it fails, picBitmap stays null, nothing is
        // drawn, the null mBitmap is returned, and the next redraw tries again.
        if (picBitmap == null) {
            // the source pic has not been loaded yet. load here.
            mSourceBitmap = BitmapFactory.decodeFile(mFilename);
            if (mSourceBitmap != null) {
                // create smaller bitmap
                createSmallerSourceBitmap();
                picBitmap = getDisplaySourceBitmap();
            }
            initCropDimensions(picBitmap);
        }

        if (picBitmap != null) {

            // Allocated once and repainted in place. rotateImage clears it so a bitmap of the new
            // size is made.
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(picBitmap.getWidth(), picBitmap.getHeight(), getBitmapConfig(picBitmap));
            }
            Canvas canvas = new Canvas(mBitmap);
            // Copying the whole source first erases the previous frame's overlay.
            canvas.drawBitmap(picBitmap, 0, 0, null);

            Paint paint;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // 110 of 255 darkens the area outside the square by about 43%.
            paint.setAlpha(110);

            Rect rect;
            // Full-height left strip, top and bottom strips between the square's edges, then
            // full-height right strip. Together they cover everything but the square without
            // overlapping.
            rect = new Rect(0, 0, mCropX, mBitmap.getHeight());
            canvas.drawRect(rect, paint);
            rect = new Rect(mCropX, 0, mCropX+mCropWidth, mCropY);
            canvas.drawRect(rect, paint);
            rect = new Rect(mCropX, mCropY+mCropHeight, mCropX+mCropWidth, mBitmap.getHeight());
            canvas.drawRect(rect, paint);
            rect = new Rect(mCropX+mCropWidth, 0, mBitmap.getWidth(), mBitmap.getHeight());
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
     * This is to use less memory and make the UI more responsive.
     * Note: This doesn't have to be 1080 wide. It could be much smaller.
     */
    private void createSmallerSourceBitmap() {
        if ((mSourceBitmap != null) && (mSourceBitmap.getWidth() > 1080)) {
            // Width is fixed at 1080 and height keeps the aspect ratio: a 4000×3000 source becomes
            // 1080×810. Sources not wider than 1080 leave this null and are displayed directly.
            int smallerBitmapHeight = mSourceBitmap.getHeight() * 1080 / mSourceBitmap.getWidth();
            mSmallerSourceBitmap = Bitmap.createScaledBitmap(mSourceBitmap, 1080, smallerBitmapHeight, false);
        }
    }

    @NonNull
    private Bitmap.Config getBitmapConfig(Bitmap bitmap) {
        // A null config would make createBitmap fail, so it falls back to ARGB_8888.
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }

    private void initCropDimensions(Bitmap bitmap) {
        if (bitmap != null) {
            // The square is 90% of the shorter side, centred. For 1080×810 the side is 729, x is
            // (1080−729)/2 = 175 and y is (810−729)/2 = 40.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                mCropHeight = (int)(bitmap.getHeight() * 0.9);
                mCropWidth = mCropHeight;
            }
            else {
                mCropWidth = (int)(bitmap.getWidth() * 0.9);
                mCropHeight = mCropWidth;
            }
            mCropX = (bitmap.getWidth() - mCropWidth) / 2;
            mCropY = (bitmap.getHeight() - mCropHeight) / 2;
        }
    }

    public void rotateImage() {
        if (mSourceBitmap == null) {
            // the source pic has not been loaded yet. load here.
            mSourceBitmap = BitmapFactory.decodeFile(mFilename);
        }
        if (mSourceBitmap != null) {
            // The view is cleared first so it is not holding a bitmap that is about to be
            // recycled.
            mImageView.setImageBitmap(null);
            Bitmap sourceBitmap = mSourceBitmap;
            mSourceBitmap = rotateBitmapClockwise(sourceBitmap);
            // The old source and every bitmap derived from it are recycled and nulled, so the
            // smaller copy and the drawing surface are rebuilt at the swapped dimensions.
            recycleBitmap(sourceBitmap);
            recycleBitmap(mSmallerSourceBitmap);
            recycleBitmap(mBitmap);
            mSmallerSourceBitmap = null;
            mBitmap = null;

            createSmallerSourceBitmap();
            // The old crop would not fit the swapped width and height, so it is recentred.
            initCropDimensions(getDisplaySourceBitmap());
            redrawImage();
        }
    }

    private Bitmap rotateBitmapClockwise(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if ((bitmap != null) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private int getStrokeWidth() {
        // The bitmap is scaled to fit the view, so derive the stroke width
        // relative to the bitmap size to keep it the same on screen.
        float scale = (float) mImageView.getWidth() / (float) mBitmap.getWidth();
        return (int)(dpToPixels(4) / scale);
    }

    /**
     *
     * @return The full filename of the output file, or null if it failed to create the file.
     */
    public String cropImageToFile() {
        String fullFilename = null;
        if (mSourceBitmap != null) {
            // Maps display coordinates to source pixels. With a 4000-wide source shown at 1080 the
            // factor is about 3.704, so a 729 square at x 175 becomes 2700 at 648.
            float scale = 1f;

            if (mSmallerSourceBitmap != null) {
                scale = (float) mSourceBitmap.getWidth() / (float) mSmallerSourceBitmap.getWidth();
            }
            Bitmap croppedBitmap = Bitmap.createBitmap(mSourceBitmap,
                    (int)(mCropX * scale),
                    (int)(mCropY * scale),
                    (int)(mCropWidth * scale),
                    (int)(mCropHeight * scale));
            // Now save it to a file.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 1080, 1080, false);
            // Every call writes the same name in the media temp folder, replacing earlier output,
            // and the square is stretched to 1080×1080 whatever its size.
            String filename = "cropped.jpg";
            String destFolder = getMediaTempFolder();
            FileUtils.makeDirectories(destFolder);
            File dest = new File(FileUtils.fileSep(destFolder, filename));
            try (FileOutputStream out = new FileOutputStream(dest)) {
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                fullFilename = dest.getAbsolutePath();
            } catch (IOException e) {
                // On a write failure the error is logged and null is returned.
                Log.e("CropImageFragment", "Failed to save cropped image: " + e.getMessage());
            }
            // createBitmap may return the source itself when the region covers it all, so
            // recycling is skipped in that case to keep mSourceBitmap usable.
            if (croppedBitmap != mSourceBitmap) {
                croppedBitmap.recycle();
            }
            if (resizedBitmap != mSourceBitmap) {
                resizedBitmap.recycle();
            }
        }
        return fullFilename;
    }

    private class MoveCropAreaGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector go on to report scrolls for this
            // gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // called when finger moves around screen.
            // note that this is also called after "onScale()" is called.
            if (!mScaling) {
                Log.i("onScroll", String.format("dsX: %s, dsY: %s", distanceX, distanceY));
                if ((mBitmap != null) && (mImageView != null)) {
                    // Distances are in screen pixels and are converted to bitmap pixels by this
                    // ratio. They are subtracted because each distance is the previous position
                    // minus the current one. The result is clamped to keep the square inside the
                    // bitmap.
                    float scale = (float) mBitmap.getWidth() / (float) mImageView.getWidth();
                    mCropX = (int) Math.min(Math.max(0, mCropX - distanceX * scale), mBitmap.getWidth() - mCropWidth);
                    mCropY = (int) Math.min(Math.max(0, mCropY - distanceY * scale), mBitmap.getHeight() - mCropHeight);
                    redrawImage();
                }
            }
            return true;
        }
    }

    private class ScaleCropAreaGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // note that this is called constantly while pinching
            if (mBitmap != null) {
                // A width of 500 and a factor of 1.1 give 550, so the change is 50 and x moves
                // left 25, growing the square about its centre. The size is kept between 1 and the
                // shorter bitmap side.
                int size = (int) Math.ceil(mCropWidth * scaleGestureDetector.getScaleFactor());
                size = Math.min(Math.max(1, size), Math.min(mBitmap.getWidth(), mBitmap.getHeight()));
                int sizeChange = size - mCropWidth;
                mCropX = Math.min(Math.max(0, mCropX - (sizeChange / 2)), mBitmap.getWidth() - size);
                mCropY = Math.min(Math.max(0, mCropY - (sizeChange / 2)), mBitmap.getHeight() - size);
                // Width and height always change together, so the region stays square.
                mCropWidth = mCropHeight = size;
                redrawImage();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            // note that onScroll() is called after this call.
            mScaling = false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Set at the start so onScroll ignores finger movement for the whole pinch.
            mScaling = true;
            return true;
        }
    }

}
