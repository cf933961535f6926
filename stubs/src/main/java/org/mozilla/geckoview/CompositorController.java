// Stand-in for org.mozilla.geckoview.CompositorController (GeckoView, Mozilla; not served by Maven
// Central): holds the colour the page area is cleared to.
package org.mozilla.geckoview;

public class CompositorController {
    private int mClearColor = 0xFFFFFFFF;

    public void setClearColor(int color) {
        mClearColor = color;
    }

}
