/*
 * Gson target for a single resource: ids, names, grouping, language and a list of Tiptap-wrapped
 * content documents. getContentParagraphs flattens each document, in list order, into one list of
 * paragraph strings through AquiferContent.addContentParagraphs. The two association lists have no
 * SerializedName key and are set through their setters.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

@SuppressWarnings("unused")
public class AquiferResourceResponse {
	@SerializedName("id") private int mId;
	@SerializedName("referenceId") private int mReferenceId;
	@SerializedName("name") private String mName;
	@SerializedName("localizedName") private String mLocalizedName;
	@SerializedName("content") private List<AquiferTiptapContent> mContent;
	@SerializedName("grouping") private AquiferGrouping mGrouping;
	@SerializedName("language") private AquiferLanguage mLanguage;
	private List<AquiferPassageAssociation> mPassageAssociations;
	private List<AquiferResourceAssociation> mResourceAssociations;

	public int getId() {
		return mId;
	}

	public int getReferenceId() {
		return mReferenceId;
	}

	public String getName() {
		return mName;
	}

	public boolean hasName() {
		return StringUtils.isNotBlank(mName);
	}

	public String getLocalizedName() {
		return mLocalizedName;
	}

	public boolean hasLocalizedName() {
		return StringUtils.isNotBlank(mLocalizedName);
	}

	/**
	 * Builds a fresh list on each call, so repeated calls walk the tree again. The result is
	 * empty, never null, when there is no content.
	 */
	public List<String> getContentParagraphs() {
		List<String> paragraphs = new ArrayList<>();
		if (mContent != null) { // can be null if no content was returned
			for (AquiferTiptapContent tiptapContent : mContent) {
				// Wrappers whose "tiptap" object is missing are skipped instead of dereferenced.
				if (tiptapContent.hasContent()) {
					tiptapContent.getContent().addContentParagraphs(paragraphs);
				}
			}
		}
		return paragraphs;
	}

	// EXTENDED PROPERTIES (attached from other responses)

	public List<AquiferPassageAssociation> getPassageAssociations() {
		return mPassageAssociations;
	}

	public boolean hasPassageAssociations() {
		return (mPassageAssociations != null) && (!mPassageAssociations.isEmpty());
	}

	public void setPassageAssociations(List<AquiferPassageAssociation> associations) {
		mPassageAssociations = associations;
	}

	public List<AquiferResourceAssociation> getResourceAssociations() {
		return mResourceAssociations;
	}

	public boolean hasResourceAssociations() {
		return (mResourceAssociations != null) && (!mResourceAssociations.isEmpty());
	}

	public void setResourceAssociations(List<AquiferResourceAssociation> associations) {
		mResourceAssociations = associations;
	}

	public AquiferGrouping getGrouping() {
		return mGrouping;
	}

	public AquiferLanguage getLanguage() {
		return mLanguage;
	}
}
