/*
 * Gson model for the data of a content_block_delta event; getDeltaText returns the text of its
 * nested delta object.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

public class AnthropicContentDelta
{
	@SerializedName("id")
	private String mId;

	@SerializedName("delta")
	private AnthropicDelta mDelta;


	public String getId()
	{
		return mId;
	}

	public String getDeltaText()
	{
		return mDelta.getText();
	}
}
