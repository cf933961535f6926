/*
 * Turns render requests into bitmaps by calling a script on a hidden web page and waiting for its
 * answer. The constructor puts the viewer into the container as an invisible 1×1 view, enables
 * JavaScript, registers a listener and the Bridge object, and loads the HTML asset. render gives
 * each request a new id and stores its listener. Its JavaScript is run at once if the page has
 * loaded, or queued until onPageLoadingFinished if not. The page answers through the Bridge or the
 * listener's string callback. Either way the answer is parsed and posted to the main looper, where
 * the listener is looked up by id, removed and called once. release stops all of this.
 */
package org.renvaren.app.android.common.textrender;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;

/** Renders text to bitmaps using a hidden web view. */
public class WebTextRenderer {
    private static final String LOG_TAG = "AB-WebTextRenderer";
    private static final String BRIDGE_NAME = "TextRendererBridge";
    private static final String RENDERER_PAGE = "web-text-renderer.html";

    private final Activity mActivity;
    private final WebViewer mWebViewer;
    private final Handler mMainHandler;
    /**
     * Listeners waiting for an answer, keyed by request id. Entries are removed on delivery, on a
     * JSON error in render, or all at once in release.
     */
    private final Map<Integer, Listener> mListeners;
    /**
     * Scripts from render calls made before the page finished loading. They run in order when
     * loading ends.
     */
    private final List<String> mPendingJs;
    private int mLastRequestId = 0;
    private boolean mPageLoaded = false;
    private boolean mReleased = false;

    public interface Listener {
        void onTextRendered(Bitmap bitmap);
    }

    public WebTextRenderer(@NonNull Activity activity, @NonNull ViewGroup webViewContainer,
                           @NonNull WebViewer webViewer) {
        mActivity = activity;
        mWebViewer = webViewer;
        mMainHandler = new Handler(Looper.getMainLooper());
        mListeners = new HashMap<>();
        mPendingJs = new ArrayList<>();

        addViewerToHost(webViewContainer);
        initViewer();
    }

    /**
     * After release, the listener gets null at once. The parameters are passed as a quoted JSON
     * string literal, and any rejected promise or thrown error sends the request id back through
     * onRenderError.
     */
    public void render(@NonNull WebTextRenderRequest request, @NonNull Listener listener) {
        if (mReleased) {
            listener.onTextRendered(null);
            return;
        }
        // Ids start at 1, so the -1 used for unparseable answers matches no listener.
        int requestId = ++mLastRequestId;
        try {
            String quotedParameters = JSONObject.quote(request.toJson(requestId));
            mListeners.put(requestId, listener);
            String js =
                    "try {window.ABWebTextRenderer.renderAsync(" + quotedParameters +
                    ").then(function(__abResult) {" +
                    BRIDGE_NAME + ".onRenderResult(__abResult);" +
                    "}).catch(function() {" + BRIDGE_NAME + ".onRenderError('" + requestId + "');" +
                    "});} catch (e) {" + BRIDGE_NAME + ".onRenderError('" + requestId + "');}";
            if (mPageLoaded) {
                mWebViewer.runJavaScript(js);
            } else {
                mPendingJs.add(js);
            }
        } catch (JSONException e) {
            // The id was already taken, so the listener is removed again and told with null.
            mListeners.remove(requestId);
            listener.onTextRendered(null);
        }
    }

    /**
     * Setting mReleased first makes render return null and makes results that are already posted
     * skip their listeners.
     */
    public void release() {
        mReleased = true;
        mListeners.clear();
        mPendingJs.clear();
        try {
            mWebViewer.clear();
            mWebViewer.release();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Unable to release viewer: " + e.getMessage());
        }
        if (mWebViewer instanceof View) {
            View viewerView = (View) mWebViewer;
            if (viewerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) viewerView.getParent()).removeView(viewerView);
            }
        }
    }

    private void addViewerToHost(ViewGroup host) {
        if (mWebViewer instanceof View) {
            View viewerView = (View) mWebViewer;
            if (viewerView.getParent() == null) {
                // A 1×1 invisible view keeps the web view attached and able to run scripts without
                // showing it. A viewer that already has a parent is left where it is.
                viewerView.setVisibility(View.INVISIBLE);
                host.addView(viewerView, new ViewGroup.LayoutParams(1, 1));
            }
        }
    }

    private void initViewer() {
        mWebViewer.enableJavaScript();
        WebViewerListener webViewerListener = new WebViewerListener() {
            @Override
            public void onPageLoadingFinished() {
                mPageLoaded = true;
                // Takes a snapshot and clears the queue. Because mPageLoaded is now true, later
                // requests run directly, and the queued ones keep their order.
                List<String> pendingJs = new ArrayList<>(mPendingJs);
                mPendingJs.clear();
                for (String js : pendingJs) {
                    mWebViewer.runJavaScript(js);
                }
            }

            @Override
            public void onCallJavaScriptInterface(String jsCode) {
                handleJsCallback(jsCode);
            }
        };
        mWebViewer.addListenerAndJavaScript(webViewerListener, mActivity, new Bridge(), BRIDGE_NAME);
        mWebViewer.loadHtml(readAssetTextFile(RENDERER_PAGE));
    }

    private void handleJsCallback(String jsCode) {
        String code = (jsCode != null) ? jsCode.trim() : "";
        if (code.startsWith("onRenderResult(")) {
            handleRenderResult(getSingleParam(code));
        } else if (code.startsWith("onRenderError(")) {
            handleRenderError(getSingleParam(code));
        }
    }

    /**
     * Takes the text between the first '(' and the last ')' and strips one pair of matching
     * quotes. For example, "onRenderError('7')" gives "7". Gives "" if there are no parentheses.
     */
    private String getSingleParam(String fnCall) {
        String param = "";
        int leftPos = fnCall.indexOf('(');
        int rightPos = fnCall.lastIndexOf(')');
        if (leftPos >= 0 && rightPos > leftPos) {
            param = fnCall.substring(leftPos + 1, rightPos).trim();
            if ((param.startsWith("\"") && param.endsWith("\"")) ||
                    (param.startsWith("'") && param.endsWith("'"))) {
                param = param.substring(1, param.length() - 1);
            }
        }
        return param;
    }

    private void handleRenderResult(String encodedResponse) {
        int requestId = -1;
        Bitmap bitmap = null;
        try {
            // The answer is URI-decoded before parsing. imageData is a data URL such as
            // "data:image/png;base64,AAAA", so only the part after the first comma is
            // Base64-decoded.
            JSONObject response = new JSONObject(Uri.decode(encodedResponse));
            requestId = response.optInt("requestId", -1);
            String dataUrl = response.optString("imageData", "");
            int commaPos = dataUrl.indexOf(',');
            String imageData = (commaPos >= 0) ? dataUrl.substring(commaPos + 1) : dataUrl;
            byte[] imageBytes = Base64.decode(imageData, Base64.DEFAULT);
            // BitmapFactory returns null for bytes it can't decode. A bad answer still reaches
            // deliverResult, so the listener gets null instead of waiting forever.
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (JSONException|IllegalArgumentException e) {
            Log.w(LOG_TAG, "Unable to read rendered text: " + e.getMessage());
        }
        deliverResult(requestId, bitmap);
    }

    private void handleRenderError(String requestIdText) {
        int requestId = -1;
        try {
            requestId = Integer.parseInt(requestIdText);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "Unknown render request: " + requestIdText);
        }
        deliverResult(requestId, null);
    }

    private void deliverResult(int requestId, Bitmap bitmap) {
        // Bridge methods run on a web view thread, so the listener map is read and the callback is
        // made on the main looper. mReleased is checked again here, because release may have run
        // after the post.
        mMainHandler.post(() -> {
            Listener listener = mListeners.remove(requestId);
            if (listener != null && !mReleased) {
                listener.onTextRendered(bitmap);
            }
        });
    }

    private class Bridge {
        @JavascriptInterface
        public void onRenderResult(String encodedResponse) {
            handleRenderResult(encodedResponse);
        }

        @JavascriptInterface
        public void onRenderError(String requestIdText) {
            handleRenderError(requestIdText);
        }
    }

    /**
     * If the asset can't be read, whatever was read, possibly "", is still returned and loaded as
     * the page.
     */
    private String readAssetTextFile(String filename) {
        StringBuilder fileData = new StringBuilder();
        String line;
        try (InputStream inputStream = mActivity.getAssets().open(filename);
             BufferedReader bufferedReader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            while ((line = bufferedReader.readLine()) != null) {
                fileData.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to read " + filename + ": " + e.getMessage());
        }
        return fileData.toString();
    }
}
