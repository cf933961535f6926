/*
 * Gson model for the token counts in a response's usage object; a count missing from the JSON
 * stays at zero.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

public class AnthropicUsage
{
	@SerializedName("input_tokens")
	private int mInputTokens;

	@SerializedName("output_tokens")
	private int mOutputTokens;

	public int getInputTokens()
	{
		return mInputTokens;
	}

	public int getOutputTokens()
	{
		return mOutputTokens;
	}
}
