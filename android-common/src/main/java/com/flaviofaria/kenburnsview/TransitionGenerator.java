package com.flaviofaria.kenburnsview;

import android.graphics.RectF;

/**
 * Transitions generator
 */
public interface TransitionGenerator {

    /**
     * Generate the next transition
     *
     * @param viewRect the view dimensions
     * @param drawableBounds the bitmap dimensions
     * @return a {@link com.flaviofaria.kenburnsview.Transition}
     */
    public Transition generateNextTransition(RectF viewRect, RectF drawableBounds);

    /**
     * Returns the rectangle of the drawable shown first, before any generated transition runs.
     */
    public RectF getInitialRect(RectF viewport, RectF drawableBounds);

}
