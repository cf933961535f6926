/*
 * Maps one content part of a Responses API output item from JSON, giving its type and its text.
 */
package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

public class OpenAIResponsesContent {
	@SerializedName("type")
	private String mType;
	@SerializedName("text")
	private String mText;

	public String getType() {
		return mType;
	}

	public String getText() {
		return mText;
	}
}
