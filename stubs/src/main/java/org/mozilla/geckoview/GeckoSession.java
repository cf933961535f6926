// Stand-in for org.mozilla.geckoview.GeckoSession (GeckoView, Mozilla; not served by Maven Central).
// No Gecko engine runs here: a load asks the navigation delegate, then reports the page start and
// stop (success when a file: page exists; other schemes count as loaded) and connects the
// extensions' ports, as the engine does for a loaded page.
package org.mozilla.geckoview;

import java.io.File;
import java.net.URI;

public class GeckoSession {
    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }
    }

    public interface ScrollDelegate {
        default void onScrollChanged(GeckoSession session, int scrollX, int scrollY) {
        }
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }
    }

    private final GeckoSessionSettings mSettings = new GeckoSessionSettings();
    private final CompositorController mCompositorController = new CompositorController();
    private final WebExtension.SessionController mWebExtensionController = new WebExtension.SessionController();
    private GeckoRuntime mRuntime;
    private ProgressDelegate mProgressDelegate;
    private ContentDelegate mContentDelegate;
    private ScrollDelegate mScrollDelegate;
    private NavigationDelegate mNavigationDelegate;

    public void open(GeckoRuntime runtime) {
        if (mRuntime != null) {
            throw new IllegalStateException("Session is open");
        }
        mRuntime = runtime;
    }

    public boolean isOpen() {
        return mRuntime != null;
    }

    public void close() {
        mWebExtensionController.close();
        mRuntime = null;
    }

    public void loadUri(String uri) {
        if (mRuntime == null) {
            return;
        }
        if (mNavigationDelegate != null) {
            GeckoResult<AllowOrDeny> decision =
                    mNavigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            if (decision != null && decision.value() == AllowOrDeny.DENY) {
                return;
            }
        }
        if (mProgressDelegate != null) {
            mProgressDelegate.onPageStart(this, uri);
        }
        boolean success = true;
        if (uri != null && uri.startsWith("file:")) {
            success = new File(URI.create(uri.replace(" ", "%20")).getPath()).isFile();
        }
        if (mProgressDelegate != null) {
            mProgressDelegate.onPageStop(this, success);
        }
        if (success) {
            mWebExtensionController.onPageLoaded();
        }
    }

    public GeckoSessionSettings getSettings() {
        return mSettings;
    }

    public CompositorController getCompositorController() {
        return mCompositorController;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return mWebExtensionController;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        mProgressDelegate = delegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        mContentDelegate = delegate;
    }

    public void setScrollDelegate(ScrollDelegate delegate) {
        mScrollDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        mNavigationDelegate = delegate;
    }
}
