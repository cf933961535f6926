// Stand-in for org.mozilla.geckoview.GeckoView (GeckoView, Mozilla; not served by Maven Central):
// the view that shows a GeckoSession.
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession mSession;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) {
        if (!session.isOpen()) {
            throw new IllegalArgumentException("Session must be open before attaching");
        }
        mSession = session;
    }

    public GeckoSession getSession() {
        return mSession;
    }

    public void coverUntilFirstPaint(int color) {
        setBackgroundColor(color);
    }

    /** The view's pixels; fails when the view has no size yet. */
    public GeckoResult<Bitmap> capturePixels() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return GeckoResult.fromException(new IllegalStateException("Compositor not ready"));
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return GeckoResult.fromValue(bitmap);
    }
}
