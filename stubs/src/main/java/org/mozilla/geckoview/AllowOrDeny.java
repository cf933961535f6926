// Stand-in for org.mozilla.geckoview.AllowOrDeny (GeckoView, Mozilla; not served by Maven Central).
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW, DENY
}
