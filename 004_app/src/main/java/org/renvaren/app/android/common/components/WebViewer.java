/*
 * Declares the operations callers need from an embedded web content viewer without tying them to
 * one concrete view class. Through it they can load URLs or HTML, run JavaScript, read scale,
 * scroll and size metrics, and tune zoom, scrolling and touch behaviour. It also forwards pause,
 * resume and saved-state calls. Page events come back through WebViewerListener objects registered
 * with addListener or addListenerAndJavaScript.
 */
package org.renvaren.app.android.common.components;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public interface WebViewer
{
	/**
	 * Base URL that Android maps to files packaged in the app's assets folder; appending a
	 * relative asset path gives a loadable URL.
	 */
	public static final String ANDROID_ASSETS = "file:///android_asset/";

	public void clear();
	public void release();

	public boolean isContentLoaded();

	public void loadUrl(String url);
	public void runJavaScript(String javaScriptCode);
	public float getScale();
	public int getMeasuredHeight();
	public int getVerticalScrollRange();
	public int getScrollYPosition();
	public void getViewerLocationOnScreen(int[] location);
	public void loadHtml(String html);
	public void scroll(int yPos, boolean smoothScroll);
	public void setBackgroundColor(int color);
	public void setScrollbarFadingEnabled(boolean value);
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams);
	public void setLayerType(int type, Paint paint);
	public void enableZoomControls();
	public void disableZoomControls();
	public void disableOverScroll();
	public void disableLongClickTextSelection();
	public void enableCookies();
	public void enableJavaScript();
	public void setFullyZoomedOut(boolean value);
	public void setDebugging(boolean value);
	public void setEmbeddedYouTubeVideos(boolean value);
	public void addListener(WebViewerListener listener);
	public void addListenerAndJavaScript(WebViewerListener listener, Activity activity, Object javaScriptInterface, String javaScriptName);
	public void setOnTouchListener(View.OnTouchListener listener);
	public void setOnLongClickListener(View.OnLongClickListener listener);
	public void setVisibility(int visibility);
	public void setAllowFullScreen(boolean value);
	public boolean isCustomViewShowing();
	public void onPause();
	public void onResume();

	// Saving and restoring state
	public void saveViewerState(Bundle outState);
	public void restoreViewerState(Bundle savedInstanceState);

}
