package org.renvaren.app.android.scripture.adapter;

import android.view.View;

/**
 * One tab of the text-on-image editor: the view it pages to and the icon its tab shows.
 */
public class TextOnImageTabInfo {
    private final View mView;
    /**
     * Stays 0 until setIconResId is called; 0 is never a valid resource id.
     */
    private int mIconResId;

    public TextOnImageTabInfo(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int iconResId) {
        mIconResId = iconResId;
    }
}
