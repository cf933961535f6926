/*
 * Shows an image whose measured height follows the drawable's aspect ratio at the offered width,
 * and turns touches into single- and double-tap callbacks. setImageDrawable keeps the drawable so
 * onMeasure can read its intrinsic size. Every touch goes to a GestureDetector, whose inner
 * listener forwards taps to mScreenTapCallback when one is set.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
	
	/**
	 * Stays null until setOnScreenTapListener is called; while null, taps are still consumed but
	 * nothing is notified.
	 */
	private OnScreenTapListener mScreenTapCallback = null;
	private Drawable imgDrawable;
	private GestureDetector mGestureDetector;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureDetector = new GestureDetector(context, new GestureListener());
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
    	this.imgDrawable = drawable;
    	super.setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        if(imgDrawable!=null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Multiplying before dividing keeps integer precision: a width of 1080 with an 800x600
            // drawable gives 1080 * 600 / 800 = 810.
            int height = width * imgDrawable.getIntrinsicHeight() / imgDrawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            // With no drawable recorded, the usual ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is not called, so the view's default touch handling does not run and
        // the detector alone decides what is consumed.
        return mGestureDetector.onTouchEvent(event);
    }
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event keeps the rest of the gesture coming to this view,
            // which the detector needs to recognise taps.
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	if (mScreenTapCallback != null)
        		mScreenTapCallback.onScreenDoubleTap();
            return true;
        }
        
        //Only called once the tap is known not to be part of a double tap.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(mScreenTapCallback != null)
                mScreenTapCallback.onScreenSingleTap();
            return false;
        }
    };

	public OnScreenTapListener getOnScreenTapListener() {
		return mScreenTapCallback;
	}

	public void setOnScreenTapListener(OnScreenTapListener screenTapCallback) {
		this.mScreenTapCallback = screenTapCallback;
	}
}
