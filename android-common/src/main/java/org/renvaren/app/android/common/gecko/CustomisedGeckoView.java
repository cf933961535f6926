package org.renvaren.app.android.common.gecko;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.renvaren.app.android.common.components.OnBitmapCapturedListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A GeckoView with custom settings, used as a WebViewer.
 */
@SuppressLint("ViewConstructor")
public class CustomisedGeckoView extends GeckoView implements WebViewer {

    /**
     *  No scroll has been requested yet for the current page.
     */
    private static final int NO_PREVIOUS_SCROLL_Y = -1;

    private WebViewerListener mViewerListener = null;
    private boolean mContentLoaded = false;
    private ObjectAnimator mAnimator = null;

    private int mViewIndex = 0;     // Added to temp HTML filename to prevent conflicts with other instances of CustomisedGeckoView
    private int mLoadIndex = 0;     // Added to temp HTML filename to prevent conflicts with rapid reloads of the same view
    private final List<String> mPendingJavaScript;
    private final GeckoViewCallback mCallback;
    private final GeckoRuntime mRuntime;
    private WebExtension.Port mPort;
    private String mCurrentUri;
    private int mCurrentScrollPosition;
    private int mVerticalScrollRange;
    private int mPreviousScrollY;
    private int mBackgroundColor;
    private String mJsInterfaceName;
    private boolean mEmbeddedYouTubeVideos = false;
    private LocalWebServer mWebServer;
    private File mWebRoot;
    private int mWebPort = -1;

    public CustomisedGeckoView(Context context, GeckoRuntime runtime, GeckoViewCallback callback, int backgroundColor) {
        super(context);
        mCallback = callback;
        mRuntime = runtime;
        mCurrentScrollPosition = 0;
        mVerticalScrollRange = 0;
        mPreviousScrollY = NO_PREVIOUS_SCROLL_Y;
        mBackgroundColor = backgroundColor;
        mPendingJavaScript = new ArrayList<>();
        startNewSession();
    }

    /**
     * Creates and opens a new GeckoSession with our delegates. Also used to recreate the
     * session after it has been killed.
     */
    private void startNewSession() {
        GeckoSession session = new GeckoSession();

        session.open(mRuntime);
        setSession(session);
        updateBackgroundColor();

        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(@NotNull GeckoSession session, @NotNull String url) {}

            // Completion is only flagged when a listener is set. The scroll-range request is
            // queued here and is sent once the extension connects.
            public void onPageStop(@NotNull GeckoSession session, boolean success) {
                if (mViewerListener != null) {
                    mContentLoaded = true;
                    updateVerticalScrollRangeFromWebPage();
                    mViewerListener.onPageLoadingFinished();
                }
            }
        });

        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onCrash(@NotNull GeckoSession session) {
                GeckoSession.ContentDelegate.super.onCrash(session);
                Log.d("AB-GeckoView", "CRASH GeckoView Session " + mViewIndex);
            }

            @Override
            public void onKill(@NotNull GeckoSession session) {
                // The session is replaced and the last URI reloaded. prepareForPageLoad in
                // loadContent drops state from the dead page.
                GeckoSession.ContentDelegate.super.onKill(session);
                Log.d("AB-GeckoView", "KILL and RECREATE Session for GeckoView " + mViewIndex);
                startNewSession();
                loadContent();
            }
        });

        session.setScrollDelegate(new GeckoSession.ScrollDelegate() {
            @Override
            public void onScrollChanged(@NotNull GeckoSession session, int scrollX, int scrollY) {
                GeckoSession.ScrollDelegate.super.onScrollChanged(session, scrollX, scrollY);
                // Gecko reports scroll in CSS pixels, and this is stored in device pixels.
                // scroll() divides by the same density, so the two stay in step.
                mCurrentScrollPosition = (int) (scrollY * getScale());
                if (mViewerListener != null) {
                    mViewerListener.onScrolled();
                }
            }
        });

        session.setNavigationDelegate(new ThisNavigationDelegate());

        loadWebExtension();
    }

    private void loadContent() {
        Log.d("AB-GeckoView", "Load Content: " + mCurrentUri);
        GeckoSession session = getSession();
        if (session != null) {
            prepareForPageLoad();
            session.loadUri(mCurrentUri);
        }
    }

    private void prepareForPageLoad() {
        // The port is cleared first so that JavaScript from before the load is queued for the new
        // page instead of being sent to the old one.
        mPort = null;
        mPendingJavaScript.clear();
        mCurrentScrollPosition = 0;
        mVerticalScrollRange = 0;
        mPreviousScrollY = NO_PREVIOUS_SCROLL_Y;
    }

    public void clear() {
        cancelAnimator();
        // Loading an empty page still writes a new temp file and changes the URI.
        loadHtml("");
    }

    @Override
    public void setSession(@NotNull GeckoSession session) {
        super.setSession(session);
    }

    public void release() {
        Log.d("AB-GeckoView", "RELEASE GeckoView " + mViewIndex);

        // Stop any currently running LocalWebServer
        if (mWebServer != null) {
            mWebServer.stop();
            mWebServer = null;
        }

        GeckoSession session = getSession();
        if (session != null) {
            session.close();
        }
        mViewerListener = null;
        mPort = null;
        mPendingJavaScript.clear();
        // The listener, port and queue are dropped before handing the view back, so late callbacks
        // find no listener.
        mCallback.onFinishedUsingGeckoView(this);
    }

    public void loadHtml(String html) {
        GeckoSession session = getSession();
        if (session != null) {
            mContentLoaded = false;
            cancelAnimator();

            // In order to load HTML content, and refer to images within the view, the GeckoView
            // needs to be able to read the image files, so we need them extracted and in a
            // folder outside the assets folder.
            String outputDirPath = FileUtils.fileSep(getContext().getCacheDir().getAbsolutePath(), "gecko");
            File outputDir = new File(outputDirPath);
            outputDir.mkdirs();
            mWebRoot = outputDir;

            // Each load uses a new file name, so content can be reloaded straight away
            incLoadIndex();

            copyImagesFromAssetsToOutputFolder(html, outputDirPath);

            // Write to local file, using view and load index so multiple GeckoViews don't conflict
            String tempFilename = "gecko-" + getViewIndex() + "-" + getLoadIndex() + ".html";
            String tempFilePath = FileUtils.fileSep(outputDirPath, tempFilename);
            FileUtils.writeToFile(html, tempFilePath);

            if (this.mEmbeddedYouTubeVideos) {
                // Embedded YouTube videos need the page to be served over http, so start a
                // local http server and load via that.
                try {
                    if (mWebServer != null) {
                        mWebServer.stop();
                        mWebServer = null;
                    }
                    // Use OS-assigned port (0) to avoid conflicts
                    mWebServer = new LocalWebServer(mWebRoot, 0);
                    mWebServer.start(5000, false);
                    mWebPort = mWebServer.getListeningPort();

                    mCurrentUri = "http://127.0.0.1:" + mWebPort + "/" + tempFilename;
                } catch (IOException e) {
                    // If the server fails to start, the page is loaded from the file instead.
                    Log.e("AB-GeckoView", "LocalWebServer start failed", e);
                    // Fallback to file URL (may not work for YouTube embeds)
                    mCurrentUri = "file://" + tempFilePath;
                }
            } else {
                // Stop any existing server
                if (mWebServer != null) {
                    mWebServer.stop();
                    mWebServer = null;
                    mWebPort = -1;
                }
                mCurrentUri = "file://" + tempFilePath;
            }

            loadContent();
        }
    }

    private void copyImagesFromAssetsToOutputFolder(String html, String outputDir) {
        // Find image and video references in src="..." or url("...") and copy the
        // corresponding asset files into the same directory as the html
        final String imgRegex = ".*?.(jpg|jpeg|png|gif|JPG|JPEG|PNG|GIF|mp4|MP4)";
        final String srcRegex = "src=\"(" + imgRegex + ")\"";
        final String urlRegex = "url\\([\"\'](" + imgRegex + ")[\"\']\\)";
        Pattern pattern = Pattern.compile(srcRegex + "|" + urlRegex);
        Matcher m = pattern.matcher(html);
        List<String> imagesCopied = new ArrayList<>();
        while (m.find()) {
            String imgFilename1 = m.group(1);
            String imgFilename2 = m.group(3);
            // Group 1 comes from src="..." and group 3 from url(...). Only one of them is set for
            // each match.
            String imgFilename = StringUtils.isNotBlank(imgFilename1) ? imgFilename1 : imgFilename2;
            // Each asset is copied at most once per load, even if it is referenced many times.
            if (!imagesCopied.contains(imgFilename)) {
                String destFilename = FileUtils.fileSep(outputDir, imgFilename);
                FileUtils.copyAssetsFileToDevice(this.getContext(), imgFilename, destFilename);
                imagesCopied.add(imgFilename);
            }
        }
    }
    
    public void loadUrl(String url) {
        GeckoSession session = getSession();
        if (session != null) {
            mContentLoaded = false;
            mCurrentUri = url;
            prepareForPageLoad();
            session.loadUri(url);
        }
    }

    public void runJavaScript(String js) {
        if (getSession() != null) {
            getSession().getSettings().setAllowJavascript(true);
            // mPort is only set once the extension connects on the loaded page. Until then, calls
            // are queued in order and flushed by onConnect.
            if (mPort != null) {
                // If mPort is set, then our web page has loaded and our web extension is running.
                postJavaScriptToWebPage(js);
            } else {
                // Add to pending list.  It will get sent after the content loads.
                mPendingJavaScript.add(js);
            }
        }
    }

    private void postJavaScriptToWebPage(String js) {
        String jsModified = transformJavaScriptCodeToRunOnWebPage(js);
        JSONObject message = new JSONObject();
        try {
            message.put("jsCode", jsModified);
        } catch (JSONException ex) {
            // Putting a string value into a JSON object does not fail in practice, so any error
            // here is rethrown unchecked.
            throw new RuntimeException(ex);
        }
        // A null mPort here would throw. The callers only reach this after onConnect has set the
        // port.
        mPort.postMessage(message);
    }

    private void flushPendingJavaScript() {
        for (String js : mPendingJavaScript) {
            postJavaScriptToWebPage(js);
        }
        mPendingJavaScript.clear();
    }

    @NotNull
    private String transformJavaScriptCodeToRunOnWebPage(String js) {
        String jsModified;

        // Calls of the form <mJsInterfaceName>.fn(args); are replaced with a window.postMessage
        // of type "js-function" whose text is the function call. The web extension passes this
        // back to the app as a "JS:" message, which is handed on to
        // WebViewerListener.onCallJavaScriptInterface().
        if (StringUtils.isNotBlank(mJsInterfaceName) && js.contains(mJsInterfaceName)) {
            // The interface name is put into the pattern as it stands, so regex characters in it
            // act as regex. Each call must end in ");" to match, and the match is lazy, so a
            // nested ")" ends the argument list early.
            Pattern pattern = Pattern.compile(mJsInterfaceName + "\\.(.+?)\\((.*?)\\);");
            Matcher m = pattern.matcher(js);
            StringBuffer sb = new StringBuffer(js.length());
            while (m.find()) {
                String fnName = m.group(1);
                String params = m.group(2);
                String jsFunction;
                if (params == null || params.isEmpty()) {
                    jsFunction = fnName + "()";
                } else {
                    // Arguments are split on commas, so an argument that itself holds a comma is
                    // split too. Each argument stays a JS expression joined with '", "', so it is
                    // evaluated on the page. For example, a.fn(x, y); becomes the text "fn(" + x +
                    // ", " + y + ")".
                    List<String> paramsList = StringUtils.split(params, ',');
                    String paramsStr = "";
                    for (String paramListItem: paramsList) {
                        if (!paramsStr.isEmpty()) {
                            paramsStr = paramsStr + " + \", \" + ";
                        }
                        paramsStr = paramsStr + paramListItem.trim();
                    }
                    jsFunction = fnName + "(\" + " + paramsStr + " + \")";
                }
                String replace = "window.postMessage({ type: \"js-function\", text: \"" + jsFunction + "\"}, '*');";
                // quoteReplacement keeps any "$" or "\" in the generated text from being read as
                // group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
            }
            m.appendTail(sb);
            jsModified = sb.toString();
        } else {
            jsModified = js;
        }
        return jsModified;
    }

    public float getScale() {
        return getResources().getDisplayMetrics().density;
    }

    public boolean isContentLoaded() {
        return mContentLoaded;
    }

    public int getScrollYPosition() {
        return mCurrentScrollPosition;
    }

    public int getVerticalScrollRange() {
        // The page height may not have been reported yet (0). In that case the range is at least
        // the bottom of what is on screen, so it is never below position plus height.
        return Math.max(mVerticalScrollRange, mCurrentScrollPosition + getMeasuredHeight());
    }

    public void disableZoomControls() {
        // Not yet implemented for GeckoView
    }

    public void enableZoomControls() {
        // Not yet implemented for GeckoView
    }

    public void disableOverScroll() {
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void disableLongClickTextSelection() {
        this.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so text selection never starts.
                return true;  // Causes long clicks not to do anything (and can't select any text)
            }
        });
    }

    public void enableCookies() {
        // Not yet implemented for GeckoView
    }

    public void enableJavaScript() {
        GeckoSession session = getSession();
        if (session != null) {
            session.getSettings().setAllowJavascript(true);
        }
    }

    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        mBackgroundColor = color;
        updateBackgroundColor();
    }

    private void updateBackgroundColor() {
        GeckoSession session = getSession();
        coverUntilFirstPaint(mBackgroundColor);
        if (session != null) {
            // The session's clear colour and the cover are both set so that no default colour
            // shows before the first paint.
            session.getCompositorController().setClearColor(mBackgroundColor);
        }
    }

    public void setFullyZoomedOut(boolean value) {
        // Not yet implemented for GeckoView
    }

    public void setDebugging(boolean value) {
        // Not yet implemented for GeckoView
    }

    public void setEmbeddedYouTubeVideos(boolean value) {
        this.mEmbeddedYouTubeVideos = value;
    }

    public void addListener(WebViewerListener viewerListener) {
        mViewerListener = viewerListener;
    }

    public void addListenerAndJavaScript(WebViewerListener viewerListener, Activity parentActivity,
                                         Object javaScriptInterface, String javaScriptInterfaceName) {
        addListener(viewerListener);
        mJsInterfaceName = javaScriptInterfaceName;
        // Nothing more is needed for GeckoView because we register a WebExtension delegate with
        // a MessageDelegate and PortDelegate that handles main domain messages - our management of
        // this occurs in 'loadWebExtension'
    }

    @SuppressLint("NewApi")
    public void scroll(int moveToY, boolean isAnimatedScroll) {
        // A repeat of the last requested target is skipped. prepareForPageLoad resets the last
        // target to -1, so the first scroll on each page always runs.
        if (moveToY != mPreviousScrollY) {
            Log.d("AB-GeckoView", "Scroll to " + moveToY);
            mPreviousScrollY = moveToY;
            // This converts device pixels back to CSS pixels for window.scrollTo. For example, 900
            // at density 3.0 gives 300.
            int value = (int) (moveToY / getScale());
            String behavior = isAnimatedScroll ? "smooth" : "auto";
            // Note the behavior of 'auto' means scrolling is instant. The alternative is
            // 'smooth' which looks a bit cooler but is not always desired.
            runJavaScript("window.scrollTo({ top: " + value + ", behavior: '" + behavior + "' })");
        }
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    public boolean isCustomViewShowing() {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void saveViewerState(Bundle outState) {
        // Not yet implemented for GeckoView
    }

    public void restoreViewerState(Bundle inState) {
        // Not yet implemented for GeckoView
    }

    public void captureBitmap(final OnBitmapCapturedListener listener) {
        capturePixels().accept(new GeckoResult.Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) {
                listener.onBitmapCaptured(bitmap);
            }
        }, new GeckoResult.Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                Log.e("AB-GeckoView", "Unable to capture bitmap: " + e.getMessage());
                // A failed capture still calls the listener, with a null bitmap.
                listener.onBitmapCaptured(null);
            }
        });
    }

    public void setAllowFullScreen(boolean value) {
        // Not yet implemented for GeckoView
    }

    public void getViewerLocationOnScreen(final int[] location) {
        this.getLocationOnScreen(location);
    }

    public int getLoadIndex() {
        // This is used to force HTML reload in GeckoView without clearing cache
        return mLoadIndex;
    }

    public void incLoadIndex() {
        // This is used to force HTML reload in GeckoView without clearing cache
        mLoadIndex += 1;
    }

    public int getViewIndex() {
        // This is used to differentiate each GeckoView
        return mViewIndex;
    }

    public void setViewIndex(int value) {
        // This is used to differentiate each GeckoView
        mViewIndex = value;
    }

    @SuppressLint("WrongThread")
    private void loadWebExtension() {
        WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
            @Override
            public void onPortMessage(@NotNull Object message, @NotNull WebExtension.Port port) {
                Log.d("AB-GeckoView", "Received message from extension: " + message);
                handleMessageReceivedFromWebPage(message.toString());
            }

            @Override
            public void onDisconnect(@NotNull WebExtension.Port port) {
                // A disconnect is only acted on if it comes from the current port. A late
                // disconnect from an earlier port must not clear a newer one.
                if (port == mPort) {
                    mPort = null;
                }
            }
        };

        WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
            // This delegate is registered with the session via 'setMessageDelegate'
            // once the extension is installed; this drives onConnect being called
            @Override
            public void onConnect(@NotNull WebExtension.Port port) {
                mPort = port; // We are interested in the connected port
                mPort.setDelegate(portDelegate);
                flushPendingJavaScript(); // Send any JavaScript queued before the port connected
            }

            @Nullable
            @Override
            public GeckoResult<Object> onMessage(@NotNull String nativeApp, @NotNull Object message, @NotNull WebExtension.MessageSender sender) {
                // This will only be called if messages are sent from the native App's side
                // on the background script side you communicate via 'runtime.sendNativeMessage'
                if (message instanceof JSONObject) {
                    Log.i("AB-GeckoView", "Received message");
                }
                return null;
            }
        };

        // Install the built-in extension and, once installed, register our message delegate with the session
        mRuntime.getWebExtensionController().ensureBuiltIn("resource://android/assets/extension/", "app-builders@renvaren.org")
                .accept(extension -> {
                    // Handle onMessage from Web Extension
                    getSession().getWebExtensionController()
                            .setMessageDelegate(extension, messageDelegate, "browser");
                },
                error -> Log.e("AB-GeckoView", "Error registering WebExtension", error)
        );
    }

    private void handleMessageReceivedFromWebPage(String message) {
        // We've received a message from our web extension, examine it to decide what to do.
        if (message.startsWith("JS:")) {
            // Pass the JavaScript call on via WebViewerListener.onCallJavaScriptInterface()
            String jsCode = message.substring(3);
            Log.d("AB-GeckoView", "JavaScript code to run: " + jsCode);
            if (mViewerListener != null) {
                mViewerListener.onCallJavaScriptInterface(jsCode);
            }
        } else if (message.startsWith("SCROLL_RANGE:")) {
            // 13 is the length of "SCROLL_RANGE:", so only the number that follows is parsed.
            updateVerticalScrollRange(message.substring(13));
        }
    }

    private class ThisNavigationDelegate implements GeckoSession.NavigationDelegate {
        @Override
        public GeckoResult<AllowOrDeny> onLoadRequest(@NotNull GeckoSession session, @NotNull LoadRequest request) {
            // When a listener is set, links are passed on to it instead of being loaded here.
            GeckoResult<AllowOrDeny> result = GeckoResult.fromValue(AllowOrDeny.ALLOW);
            if (mViewerListener != null) {
                // If the URL is to one of our generated gecko-*.html files, then allow it to be loaded.
                if (request.uri.contains("gecko-") && !request.uri.contains("?")) {
                    result = GeckoResult.fromValue(AllowOrDeny.ALLOW);
                } else {
                    mViewerListener.onLinkPressed(request.uri);
                    result = GeckoResult.fromValue(AllowOrDeny.DENY);
                }
            }
            return result;
        }
    }

    private void updateVerticalScrollRangeFromWebPage() {
        runJavaScript("window.postMessage({ type: 'scroll-range', text: Math.max(document.body.scrollHeight, document.documentElement.scrollHeight) }, '*');");
    }

    private void updateVerticalScrollRange(String range) {
        try {
            // The page reports its height in CSS pixels, and it is scaled to device pixels to
            // match the scroll position. For example, 1200 at density 2.0 gives 2400. A value that
            // won't parse leaves the range at 0, so getVerticalScrollRange falls back to position
            // plus view height.
            mVerticalScrollRange = (int) (Integer.parseInt(range) * getScale());
        } catch (NumberFormatException ignored) {
            mVerticalScrollRange = 0;
        }
    }

    // Minimal http server serving files from the web root.
    private static class LocalWebServer extends NanoHTTPD {
        private final File mRootDir;

        LocalWebServer(File rootDir, int port) {
            super("127.0.0.1", port);
            this.mRootDir = rootDir;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Default to index.html for "/" requests
            try {
                String uri = session.getUri();
                if (uri == null || uri.isEmpty() || "/".equals(uri)) {
                    uri = "/index.html";
                }
                // strip leading slash for joining
                if (uri.startsWith("/")) {
                    uri = uri.substring(1);
                }
                File file = new File(mRootDir, uri);
                // only serve files inside the root directory
                String rootPath = mRootDir.getCanonicalPath() + File.separator;
                boolean insideRoot = file.getCanonicalPath().startsWith(rootPath);
                if (!insideRoot || !file.exists() || !file.isFile()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found: " + uri);
                }
                // The stream is handed to the fixed-length response with the file's byte count,
                // and the response body reads from it.
                FileInputStream fis = new FileInputStream(file);
                long length = file.length();
                // fall back to text/html if the type is unknown
                String mime;
                mime = NanoHTTPD.getMimeTypeForFile(uri);
                if (mime == null) {
                    mime = "text/html";
                }
                Response resp = newFixedLengthResponse(Response.Status.OK, mime, fis, length);
                // allow cross-origin requests
                resp.addHeader("Access-Control-Allow-Origin", "*");
                // ensure the Referer header is forwarded for embedded third-party resources like YouTube
                resp.addHeader("Referrer-Policy", "no-referrer-when-downgrade");
                return resp;
            } catch (IOException e) {
                // fallback
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Server Error");
            }
        }
    }
}
