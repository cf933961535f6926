// Stand-in for org.mozilla.geckoview.WebExtensionController (GeckoView, Mozilla; not served by
// Maven Central): installs the app's built-in web extension, once per id.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private final Map<String, WebExtension> mBuiltIn = new HashMap<>();

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        if (uri == null || !uri.startsWith("resource://android/")) {
            return GeckoResult.fromException(new IllegalArgumentException("not a built-in extension location: " + uri));
        }
        WebExtension extension = mBuiltIn.get(id);
        if (extension == null) {
            extension = new WebExtension(uri, id);
            mBuiltIn.put(id, extension);
        }
        return GeckoResult.fromValue(extension);
    }
}
