/*
 * Gson model for a messages response, holding its identifiers, stop details and token usage. The
 * content list is read from a choices field as OpenAIChoice entries. DONE is the marker string
 * that AnthropicManager passes to the listener when the stream ends.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChoice;

public class AnthropicMessagesResponse
{
	@SerializedName("id")
	private String mId;

	@SerializedName("type")
	private String mType;

	@SerializedName("role")
	private String mRole;

	@SerializedName("model")
	private String mModel;

	@SerializedName("stop_reason")
	private String mStopReason;

	@SerializedName("stop_sequence")
	private String mStopSequence;

	@SerializedName("choices")
	private List<OpenAIChoice> mContent;

	@SerializedName("usage")
	private AnthropicUsage mUsage;

	public static final String DONE = "[DONE]";

	public String getId()
	{
		return mId;
	}

	public String getType()
	{
		return mType;
	}

	public String getModel()
	{
		return mModel;
	}

	public AnthropicUsage getUsage()
	{
		return mUsage;
	}

	public String getGeneratedText()
	{
		String result = null;
		// Only the first entry is read: with two choices, the first one's text is returned, and a
		// null or empty list yields null.
		if (mContent != null && !mContent.isEmpty())
		{
			OpenAIChoice choice = mContent.get(0);
			result = choice.getMessageText();
		}
		return result;
	}

	public String getGeneratedDeltaText()
	{
		String result = null;
		if (mContent != null && !mContent.isEmpty())
		{
			OpenAIChoice choice = mContent.get(0);
			result = choice.getDeltaText();
		}
		return result;
	}
}
