/*
 * A WebView subclass that each constructor sets up the same way: built-in zoom with the on-screen
 * buttons hidden, file access, and the asset folder as the base URL for HTML loaded through
 * loadHtml. A listener registered with addListener or addListenerAndJavaScript is shared by the
 * inner client and the view. The view reports page-finished, scroll, ready-to-scroll and
 * link-press events to it. The client also asks it to map file: requests onto packaged assets.
 * Only one animated scroll runs at a time, and only the latest request made during it is kept and
 * run once it ends. captureBitmap draws the content from the top into a bitmap at most 8000 pixels
 * tall.
 */
package org.renvaren.app.android.common.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class CustomisedWebView extends WebView implements WebViewer {

    /**
     * Created only in addListenerAndJavaScript, so it stays null until then; setAllowFullScreen
     * and isCustomViewShowing check for that.
     */
    private CustomisedWebChromeClient mChromeClient;
    private WebViewerListener mViewerListener = null;
    /**
     * Kept here so a value set before the chrome client exists is still applied when
     * addListenerAndJavaScript creates it.
     */
    private boolean mAllowFullScreen = true;
    private boolean mScrolling = false;
    /**
     * Holds -1 when nothing is queued; only one target is kept, so each new request made during an
     * animation replaces the previous one.
     */
    private int mScrollToQueued = -1;
    private String mBaseUrl;
    private boolean mEmbeddedYouTubeVideos = false;

    public CustomisedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs before initSettings in every constructor, so each instance starts with the same
        // zoom, file-access and base URL state.
        disableControls();
        initSettings();
    }

    public CustomisedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        disableControls();
        initSettings();
    }

    public CustomisedWebView(Context context) {
        super(context);

        disableControls();
        initSettings();
    }

    public void loadHtml(String htmlContents) {
        // Drops any queued target from the previous content and lets the next animated scroll
        // start at once.
        clearScrolling();

        // embedded YouTube videos get a non-local base URL instead of the local one
        String baseUrl;
        if (this.isEmbeddedYouTubeVideos() && this.isLocalBaseUrl())
            baseUrl = "https://example.com/";
        else
            baseUrl = this.getBaseUrl();

        loadDataWithBaseURL(baseUrl, htmlContents, "text/html", "UTF-8", null);
    }

    public void clear() {
        clearScrolling();

        loadUrl("about:blank");
    }

    private void clearScrolling() {
        mScrolling = false;
        mScrollToQueued = -1;
    }

    private void initSettings() {
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
        // Pages loaded from file URLs may read other file URLs but not content from other origins.
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.setBaseUrl("file:///android_asset/");
    }

    public void runJavaScript(String script) {
        // Loading a javascript: URL runs the script in the current page; no result comes back to
        // the caller.
        String javaScriptPath = "javascript:" + script;
        loadUrl(javaScriptPath);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addListenerAndJavaScript(WebViewerListener pListener, Activity pActivity,
                                         Object pMessageInterface, String pMessageInterfaceName) {
        mViewerListener = pListener;
        // Each call installs a fresh client, which replaces any earlier one; the client reads
        // mViewerListener from this view.
        ThisWebViewClient client = new ThisWebViewClient();
        enableJavaScript();
        // JavaScript is enabled first so the page can reach the exposed object under the given
        // name.
        addJavascriptInterface(pMessageInterface, pMessageInterfaceName);
        setWebViewClient(client);
        mChromeClient = new CustomisedWebChromeClient(pActivity);
        setWebChromeClient(mChromeClient);
        // Applies a value set through setAllowFullScreen before this client existed.
        mChromeClient.setAllowFullScreen(mAllowFullScreen);
    }

    public void setAllowFullScreen(boolean pValue) {
        mAllowFullScreen = pValue;
        if (mChromeClient != null)
            mChromeClient.setAllowFullScreen(pValue);
    }

    public boolean isCustomViewShowing() {
        if (mChromeClient != null)
            return mChromeClient.isCustomViewShowing();
        return false;
    }

    public void release() {
    }

    /**
     * Get the location on the screen of this view
     *
     * @param pLocation receives the x and y coordinates
     */
    public void getViewerLocationOnScreen(int[] pLocation) {
        getLocationOnScreen(pLocation);
    }

    public void addListener(WebViewerListener pListener) {
        mViewerListener = pListener;
        ThisWebViewClient client = new ThisWebViewClient();
        setWebViewClient(client);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void enableJavaScript() {
        getSettings().setJavaScriptEnabled(true);

        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);

    }

    public boolean isContentLoaded() {
        // A content height of 0 means nothing has been laid out yet.
        return super.getContentHeight() > 0;
    }

    public int getScrollYPosition() {
        return super.getScrollY();
    }

    public int getVerticalScrollRange() {
        return this.computeVerticalScrollRange();
    }

    /**
     * Made public so getVerticalScrollRange and captureBitmap can use the full content height.
     */
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void enableZoomControls() {
        WebSettings webSettings = getSettings();
        webSettings.setBuiltInZoomControls(true);
        // Allows pinch zoom but hides the on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
    }

    public void disableZoomControls() {
        WebSettings webSettings = getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    public void disableOverScroll() {
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void disableLongClickTextSelection() {
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the WebView never starts text
                // selection.
                return true;
            }
        });
    }

    public void enableCookies() {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this,true);
    }

    public void setLayerType(int type, Paint paint) {
        super.setLayerType(type, paint);
    }

    private String getBaseUrl() {
        return mBaseUrl;
    }

    private void setBaseUrl(String value) {
        mBaseUrl = value;
    }

    private boolean isLocalBaseUrl() {
        // The check ignores case, and a null base counts as not local.
        return mBaseUrl != null && mBaseUrl.toLowerCase().startsWith("file:");
    }

    private boolean isEmbeddedYouTubeVideos() {
        return mEmbeddedYouTubeVideos;
    }

    public void setEmbeddedYouTubeVideos(boolean value) {
        mEmbeddedYouTubeVideos = value;
    }

    private void disableControls() {
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setDisplayZoomControls(false);
    }

    public void setFullyZoomedOut(boolean value) {
        getSettings().setLoadWithOverviewMode(value);
        getSettings().setUseWideViewPort(value);
    }

    public void setDebugging(boolean value) {
        setWebContentsDebuggingEnabled(value);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Runs on every redraw request, so once content has height the listener can get
        // onReadyToScroll many times and must tolerate repeats.
        if (this.getContentHeight() > 0 && mViewerListener != null)
            mViewerListener.onReadyToScroll();
    }

    @Override
    public void saveViewerState(Bundle outState) {
        saveState(outState);
    }

    @Override
    public void restoreViewerState(Bundle inState) {
        restoreState(inState);
    }

    ///////////////////////////////
    // Graphics

    static private final int MAX_CAPTURE_HEIGHT = 8000;
    private static final String LOG_WEBVIEW = "AB-WebView";

    @Override
    public void captureBitmap(OnBitmapCapturedListener pListener) {
        Bitmap bitmap = null;
        // get the view dimensions
        int width = getWidth();
        // Example: scroll range 12000 and view height 1500 give 8000; range 600 and view height
        // 1500 give 1500.
        int height = Math.min(Math.max(computeVerticalScrollRange(), getHeight()), MAX_CAPTURE_HEIGHT);

        // Before layout the width is 0, and the listener then receives null.
        if (width > 0 && height > 0 ) {
            // save position
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            try {
                // create a Bitmap view for the screen shot
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bitCanvas = new Canvas(bitmap);

                // capture the vertical scrolling view
                scrollTo(0, 0);
                this.draw(bitCanvas);

            }
            catch (OutOfMemoryError | IllegalArgumentException exc) {
                // A very large bitmap can throw OutOfMemoryError; the error is logged and the
                // listener gets null instead of a crash.
                Log.e(LOG_WEBVIEW, "Unable to capture bitmap: " + exc.getMessage());
                bitmap = null;
            }
            finally {
                scrollTo(scrollX, scrollY);
            }
        }
        // The listener is called once, on this thread, with the bitmap or null.
        pListener.onBitmapCaptured(bitmap);
    }


    ////////////
    // scrolling

    @SuppressLint("NewApi")
    public void scroll(final int moveToY, boolean useAnimation) {
        if (useAnimation) {
            // Example: scroll(100, true) starts an animation; scroll(500, true) and then
            // scroll(900, true) during it leave 900 queued, which animates after the first ends.
            if (mScrolling) {
                Log.i(LOG_WEBVIEW, "Animated scroll already in progress. Queue scroll to position: " + moveToY);
                mScrollToQueued = moveToY;
            }
            else {
                Log.i(LOG_WEBVIEW, "Animated scroll to Y position: " + moveToY);
                animateScrollToY(moveToY);
            }
        } else {
            Log.i(LOG_WEBVIEW, "Non-animated scroll to Y position: " + moveToY);
            // Resets the flags, so the next animated request starts immediately and any queued
            // target is discarded.
            clearScrolling();
            scrollTo(0, moveToY);
        }
    }

    private void animateScrollToY(final int moveToY) {
        // Animates the view's scrollY property from its current value to the target over 800 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollY", moveToY);
        animator.setDuration(800);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mScrolling = false;
                // Chains the queued target; the new animation resets the queue, so each queued
                // target runs once.
                if (mScrollToQueued >= 0)
                    animateScrollToY(mScrollToQueued); // run the queued scroll once the previous one has ended
            }
        });
        animator.start();
        mScrolling = true;
        // Cleared after starting so that a target queued before this animation is not replayed
        // when it ends.
        mScrollToQueued = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The WebView still handles the event, but reporting it as handled keeps the rest of the
        // gesture coming to this view.
        super.onTouchEvent(ev);

        // always report the touch event as handled
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires for every scroll step, including each animation frame and the temporary scrolls in
        // captureBitmap.
        if (mViewerListener != null)
            mViewerListener.onScrolled();
    }

    ///////////////////////
    // ThisWebViewClient
    private class ThisWebViewClient extends CustomisedWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mViewerListener != null)
                mViewerListener.onPageLoadingFinished();
        }

        /**
         * Both overloads delegate so link handling works the same on every API level; true stops
         * the WebView from navigating.
         */
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            return handleUrlLoading(url);
        }

        public boolean shouldOverrideUrlLoading (WebView view, String url) {

            return handleUrlLoading(url);
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse webResource = null;

            String absoluteUrl = request.getUrl().toString();

            if (mViewerListener != null) {
                if (absoluteUrl.startsWith("file:")) {
                    if (absoluteUrl.startsWith("file:///android_asset/")) {

                        // the listener may map the request to another asset
                        String newUrl = mViewerListener.getAssetResourcePath(absoluteUrl);

                        if (!newUrl.equals(absoluteUrl) && newUrl.startsWith("file:///android_asset/")) {
                            webResource = getWebResourceFromAssets(newUrl);
                        }
                    } else {
                        String newUrlPath = mViewerListener.getFileResourcePath(absoluteUrl);
                        if (newUrlPath.startsWith("file:///android_asset/")) {
                            webResource = getWebResourceFromAssets(newUrlPath);
                        }
                    }
                }
            }

            // A null result, such as an unmapped or missing asset, leaves the request to the
            // default WebView loading.
            return webResource != null ? webResource : super.shouldInterceptRequest(view, request);
        }

        @Nullable
        private WebResourceResponse getWebResourceFromAssets(String urlPath) {
            WebResourceResponse webResource = null;
            // remove the "file:///android_asset/" prefix
            String filename = urlPath.substring("file:///android_asset/".length());
            try
            {
                // The type comes from the URL's extension and falls back to text/plain.
                String mimeType = getMimeType(urlPath, "text/plain");
                AssetManager assetManager = getContext().getAssets();
                InputStream istr = assetManager.open(filename);
                // The open stream is handed to the WebView, which reads it; UTF-8 is declared for
                // every type.
                webResource = new WebResourceResponse(mimeType, "UTF-8", istr);
            }
            catch (IOException e)
            {
                // file not found
                Log.e(CustomisedWebView.LOG_WEBVIEW, "File not found in assets: " + filename);
            }
            return webResource;
        }

        private String getMimeType(String url, String defaultValue) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mime = mimeTypeMap.getMimeTypeFromExtension(ext);

            // in case the mime type didn't get recognized
            if (mime == null && ext.equalsIgnoreCase("woff2"))
                mime = "font/woff2";

            if (mime == null && ext.equalsIgnoreCase("ttf"))
                mime = "font/ttf";

            if (mime == null)
                mime = defaultValue;

            return mime;
        }

        private boolean handleUrlLoading(String url) {
            boolean handled = false;
            // When the listener does not handle links, false lets the WebView navigate to the URL
            // itself.
            if (mViewerListener != null && mViewerListener.isHandlingLinkPresses()) {
                mViewerListener.onLinkPressed(url);
                handled = true;
            }
            return handled;
        }

    } // ThisWebViewClient class
}
