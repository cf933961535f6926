package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped entry for a language available for a resource collection. The JSON "language" field
 * holds the language code.
 */
public class AquiferAvailableLanguage {
	@SerializedName("id")
	private int mId;

	@SerializedName("language")
	private String mCode;

	@SerializedName("display_name")
	private String mDisplayName;

	@SerializedName("article_count")
	private int mResourceItemCount;

	@SerializedName("localization")
	private AquiferLocalization mLocalization;

	public String getLanguageCode() { return mCode; }

	public void setLanguageCode(String languageCode) { mCode = languageCode; }

	public String getDisplayName() { return mDisplayName; }

	public void setDisplayName(String displayName) { mDisplayName = displayName; }

	public int getResourceItemCount() { return mResourceItemCount; }

	public void setResourceItemCount(int count) { mResourceItemCount = count; }

	/**
	 * getLocalizationPercent and getLocalizationBand return 0 and "" when there is no
	 * localization, so callers can use them without a null check.
	 */
	public boolean hasLocalization() { return (mLocalization != null); }

	/**
	 * Indicates what percentage of localization has been completed for the resource for this
	 * language.
	 * @return the percent, or 0 if there is no localization
	 */
	public double getLocalizationPercent() { return (mLocalization != null) ? mLocalization.getPercent() : 0; }

	/**
	 * Indicates the band for which the scripture portions have been translated.
	 * @return the band, or an empty string if there is no localization
	 */
	public String getLocalizationBand() { return (mLocalization != null) ? mLocalization.getBand() : ""; }
}
