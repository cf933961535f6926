/*
 * A deep-link manager that handles no links: initialize does nothing, and the parameter set stays
 * empty, so hasLinkParams returns false.
 */
package org.renvaren.app.android.common;

import android.app.Activity;
import android.content.Context;

import org.renvaren.app.android.common.components.OnFinishedListener;
import org.renvaren.app.lib.common.config.Features;

public class DeepLinkingManager {
    private final Features mLinkParams = new Features();

    public void initialize(Context context) {}

    /**
     * Calls the listener at once. A null listener is ignored.
     */
    public void retrieveDeepLinks(Activity activity, OnFinishedListener finishedListener) {
        if (finishedListener != null) {
            finishedListener.onFinished();
        }
    }

    public Features getLinkParams() {
        return mLinkParams;
    }

    public boolean hasLinkParams() {
        return !mLinkParams.isEmpty();
    }

    public boolean hasLinkParam(String name) {
        return mLinkParams.featureExists(name);
    }
}
