package org.renvaren.app.android.common.components;

import android.webkit.WebViewClient;

/**
 * Base of the web view clients of the app's viewers (see CustomisedWebView).
 */
public class CustomisedWebViewClient extends WebViewClient {
}
