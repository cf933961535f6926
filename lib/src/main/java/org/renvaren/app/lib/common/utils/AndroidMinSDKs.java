package org.renvaren.app.lib.common.utils;

import java.util.ArrayList;

/**
 * The minimum Android API levels required by the features of an app.
 */
public class AndroidMinSDKs extends ArrayList<AndroidMinSDK> {

    public void add(int api, String functionality) {
        // Overload of ArrayList.add that takes the level and functionality directly.
        add(new AndroidMinSDK(api, functionality));
    }

    /** The highest requirement (the first one added if several are equal), or null if none. */
    public AndroidMinSDK getMaxSDK() {
        AndroidMinSDK result = null;
        for (AndroidMinSDK sdk : this) {
            // Strictly greater, so a later entry with an equal level never replaces an earlier
            // one.
            if (result == null || sdk.getApi() > result.getApi()) {
                result = sdk;
            }
        }
        return result;
    }
}
