/*
 * Draws a horizontal progress track with a round thumb and lets the user drag it to set a value
 * between a minimum and a maximum. Touch down or move maps the x position to a progress value,
 * marks the bar active so a translucent halo is drawn, redraws, and notifies the listener. Any
 * other action clears the active flag. The height is fixed at 24dp plus vertical padding, and
 * layout direction is honoured both when mapping touches and when drawing, so in RTL progress
 * grows from the right.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.renvaren.app.android.common.utils.GraphicsUtils;

public class CustomSeekBar extends View {
    /**
     * True only between a down or move event and the next other action; drawSeekBar reads it to
     * decide whether to draw the halo.
     */
    private boolean mIsActive = false;
    private int mMinProgress = 0;
    private int mMaxProgress = 100;
    private int mProgress;
    private int mBarColor;
    private int mProgressColor;
    private OnSeekBarChangeListener mListener;

    public CustomSeekBar(Context context) {
        super(context);

        mBarColor = Color.LTGRAY;
        mProgressColor = Color.GRAY;

        this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mIsActive = true;
                        // The x coordinate is truncated to whole pixels before it is mapped.
                        mProgress = getProgressFromTouchPosition((int)motionEvent.getX());
                        invalidate();

                        if (mListener != null)
                            mListener.onProgressChanged(CustomSeekBar.this, mProgress);

                        // Consuming the down event keeps the following move events arriving, so
                        // dragging updates progress continuously.
                        result = true;
                        break;
                    default:
                        mIsActive = false;
                        break;
                }

                return result;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSeekBar(canvas);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width comes from the parent's measure spec, while the height is replaced below.
        int desiredWidth = getMeasuredWidth();

        //height = 24dp + padding on both sides
        int desiredHeight = dpToPixels(24);

        desiredHeight += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * The x position is converted to a value and clamped before the RTL flip and the minimum
     * offset are applied. For example, if 6dp is 18px and the view is 618px wide, the usable width
     * is 582. A touch at x=309 gives an offset of 291, and 291 * 100 / 582 = 50 for a range of 0
     * to 100.
     */
    private int getProgressFromTouchPosition(int touchPosX) {
        //Normalize the touch position using a 6dp inset on each side
        int width =  getWidth() - dpToPixels(6) * 2;
        int progressOffset = (touchPosX - dpToPixels(6));
        int progress = progressOffset * getRange() / width;
        // Touches left of the inset give 0 and touches past the right end give the full range.
        progress = Math.max(0, Math.min(progress, getRange()));

        //Reverse progress if user is on an RTL locale
        if (isLayoutRtl())
            progress = getRange() - progress;

        progress += getMin();

        return progress;
    }

    private int getRange() {
        return mMaxProgress - mMinProgress;
    }

    private void drawSeekBar(Canvas canvas) {
        int width = this.getWidth();
        // Vertical space inside the top and bottom padding, used to centre the track and thumb.
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // Despite its name, this 3dp value is used as the thickness of the track.
        int thumbDiameter =  dpToPixels(3);
        int trackHeadSidePadding = dpToPixels(11);

        if(width > 0) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(getBarColor());

            // The track is inset 11dp plus padding on each side and centred vertically in the
            // padded area.
            Rect backgroundProgressRect = new Rect(getPaddingLeft() + trackHeadSidePadding, getPaddingTop() + (height - thumbDiameter) / 2,
                    width - trackHeadSidePadding - getPaddingRight(), getPaddingTop() + (height - thumbDiameter) / 2 + thumbDiameter);

            canvas.drawRect(backgroundProgressRect, paint);
            int maxWidth = width - (2 * trackHeadSidePadding) - getPaddingLeft() - getPaddingRight();
            // maxWidth equals the track's width, so, for example, progress 30 in a 0 to 100 range
            // on a 500px track puts the thumb 150px from the start edge.
            int thumbDx = ((getProgress() - getMin()) * maxWidth / getRange());
            Rect foregroundProgressRect;
            int thumbX;

            if (isLayoutRtl()) {
                thumbX = backgroundProgressRect.right - thumbDx;
                foregroundProgressRect = new Rect(thumbX,
                        backgroundProgressRect.top, backgroundProgressRect.right, backgroundProgressRect.bottom);
            } else {
                thumbX = backgroundProgressRect.left + thumbDx;
                foregroundProgressRect = new Rect(backgroundProgressRect.left,
                            backgroundProgressRect.top, thumbX, backgroundProgressRect.bottom);
            }

            paint.setColor(getProgressColor());
            canvas.drawRect(foregroundProgressRect, paint);

            //Draw the thumb halo if we are currently on an active state
            float centerY = getPaddingTop() + (height / 2.0f);

            if (mIsActive) {
                paint.setColor(Color.GRAY);
                paint.setAlpha(100);
                canvas.drawCircle(thumbX, centerY, dpToPixels(11), paint);
            }

            //Draw the thumb
            paint.setColor(getProgressColor());
            // setColor also takes the colour's alpha, so the thumb is forced fully opaque, and the
            // halo's alpha of 100 does not carry over.
            paint.setAlpha(255);
            canvas.drawCircle(thumbX, centerY, dpToPixels(7), paint);
        }
    }

    public boolean isLayoutRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    //convert dp value to pixel
    private int dpToPixels(int dp) {
        return GraphicsUtils.dpToPixels(getContext(), dp);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * The value is stored as given, with no clamping to min or max and no listener call.
     */
    public void setProgress(int _progress) {
        mProgress = _progress;
        invalidate();
    }

    public int getBarColor() {
        return mBarColor;
    }

    public void setBarColor(int _color) {
        mBarColor = _color;
        invalidate();
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public void setProgressColor(int _color) {
        mProgressColor = _color;
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    public int getMin() {
        return mMinProgress;
    }

    public void setMin(int value) {
        mMinProgress = value;
    }

    public int getMax() {
        return mMaxProgress;
    }

    public void setMax(int value) {
        mMaxProgress = value;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(CustomSeekBar seekbar, int progress);
    }
}
