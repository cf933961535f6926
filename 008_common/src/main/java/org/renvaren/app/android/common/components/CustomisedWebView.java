package org.renvaren.app.android.common.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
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

/**
 * Customised WebView class
 *
 * Implements common functionality for different WebViews
 * Customised to solve multiple problems
 * Implements WebViewer's contract so other client code need not
 * involve itself with its management.
 */
public class CustomisedWebView extends WebView implements WebViewer {
	private WebViewerListener mViewerListener = null;
	private CustomisedWebChromeClient mChromeClient;
	private boolean mAllowFullScreen = true;	// true by default, so we don't change behaviour
												// unless we specifically set it false
	private boolean mScrolling = false;
	private int mScrollToQueued = -1;

	private String mBaseUrl;
	private boolean mEmbeddedYouTubeVideos = false;

	private static final String LOG_WEBVIEW = "AB-WebView";


	/**
	 * public CustomisedWebView(Context context)
	 * @param context
	 *
	 * CustomisedWebView constructor.
	 */
	public CustomisedWebView(Context context) {
		super(context);
		disableControls();
		initSettings();
	}

	/**
	 * public CustomisedWebView(Context context, AttributeSet attrs, int defStyle)
	 * @param context
	 * @param attrs
	 * @param defStyle
	 *
	 * CustomisedWebView constructor.
	 */
	public CustomisedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		disableControls();
		initSettings();
	}

	/**
	 * public CustomisedWebView(Context context, AttributeSet attrs)
	 * @param context
	 * @param attrs
	 *
	 * CustomisedWebView constructor.
	 */
	public CustomisedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		disableControls();
		initSettings();
	}

	/**
	 * public void loadHtml(String html)
	 * @param html
	 *
	 * load HTML into the WebView.
	 */
	public void loadHtml(String html) {
		// Drops any queued animated scroll, so a position meant for the previous content is not
		// animated to once a running scroll ends.
		clearScrolling();
		// Only a file: base is swapped for the https one, and only when embedded YouTube videos
		// are on. Relative references in the HTML then resolve against that host, not the assets
		// folder.
		String baseUrl = isEmbeddedYouTubeVideos() && isLocalBaseUrl() ? "https://example.com/" : getBaseUrl();
		loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	/**
	 * void clear()
	 *
	 * Clear the contents of the current page
	 */
	public void clear() {
		clearScrolling();
		loadUrl("about:blank");
	}

	/**
	 * private void clearScrolling()
	 *
	 * Clear scrolling flags. Used when load or clear called, or where an immediate non-animated
	 *   scrollTo is called.
	 */
	private void clearScrolling() {
		mScrolling = false;
		mScrollToQueued = -1;
	}

	/* private void initSettings()
	 *
	 * initialise the web settings to what we want.
	 */
	private void initSettings() {
		// enable playing videos in page without pressing play button
		getSettings().setMediaPlaybackRequiresUserGesture(false);

		// Pages may read file URLs, and file pages may read other file URLs, but not content from
		// any origin.
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowFileAccessFromFileURLs(true);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		// Default base for loadHtml, so relative paths in loaded HTML resolve into the app's
		// assets.
		setBaseUrl("file:///android_asset/");
	}

	/**
	 * public void runJavaScript(String script)
	 *
	 * Run the given JavaScript in the viewer.
	 */
	public void runJavaScript(String script) {
		// Runs as a javascript: URL, so it only has effect once enableJavaScript has been called.
		loadUrl("javascript:" + script);
	}

	/**
	 * Add a pages scroll listener, java Script, and callback interface.
	 *
	 * @param listener the scroll listener.
	 * @param activity the activity using the WebView
	 * @param jsInterface JavaScript callback interface
	 * @param jsInterfaceName interface name
	 */
	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	public void addListenerAndJavaScript(WebViewerListener listener, Activity activity, Object jsInterface, String jsInterfaceName) {
		// Replaces any earlier listener and web view client. The chrome client is only created
		// here, so full-screen support depends on this call.
		this.mViewerListener = listener;
		ThisWebViewClient webViewClient = new ThisWebViewClient();
		enableJavaScript();
		addJavascriptInterface(jsInterface, jsInterfaceName);
		setWebViewClient(webViewClient);
		mChromeClient = new CustomisedWebChromeClient(activity);
		setWebChromeClient(mChromeClient);
		// Applies any setAllowFullScreen value given before the chrome client existed.
		mChromeClient.setAllowFullScreen(mAllowFullScreen);
	}

	/**
	 * void setAllowFullScreen(boolean value)
	 *
	 * Set whether full screen (e.g. Videos) are allowed.
	 */
	public void setAllowFullScreen(boolean value) {
		this.mAllowFullScreen = value;
		// Before addListenerAndJavaScript the value is only stored, then applied when the chrome
		// client is created.
		if(mChromeClient != null) {
			mChromeClient.setAllowFullScreen(value);
		}
	}

	/**
	 * boolean isCustomViewShowing();
	 *
	 * Return whether a fullscreen custom view is currently showing.
	 */
	public boolean isCustomViewShowing() {
		// Always false until addListenerAndJavaScript has created the chrome client.
		return mChromeClient != null && mChromeClient.isCustomViewShowing();
	}

	/**
	 * void release()
	 *
	 * Release any allocated resources.
	 */
	public void release() {
		// do nothing at this point
	}

	/**
	 * void getViewerLocationOnScreen(int[] locationOnScreen)
	 *
	 * Get the viewer's location on screen.
	 */
	public void getViewerLocationOnScreen(int[] locationOnScreen) {
		getLocationOnScreen(locationOnScreen);
	}

	/**
	 * public void addListener(WebViewerListener listener)
	 * @param listener
	 *
	 * Add a pages scroll listener.
	 */
	public void addListener(WebViewerListener listener) {
		this.mViewerListener = listener;
		ThisWebViewClient webViewClient = new ThisWebViewClient();
		setWebViewClient(webViewClient);
	}

	/**
	 * void enableJavaScript()
	 *
	 * Enable JavaScript execution.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void enableJavaScript() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setSupportMultipleWindows(true);
	}

	/**
	 * boolean isContentLoaded()
	 *
	 * Return whether the viewer currently has any loaded content
	 */
	public boolean isContentLoaded() {
		return super.getContentHeight() > 0;
	}

	/**
	 * int getScrollYPosition()
	 *
	 * Return the Y scroll position in pixels.
	 */
	public int getScrollYPosition() {
		return super.getScrollY();
	}

	/**
	 * int getVerticalScrollRange()
	 *
	 * Return the vertical scroll range in pixels.
	 */
	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}

	/**
	 * int computeVerticalScrollRange()
	 *
	 * Return the vertical scroll range in pixels.
	 */
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	/**
	 * void enableZoomControls()
	 *
	 * Enable inbuilt zoom controls.
	 */
	public void enableZoomControls() {
		WebSettings webSettings = getSettings();
		webSettings.setBuiltInZoomControls(true);
		// Pinch zoom works but the on-screen buttons stay hidden.
		webSettings.setDisplayZoomControls(false); // hide +/- buttons
		webSettings.setSupportZoom(true);
	}

	/**
	 * void disableZoomControls()
	 *
	 * Disable inbuilt zoom controls.
	 */
	public void disableZoomControls() {
		WebSettings webSettings = getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
	}

	/**
	 * void disableOverScroll()
	 *
	 * Disable scroll overscrolling e.g. the edge glow effect.
	 */
	public void disableOverScroll() {
		setOverScrollMode(WebView.OVER_SCROLL_NEVER);
	}

	/**
	 * void disableLongClickTextSelection()
	 *
	 * Set a long-click listener that consumes the event, preventing the long-click
	 * showing the text selection dialog.
	 */
	public void disableLongClickTextSelection() {
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	/**
	 * void enableCookies()
	 *
	 * Enable third-party cookies for the viewer.
	 */
	public void enableCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(this, true);
	}

	/**
	 * void setLayerType(int layerType, Paint paint)
	 *
	 * Set the layer type to the one required.
	 */
	@Override
	public void setLayerType(int layerType, Paint paint) {
		super.setLayerType(layerType, paint);
	}

	private String getBaseUrl() {
		return mBaseUrl;
	}

	private void setBaseUrl(String baseUrl) {
		this.mBaseUrl = baseUrl;
	}

	private boolean isLocalBaseUrl() {
		// Case-insensitive, so "FILE:" counts as local too.
		return mBaseUrl != null && mBaseUrl.toLowerCase().startsWith("file:");
	}

	private boolean isEmbeddedYouTubeVideos() {
		return mEmbeddedYouTubeVideos;
	}

	public void setEmbeddedYouTubeVideos(boolean embedYouTubeVideos) {
		this.mEmbeddedYouTubeVideos = embedYouTubeVideos;
	}

	/**
	 * private void disableControls()
	 *
	 * enable built-in zoom but hide the on-screen zoom controls.
	 */
	private void disableControls() {
		// Runs from every constructor, so pinch zoom is on by default until disableZoomControls is
		// called.
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
	}

	/**
	 * void setFullyZoomedOut(boolean value)
	 *
	 * Set whether the web view is fully zoomed out.
	 * This also allows panning using the scroll gestures.
	 */
	public void setFullyZoomedOut(boolean value) {
		WebSettings settings = getSettings();
		settings.setLoadWithOverviewMode(value);
		settings.setUseWideViewPort(value);
	}

	/**
	 * void setDebugging()
	 *
	 * Set whether WebView remote debugging is turned on.
	 */
	public void setDebugging(boolean value) {
		// Static setting: it applies to every WebView in the process, not just this one.
		WebView.setWebContentsDebuggingEnabled(value);
	}

	/**
	 * void invalidate()
	 *
	 * Override this to be called when the web view's viewport becomes ready to scroll,
	 * so we don't attempt to scroll before all the content may be loaded.
	 * Not afraid to call this too often; it will only respond when it is true.
	 */
	public void invalidate() {
		super.invalidate();
		// invalidate runs often, so onReadyToScroll can fire many times once content has height.
		// Listeners must tolerate repeats.
		if(getContentHeight() > 0 && mViewerListener != null) {
			mViewerListener.onReadyToScroll();
		}
	}

	/**
	 * void saveViewerState()
	 *
	 * Save the viewer's instance state, for use in an activity's onSaveInstanceState.
	 */
	public void saveViewerState(Bundle outState) {
		saveState(outState);
	}

	/**
	 * void restoreViewerState()
	 *
	 * Restore the viewer's instance state, for use in an activity's onCreate method.
	 */
	public void restoreViewerState(Bundle inState) {
		restoreState(inState);
	}

	/**
	 * void scroll(int moveToY, boolean isAnimatedScroll)
	 *
	 * Scroll to the given position.
	 */
	@SuppressLint("NewApi")
    public void scroll(int moveToY, boolean isAnimatedScroll) {
		if (isAnimatedScroll) {
			// Only the latest requested position is kept while an animation runs; earlier queued
			// positions are overwritten.
			if(mScrolling) {
				Log.i(LOG_WEBVIEW, "Animated scroll already in progress. Queue scroll to position: " + moveToY);
				mScrollToQueued = moveToY;
			}
			else {
				Log.i(LOG_WEBVIEW, "Animated scroll to Y position: " + moveToY);
				animateScrollToY(moveToY);
			}
		} else {
			Log.i(LOG_WEBVIEW, "Non-animated scroll to Y position: " + moveToY);
			// Clears the queue so no queued animated scroll starts after this jump.
			clearScrolling();
			scrollTo(0, moveToY);
		}
	}

	/*
	 * private void animateScrollToY(int moveToY)
	 *
	 * Create an animation that will scroll to the given position.
	 * Queuing of multiple calls handled in scroll method.
	 */
	private void animateScrollToY(int moveToY) {
		// Animates through the "scrollY" property, i.e. setScrollY, over 800 ms.
		ObjectAnimator animation = ObjectAnimator.ofInt(this, "scrollY", moveToY);
		animation.setDuration(800);
		animation.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				mScrolling = false;
				// -1 means nothing queued, so a negative target is never replayed.
				if(mScrollToQueued >= 0) {
					animateScrollToY(mScrollToQueued);
				}
			}
		});
		animation.start();
		// Set after start. Resetting the queue here also ends the chain, because the queued value
		// is consumed by this call.
		mScrolling = true;
		mScrollToQueued = -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always reports the touch as consumed, whatever the superclass returned.
		super.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fires for every scroll change, including each step of an animated scroll.
		if(mViewerListener != null) {
			mViewerListener.onScrolled();
		}
	}

	/**
	 * This WebViewClient override allows us to determine
	 * when the page has finished loading.
	 *
	 */
	private class ThisWebViewClient extends CustomisedWebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(mViewerListener != null) {
				mViewerListener.onPageLoadingFinished();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			return handleUrlLoading(url);
		}

		/**
		 * Older overload; both paths share handleUrlLoading so link handling matches on all API
		 * levels.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUrlLoading(url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
			String url = request.getUrl().toString();
			if(mViewerListener != null) {
				// for file URLs not beginning with "file:///android_asset/", ask the listener
				// for the resource path and serve it from the assets if it lies there.
				if (url.startsWith("file:") && !url.startsWith("file:///android_asset/")) {
					String resourcePath = mViewerListener.getFileResourcePath(url);
					if (resourcePath.startsWith("file:///android_asset/")) {
						WebResourceResponse webResource = getWebResourceFromAssets(resourcePath);
						// A missing asset yields null, and the request falls through to default
						// loading.
						if (webResource != null) {
							return webResource;
						}
					}
				}
			}
			return super.shouldInterceptRequest(view, request);
		}

		@Nullable
		private WebResourceResponse getWebResourceFromAssets(String resourcePath) {
			final String assetPath = "file:///android_asset/";
			String filename = resourcePath.substring(assetPath.length());
			try {
				// The MIME type comes from the file extension and defaults to text/plain; UTF-8 is
				// declared for every type.
				String mime = this.getMimeType(resourcePath, "text/plain");
				AssetManager assets = getContext().getAssets();
				// The stream is handed to the response and not closed here.
				InputStream data = assets.open(filename);
				return new WebResourceResponse(mime, "UTF-8",
						data);
			} catch (IOException e) {
				Log.e(LOG_WEBVIEW, "File not found in assets: " + filename);
			}
			return null;
		}

		private String getMimeType(String url, String defaultMimeType) {
			String type = defaultMimeType;
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String extensionMime = mime.getMimeTypeFromExtension(extension);
			if(extensionMime != null) {
				type = extensionMime;
			}
			return type;
		}

		/**
		 * Returning true stops the WebView from loading the link itself; false lets it navigate.
		 */
		private boolean handleUrlLoading(String url) {
			if(mViewerListener != null && mViewerListener.isHandlingLinkPresses()) {
				mViewerListener.onLinkPressed(url);
				return true;
			}
			return false;
		}
	}
}
