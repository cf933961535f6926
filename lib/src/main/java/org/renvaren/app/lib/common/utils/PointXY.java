package org.renvaren.app.lib.common.utils;

/**
 * A point given by x and y coordinates.
 */
public class PointXY {

    /**
     * Both fields are final, so a point never changes after construction.
     */
    private final int mX;
    private final int mY;

    public PointXY(int x, int y) {
        mX = x;
        mY = y;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}
