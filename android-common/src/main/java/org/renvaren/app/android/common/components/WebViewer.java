/*
 * Declares the full contract of a web content viewer. It covers loading markup or URLs, running
 * scripts, scroll and size queries, view properties, feature switches, listener registration,
 * fullscreen custom views, pause and resume, saving and restoring state, and capturing a bitmap.
 * Callers depend only on this contract, so any implementation can be placed behind it. Events flow
 * back to the caller through WebViewerListener and OnBitmapCapturedListener rather than through
 * return values.
 */
package org.renvaren.app.android.common.components;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public interface WebViewer {
    /**
     * The standard Android URL prefix for files packaged in the app's assets folder.
     */
    String ANDROID_ASSETS = "file:///android_asset/";

    void clear();
    void release();
    void loadHtml(String html);
    void loadUrl(String url);
    void runJavaScript(String javascriptCode);
    void scroll(int yPosition, boolean smooth);

    boolean isContentLoaded();
    int getMeasuredHeight();
    float getScale();
    int getScrollYPosition();
    int getVerticalScrollRange();
    /**
     * The caller supplies the array to be filled instead of receiving a new one.
     */
    void getViewerLocationOnScreen(int[] location);
    void setBackgroundColor(final int color);
    void setScrollbarFadingEnabled(boolean flag);
    void setLayoutParams(final ViewGroup.LayoutParams layoutParams);
    void setLayerType(final int layerType, final Paint paint);

    void enableZoomControls();
    void disableZoomControls();
    void disableOverScroll();
    void disableLongClickTextSelection();
    void enableCookies();
    void enableJavaScript();
    void setFullyZoomedOut(boolean zoomedOut);
    void setDebugging(boolean enabled);
    void setEmbeddedYouTubeVideos(boolean enabled);

    void addListener(WebViewerListener listener);
    /**
     * Takes an Activity alongside the listener, plus an object to expose to page scripts under
     * interfaceName.
     */
    void addListenerAndJavaScript(WebViewerListener listener, final Activity activity,
                                  final Object javaScriptInterface, final String interfaceName);
    void setOnTouchListener(final View.OnTouchListener touchListener);
    void setOnLongClickListener(final View.OnLongClickListener longClickListener);
    void setVisibility(final int visibility);

    //  ################
    //  # Special Case #
    //  ################
    //  #
    //  #     Allow Full Screen
    //  #
    //  ################
    void setAllowFullScreen(boolean allowFullScreen);
    boolean isCustomViewShowing();

    //  ##########################
    //  # Important Life Methods #
    //  ##########################
    //  #
    //  #     onPause
    //  #     onResume
    //  #
    //  ##########################
    void onPause();
    void onResume();
    /**
     * Paired with restoreViewerState: what is written into outState is meant to be read back from
     * the bundle passed to restore.
     */
    void saveViewerState(final Bundle outState);
    void restoreViewerState(final Bundle inState);

    //  ################
    //  # Special Case #
    //  ################
    //  #
    //  #    Export to image
    //  #
    //  ################
    void captureBitmap(OnBitmapCapturedListener listener);
}
