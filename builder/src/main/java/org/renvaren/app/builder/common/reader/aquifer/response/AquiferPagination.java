/*
 * Gson reads the has_more flag of a paged response.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

public class AquiferPagination {
	@SerializedName("has_more")
	private boolean mHasMore;

	public boolean hasMore() { return mHasMore; }
}
