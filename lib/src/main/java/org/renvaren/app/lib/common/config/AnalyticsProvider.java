package org.renvaren.app.lib.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an analytics provider
 */
public class AnalyticsProvider {

    private String mId;
    private String mName;
    private AnalyticsProviderType mType;

    private Map<String, String> mParameters;

    public static final String ANALYTICS_TRACKING_ID = "tracking-id";
    public static final String ANALYTICS_APP_ID = "app-id";
    public static final String ANALYTICS_IDENTITY_POOL_ID = "identity-pool-id";
    public static final String ANALYTICS_SEND_ONLY_ON_WIFI = "send-only-on-wifi";
    public static final String ANALYTICS_BUCKET_ID = "bucket-id";
    public static final String ANALYTICS_DIGEST_PERIOD_MINUTES = "digest-period-minutes";
    public static final String ANALYTICS_CONFIG_FILE = "config-file";
    public static final String ANALYTICS_API_KEY = "api-key";
    public static final String ANALYTICS_FACEBOOK_APP_ID = "facebook-id";

    public static final String FCBH_BUCKET_ID = "gbnsab";
    public static final String FCBH_IDENTITY_POOL_ID = "IDENTITY_POOL_ID_PLACEHOLDER";
    /**
     * 1440 minutes is one day.
     */
    public static final int FCBH_DIGEST_PERIOD_MINUTES = 1440;

    /**
     * Parameters start empty; the type is left null until setType is called.
     */
    public AnalyticsProvider(String id) {
        setId(id);
        initParameters();
    }

    private void initParameters() {
        mParameters = new HashMap<>();
    }

    /**
     * Gets the identifier of the analytics provider
     * @return  identifier of the provider
     */
    public String getId() { return mId; }

    /**
     * Sets the identifier for the provider
     * @param value
     */
    public void setId(String value) {
        mId = value;
    }

    /**
     * Gets the name of the analytics provider
     * @return  name of the provider
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name for the provider
     * @param value
     */
    public void setName(String value) {
        mName = value;
    }

    /**
     * Gets the type of the analytics provider
     * @return  type of the provider
     */
    public AnalyticsProviderType getType() {
        return mType;
    }

    /**
     * Sets the type for the provider
     * @param value
     */
    public void setType(AnalyticsProviderType value) {
        mType = value;
    }

    /**
     * Get the parameters for this analytics provider
     * @return
     */
    public Map<String, String> getParameters() {
        return mParameters;
    }

    /**
     * Checks whether the key is present, so a key mapped to null still counts as set.
     */
    public boolean hasParameter(String keyName) {
        return mParameters != null && mParameters.containsKey(keyName);
    }

    /**
     * Values that are already set, including ones from configuration, are never overwritten.
     */
    public void setParameterIfNotAlready(String keyName, String paramValue) {
        if (!hasParameter(keyName)) {
            mParameters.put(keyName, paramValue);
        }
    }

    /**
     * Fills in default pool id, bucket id and digest period only where those keys are missing.
     */
    public void initParametersForFcbhIfNotAlready() {
        setParameterIfNotAlready(AnalyticsProvider.ANALYTICS_IDENTITY_POOL_ID, AnalyticsProvider.FCBH_IDENTITY_POOL_ID);
        setParameterIfNotAlready(AnalyticsProvider.ANALYTICS_BUCKET_ID, AnalyticsProvider.FCBH_BUCKET_ID);
        setParameterIfNotAlready(AnalyticsProvider.ANALYTICS_DIGEST_PERIOD_MINUTES, String.valueOf(AnalyticsProvider.FCBH_DIGEST_PERIOD_MINUTES));
    }

}
