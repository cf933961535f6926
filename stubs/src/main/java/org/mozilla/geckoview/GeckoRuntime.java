// Stand-in for org.mozilla.geckoview.GeckoRuntime (GeckoView, Mozilla; not served by Maven Central):
// the engine instance shared by the sessions. No Gecko engine runs here.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final WebExtensionController mWebExtensionController = new WebExtensionController();

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime();
    }

    public WebExtensionController getWebExtensionController() {
        return mWebExtensionController;
    }
}
