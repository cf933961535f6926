/*
 * Groups a toolbar layout, its shadow view, the layout holding its buttons and a style name. It
 * also answers whether the toolbar is shown and whether any of its buttons are.
 */
package org.renvaren.app.android.scripture.components;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.renvaren.app.android.common.components.ButtonView;

public class ToolbarInfo {

    private final String mStyleName;
    private final LinearLayout mToolbar;
    private final View mShadowView;
    private final LinearLayout mButtonsView;

    public ToolbarInfo(LinearLayout toolbar, View shadowView, LinearLayout buttonsView, String styleName) {
        mToolbar = toolbar;
        mShadowView = shadowView;
        mButtonsView = buttonsView;
        mStyleName = styleName;
    }

    public LinearLayout getButtonsView() {
        return mButtonsView;
    }

    public View getShadowView() {
        return mShadowView;
    }

    public LinearLayout getToolbar() {
        return mToolbar;
    }

    public String getStyleName() {
        return mStyleName;
    }

    public boolean hasVisibleButton() {
        boolean result = false;
        // Only direct children of the buttons layout are checked, and only ImageButton or
        // ButtonView instances count; a button nested in another layout, or a visible view of
        // another type, is ignored. The buttons view must be non-null.
        for (int i = 0; i < mButtonsView.getChildCount(); i++) {
            View v = mButtonsView.getChildAt(i);
            if ((v instanceof ImageButton || v instanceof ButtonView) && v.getVisibility() == View.VISIBLE) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isVisible() {
        return (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE);
    }
}
