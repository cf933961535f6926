/*
 * A ViewPager that can be locked. When swiping is off, both touch hooks return false without
 * reaching ViewPager's handling, so swipes neither turn pages nor get taken from the child views.
 * Size changes go to one optional listener after the pager has handled them.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off and which reports its size changes.
 */
public class CustomViewPager extends ViewPager {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private boolean mSwipeable = true;
    private OnSizeChangedListener mSizeChangedListener = null;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    public boolean isSwipeable() {
        return mSwipeable;
    }

    public void setSizeChangedListener(OnSizeChangedListener listener) {
        mSizeChangedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && skips the super call when locked, so the pager never starts a drag and the
        // children keep the events.
        return mSwipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When locked, the pager also declines touches that reach it directly.
        return mSwipeable && super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener runs after super, so the pager has already taken its new size.
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedListener != null) {
            mSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
