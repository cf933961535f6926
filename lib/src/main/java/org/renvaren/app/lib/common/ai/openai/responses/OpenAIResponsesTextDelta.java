/*
 * Maps one streamed event from JSON: its type, the item it belongs to, its output and content
 * positions, and the delta text.
 */
package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

/**
 * POJO class to parse streaming delta events from the OpenAI Responses API.
 */
public class OpenAIResponsesTextDelta {
	@SerializedName("type")
	private String mType;
	@SerializedName("item_id")
	private String mItemId;
	/**
	 * Index fields missing from the JSON keep the int default of 0, which looks the same as a real
	 * index 0.
	 */
	@SerializedName("output_index")
	private int mOutputIndex;
	@SerializedName("content_index")
	private int mContentIndex;
	@SerializedName("delta")
	private String mDelta;

	public String getType() {
		return mType;
	}

	public String getItemId() {
		return mItemId;
	}

	public int getOutputIndex() {
		return mOutputIndex;
	}

	public int getContentIndex() {
		return mContentIndex;
	}

	public String getDelta() {
		return mDelta;
	}
}
