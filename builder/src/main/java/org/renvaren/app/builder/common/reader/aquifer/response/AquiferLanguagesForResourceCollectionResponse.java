/*
 * Gson maps a resource collection's description, including its available languages and license
 * information.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AquiferLanguagesForResourceCollectionResponse {
	@SerializedName("resource_code")
	private String mCode;

	@SerializedName("name")
	private String mName;

	@SerializedName("abbreviation")
	private String mShortName;

	@SerializedName("resource_type")
	private String mResourceType;

	@SerializedName("available_languages")
	private List<AquiferAvailableLanguage> mAvailableLanguages;

	@SerializedName("license_info")
	private AquiferLicenseInfo mLicenseInfo;

	public List<AquiferAvailableLanguage> getAvailableLanguages() {
		return mAvailableLanguages;
	}

	/**
	 * Replaces the whole list that Gson read.
	 */
	public void setAvailableLanguages(List<AquiferAvailableLanguage> languages) {
		mAvailableLanguages = languages;
	}

	public AquiferLicenseInfo getLicenseInfo() { return mLicenseInfo; }
}
