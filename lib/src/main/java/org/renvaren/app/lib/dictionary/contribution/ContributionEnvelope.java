package org.renvaren.app.lib.dictionary.contribution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed shared contributions document (contributions.json). It carries the shared
 * info (the sharing device's app and contributor details) plus the decoded contributions;
 * photo/audio files are referenced by media/<filename> paths.
 */
public class ContributionEnvelope {
	/**
	 * Every field starts as an empty string, so a document that lacks a key still reads back as ""
	 * rather than null.
	 */
	private String mBatchId = "";				// batchId
	private String mCreatedAt = "";				// createdAt

	private String mAppName = "";				// source.appName
	private String mPackageName = "";			// source.packageName
	private String mAppVersion = "";			// source.appVersion
	private String mPlatform = "";				// source.platform
	private String mInterfaceLang = "";			// source.interfaceLang

	private String mDeviceId = "";				// contributor.deviceId
	/**
	 * Insertion order is kept, so the details come back in the order they appeared in the
	 * document's contributor details object.
	 */
	private final Map<String, String> mContributorDetails = new LinkedHashMap<>();	// fieldCode -> value

	/**
	 * Filled by ContributionJson.readEnvelope; items whose type is unknown are dropped rather than
	 * added.
	 */
	private final List<Contribution> mContributions = new ArrayList<>();

	public String getBatchId() { return mBatchId; }
	public void setBatchId(String v) { mBatchId = v; }
	public String getCreatedAt() { return mCreatedAt; }
	public void setCreatedAt(String v) { mCreatedAt = v; }

	public String getAppName() { return mAppName; }
	public void setAppName(String v) { mAppName = v; }
	public String getPackageName() { return mPackageName; }
	public void setPackageName(String v) { mPackageName = v; }
	public String getAppVersion() { return mAppVersion; }
	public void setAppVersion(String v) { mAppVersion = v; }
	public String getPlatform() { return mPlatform; }
	public void setPlatform(String v) { mPlatform = v; }
	public String getInterfaceLang() { return mInterfaceLang; }
	public void setInterfaceLang(String v) { mInterfaceLang = v; }

	public String getDeviceId() { return mDeviceId; }
	public void setDeviceId(String v) { mDeviceId = v; }
	/**
	 * This returns the live map, so callers that change it change the envelope itself.
	 */
	public Map<String, String> getContributorDetails() { return mContributorDetails; }

	public List<Contribution> getContributions() { return mContributions; }
}
