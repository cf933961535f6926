/*
 * Shows an image through its own matrix. fitImage scales the image to fit the view, centres it and
 * sets mScale to 1 whenever the drawable or the view size changes. Pinches and double taps change
 * the zoom through zoomBy, and drags pan the image when it is zoomed in. After each change,
 * fixTranslation shifts the matrix so the image stays centred where it is smaller than the view
 * and covers the view where it is larger. Every touch event goes to both a ScaleGestureDetector
 * and a GestureDetector, and a caller's double-tap listener sees taps first and can take over the
 * double tap.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose image fits the view and can be zoomed (pinch or double tap) and panned. A
 * double-tap listener set by the caller is told of taps as well.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * mScale ranges from 1 (the fitted image) up to 4; a double tap zooms to 2.5.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix mMatrix = new Matrix();
    private float mScale = 1f;   // zoom relative to the fitted image
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = null;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect with the MATRIX scale type; any other type would let
        // ImageView place the image itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the previous scale event, so zoomBy
                // multiplies it into mScale.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector reports this gesture's later scrolls and taps only when down
                // returns true.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning happens only when zoomed in. The distances are the finger's movement
                // since the last event, so they are negated to move the image with the finger.
                if (mScale > MIN_SCALE) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    fixTranslation();
                    setImageMatrix(mMatrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The caller's listener goes first, and returning true skips the built-in zoom.
                // Otherwise, at mScale 1 the factor is 2.5, and at mScale 3 it is 1/3, which
                // returns to the fitted image.
                boolean consumed = mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e);
                if (!consumed) {
                    float target = (mScale > MIN_SCALE) ? MIN_SCALE : DOUBLE_TAP_SCALE;
                    zoomBy(target / mScale, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return mDoubleTapListener != null && mDoubleTapListener.onDoubleTapEvent(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Without a listener, a confirmed single tap counts as a click, so an
                // OnClickListener still fires.
                return mDoubleTapListener != null ? mDoubleTapListener.onSingleTapConfirmed(e) : performClick();
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new drawable resets the zoom and pan.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always returns true, so the view keeps getting the rest of each gesture even when
        // neither detector acts on an event.
        return true;
    }

    /** Scales the image to fit the view, centred. */
    private void fitImage() {
        if (mMatrix == null) {
            return; // called from the super constructor, before the fields are set
        }
        Drawable d = getDrawable();
        int viewW = getWidth();
        int viewH = getHeight();
        mScale = 1f;
        mMatrix.reset();
        // Without a drawable of known size or a laid-out view, the matrix stays the identity.
        // Otherwise a 1000×500 image in a 500×500 view is scaled by 0.5 and moved down 125 to
        // centre it.
        if (d != null && viewW > 0 && viewH > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewW, viewH);
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the result and recomputes the factor that is actually applied: at mScale 3 a
        // factor of 2 would give 6, which is capped at 4, so the factor becomes 4/3. Scaling about
        // the focus point keeps the point under the fingers in place.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
        factor = newScale / mScale;
        mScale = newScale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(mMatrix);
    }

    /** Keeps the image over the view: centred where smaller than it, edge to edge where larger. */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the image bounds through the current matrix to get the image's rectangle in view
        // coordinates.
        mMatrix.mapRect(rect);
        float dx = getFixDelta(rect.left, rect.right, getWidth());
        float dy = getFixDelta(rect.top, rect.bottom, getHeight());
        mMatrix.postTranslate(dx, dy);
    }

    /**
     * Returns the shift for one axis. In a 500 view, an image from 20 to 420 is smaller, so it
     * shifts by 50 - 20 = 30 and is centred. An 800 image from 100 to 900 shifts by -100 to meet
     * the left edge. An 800 image from -400 to 400 shifts by 100 to meet the right edge.
     */
    private static float getFixDelta(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
