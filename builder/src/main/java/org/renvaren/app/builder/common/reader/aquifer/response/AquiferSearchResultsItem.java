/*
 * Gson holder for one search hit: id, name, localized name, media type and language code. The name
 * checks go through StringUtils.isNotBlank, so a caller can prefer the localized name when present
 * and fall back to the plain name.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.utils.StringUtils;

@SuppressWarnings("unused")
public class AquiferSearchResultsItem {
	@SerializedName("id") private int mId;
	@SerializedName("name") private String mName;
	@SerializedName("localizedName") private String mLocalizedName;
	@SerializedName("mediaType") private String mMediaType;
	@SerializedName("languageCode") private String mLanguageCode;

	public int getId() {
		return mId;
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

	public String getLanguageCode() {
		return mLanguageCode;
	}
}
