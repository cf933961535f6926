package org.renvaren.app.android.common.components;

/**
 * Interface for ObservableScrollView that allows the calling code to be notified of a scroll change
 */
public interface ScrollViewListener {
    /**
     * l and t are the new scroll offsets, and oldl and oldt the previous ones.
     */
    void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
}
