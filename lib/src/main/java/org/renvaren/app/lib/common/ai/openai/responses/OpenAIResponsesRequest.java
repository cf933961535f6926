/*
 * Holds the body of a Responses API request, which Gson serializes under the annotated names.
 * Model, input and stream are fixed when the object is built. Instructions, store and
 * previous_response_id stay null until their setters are called.
 */
package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

public class OpenAIResponsesRequest {
	@SerializedName("model")
	private final String mModel;
	@SerializedName("input")
	private final AIMessages mInput;
	@SerializedName("instructions")
	private String mInstructions;
	@SerializedName("max_output_tokens")
	private Integer mMaxOutputTokens;
	@SerializedName("temperature")
	private Float mTemperature;
	@SerializedName("stream")
	private final boolean mStream;
	@SerializedName("store")
	private Boolean mStore;
	@SerializedName("previous_response_id")
	private String mPreviousResponseId;

	public OpenAIResponsesRequest(AIProvider provider, String model, AIMessages input, float temperature, boolean stream) {
		mModel = model;
		mInput = input;
		mStream = stream;
		// Temperature stays null when the provider does not support it.
		if (provider.isTemperatureSupported()) {
			mTemperature = temperature;
		}
		// Only the OPENAI service gets a default max_output_tokens from the provider; for other
		// services it stays null unless setMaxOutputTokens is called.
		if (provider.getProviderService() == AIProviderService.OPENAI) {
			mMaxOutputTokens = provider.getMaxTokens();
		}
	}
	
	public void setInstructions(String instructions) {
		mInstructions = instructions;
	}

	public void setMaxOutputTokens(int maxOutputTokens) {
		mMaxOutputTokens = maxOutputTokens;
	}
	
	public void setStore(boolean store) {
		mStore = store;
	}
	
	public void setPreviousResponseId(String previousResponseId) {
		mPreviousResponseId = previousResponseId;
	}
}
