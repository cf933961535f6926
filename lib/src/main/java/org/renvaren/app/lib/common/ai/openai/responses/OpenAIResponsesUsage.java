/*
 * Maps the token counts of a Responses API result from JSON; because the fields are primitive
 * ints, a count missing from the JSON reads as 0.
 */
package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

public class OpenAIResponsesUsage {
	@SerializedName("input_tokens")
	private int mInputTokens;
	@SerializedName("output_tokens")
	private int mOutputTokens;
	@SerializedName("total_tokens")
	private int mTotalTokens;

	public int getInputTokens() {
		return mInputTokens;
	}

	public int getOutputTokens() {
		return mOutputTokens;
	}

	public int getTotalTokens() {
		return mTotalTokens;
	}
}
