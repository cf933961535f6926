/*
 * Gson target holding two association lists, one of passage ranges and one of related resources.
 * Each list's has-check is false both when the list is null and when it is empty.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class AquiferResourceAssociationsResponse {
	/**
	 * Null when the key is missing from the JSON, so hasPassageAssociations is the safer test
	 * before iterating.
	 */
	@SerializedName("passageAssociations") private List<AquiferPassageAssociation> mPassageAssociations;
	@SerializedName("resourceAssociations") private List<AquiferResourceAssociation> mResourceAssociations;

	public List<AquiferPassageAssociation> getPassageAssociations() {
		return mPassageAssociations;
	}

	public boolean hasPassageAssociations() {
		return (mPassageAssociations != null) && (!mPassageAssociations.isEmpty());
	}

	public List<AquiferResourceAssociation> getResourceAssociations() {
		return mResourceAssociations;
	}

	public boolean hasResourceAssociations() {
		return (mResourceAssociations != null) && (!mResourceAssociations.isEmpty());
	}
}
