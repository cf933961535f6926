package org.renvaren.app.android.common.gecko;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/*
	Progress of GeckoView loading is logged under the tag "AB-GeckoView".
 */
@SuppressLint("ViewConstructor")
public class CustomisedGeckoView extends GeckoView implements WebViewer {
	/**
	 * Single listener: addListener replaces it and release clears it, so every delegate checks it
	 * for null before use.
	 */
	private WebViewerListener mViewerListener = null;
	/**
	 * Set only in onPageStop, and only when a listener is set; loadHtml resets it for each new
	 * load.
	 */
	private boolean mContentLoaded = false;
	private ObjectAnimator mAnimator = null;
	/**
	 * Used in log tags and in temporary file names, so views with different indexes write
	 * different files.
	 */
	private int mViewIndex = 0;
	/**
	 * Incremented once per loadHtml, so each load of a view gets a new file name.
	 */
	private int mLoadIndex = 0;
	private final GeckoRuntime mRuntime;
	private final GeckoViewCallback mCallback;
	/**
	 * Set when the extension connects and cleared on disconnect or release; runJavaScript posts
	 * nothing while it is null.
	 */
	private WebExtension.Port mPort;
	/**
	 * Calls on this name inside scripts are rewritten to window.postMessage before being sent to
	 * the page.
	 */
	private String mJsInterfaceName;
	/**
	 * Last URI built by loadHtml; loadContent reloads it after a session is killed.
	 */
	private String mCurrentUri;
	private int mBackgroundColor;
	// Last requested scroll Y value, so that repeated requests for the same position are skipped.
	private int mPreviousScrollY;
	/**
	 * Kept in physical pixels (page scrollY times display density), not CSS pixels.
	 */
	private int mCurrentScrollPosition;
	private boolean mEmbeddedYouTubeVideos = false;
	private LocalWebServer mWebServer;
	private File mWebRoot;
	/**
	 * -1 when no server is running; otherwise the port the OS assigned.
	 */
	private int mWebPort = -1;

	public CustomisedGeckoView(Context context, GeckoRuntime theRuntime,
                               GeckoViewCallback theCallback, int backgroundColor) {
		super(context);
		mCallback = theCallback;
		mRuntime = theRuntime;
		mCurrentScrollPosition = 0;
		mBackgroundColor = backgroundColor;
		// Must come after mRuntime and mBackgroundColor are set, because it opens the session on
		// the runtime and applies the colour.
		startNewSession();
	}

	/**
	 * Opens a fresh session on the shared runtime, attaches it, installs all delegates and
	 * registers the extension; called from the constructor and again when a session is killed.
	 */
	private void startNewSession() {
		GeckoSession session = new GeckoSession();
		session.open(mRuntime);
		setSession(session);
		// Runs after setSession because it reads getSession to set the compositor clear colour.
		updateBackgroundColor();

		session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
			@Override
			public void onPageStart(@NotNull GeckoSession session, @NotNull String url) {
			}

			@Override
			public void onPageStop(@NotNull GeckoSession session, boolean success) {
				// Runs whether or not the load succeeded, so the listener hears of failed loads
				// too.
				if (mViewerListener != null) {
					mContentLoaded = true;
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
				GeckoSession.ContentDelegate.super.onKill(session);
				Log.d("AB-GeckoView", "KILL and RECREATE Session for GeckoView " + mViewIndex);
				// The dead session is replaced before reloading, so loadContent uses the new
				// session and the last mCurrentUri.
				startNewSession();
				loadContent();
			}
		});

		session.setScrollDelegate(new GeckoSession.ScrollDelegate() {
			@Override
			public void onScrollChanged(@NotNull GeckoSession session, int scrollX, int scrollY) {
				GeckoSession.ScrollDelegate.super.onScrollChanged(session, scrollX, scrollY);
				// Example: scrollY 100 at density 2.5 stores 250.
				mCurrentScrollPosition = (int) ((float) scrollY * getScale());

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
			session.loadUri(mCurrentUri);
		}
	}

	/**
	 * Loading an empty string still writes a new empty temp file and bumps the load index.
	 */
	public void clear() {
		cancelAnimator();
		loadHtml("");
	}

	@Override
	public void setSession(@NotNull GeckoSession session) {
		super.setSession(session);
	}

	/**
	 * Stops the server first, closes the session, drops the listener and port, then passes this
	 * view to the callback.
	 */
	public void release() {
		Log.d("AB-GeckoView", "RELEASE GeckoView " + mViewIndex);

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
		mCallback.onFinishedUsingGeckoView(this);
	}

	/*
		Writes the HTML to a temporary file in the cache folder (along with any referenced asset images)
		and loads it, either via file:// or via a local web server when embedded YouTube videos are enabled.
	 */
	@Override
	public void loadHtml(String html) {
		GeckoSession session = getSession();

		if (session != null) {
			mContentLoaded = false;
			// Reset so a scroll to any non-zero position on the new page is not skipped.
			mPreviousScrollY = 0;
			cancelAnimator();

			// Save the HTML as a temporary file and load it from there.

			String outputDirPath = FileUtils.fileSep(getContext().getCacheDir().getAbsolutePath(), "gecko");
			File outputDir = new File(outputDirPath);
			// The result is ignored; an existing folder is fine.
			outputDir.mkdirs();
			mWebRoot = outputDir;

			// Done before the file name is built so each load writes a distinct file whose name
			// contains "gecko-", which the navigation delegate allows.
			incLoadIndex();									// Increment load index.
			copyImagesFromAssetsToOutputFolder(html, outputDirPath);

			// Example temp filename = gecko-1-2.html
			String tempFilename = "gecko-" + getViewIndex() + "-" + getLoadIndex() + ".html";
			String tempFilePath = FileUtils.fileSep(outputDirPath, tempFilename);
			FileUtils.writeToFile(html, tempFilePath);

			if (mEmbeddedYouTubeVideos) {
				try {
					// Any previous server is stopped so only one listens per view; a new one is
					// started on each load.
					if (mWebServer != null) {
						mWebServer.stop();
						mWebServer = null;
					}

					// Port 0 lets the OS assign an ephemeral free port
					mWebServer = new LocalWebServer(mWebRoot, 0);
					// NanoHTTPD start with a 5000 ms socket read timeout and non-daemon threads.
					mWebServer.start(5000, false);
					mWebPort = mWebServer.getListeningPort();
					mCurrentUri = "http://127.0.0.1:" + mWebPort + "/" + tempFilename;
				} catch (IOException e) {
					Log.e("AB-GeckoView", "LocalWebServer start failed", e);
					// fall back to file:// so content still loads
					mCurrentUri = "file://" + tempFilePath;
				}
			} else {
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

	/**
	 * Copies every asset referenced by src="..." or url('...') into the output folder under the
	 * same relative path, e.g. src="img/a.png" copies asset img/a.png to outputDir/img/a.png. Each
	 * distinct name is copied once per call.
	 */
	private void copyImagesFromAssetsToOutputFolder(String html, String outputDir) {
		String imgRegex = ".*?.(jpg|jpeg|png|gif|JPG|JPEG|PNG|GIF|mp4|MP4)";
		String srcRegex = "src=\"(" + imgRegex + ")\"";
		String urlRegex = "url\\([\"\'](" + imgRegex + ")[\"\']\\)";
		Pattern pattern = Pattern.compile(srcRegex + "|" + urlRegex);
		Matcher m = pattern.matcher(html);
		List<String> imagesCopied = new ArrayList<>();

		while (m.find()) {
			// Group 1 is the whole path in the src form; group 3 is the path in the url form,
			// because groups 2 and 4 are the nested extension groups.
			String imgFilename1 = m.group(1);	// img src
			String imgFilename2 = m.group(3);	// url
			String imgFilename = (StringUtils.isNotBlank(imgFilename1) ? imgFilename1 : imgFilename2);

			if (!imagesCopied.contains(imgFilename)) {
				String destFilename = FileUtils.fileSep(outputDir, imgFilename);
				FileUtils.copyAssetsFileToDevice(getContext(), imgFilename, destFilename);
				imagesCopied.add(imgFilename);
			}
		}
	}

	/**
	 * Loads directly without touching mCurrentUri, so a killed session reloads the last loadHtml
	 * page, not this URL.
	 */
	public void loadUrl(String url) {
		GeckoSession session = getSession();

		if (session != null) {
			session.loadUri(url);
		}
	}

	@Override
	public void runJavaScript(String js) {
		if (getSession() != null) {
			// JavaScript is enabled on each call so the session can run the script.
			getSession().getSettings().setAllowJavascript(true);

			if (mPort != null) {
				// Transform the passed-in JavaScript code to use window.postMessage.
				String jsModified = transformJavaScriptCodeToRunOnWebPage(js);
				JSONObject message = new JSONObject();

				try {
					// The script is sent as a JSON object under the key jsCode over the extension
					// port.
					message.put("jsCode", jsModified);
				} catch (JSONException ex) {
					throw new RuntimeException(ex);
				}

				mPort.postMessage(message);
			}
		}
	}

	@NotNull
	private String transformJavaScriptCodeToRunOnWebPage(String js) {
		String jsModified;

		if (StringUtils.isNotBlank(mJsInterfaceName) && js.contains(mJsInterfaceName)) {
			// Replace each call on the JavaScript interface with a window.postMessage of the function call.

			Pattern pattern = Pattern.compile(mJsInterfaceName + "\\.(.+?)\\((.*?)\\);");
			Matcher m = pattern.matcher(js);
			StringBuffer sb = new StringBuffer(js.length());

			while (m.find()) {
				String fnName = m.group(1);
				String params = m.group(2);
				String jsFunction;

	            if (params == null || params.isEmpty()) {
					// A call with no arguments becomes the plain text "fn()".
					jsFunction = fnName + "()";
	            } else {
					List<String> paramsList = StringUtils.split(params, ',');
					String paramsStr = "";

					for (String paramListItem : paramsList) {
						if (!paramsStr.isEmpty())
							paramsStr += " + \", \" + ";

						paramsStr += paramListItem.trim();
					}

					jsFunction = fnName + "(\" + " + paramsStr + " + \")";
				}

				String replace = "window.postMessage({ type: \"js-function\", text: \"" + jsFunction + "\"}, '*');";
				// quoteReplacement keeps any $ or backslash in the generated script literal
				// instead of being read as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}

			m.appendTail(sb);
			jsModified = sb.toString();
		} else {
			jsModified = js;
		}

		return jsModified;
	}

	@Override
	public float getScale() {
		return getResources().getDisplayMetrics().density;
	}

	public boolean isContentLoaded() {
		return mContentLoaded;
	}

	@Override
	public int getScrollYPosition() {
		return mCurrentScrollPosition;
	}

	/*
		Also applies the colour to the session via updateBackgroundColor.
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		mBackgroundColor = color;
		updateBackgroundColor();
	}

	/**
	 * coverUntilFirstPaint shows the colour until content first paints; setClearColor sets the
	 * colour behind the content. Called on each new session and on setBackgroundColor.
	 */
	private void updateBackgroundColor() {
		GeckoSession session = getSession();
		coverUntilFirstPaint(mBackgroundColor);

		if (session != null) {
			session.getCompositorController().setClearColor(mBackgroundColor);
		}
	}

	@Override
	public void disableZoomControls() {
	}

	@Override
	public void enableZoomControls() {
	}

	@Override
	public void disableOverScroll() {
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public void disableLongClickTextSelection() {
		// Returning true consumes the long click, so the view does not start its own long-press
		// handling.
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	@Override
	public void enableCookies() {
	}

	@Override
	public void enableJavaScript() {
		GeckoSession session = getSession();

		if (session != null) {
			session.getSettings().setAllowJavascript(true);
		}
	}

	@Override
	public void setFullyZoomedOut(boolean value) {
	}

	@Override
	public void setDebugging(boolean value) {
	}

	@Override
	public void setEmbeddedYouTubeVideos(boolean value) {
		mEmbeddedYouTubeVideos = value;
	}

	@Override
	public void addListener(WebViewerListener listener) {
		mViewerListener = listener;
	}

	@Override
	public void addListenerAndJavaScript(WebViewerListener listener, Activity act, Object jsInterface, String jsInterfaceName) {
		addListener(listener);
		mJsInterfaceName = jsInterfaceName;
	}

	@SuppressLint("NewApi")
	@Override
	public void scroll(int moveToY, boolean isAnimatedScroll) {
		// mPreviousScrollY starts at 0, so a first request to scroll to 0 is skipped. The value is
		// only updated when the script could be posted, and is reset to 0 when new content loads.
		if (moveToY != mPreviousScrollY) {
			Log.d("AB-GeckoView", "Scroll to " + moveToY);
			// Converts physical pixels to CSS pixels: moveToY 500 at density 2 scrolls to top 250.
			int value = (int) ((float)moveToY / getScale());
			String behavior = (isAnimatedScroll ? "smooth" : "auto");
			runJavaScript("window.scrollTo({ top: " + value + ", behavior: '" + behavior + "' })");

			if (getSession() != null && mPort != null)
				mPreviousScrollY = moveToY;
		}
	}

	private void cancelAnimator() {
       if (mAnimator != null) {
          mAnimator.cancel();
          mAnimator = null;
       }
    }

	@Override public boolean isCustomViewShowing() { return false; }

	@Override public void onPause() { }

	@Override public void onResume() { }

	@Override public void saveViewerState(Bundle outState) { }
	@Override public void restoreViewerState(Bundle inState) { }
	@Override public void setAllowFullScreen(boolean value) { }

	@Override
	public void getViewerLocationOnScreen(int[] location) {
		getLocationOnScreen(location);
	}

	//region: Member functions

	public int getLoadIndex() { return mLoadIndex; }
	public void incLoadIndex() { mLoadIndex++; }
	public int getViewIndex() { return mViewIndex; }
	public void setViewIndex(int value) { mViewIndex = value; }

	// Registers the built-in web extension used to exchange messages with the web page.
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
				// Only the current port is cleared, so a stale port disconnecting after a new
				// connect does not drop the new one.
				if (port == mPort)
					mPort = null;
			}
		};

		WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
			@Override
			public void onConnect(@NotNull WebExtension.Port port) {
				// The latest connecting port replaces any earlier one and gets the delegate that
				// forwards page messages.
				mPort = port;
				mPort.setDelegate(portDelegate);
			}

			@Nullable
			@Override
			public GeckoResult<Object> onMessage(@NotNull String nativeApp, @NotNull Object message, @NotNull WebExtension.MessageSender sender) {
				if (message instanceof JSONObject) {
					Log.i("AB-GeckoView", "Received message");
				}

				// Returning null sends no reply to the sender.
				return null;
			}
		};

		// Installs or reuses the extension from the assets folder; once ready, it sets the message
		// delegate for native app "browser" on whichever session is attached at that moment, and
		// failures are only logged.
		mRuntime.getWebExtensionController()
			.ensureBuiltIn("resource://android/assets/extension/", "app-builders@renvaren.org")
			.accept(
				extension -> getSession().getWebExtensionController()
					.setMessageDelegate(extension, messageDelegate, "browser"),
					e -> Log.e("AB-GeckoView", "Error registering WebExtension", e)
					);
	}

	private void handleMessageReceivedFromWebPage(final String message) {
		// Messages starting with "JS:" carry JavaScript interface calls from the web page.
		if (message.startsWith("JS:")) {
			// Example: "JS:doX()" passes "doX()" to the listener.
			final String jsCode = message.substring(3);
			Log.d("AB-GeckoView", "JavaScript code to run: " + jsCode);

			if (mViewerListener != null) {
				mViewerListener.onCallJavaScriptInterface(jsCode);
			}
		}
	}

	//endregion: Member functions

	//region: Inner Classes

	private class ThisNavigationDelegate implements GeckoSession.NavigationDelegate {
		@Override
		public GeckoResult<AllowOrDeny> onLoadRequest(@NotNull GeckoSession session, @NotNull GeckoSession.NavigationDelegate.LoadRequest request) {
			GeckoResult<AllowOrDeny> result = GeckoResult.fromValue(AllowOrDeny.ALLOW);

			if (mViewerListener != null) {
				// Allow loading of our own temporary gecko- pages.
				if (request.uri.contains("gecko-") && !request.uri.contains("?")) {
					result = GeckoResult.fromValue(AllowOrDeny.ALLOW);
				} else {
					// Deny loading if a real link is clicked.
					mViewerListener.onLinkPressed(request.uri);
					result = GeckoResult.fromValue(AllowOrDeny.DENY);
				}
			}

			return result;
		}
	}

	//endregion: Inner Classes

	//region: Static Inner Classes

	private static class LocalWebServer extends NanoHTTPD {
		/**
		 * Root folder the server serves files from; loadHtml sets it to the gecko cache folder.
		 */
		private final File mRootDir;

		LocalWebServer(File rootDir, int port) {
			// Only listen on the loopback interface
			super("127.0.0.1", port);
			this.mRootDir = rootDir;
		}

		@Override
		public Response serve(IHTTPSession session) {
			try {
				String uri = session.getUri();

				if (uri == null || uri.isEmpty() || "/".equals(uri)) {
					// A bare or root request maps to index.html in the root folder.
					uri = "/index.html";
				}

				// strip leading slash
				if (uri.startsWith("/")) {
					uri = uri.substring(1);
				}

				File file = new File(mRootDir, uri);
				// The separator is appended so a sibling folder sharing the prefix, like gecko2,
				// does not count as inside; canonical paths resolve "..", so "/../x" gets 404.
				String rootPath = mRootDir.getCanonicalPath() + File.separator;

				// Only serve files inside the root folder
				if (!file.getCanonicalPath().startsWith(rootPath) || !file.exists() || !file.isFile()) {
					return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found: " + uri);
				}

				// The stream is passed to the response, which sends length bytes from it.
				FileInputStream fis = new FileInputStream(file);
				long length = file.length();
				String mime = getMimeTypeForFile(uri);

				if (mime == null) {
					// getMimeTypeForFile maps by file extension; unknown types are served as
					// text/html.
					mime = "text/html";
				}

				Response resp = newFixedLengthResponse(Response.Status.OK, mime, fis, length);
				resp.addHeader("Access-Control-Allow-Origin", "*");
				resp.addHeader("Referrer-Policy", "no-referrer-when-downgrade");
				return resp;
			} catch (IOException e) {
				// Reached when resolving canonical paths or opening the file throws.
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Server Error");
			}
		}
	}

	//endregion: Static Inner Classes
}
