/*
 * Gson maps a linked resource's content id and display name.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

public class AquiferResourceAssociation {
	@SerializedName("content_id")
	private String mContentId;

	@SerializedName("display_name")
	private String mDisplayName;
}
