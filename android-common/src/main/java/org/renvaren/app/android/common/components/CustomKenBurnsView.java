/*
 * Plays the Ken Burns pan-and-zoom animation on an image, sizes its height from the drawable's
 * aspect ratio, and reports single and double taps. The drawable is recorded in setImageDrawable
 * so that onMeasure can use its intrinsic size. Touch events go only to a GestureDetector, whose
 * listener calls mScreenTapCallback when it is set. pause and resume only pass through to the
 * animated base view.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.flaviofaria.kenburnsview.KenBurnsView;

public class CustomKenBurnsView extends KenBurnsView {
	
	private OnScreenTapListener mScreenTapCallback = null;
	private Drawable imgDrawable;
	/**
	 * Final, so each constructor must build the detector itself; both do so with a fresh
	 * GestureListener.
	 */
	private final GestureDetector mGestureDetector;

    public CustomKenBurnsView(Context context) {
        super(context);

        mGestureDetector = new GestureDetector(context, new GestureListener());
    }
	
    public CustomKenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public void pause() {
    	super.pause();
    }
    
    @Override
    public void resume() {
    	super.resume();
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
            // The height keeps the drawable's ratio at the offered width; for example, 720 wide
            // with a 1600x900 drawable gives 720 * 900 / 1600 = 405.
            int height = width * imgDrawable.getIntrinsicHeight() / imgDrawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            // Without a recorded drawable, measuring is left to the base view.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The base class's touch handling is bypassed; the detector's result alone says whether
        // the event is consumed.
        return mGestureDetector.onTouchEvent(event);
    }
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the later move and up events reach the detector.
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
