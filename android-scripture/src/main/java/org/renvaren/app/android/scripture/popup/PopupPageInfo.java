/*
 * Holds the views and layout bookkeeping for one page of a popup: its scroll view, the container
 * of button rows, the buttons placed on it, each button's rectangle and the width and height used
 * so far. Callers add to the list and map returned by the getters and update the used size through
 * the setters, since both collections are returned directly. clearPage resets everything, views
 * included, to an empty page.
 */
package org.renvaren.app.android.scripture.popup;

import android.graphics.Rect;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.ObservableScrollView;

public class PopupPageInfo {

    private ObservableScrollView mScrollView;
    private LinearLayout mRowsView;
    private List<ButtonView> mButtons;
    /**
     * Keyed by the same button objects held in mButtons, mapping each one to its rectangle on the
     * page.
     */
    private Map<ButtonView, Rect> mButtonPositions;
    private String mTabTitleId;
    /**
     * Running extents of the content placed so far; both start at zero and are reset by clearPage.
     */
    private int mUsedWidth = 0;
    private int mUsedHeight = 0;

    public PopupPageInfo(String tabTitleId, ObservableScrollView scrollView, LinearLayout rowsView) {
        mTabTitleId = tabTitleId;
        mScrollView = scrollView;
        mRowsView = rowsView;
        mButtons = new ArrayList<ButtonView>();
        mButtonPositions = new HashMap<ButtonView, Rect>();
    }

    /**
     * Removes the row views as well as the bookkeeping, so the page and its tracked state stay in
     * step.
     */
    public void clearPage() {
        mRowsView.removeAllViews();
        mButtons.clear();
        mButtonPositions.clear();
        mUsedWidth = 0;
        mUsedHeight = 0;
    }

    public List<ButtonView> getButtons() {
        return mButtons;
    }

    public Map<ButtonView, Rect> getButtonPositions() {
        return mButtonPositions;
    }

    public ObservableScrollView getScrollView() {
        return mScrollView;
    }

    public LinearLayout getRowsView() {
        return mRowsView;
    }

    public String getTabTitleId() {
        return mTabTitleId;
    }

    public int getUsedWidth() {
        return mUsedWidth;
    }

    public void setUsedWidth(int value) {
        mUsedWidth = value;
    }

    public int getUsedHeight() {
        return mUsedHeight;
    }

    public void setUsedHeight(int value) {
        mUsedHeight = value;
    }
}
