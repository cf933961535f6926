/*
 * Plain container, not bound to JSON keys, that gathers the parsed results of several separate
 * requests. These are a collection's language list, a single resource, a list of resources, their
 * association responses and a search result. Each slot is independent and stays null until its
 * setter is called, so its getter returns null for any slot nobody has set.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import java.util.List;

public class AquiferResponse {
	private AquiferLanguagesForResourceCollectionResponse mLanguagesForResourceCollection;
	private AquiferResourceResponse mResourceResponse;
	/**
	 * The only slot with a has-check, which is false for a null or empty list.
	 */
	private List<AquiferResourceResponse> mResourceResponses;
	private List<AquiferResourceAssociationsResponse> mResourceAssociationResponses;
	private AquiferSearchResourcesResponse mSearchResourcesResponse;

	public AquiferLanguagesForResourceCollectionResponse getLanguagesForResourceCollection() {
		return mLanguagesForResourceCollection;
	}

	public void setLanguagesForResourceCollection(AquiferLanguagesForResourceCollectionResponse response) {
		mLanguagesForResourceCollection = response;
	}

	public AquiferResourceResponse getResourceResponse() {
		return mResourceResponse;
	}

	public void setResourceResponse(AquiferResourceResponse response) {
		mResourceResponse = response;
	}

	public List<AquiferResourceResponse> getResourceResponses() {
		return mResourceResponses;
	}

	public void setResourceResponses(List<AquiferResourceResponse> responses) {
		mResourceResponses = responses;
	}

	public boolean hasResourceResponses() {
		return (mResourceResponses != null) && (!mResourceResponses.isEmpty());
	}

	public AquiferSearchResourcesResponse getSearchResourcesResponse() {
		return mSearchResourcesResponse;
	}

	public void setSearchResourcesResponse(AquiferSearchResourcesResponse response) {
		mSearchResourcesResponse = response;
	}

	public List<AquiferResourceAssociationsResponse> getResourceAssociationResponses() {
		return mResourceAssociationResponses;
	}

	/**
	 * Pairs with getResourceAssociationResponses despite the singular name; the list is stored as
	 * given.
	 */
	public void setResourceAssociationsResponse(List<AquiferResourceAssociationsResponse> responses) {
		mResourceAssociationResponses = responses;
	}
}
