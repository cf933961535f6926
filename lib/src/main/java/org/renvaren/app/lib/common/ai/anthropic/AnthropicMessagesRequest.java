/*
 * Request body that Gson serializes for the messages endpoint. The model, system prompt, message
 * list, temperature and stream flag are passed in, and max_tokens is always DEFAULT_MAX_TOKENS.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;

public class AnthropicMessagesRequest
{
	/**
	 * No constructor argument overrides this, so every request caps the reply at 1024 tokens.
	 */
	private static final int DEFAULT_MAX_TOKENS = 1024;

	@SerializedName("model")
	private final String mModel;
	@SerializedName("messages")
	private final AIMessages mMessages;
	@SerializedName("max_tokens")
	private final int mMaxTokens;
	@SerializedName("temperature")
	private final float mTemperature;
	@SerializedName("stream")
	private final boolean mStream;
	@SerializedName("system")
	private final String mSystem;

	public AnthropicMessagesRequest(String model, String system, AIMessages messages, float temperature, boolean stream)
	{
		mModel = model;
		mSystem = system;
		mMessages = messages;
		mMaxTokens = DEFAULT_MAX_TOKENS;
		mTemperature = temperature;
		mStream = stream;
	}
}
