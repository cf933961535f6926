/*
 * Gson holder for a resource's language, read from "id", "code", "displayName" and
 * "scriptDirection". Only the code and display name have getters.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferLanguage {
	@SerializedName("id") private int mId;
	@SerializedName("code") private String mCode;
	@SerializedName("displayName") private String mDisplayName;
	@SerializedName("scriptDirection") private String mScriptDirection;

	public String getCode() {
		return mCode;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
