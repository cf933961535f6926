/*
 * Gson maps a license description from JSON onto these fields by the annotated keys; missing keys
 * leave null or false.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AquiferLicenseInfo {
	@SerializedName("title")
	private String mTitle;

	@SerializedName("copyright")
	private AquiferCopyright mCopyright;

	/**
	 * Each list entry is a map from a string key to a license object.
	 */
	@SerializedName("licenses")
	private List<Map<String, AquiferLicense>> mLicenses;

	@SerializedName("show_adaptation_notice_for_english")
	private boolean mShowAdaptationNoticeForEnglish;

	@SerializedName("show_adaptation_notice_for_non_english")
	private boolean mShowAdaptationNoticeForNonEnglish;

	public String getTitle() {
		return mTitle;
	}

	public AquiferCopyright getCopyright() {
		return mCopyright;
	}

}
