package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferCopyrightHolder {
	/**
	 * Gson sets these fields by reflection from "name" and "url"; the url has no getter.
	 */
	@SerializedName("name") private String mName;
	@SerializedName("url") private String mUrl;

	public String getName() {
		return mName;
	}
}
