/*
 * Gson node of a recursive content tree, plus the walk that flattens it into paragraphs.
 * addContentParagraphs joins the text of a node's direct children into one paragraph. A child
 * whose first mark is a resourceReference is written as a [text](resourceId) link. The walk
 * recurses into children that have their own children, and each nested call adds its paragraphs
 * first, so they land before the parent's joined text.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.lib.common.utils.StringUtils;

@SuppressWarnings("unused")
public class AquiferContent {
	public static final String RESOURCE_REFERENCE = "resourceReference";
	@SerializedName("type") private String mType;
	@SerializedName("attrs") private AquiferAttributes mAttributes;
	@SerializedName("marks") private List<AquiferMark> mMarks;
	@SerializedName("text") private String mText;
	@SerializedName("content") private List<AquiferContent> mContent;

	public List<AquiferContent> getContent() {
		return mContent;
	}

	public boolean hasContent() {
		return (mContent != null) && (!mContent.isEmpty());
	}

	/**
	 * For children "See " and "Genesis", the second marked as resourceReference with id 12, one
	 * paragraph "See [Genesis](12)" is appended. A node without children adds nothing.
	 */
	public void addContentParagraphs(List<String> paragraphs) {
		if (hasContent()) {
			// the thinking here is to put all the content in one paragraph.
			// apparently... some content is just a series of elements that
			// are joined together in one output paragraph.
			StringBuilder sb = null;
			for (AquiferContent content : mContent) {
				if (content.hasText()) {
					if (sb == null) {
						sb = new StringBuilder();
					}
					String link = content.getLink();
					if (StringUtils.isNotBlank(link)) {
						sb.append("[").append(content.getText()).append("]");
						sb.append("(").append(link).append(")");
					} else {
						sb.append(content.getText());
					}
				}
				if (content.hasContent()) {
					content.addContentParagraphs(paragraphs);
				}
			}
			// If every text child is an empty string, the builder stays empty and no blank
			// paragraph is added.
			if ((sb != null) && (sb.length() > 0)) {
				paragraphs.add(sb.toString());
			}
		} // else we ignore this structure because there is no content!!!!
	}

	@NotNull
	private String getLink() {
		String link = "";
		if (hasMarks()) {
			AquiferMark mark = mMarks.get(0);
			if (mark.getType().equalsIgnoreCase(RESOURCE_REFERENCE)) {
				link = mark.getAttributes().getResourceId();
			}
		}
		return link;
	}

	private boolean hasMarks() {
		return (mMarks != null) && (!mMarks.isEmpty());
	}

	public String getType() {
		return mType;
	}

	public AquiferAttributes getAttributes() {
		return mAttributes;
	}

	public String getText() {
		return mText;
	}

	public boolean hasText() {
		return mText != null;
	}
}
