/*
 * Gson holder for one entry of a resource update feed: update type, language id and code, resource
 * id, and a timestamp kept as a raw string. Only the language fields are exposed.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferResourceUpdatesItem {
	@SerializedName("updateType") private String mUpdateType;
	@SerializedName("languageId") private int mLanguageId;
	@SerializedName("languageCode") private String mLanguageCode;
	@SerializedName("resourceId") private int mResourceId;
	@SerializedName("timestamp") private String mTimestamp;

	public int getLanguageId() {
		return mLanguageId;
	}

	public String getLanguageCode() {
		return mLanguageCode;
	}
}
