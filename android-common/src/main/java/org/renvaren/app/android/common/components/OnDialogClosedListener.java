package org.renvaren.app.android.common.components;

/**
 * Interface used when calling a dialog where the caller needs to know when the dialog was
 * closed.
 */
public interface OnDialogClosedListener {
    /**
     * Called once the dialog has been dismissed.
     */
    void onDialogClosed();
}
