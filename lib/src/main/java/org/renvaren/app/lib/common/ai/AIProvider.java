package org.renvaren.app.lib.common.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Settings for one AI provider; optional values such as the assistant id and the auth header type
 * are kept in Features.
 */
public class AIProvider {
    private boolean mEnabled = true;
    private AIProviderService mProviderService;
    private String mApiKey;
    private String mModel;
    private String mCustomBaseUrl;
    private Features mFeatures;

    public static final String FEATURE_ASSISTANT_ID = "assistant-id";
    public static final String FEATURE_AUTH_HEADER_TYPE = "auth-header-type";

    public AIProvider(final AIProviderService providerService) {
        mProviderService = providerService;
        mFeatures = new Features();
    }

    /**
     * Copies into a new Features, so edits to the copy's features leave the source alone.
     */
    public AIProvider(final AIProvider proj) {
        copyFrom(proj);
    }

    public void copyFrom(final AIProvider proj) {
        mProviderService = proj.getProviderService();
        mEnabled = proj.isEnabled();
        mApiKey = proj.getApiKey();
        mModel = proj.getModel();
        mCustomBaseUrl = proj.getCustomBaseUrl();

        mFeatures = new Features();
        mFeatures.copyFrom(proj.getFeatures());
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == this || (obj instanceof AIProvider
                && mEnabled == ((AIProvider)obj).mEnabled
                && Objects.equals(mProviderService, ((AIProvider) obj).mProviderService)
                && Objects.equals(mApiKey, ((AIProvider) obj).mApiKey)
                && Objects.equals(mModel, ((AIProvider) obj).mModel)
                && Objects.equals(mCustomBaseUrl, ((AIProvider) obj).mCustomBaseUrl)
                && Objects.equals(mFeatures, ((AIProvider) obj).mFeatures)
        );
    }

    public AIProviderService getProviderService() { return mProviderService; }
    public boolean hasProviderService() { return mProviderService != null; }
    public void setProviderService(AIProviderService providerService) { mProviderService = providerService; }

    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    /**
     * Defaults to bearer auth only when the feature is absent; a stored value that fromString does
     * not know gives null.
     */
    public AIAuthHeaderType getAuthHeaderType() {
        AIAuthHeaderType headerType = AIAuthHeaderType.AUTHORIZATION_BEARER;
        if (getFeatures().featureExists(FEATURE_AUTH_HEADER_TYPE)) {
            String value = getFeatures().getValue(FEATURE_AUTH_HEADER_TYPE);
            headerType = AIAuthHeaderType.fromString(value);
        }
        return headerType;
    }

    /**
     * A null header throws, since its text is read.
     */
    public void setAuthHeaderType(final AIAuthHeaderType header) {
        getFeatures().setValue(FEATURE_AUTH_HEADER_TYPE, header.getText());
    }

    // gets a map containing the key/value pair for the header
    public Map<String, String> getAuthHeaders() {
        Map<String,String> headers = new HashMap<>();
        // A null type from getAuthHeaderType makes this switch throw.
        switch (getAuthHeaderType()) {
            case AUTHORIZATION_BEARER -> {
                headers.put("Authorization", "Bearer " + getApiKey());
            }
            case API_KEY -> {
                headers.put("api-key", getApiKey());
            }
            case X_API_KEY -> {
                headers.put("x-api-key", getApiKey());
            }
        }

        return headers;
    }

    public String getApiKey() { return mApiKey; }
    public boolean hasApiKey() { return StringUtils.isNotBlank(mApiKey); }
    public void setApiKey(String apiKey) { mApiKey = apiKey; }

    public String getCustomBaseUrl() { return mCustomBaseUrl; }
    public boolean hasCustomBaseUrl() { return StringUtils.isNotBlank(mCustomBaseUrl); }
    public void setCustomBaseUrl(String customBaseUrl) { mCustomBaseUrl = customBaseUrl; }

    public String getModel() { return mModel; }
    public boolean hasModel() { return StringUtils.isNotBlank(mModel); }
    public void setModel(String model) { mModel = model; }

    public Features getFeatures() { return mFeatures; }

    public String getAssistantId() { return getFeatures().getValue(FEATURE_ASSISTANT_ID); }
    public boolean hasAssistantId() { return StringUtils.isNotBlank(getAssistantId()); }
    public void setAssistantId(String assistantId) {
        getFeatures().setValue(FEATURE_ASSISTANT_ID, assistantId);
    }
}
