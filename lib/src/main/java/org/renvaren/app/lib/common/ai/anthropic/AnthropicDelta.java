/*
 * Gson model for the delta object inside a streamed event, carrying its type and its text chunk.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

public class AnthropicDelta
{
	@SerializedName("type")
	private String mType;

	@SerializedName("text")
	private String mText;

	public String getText()
	{
		return mText;
	}
}
