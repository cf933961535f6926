/*
 * Renders a JSON payload into a bitmap by running a JavaScript renderer inside a web viewer that
 * sits invisible at 1 by 1 pixel in a host view group. The constructor attaches the viewer,
 * registers the Bridge under BRIDGE_NAME and loads an HTML page from the app assets. render builds
 * a script that calls the page's renderAsync and reports back to the bridge, holding the script
 * until the page has loaded. Replies reach the Bridge methods either directly or as call text
 * parsed by handleJsCallback; both paths decode the image and notify the current listener. release
 * clears and detaches the viewer and drops the listener and any queued script.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;

/**
 * Internal helper that handles WebViewer lifecycle and JS bridge wiring for text-on-image rendering.
 */
public class TextOnImageWebRenderer {
    /**
     * Must match the object name written into the generated script in render, since the script
     * calls its methods by this name.
     */
    private static final String BRIDGE_NAME = "RendererBridge";

    /**
     * On success the token is read from the requestId field of the page's result; on failure it is
     * parsed from the error call, or is -1 when it cannot be read.
     */
    public interface Listener {
        void onRenderSuccess(int requestToken, @NonNull Bitmap bitmap, int textHeight);
        void onRenderFailure(int requestToken);
    }

    private final Activity mActivity;
    private final ViewGroup mHost;
    private final WebViewer mWebViewer;
    private final Bridge mBridge;

    /**
     * Replaced on each render, so only the latest caller receives results.
     */
    private Listener mListener;
    /**
     * Set when a page load finishes and never set back to false.
     */
    private boolean mPageLoaded = false;
    /**
     * Holds only the latest script sent before the page loaded, so an earlier queued render is
     * overwritten and never runs.
     */
    private String mPendingJs = null;

    public TextOnImageWebRenderer(@NonNull Activity activity,
                                  @NonNull ViewGroup host,
                                  @NonNull WebViewer webViewer) {
        mActivity = activity;
        mHost = host;
        mWebViewer = webViewer;
        mBridge = new Bridge();
        addViewerToHost();
        initViewer();
    }

    public void release() {
        // Exceptions here are swallowed so the view is still detached and the references dropped.
        try {
            mWebViewer.clear();
            mWebViewer.release();
        } catch (Exception ignored) {
            // no-op
        }

        if (mWebViewer instanceof View) {
            View view = (View) mWebViewer;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        mListener = null;
        mPendingJs = null;
    }

    public void render(int requestToken,
                       @NonNull String payloadJson,
                       @NonNull Listener listener) {
        mListener = listener;
        // JSONObject.quote turns the payload into a quoted string literal, so quotes or newlines
        // inside the JSON cannot break the script.
        String payloadEscaped = JSONObject.quote(payloadJson);

        // Both the rejected promise and a synchronous throw report the token in single quotes, for
        // example 7 gives RendererBridge.onRenderError('7'); the success result is passed
        // unchanged and is URI-decoded in onRenderResult.
        String js = "try {window.ABTextOnImageRenderer.renderAsync(" + payloadEscaped + ").then(function(__abToiResult) {" +
                BRIDGE_NAME + ".onRenderResult(__abToiResult);" +
                "}).catch(function() {" +
                BRIDGE_NAME + ".onRenderError('" + requestToken + "');" +
                "});} catch (e) {" +
                BRIDGE_NAME + ".onRenderError('" + requestToken + "');" +
                "}";

        // Before the page has loaded, the script waits for onPageLoadingFinished.
        if (mPageLoaded) {
            mWebViewer.runJavaScript(js);
        } else {
            mPendingJs = js;
        }
    }

    private void addViewerToHost() {
        // A viewer that is not a view, or already has a parent, is left where it is.
        if (!(mWebViewer instanceof View)) {
            return;
        }
        View viewer = (View) mWebViewer;
        if (viewer.getParent() != null) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
        viewer.setLayoutParams(layoutParams);
        viewer.setVisibility(View.INVISIBLE);
        mHost.addView(viewer);
    }

    private void initViewer() {
        mWebViewer.enableJavaScript();
        WebViewerListener listener = new WebViewerListener() {
            @Override
            public void onPageLoadingFinished() {
                // The field is cleared before running, so a later page load does not run the same
                // script again.
                mPageLoaded = true;
                if (mPendingJs != null) {
                    String js = mPendingJs;
                    mPendingJs = null;
                    mWebViewer.runJavaScript(js);
                }
            }

            @Override
            public void onCallJavaScriptInterface(String jsCode) {
                handleJsCallback(jsCode);
            }
        };

        mWebViewer.addListenerAndJavaScript(listener, mActivity, mBridge, BRIDGE_NAME);

        // If the asset cannot be read, an empty string is loaded.
        String html = readAssetTextFile("text-on-image-renderer.html");
        mWebViewer.loadHtml(html);
    }

    private void handleJsCallback(String jsCode) {
        // Null becomes empty, and text matching neither prefix is ignored.
        String call = jsCode != null ? jsCode.trim() : "";
        if (call.startsWith("onRenderResult(")) {
            String encoded = getSingleParam(call);
            mBridge.onRenderResult(encoded);
        } else if (call.startsWith("onRenderError(")) {
            String param = getSingleParam(call);
            mBridge.onRenderError(param);
        }
    }

    /**
     * Takes the trimmed text between the first '(' and the last ')' and strips one matching pair
     * of outer quotes; for example onRenderError( '7' ) gives 7. Returns empty when the
     * parentheses are missing or out of order.
     */
    private String getSingleParam(String fnCall) {
        int open = fnCall.indexOf('(');
        int close = fnCall.lastIndexOf(')');
        if (open < 0 || close <= open) {
            return "";
        }

        String param = fnCall.substring(open + 1, close).trim();
        if ((param.startsWith("\"") && param.endsWith("\"")) || (param.startsWith("'") && param.endsWith("'"))) {
            param = param.substring(1, param.length() - 1);
        }
        return param;
    }

    private class Bridge {
        @JavascriptInterface
        public void onRenderResult(String encodedResponse) {
            // Copied to a local so one listener is used throughout, even if mListener changes.
            Listener listener = mListener;
            if (listener == null) {
                return;
            }

            try {
                // Fields that are absent default to -1, 0 and an empty string.
                String responseJson = Uri.decode(encodedResponse);
                JSONObject obj = new JSONObject(responseJson);
                int requestToken = obj.optInt("requestId", -1);
                int textHeight = obj.optInt("textHeight", 0);
                String imageData = obj.optString("imageData", "");

                // Drops a data URL prefix up to the first comma, so data:image/png;base64,XYZ
                // leaves XYZ; without a comma the whole value is decoded.
                int commaPos = imageData.indexOf(',');
                String base64 = commaPos >= 0 ? imageData.substring(commaPos + 1) : imageData;
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                // decodeByteArray returns null for bytes that are not an image, including empty
                // imageData; this is reported with the parsed token.
                if (bitmap != null) {
                    listener.onRenderSuccess(requestToken, bitmap, textHeight);
                } else {
                    listener.onRenderFailure(requestToken);
                }
            } catch (JSONException | IllegalArgumentException ex) {
                listener.onRenderFailure(-1);
            }
        }

        @JavascriptInterface
        public void onRenderError(String requestTokenText) {
            Listener listener = mListener;
            if (listener == null) {
                return;
            }
            // Null or non-numeric text throws NumberFormatException, which leaves -1.
            int requestToken = -1;
            try {
                requestToken = Integer.parseInt(requestTokenText);
            } catch (NumberFormatException ignored) {
                // no-op
            }
            listener.onRenderFailure(requestToken);
        }
    }

    /**
     * Joins lines with '\n', so non-empty output ends in a newline; it uses the platform default
     * charset, and any IOException returns an empty string, discarding what was read.
     */
    private String readAssetTextFile(String filename) {
        StringBuilder sb = new StringBuilder();
        try (InputStream input = mActivity.getAssets().open(filename);
             BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ex) {
            return "";
        }
        return sb.toString();
    }
}
