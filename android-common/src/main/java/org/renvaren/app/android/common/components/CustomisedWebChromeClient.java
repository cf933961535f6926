/*
 * Shows a web page's fullscreen content by adding the view WebView passes in to the activity's
 * decor view and hiding the system bars. onShowCustomView saves the current system UI flags,
 * requested orientation and callback first. onHideCustomView removes the view, restores both saved
 * values and reports back through the callback. A non-null mCustomView marks the fullscreen state,
 * and a second show request while one is showing hides the current view instead of showing the new
 * one.
 */
package org.renvaren.app.android.common.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class CustomisedWebChromeClient extends WebChromeClient {

    private Activity mActivity;
    private boolean mAllowFullScreen = true;
    private View mCustomView;
    private int mOriginalOrientation;
    private int mOriginalSystemUiVisibility;
    private CustomViewCallback mCustomViewCallback;

    public CustomisedWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    private Context getApplicationContext() {
        return mActivity.getApplicationContext();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        //only react if fullscreen is allowed
        if (!mAllowFullScreen)
            return;

        if (mCustomView != null) {
            // A show request that arrives while a view is already up ends fullscreen and returns,
            // so the new view is not added.
            onHideCustomView();
            return;
        }

        mCustomView = view;
        // These values must be saved before the flags change below, so that onHideCustomView can
        // restore the state from before fullscreen.
        mOriginalSystemUiVisibility = getSystemUiVisibility();
        mOriginalOrientation = getRequestedOrientation();
        mCustomViewCallback = callback;

        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDecorView().addView(mCustomView, parameters);

        mCustomView.setBackgroundColor(Color.BLACK);

        int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive mode hides the status and navigation bars until the user swipes from an edge.
        setSystemUiVisibility(newUiOptions);
    }

    @Override
    public void onHideCustomView() {
        // Does nothing when no view is showing, so repeated hide calls have no effect.
        if (mCustomView == null)
            return;

        getDecorView().removeView(mCustomView);
        mCustomView = null;
        setSystemUiVisibility(mOriginalSystemUiVisibility);
        setRequestedOrientation(mOriginalOrientation);

        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            // The callback is dropped after use, so it is called only once for each view shown.
            mCustomViewCallback = null;
        }
    }

    public void setAllowFullScreen(boolean allowFullScreen) {
        mAllowFullScreen = allowFullScreen;
    }

    public boolean isCustomViewShowing() {
        return mCustomView != null;
    }

    private int getRequestedOrientation() {
        return mActivity.getRequestedOrientation();
    }

    private void setRequestedOrientation(int orientation) {
        if (mActivity != null) {
            mActivity.setRequestedOrientation(orientation);
        }
    }

    private int getSystemUiVisibility() {
        return getDecorView().getSystemUiVisibility();
    }

    private void setSystemUiVisibility(int visibility) {
        getDecorView().setSystemUiVisibility(visibility);
    }

    private Window getWindow() {
        return mActivity.getWindow();
    }

    private FrameLayout getDecorView() {
        // The cast relies on the window's decor view being a FrameLayout, which the show and hide
        // methods need in order to add and remove the custom view.
        return (FrameLayout)getWindow().getDecorView();
    }
}
