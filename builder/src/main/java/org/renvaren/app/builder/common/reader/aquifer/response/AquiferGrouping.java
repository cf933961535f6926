/*
 * Gson holder describing the collection a resource belongs to. Only the license information is
 * exposed, and it is null when the "licenseInfo" key is absent.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferGrouping {
	@SerializedName("type") private String mType;
	@SerializedName("name") private String mName;
	@SerializedName("mediaType") private String mMediaType;
	@SerializedName("licenseInfo") private AquiferLicenseInfo mLicenseInfo;
	@SerializedName("collectionCode") private String mCollectionCode;
	@SerializedName("collectionTitle") private String mCollectionTitle;

	public AquiferLicenseInfo getLicenseInfo() {
		return mLicenseInfo;
	}
}
