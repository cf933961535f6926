/*
 * Holds the model and sampling settings of a chat request, which Gson serializes under the
 * annotated names; messages and the stream flag go to the AIChatRequest superclass. The
 * constructor adapts the fields to the given provider. Temperature is kept only where the provider
 * supports it, and the provider's token limit goes through setMaxTokens.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

public class OpenAIChatRequest extends AIChatRequest {
	@SerializedName("model")
	private final String mModel;
	@SerializedName("temperature")
	private Float mTemperature;
	@SerializedName("max_tokens")
	private Integer mMaxTokens;
	@SerializedName("max_completion_tokens")
	private Integer mMaxCompletionTokens;
	@SerializedName("user")
	private String mUser;

	public OpenAIChatRequest(AIProvider provider, String model, AIMessages messages, float temperature, boolean stream) {
		super(messages, stream);
		mModel = model;
		setTemperature(provider, temperature);
		setMaxTokens(provider, provider.getMaxTokens());
	}

	private void setTemperature(AIProvider provider, float temperature) {
		if (provider.isTemperatureSupported()) {
			mTemperature = temperature;
		} else {
			mTemperature = null;
		}
	}

	public void setMaxTokens(AIProvider provider, int value) {
		// Exactly one limit field is set: max_completion_tokens for the OPENAI service and
		// max_tokens for any other service, with the other field left null.
		if (provider.getProviderService() == AIProviderService.OPENAI) {
			mMaxCompletionTokens = value;
			mMaxTokens = null;
		} else {
			mMaxTokens = value;
			mMaxCompletionTokens = null;
		}
	}

	public void setUser(String user) {
		mUser = user;
	}
}
