/*
 * Holds an app's publishing settings: the publishing mode, media sync modes, URLs, store listings,
 * extra publish properties and Scripture Earth notification options. The constructor sets the
 * defaults: manual mode, asset sync for audio and video, empty URLs, listing verification on, and
 * empty listing and property collections. When no store listing language has been set, the
 * language lookups fall back to the first listing's language.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Publishing {
	public Publishing() {
		mMode = PublishingMode.MANUAL;
		mAudioSyncMode = PublishingMediaSyncMode.ASSET;
		mVideoSyncMode = PublishingMediaSyncMode.ASSET;
		mUrl = "";
		mProjectUrl = "";
		mVerifyPlayListing = true;
		mStoreListings = new StoreListings();
		mPublishProperties = new PublishProperties();
		mNotifyScriptureEarth = false;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setProjectUrl(String url) {
		mProjectUrl = url;
	}
	public String getProjectUrl() {
		return mProjectUrl;
	}
	public void setUrl(String url) {
		mUrl = url;
	}

	public Boolean getVerifyPlayListing() {
		return mVerifyPlayListing;
	}

	public void setVerifyPlayListing(Boolean verify) {
		mVerifyPlayListing = verify;
	}

	public StoreListings getStoreListings() {
		return mStoreListings;
	}

	public PublishingMode getMode() {
		return mMode;
	}

	public void setMode(PublishingMode mode) {
		mMode = mode;
	}

	public PublishingMediaSyncMode getAudioSyncMode() {
		return mAudioSyncMode;
	}

	public void setAudioSyncMode(PublishingMediaSyncMode audioSyncMode) {
		mAudioSyncMode = audioSyncMode;
	}

	public PublishingMediaSyncMode getVideoSyncMode() {
		return mVideoSyncMode;
	}

	public void setVideoSyncMode(PublishingMediaSyncMode videoSyncMode) {
		mVideoSyncMode = videoSyncMode;
	}

	public boolean hasStoreListing() {
		return !mStoreListings.isEmpty();
	}

	public PublishProperties getPublishProperties() {
		return mPublishProperties;
	}

	/**
	 * Stays null until setScriptueEarthRecords is called, unlike the listings and properties,
	 * which the constructor creates.
	 */
	public ScriptureEarthRecords getScriptueEarthRecords() {
		return mScriptueEarthRecords;
	}

	public void setScriptueEarthRecords(ScriptureEarthRecords value) {
		mScriptueEarthRecords = value;
	}

	public boolean getNotifyScriptureEarth() {
		return mNotifyScriptureEarth;
	}

	public void setNotifyScriptureEarth(boolean value) {
		mNotifyScriptureEarth = value;
	}

	public String getNotifyScriptureEarthDescription() {
		return mNotifyScriptureEarthDescription;
	}

	public void setNotifyScriptureEarthDescription(String value) {
		// Converts null to an empty string, so the getter never returns null.
		mNotifyScriptureEarthDescription = (value != null) ? value : "";
	}

	/**
	 * Tries the current language first, then the stored default, then the first store listing's
	 * language. For example, with both fields blank and a first listing in "fr", it returns "fr".
	 * It reads the default field directly, so this path does not cache the fallback, and the
	 * result is still blank when there are no listings.
	 */
	public String getCurrentStoreListingLanguage() {
		String result = mCurrentStoreListingLanguage;
		if (StringUtils.isBlank(result))
			result = mDefaultStoreListingLanguage;
		if (StringUtils.isBlank(result) && hasStoreListing())
			result = getStoreListings().get(0).getLanguage();
		return result;
	}

	public void setCurrentStoreListingLanguage(String value) {
		mCurrentStoreListingLanguage = value;
	}

	/**
	 * Unlike getCurrentStoreListingLanguage, this copies the first listing's language into the
	 * field when the field is blank, so later calls keep that value even if the listings change.
	 */
	public String getDefaultStoreListingLanguage() {
		if (StringUtils.isBlank(mDefaultStoreListingLanguage) && hasStoreListing())
			mDefaultStoreListingLanguage = getStoreListings().get(0).getLanguage();
		return mDefaultStoreListingLanguage;
	}

	public void setDefaultStoreListingLanguage(String value) {
		mDefaultStoreListingLanguage = value;
	}

	private PublishingMode mMode;
	private PublishingMediaSyncMode mAudioSyncMode;
	private PublishingMediaSyncMode mVideoSyncMode;
	private String mUrl;
	private String mProjectUrl;
	private Boolean mVerifyPlayListing;
	private StoreListings mStoreListings;
	private String mDefaultStoreListingLanguage = null;
	private String mCurrentStoreListingLanguage = null;
	private PublishProperties mPublishProperties = null;
	private ScriptureEarthRecords mScriptueEarthRecords = null;
	private boolean mNotifyScriptureEarth;
	private String mNotifyScriptureEarthDescription = "";

	public static final int MAX_TITLE_LENGTH = 30;
	public static final int MAX_SHORT_DESC_LENGTH = 80;
	public static final int MAX_FULL_DESC_LENGTH = 4000;
	public static final int MAX_WHATS_NEW_LENGTH = 500;
}
