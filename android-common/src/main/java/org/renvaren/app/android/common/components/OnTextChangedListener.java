package org.renvaren.app.android.common.components;

/**
 * Text has changed that requires activity to be refreshed.
 */
public interface OnTextChangedListener {
    /**
     * Listeners should refresh whatever shows the changed text.
     */
    void onTextChanged();
}
