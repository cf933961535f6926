package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class AquiferLicenseInfo {
	@SerializedName("title") private String mTitle;
	@SerializedName("copyright") private AquiferCopyright mCopyright;
	/**
	 * Each list element is a JSON object whose keys map to licenses, so one element can carry
	 * several named licenses.
	 */
	@SerializedName("licenses") private List<Map<String, AquiferLicense>> mLicenses;
	@SerializedName("showAdaptationNoticeForEnglish") private boolean mShowAdaptationNoticeForEnglish;
	@SerializedName("showAdaptationNoticeForNonEnglish") private boolean mShowAdaptationNoticeForNonEnglish;

	public String getTitle() {
		return mTitle;
	}

	public AquiferCopyright getCopyright() {
		return mCopyright;
	}
}
