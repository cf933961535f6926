// Stand-in for org.mozilla.geckoview.GeckoSessionSettings (GeckoView, Mozilla; not served by Maven
// Central).
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    private boolean mAllowJavascript = true;

    public void setAllowJavascript(boolean value) {
        mAllowJavascript = value;
    }

}
