package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.AndroidMinSDK;
import org.renvaren.app.lib.common.utils.AndroidMinSDKs;

/**
 * Holds information about Analytics configuration
 */
public class Analytics {

    private boolean mEnabled;
    private AnalyticsProviders mProviders;

    public Analytics() {
        mEnabled = false;
        mProviders = new AnalyticsProviders();
    }

    /**
     * Indicates whether analytics is enabled for the app
     * @return  true if enabled; otherwise, false
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Specifies whether analytics is enabled for the app
     * @param value     set as true if enabled; otherwise, false
     */
    public void setEnabled(boolean value) {
        mEnabled = value;
    }

    /**
     * Gets an object for holding the collection of analytics providers that will be used to send
     * usage data
     * @return  The collection of analytics providers
     */
    public AnalyticsProviders getProviders() {
        return mProviders;
    }

    /**
     * Indicates whether there are any providers defined
     * @return  true if there are providers defined; false if nothing is defined
     */
    public boolean hasProviders() {
        // The null check covers a null provider list, although the constructor always creates one.
        return mProviders != null && mProviders.isEmpty() == false;
    }

    /**
     * Returns the highest Android min SDK required for all the analytics providers used by the app
     * @return  Android min SDK to use for the app
     */
    public AndroidMinSDK getAndroidMinSdk() {
        AndroidMinSDKs minSdks = new AndroidMinSDKs();

        // Providers with a null type or an unlisted type add no requirement.
        for (AnalyticsProvider provider : mProviders) {
            if (provider.getType() == AnalyticsProviderType.FIREBASE) {
                minSdks.add(16, "Firebase");
            }
            else if (provider.getType() == AnalyticsProviderType.FCBH_DIGEST) {
                minSdks.add(14, "FCBH Digest Analytics");
            }
            else if (provider.getType() == AnalyticsProviderType.S3_DIGEST) {
                minSdks.add(14, "S3 Digest Analytics");
            }
            else if (provider.getType() == AnalyticsProviderType.AMPLITUDE) {
                minSdks.add(14, "Amplitude Analytics");
            }
            else if (provider.getType() == AnalyticsProviderType.FACEBOOK) {
                minSdks.add(15, "Facebook Analytics");
            }
        }
        // With no matching providers, the result depends on what AndroidMinSDKs returns for an
        // empty set.
        return minSdks.getMaxSDK();
    }
}
