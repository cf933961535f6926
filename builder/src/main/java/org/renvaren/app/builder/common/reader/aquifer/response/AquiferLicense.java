/*
 * Gson holder for a license name and URL, filled only by deserialization.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferLicense {
	@SerializedName("name") private String mName;
	@SerializedName("url") private String mUrl;
}
