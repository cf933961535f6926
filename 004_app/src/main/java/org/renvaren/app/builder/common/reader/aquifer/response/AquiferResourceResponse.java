/*
 * Gson maps one resource item from JSON: its ids, title, raw content, and its links to passages
 * and other resources. The content is handed out as non-blank paragraphs.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AquiferResourceResponse {
	@SerializedName("content_id")
	private String mContentId;

	@SerializedName("reference_id")
	private String mReferenceId;

	@SerializedName("title")
	private String mTitle;

	@SerializedName("content")
	private String mContent;

	@SerializedName("passage_associations")
	private List<AquiferPassageAssociation> mPassageAssociations;

	@SerializedName("resource_associations")
	private List<AquiferResourceAssociation> mResourceAssociations;

	public String getId() { return mContentId; }

	public String getReferenceId() { return mReferenceId; }

	public String getTitle() { return mTitle; }

	public boolean hasTitle() { return StringUtils.isNotBlank(mTitle); }

	/**
	 * Splits on LF or CRLF and drops blank lines. For example, "A\r\n\r\nB" gives ["A", "B"], and
	 * null or blank content gives an empty list.
	 */
	public List<String> getContentParagraphs() {
		List<String> paragraphs = new ArrayList<>();
		if (StringUtils.isNotBlank(mContent)) {
			String[] splitParagraphs = mContent.split("\\r?\\n");
			for (String paragraph : splitParagraphs) {
				if (StringUtils.isNotBlank(paragraph)) {
					paragraphs.add(paragraph);
				}
			}
		}
		return paragraphs;
	}

	/**
	 * May return null when the key is absent; hasPassageAssociations checks for both null and
	 * empty.
	 */
	public List<AquiferPassageAssociation> getPassageAssociations() {
		return mPassageAssociations;
	}

	public boolean hasPassageAssociations() {
		return (mPassageAssociations != null && !mPassageAssociations.isEmpty());
	}

	public List<AquiferResourceAssociation> getResourceAssociations() {
		return mResourceAssociations;
	}

	public boolean hasResourceAssociations() {
		return (mResourceAssociations != null && !mResourceAssociations.isEmpty());
	}
}
