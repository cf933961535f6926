package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

/**
 * Request payload for an OpenAI chat completion.
 */
public class OpenAIChatRequest {

	@SerializedName("model")
	private final String mModel;

	@SerializedName("messages")
	private final AIMessages mMessages;

	@SerializedName("temperature")
	private final float mTemperature;

	@SerializedName("stream")
	private final boolean mStream;

	@SerializedName("max_tokens")
	private Integer mMaxTokens;

	@SerializedName("max_completion_tokens")
	private Integer mMaxCompletionTokens;

	@SerializedName("user")
	private String mUser;

	/**
	 * Constructor of the class.
	 * @param provider AI provider object
	 * @param model The model
	 * @param messages The messages
	 * @param temperature The temperature
	 * @param stream The stream
	 */
	public OpenAIChatRequest(AIProvider provider, String model, AIMessages messages,
			float temperature, boolean stream) {
		mModel = model;
		mMessages = messages;
		if (provider.isTemperatureSupported()) {
			mTemperature = temperature;
		} else {
			// Providers that reject a temperature still get a fixed 1.0 here, because the field is
			// a primitive float and is always serialized.
			mTemperature = 1.0f;
		}
		mStream = stream;
		// The limit comes from the provider at construction and can later be replaced through
		// setMaxTokens.
		setMaxTokens(provider, provider.getMaxTokens());
	}

	/**
	 * Sets the max tokens.
	 * @param provider AI provider object
	 * @param value The max tokens
	 */
	public void setMaxTokens(AIProvider provider, int value) {
		// OpenAI takes "max_completion_tokens"; other services take "max_tokens"
		if (provider.getProviderService() == AIProviderService.OPENAI) {
			mMaxCompletionTokens = value;
			// Only one of the two token fields is non-null at a time. Gson omits null fields by
			// default, so the payload carries a single token limit.
			mMaxTokens = null;
		} else {
			mMaxTokens = value;
			mMaxCompletionTokens = null;
		}
	}

	/**
	 * Sets the user
	 * @param user The user
	 */
	public void setUser(String user) {
		mUser = user;
	}
}
