package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One item in the Responses output list; only items carrying content parts give text through
 * getText.
 */
public class OpenAIResponsesOutput {
	@SerializedName("type")
	private String mType;

	@SerializedName("id")
	private String mId;

	@SerializedName("status")
	private String mStatus;

	@SerializedName("role")
	private String mRole;

	@SerializedName("content")
	private List<OpenAIResponsesContent> mContent;

	public String getType() {
		return mType;
	}

	public String getId() {
		return mId;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getRole() {
		return mRole;
	}

	public List<OpenAIResponsesContent> getContent() {
		return mContent;
	}

	/**
	 * Convenience method to extract text from output content.
	 *
	 * @return The text content of the output, or null if not found.
	 */
	public String getText() {
		// A missing content array yields null instead of throwing.
		if (mContent == null) {
			return null;
		}
		// The first output_text part with non-null text wins; other part types and later parts are
		// ignored.
		for (OpenAIResponsesContent content : mContent) {
			if ("output_text".equals(content.getType()) && content.getText() != null) {
				return content.getText();
			}
		}
		return null;
	}
}
