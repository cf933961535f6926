package org.renvaren.app.lib.common.utils;

/**
 * A minimum Android API level and the functionality that needs it.
 */
public class AndroidMinSDK {

    private final int mApi;
    private final String mFunctionality;

    public AndroidMinSDK(int api, String functionality) {
        mApi = api;
        // Null becomes empty text, so getFunctionality never returns null.
        mFunctionality = StringUtils.nullToEmpty(functionality);
    }

    public int getApi() {
        return mApi;
    }

    public String getFunctionality() {
        return mFunctionality;
    }
}
