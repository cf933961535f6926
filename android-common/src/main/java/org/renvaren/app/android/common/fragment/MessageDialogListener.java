/*
 * Receives the answers from a message dialog; only button presses must be handled, and checkbox
 * changes are ignored by default.
 */
package org.renvaren.app.android.common.fragment;

import org.renvaren.app.lib.common.config.ButtonType;

public interface MessageDialogListener {
    default void onCheckboxChanged(MessageDialogFragment dlg, int index, boolean checked) {
    }

    void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType);
}
