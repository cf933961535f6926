/*
 * Abstract base for image dialogs; its tab-index setter does nothing unless a subclass overrides
 * it.
 */
package org.renvaren.app.builder.common.dialog;

import java.awt.Window;

public abstract class ImageDialog extends BaseDialog {
    public ImageDialog(Window window, String title) {
        super(window, title);
    }

    public void setTabIndex(int tabIndex) {
    }
}
