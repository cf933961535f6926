/*
 * Callback base class for WebViewer events in which every method defaults to doing nothing, so
 * subclasses override only what they need. By default, getFileResourcePath returns the URL
 * unchanged and isHandlingLinkPresses reports true.
 */
package org.renvaren.app.android.common.components;

public class WebViewerListener
{
	public void onPageLoadingFinished()
	{
	}

	public void onLinkPressed(String url)
	{
	}

	public String getFileResourcePath(String url)
	{
		return url;
	}

	public boolean isHandlingLinkPresses()
	{
		return true;
	}

	public void onReadyToScroll()
	{
	}

	public void onScrolled()
	{
	}

	public void onCallJavaScriptInterface(String methodAndParams)
	{
	}
}
