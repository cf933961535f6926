/*
 * Gson target for a resource collection's language listing. The collection's code, names and type
 * are parsed alongside a nested list of AquiferAvailableLanguage entries, and only that list has a
 * getter and setter.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class AquiferLanguagesForResourceCollectionResponse {
	@SerializedName("code") private String mCode;
	@SerializedName("displayName") private String mDisplayName;
	@SerializedName("shortName") private String mShortName;
	@SerializedName("resourceType") private String mResourceType;
	/**
	 * Stays null when the JSON has no "availableLanguages" key, so check before iterating.
	 */
	@SerializedName("availableLanguages") private List<AquiferAvailableLanguage> mAvailableLanguages;

	public List<AquiferAvailableLanguage> getAvailableLanguages() {
		return mAvailableLanguages;
	}

	public void setAvailableLanguages(List<AquiferAvailableLanguage> languages) {
		mAvailableLanguages = languages;
	}
}
