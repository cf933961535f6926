/*
 * Gson target for the "attrs" object attached to content nodes and marks. It carries many
 * node-specific fields, of which only the resource id, resource type and verse list have getters.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class AquiferAttributes {
	@SerializedName("dir") private String mDir;
	@SerializedName("start") private String mStart;
	@SerializedName("level") private int mLevel;
	@SerializedName("src") private String mSource;
	@SerializedName("alt") private String mAlt;
	/**
	 * Kept as a string; AquiferContent.getLink uses it verbatim as the link target of a
	 * resourceReference mark.
	 */
	@SerializedName("resourceId") private String mResourceId;
	@SerializedName("resourceType") private String mResourceType;
	@SerializedName("title") private String mTitle;
	@SerializedName("verses") private List<AquiferBibleVerse> mVerses;

	public String getResourceId() {
		return mResourceId;
	}

	public String getResourceType() {
		return mResourceType;
	}

	public List<AquiferBibleVerse> getVerses() {
		return mVerses;
	}

	/**
	 * False for a missing or empty "verses" array.
	 */
	public boolean hasVerses() {
		return (mVerses != null) && !mVerses.isEmpty();
	}
}
