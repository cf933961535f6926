package org.renvaren.app.android.common.components;

/**
 * Called when action is complete.
 */
public interface OnFinishedListener {
    /**
     * Called with no result once the action has ended.
     */
    void onFinished();
}
