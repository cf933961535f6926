/*
 * Gson maps a resource's passage and resource associations.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AquiferResourceAssociationsResponse {
	@SerializedName("passage_associations")
	private List<AquiferPassageAssociation> mPassageAssociations;

	@SerializedName("resource_associations")
	private List<AquiferResourceAssociation> mResourceAssociations;

	public List<AquiferPassageAssociation> getPassageAssociations() {
		return mPassageAssociations;
	}

	/**
	 * The has methods treat a null list and an empty list alike, so callers can test them before
	 * using the getters.
	 */
	public boolean hasPassageAssociations() {
		return (mPassageAssociations != null && !mPassageAssociations.isEmpty());
	}

	public List<AquiferResourceAssociation> getResourceAssociations() {
		return mResourceAssociations;
	}

	public boolean hasResourceAssociations() {
		return (mResourceAssociations != null && !mResourceAssociations.isEmpty());
	}
}
