package org.renvaren.app.android.common.gecko;

/**
 * Told when a CustomisedGeckoView is released, so its owner can close the view's session.
 */
public interface GeckoViewCallback {
    void onFinishedUsingGeckoView(CustomisedGeckoView geckoView);
}
