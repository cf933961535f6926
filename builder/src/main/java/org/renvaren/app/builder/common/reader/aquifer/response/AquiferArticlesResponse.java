/*
 * Gson maps one page of articles together with its pagination block.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AquiferArticlesResponse {
	@SerializedName("articles")
	private List<AquiferResourceResponse> mArticles;

	@SerializedName("pagination")
	private AquiferPagination mPagination;

	public List<AquiferResourceResponse> getArticles() { return mArticles; }

	/**
	 * A missing pagination block counts as no more pages.
	 */
	public boolean hasMorePages() { return (mPagination != null) && mPagination.hasMore(); }
}
