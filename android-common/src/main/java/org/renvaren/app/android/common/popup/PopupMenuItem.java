package org.renvaren.app.android.common.popup;

/**
 * One row of a popup menu: its id (returned when chosen), icon and title.
 */
public class PopupMenuItem {

    private final int mId;
    private final int mImageResId;
    private final String mTitle;

    public PopupMenuItem(int id, int imageResId, String title) {
        mId = id;
        mImageResId = imageResId;
        mTitle = title;
    }

    public int getId() {
        return mId;
    }

    public int getImageResId() {
        return mImageResId;
    }

    public String getTitle() {
        return mTitle;
    }
}
