package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO class to parse the OpenAI Responses API response.
 */
public class OpenAIResponsesResponse {
	/**
	 * Gson-mapped fields; primitives such as created_at read as 0 when absent.
	 */
	@SerializedName("id")
	private String mId;
	@SerializedName("object")
	private String mObjectType;
	@SerializedName("created_at")
	private long mCreatedAt;
	@SerializedName("status")
	private String mStatus;
	@SerializedName("model")
	private String mModel;
	@SerializedName("output")
	private List<OpenAIResponsesOutput> mOutput;
	@SerializedName("usage")
	private OpenAIResponsesUsage mUsage;

	public String getId() {
		return mId;
	}

	public String getObjectType() {
		return mObjectType;
	}

	public long getCreatedAt() {
		return mCreatedAt;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getModel() {
		return mModel;
	}

	public List<OpenAIResponsesOutput> getOutput() {
		return mOutput;
	}

	public OpenAIResponsesUsage getUsage() {
		return mUsage;
	}

	/**
	 * Convenience method to extract the generated text from the response.
	 *
	 * @return The generated text, or null if not found.
	 */
	public String getGeneratedText() {
		// Returns null when there is no output list, so callers must handle a reply with no text.
		if (mOutput == null) {
			return null;
		}
		for (OpenAIResponsesOutput output : mOutput) {
			// Only message items are searched. Other item types are skipped, and the first message
			// with text is returned.
			if ("message".equals(output.getType())) {
				String text = output.getText();
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
