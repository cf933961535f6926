package org.renvaren.app.android.common.popup;

import java.util.ArrayList;

/**
 * The items of a popup menu, in the order shown.
 */
public class PopupMenuItems extends ArrayList<PopupMenuItem> {

    /**
     * Appends, so rows appear in the order of the calls.
     */
    public void add(int id, int imageResId, String title) {
        add(new PopupMenuItem(id, imageResId, title));
    }
}
