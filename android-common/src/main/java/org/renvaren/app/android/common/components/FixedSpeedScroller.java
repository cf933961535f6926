/*
 * A Scroller that ignores the duration it is asked for: both startScroll overloads use mDuration,
 * which is 400 ms unless setFixedDuration changed it. Used as a ViewPager's scroller, every page
 * change then takes the same time whatever its distance.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller for a ViewPager whose page scrolls always take the set duration.
 */
public class FixedSpeedScroller extends Scroller {

    public static final int DEFAULT_DURATION = 400;

    private int mDuration = DEFAULT_DURATION;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setFixedDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is dropped; a request for 250 ms still runs for mDuration.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
