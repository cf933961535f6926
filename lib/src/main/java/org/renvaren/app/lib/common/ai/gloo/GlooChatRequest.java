/*
 * Body of a Gloo chat-completion request, filled in the constructor from the provider's feature
 * settings. The routing setting picks one of three exclusive shapes: auto_routing true, a
 * model_family string, or a model name, with the other routing fields left false or null.
 * Tradition defaults to evangelical when unset or unknown. Temperature comes from the caller and
 * max tokens from the provider.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.config.Features;

public class GlooChatRequest extends AIChatRequest {
    @SerializedName("model")
    private final String mModel;
    @SerializedName("auto_routing")
    private final boolean mAutoRouting;
    @SerializedName("tradition")
    private final String mTradition; // string
    @SerializedName("model_family")
    private final String mModelFamily; // string
    @SerializedName("temperature")
    private Float mTemperature;
    @SerializedName("max_tokens")
    private Integer mMaxTokens;
    /**
     * Set to null in the constructor, as is mSourcesLimit.
     */
    @SerializedName("rag_publisher")
    private final String mRagPublisher; // string
    @SerializedName("sources_limit")
    private Integer mSourcesLimit; // int
    public GlooChatRequest(AIProvider aiProvider, AIMessages dataSet, float temperature, boolean stream) {
        super(dataSet, stream);

        // different routing options
        Features features = aiProvider.getFeatures();
        // A missing or unrecognised gloo-routing-mode value, such as "Auto" with a capital, falls
        // back to auto routing.
        GlooRoutingMethod routingOption = GlooRoutingMethod.fromString(features.getValue("gloo-routing-mode"));
        if (routingOption == null) {
            routingOption = GlooRoutingMethod.AUTO_ROUTING;
        }
        switch (routingOption) {
            case MODEL_FAMILY:
                // model family
                mAutoRouting = false;
                GlooModelFamily modelFamilyEnum = GlooModelFamily.fromString(features.getValue("gloo-model-family"));
                if (modelFamilyEnum == null) {
                    // An unknown or absent family defaults to openai.
                    modelFamilyEnum = GlooModelFamily.OPENAI;
                }
                mModelFamily = modelFamilyEnum.getText();
                mModel = null;
                break;
            case MODEL_CHOICE:
                // model name
                mAutoRouting = false;
                mModelFamily = null;
                // Uses the provider's configured model name as is.
                mModel = aiProvider.getModel();
                break;
            case AUTO_ROUTING:
            // The default label is needed to satisfy Java's definite-assignment rule for the final
            // fields, since a switch over an enum is not treated as exhaustive.
            default:
                mAutoRouting = true;
                mModelFamily = null;
                mModel = null;
                break;
        }

        // traditions
        GlooTradition traditionEnum = GlooTradition.fromString(features.getValue("gloo-tradition"));
        if (traditionEnum == null) {
            traditionEnum = GlooTradition.EVANGELICAL;
        }
        mTradition = traditionEnum.getText();

        mTemperature = temperature;
        mMaxTokens = aiProvider.getMaxTokens();
        mRagPublisher = null;
        mSourcesLimit = null;
    }
}
