/*
 * Base listener whose methods do nothing, return the given path unchanged, or return true, so
 * subclasses override only the WebViewer events they need.
 */
package org.renvaren.app.android.common.components;

public class WebViewerListener {
    public void onPageLoadingFinished() {
    }
    public void onLinkPressed(String linkUrl) {
    }

    /**
     * Identity mapping by default; a subclass can rewrite relative file paths here.
     */
    public String getFileResourcePath(final String relativePath) {
        return relativePath;
    }

    public String getAssetResourcePath(final String relativePath) {
        return relativePath;
    }
    public boolean isHandlingLinkPresses() {
        return true;
    }

    public void onReadyToScroll() {
    }
    public void onScrolled() {
    }
    public void onCallJavaScriptInterface(String functionName) {
    }
}
