package org.renvaren.app.lib.common.ai.openai;

import com.google.gson.annotations.SerializedName;

/**
 * Token counts of a chat completion; 0 when the usage object lacks a field.
 */
public class OpenAIUsage {
	@SerializedName("prompt_tokens")
	private int mPromptTokens;
	@SerializedName("completion_tokens")
	private int mCompletionTokens;
	@SerializedName("total_tokens")
	private int mTotalTokens;

	public int getPromptTokens() {
		return mPromptTokens;
	}

	public int getCompletionTokens() {
		return mCompletionTokens;
	}

	public int getTotalTokens() {
		return mTotalTokens;
	}
}
