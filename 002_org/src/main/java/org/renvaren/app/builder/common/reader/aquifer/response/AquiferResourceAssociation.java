/*
 * Gson holder pairing a content id with a display name; both are set only by deserialization.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferResourceAssociation {
	@SerializedName("contentId") private int mContentId;
	@SerializedName("displayName") private String mDisplayName;
}
