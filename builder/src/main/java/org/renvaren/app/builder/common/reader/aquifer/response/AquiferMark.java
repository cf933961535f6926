/*
 * Gson holder for a text mark; AquiferContent reads its type and attributes to decide whether text
 * becomes a link.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferMark {
	@SerializedName("type") private String mType;
	@SerializedName("attrs") private AquiferAttributes mAttrs;

	public String getType() {
		return mType;
	}

	public AquiferAttributes getAttributes() {
		return mAttrs;
	}
}
