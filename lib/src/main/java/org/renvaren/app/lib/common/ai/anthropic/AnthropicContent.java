/*
 * Gson model for an entry holding either a full message or a streamed delta, each as an AIMessage;
 * both text getters return null when the matching object is absent.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessage;

public class AnthropicContent
{
	@SerializedName("message")
	private AIMessage mMessage;

	@SerializedName("delta")
	private AIMessage mDelta;

	@SerializedName("finish_reason")
	private String mFinishReason;

	@SerializedName("index")
	private int mIndex;

	public String getDeltaText()
	{
		return mDelta != null ? mDelta.getContent() : null;
	}

	public String getMessageText()
	{
		return mMessage != null ? mMessage.getContent() : null;
	}

	public String getFinishReason()
	{
		return mFinishReason;
	}
}
