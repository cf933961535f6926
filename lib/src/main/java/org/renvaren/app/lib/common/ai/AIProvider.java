/*
 * Keeps one AI provider's settings: the service, key, model, custom base URL and client and user
 * credentials as fields, with less common options stored as text in a Features map under the
 * FEATURE_ keys. Typed getters such as getApiType, getAuthenticationMethod and getMaxTokens parse
 * that text and fall back to a default when it is absent or not understood, and the matching
 * setters write values back in the form the getters read. getAuthHeaders turns the header type and
 * key into the HTTP header map a request sends.
 */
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
    /**
     * New providers start enabled.
     */
    private boolean mEnabled = true;
    private AIProviderService mProviderService;
    private String mApiKey;
    private String mModel;
    private String mCustomBaseUrl;
    /**
     * Each constructor creates a Features, so getFeatures never returns null after construction.
     */
    private Features mFeatures;
    /**
     * The client and user credentials are copied by copyFrom but are not part of equals.
     */
    private String mClientId;
    private String mClientSecret;
    private String mUsername;
    private String mPassword;

    public static final String FEATURE_ASSISTANT_ID = "assistant-id";
    public static final String FEATURE_AUTH_HEADER_TYPE = "auth-header-type";
    public static final String FEATURE_API_TYPE = "api-type";
    public static final String FEATURE_AUTHENTICATION_METHOD = "authentication-method";
    public static final String FEATURE_MAX_TOKENS = "max-tokens";
    /**
     * Used when max-tokens is missing, blank, non-numeric or zero.
     */
    public static final int DEFAULT_MAX_TOKENS = 4096;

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
        // Copies every field from proj, its enabled flag included.
        mProviderService = proj.getProviderService();
        mEnabled = proj.isEnabled();
        mApiKey = proj.getApiKey();
        mModel = proj.getModel();
        mCustomBaseUrl = proj.getCustomBaseUrl();
        mClientId = proj.getClientId();
        mClientSecret = proj.getClientSecret();
        mUsername = proj.getUsername();
        mPassword = proj.getPassword();

        // A fresh Features is filled rather than sharing proj's instance.
        mFeatures = new Features();
        mFeatures.copyFrom(proj.getFeatures());
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares the enabled flag, service, key, model, custom URL and features, each
        // null-aware.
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
            // A stored value replaces the bearer default, whatever fromString makes of it.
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
        // One header per call; its name depends on the header type, e.g. X_API_KEY with key k
        // gives x-api-key: k.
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
    /**
     * isNotBlank treats a key made only of spaces as missing.
     */
    public boolean hasApiKey() { return StringUtils.isNotBlank(mApiKey); }
    public void setApiKey(String apiKey) { mApiKey = apiKey; }

    public String getCustomBaseUrl() { return mCustomBaseUrl; }
    public boolean hasCustomBaseUrl() { return StringUtils.isNotBlank(mCustomBaseUrl); }
    public void setCustomBaseUrl(String customBaseUrl) { mCustomBaseUrl = customBaseUrl; }

    public String getModel() { return mModel; }
    public boolean hasModel() { return StringUtils.isNotBlank(mModel); }
    public void setModel(String model) { mModel = model; }

    public Features getFeatures() { return mFeatures; }

    /**
     * Kept in Features rather than in a field, so copyFrom and equals cover it through the
     * features.
     */
    public String getAssistantId() { return getFeatures().getValue(FEATURE_ASSISTANT_ID); }
    public boolean hasAssistantId() { return StringUtils.isNotBlank(getAssistantId()); }
    public void setAssistantId(String assistantId) {
        getFeatures().setValue(FEATURE_ASSISTANT_ID, assistantId);
    }

    public String getName() {
        // "" when no service is set.
        return (mProviderService != null) ? mProviderService.getDisplayName() : "";
    }

    /**
     * The API the provider is called through, from the "api-type" feature (e.g. "responses-api");
     * Chat Completions when not set.
     */
    public AIApiType getApiType() {
        AIApiType result = AIApiType.CHAT_COMPLETIONS_API;
        String value = getFeatures().getValue(FEATURE_API_TYPE);
        if (StringUtils.isNotBlank(value)) {
            for (AIApiType type : AIApiType.values()) {
                // The stored text is trimmed, hyphens become underscores and case is ignored; e.g.
                // " chat-completions-api " matches CHAT_COMPLETIONS_API, and text matching no
                // constant keeps the default.
                if (type.name().equalsIgnoreCase(value.trim().replace('-', '_'))) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    public void setApiType(AIApiType apiType) {
        // The reverse of getApiType's matching: CHAT_COMPLETIONS_API is stored as
        // "chat-completions-api".
        getFeatures().setValue(FEATURE_API_TYPE, apiType.name().toLowerCase().replace('_', '-'));
    }

    /**
     * API key unless the "authentication-method" feature names another method.
     */
    public AuthenticationMethod getAuthenticationMethod() {
        AuthenticationMethod result = AuthenticationMethod.fromString(getFeatures().getValue(FEATURE_AUTHENTICATION_METHOD));
        // A missing or unrecognized value gives the API-key method.
        return (result != null) ? result : AuthenticationMethod.API_KEY;
    }

    public void setAuthenticationMethod(AuthenticationMethod method) {
        getFeatures().setValue(FEATURE_AUTHENTICATION_METHOD, method.getText());
    }

    public String getClientId() { return mClientId; }
    public boolean hasClientId() { return StringUtils.isNotBlank(mClientId); }
    public void setClientId(String clientId) { mClientId = clientId; }

    public String getClientSecret() { return mClientSecret; }
    public boolean hasClientSecret() { return StringUtils.isNotBlank(mClientSecret); }
    public void setClientSecret(String clientSecret) { mClientSecret = clientSecret; }

    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = username; }

    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }

    /**
     * The reply length limit, from the "max-tokens" feature when it holds a positive number.
     */
    public int getMaxTokens() {
        int result = DEFAULT_MAX_TOKENS;
        String value = getFeatures().getValue(FEATURE_MAX_TOKENS);
        // The digits-only check rejects signs and decimals before parsing; e.g. " 8192 " gives
        // 8192, while "-5", "0" and "abc" give 4096.
        if (StringUtils.isNotBlank(value) && value.trim().matches("\\d+") && Integer.parseInt(value.trim()) > 0) {
            result = Integer.parseInt(value.trim());
        }
        return result;
    }

    /**
     * OpenAI's reasoning models (o1, o3, o4..., gpt-5) reject a temperature; other models take one.
     */
    public boolean isTemperatureSupported() {
        boolean result = true;
        // Only the OPENAI service is checked; every other service, and a null model, keeps
        // temperature.
        if (mProviderService == AIProviderService.OPENAI && mModel != null) {
            String model = mModel.toLowerCase();
            // Compared in lower case; e.g. "o3-mini" matches ^o\d and "GPT-5" starts with gpt-5,
            // so both give false, while "gpt-4o" gives true.
            result = !(model.matches("^o\\d.*") || model.startsWith("gpt-5"));
        }
        return result;
    }
}
