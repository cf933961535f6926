package org.renvaren.app.android.common.components;

/**
 * Interface provided when calling code that may require a progress dialog.
 * The called routine calls onStartProgress when the progress should be shown.
 */
public interface ProgressCallback {
    /**
     * Called by the worker at the point the progress should appear.
     */
    void onStartProgress();
}
