package org.renvaren.app.builder.common.reader.dialog.copyright;

import org.renvaren.app.lib.common.utils.StringUtils;

public class CopyrightBuilderInfo {

	private String mMetadataName;
	private String mTitle;
	private String mRightsHolder;
	private String mYear;
	private String mLicense;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getRightsHolder() {
		return mRightsHolder;
	}

	public void setRightsHolder(String rightsHolder) {
		mRightsHolder = rightsHolder;
	}

	public String getYear() {
		return mYear;
	}

	public void setYear(String year) {
		mYear = year;
	}

	public String getLicense() {
		return mLicense;
	}

	public void setLicense(String license) {
		mLicense = license;
	}

	public String getCopyrightStatement() {
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotBlank(mTitle)) {
			sb.append(mTitle);
		}
		if (StringUtils.isNotBlank(mRightsHolder) || StringUtils.isNotBlank(mYear)) {
			// have copyright statement
			String metadataName = getMetadataName();
			if (sb.length() > 0) {
				sb.append("\n");
			}
			// The check for "audio" is case-sensitive. A matching name gets the sound recording
			// symbol ℗. A null or any other name gets ©.
			if ((metadataName != null) && metadataName.contains("audio")) {
				sb.append("\u2117").append(" ");
			} else {
				sb.append("\u00a9").append(" ");
			}
			if (StringUtils.isNotBlank(mYear)) {
				sb.append(mYear);
				if (StringUtils.isNotBlank(mRightsHolder)) {
					sb.append(", ");
				}
			}
			if (StringUtils.isNotBlank(mRightsHolder)) {
				sb.append(mRightsHolder);
			}
		}
		if (StringUtils.isNotBlank(mLicense)) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(mLicense);
		}
		return sb.toString();
	}

	public String getMetadataName() {
		return mMetadataName;
	}

	public void setMetadataName(String metadataName) {
		mMetadataName = metadataName;
	}
}
