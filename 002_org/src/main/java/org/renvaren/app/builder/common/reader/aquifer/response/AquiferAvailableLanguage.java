/*
 * Gson data holder for one entry of a language list. Each field is filled from the JSON key in its
 * annotation, and the setters let callers overwrite the parsed values afterwards.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferAvailableLanguage {
	/**
	 * Read from "languageId"; no accessor in this class exposes it.
	 */
	@SerializedName("languageId") private int mId;
	@SerializedName("languageCode") private String mCode;
	@SerializedName("displayName") private String mDisplayName;
	@SerializedName("resourceItemCount") private int mResourceItemCount;

	public String getLanguageCode() {
		return mCode;
	}

	public void setLanguageCode(String code) {
		mCode = code;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public int getResourceItemCount() {
		return mResourceItemCount;
	}

	public void setResourceItemCount(int count) {
		mResourceItemCount = count;
	}
}
