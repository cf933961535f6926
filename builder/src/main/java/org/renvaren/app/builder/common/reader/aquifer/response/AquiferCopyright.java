package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferCopyright {
	/**
	 * dates is kept as the raw JSON string and not parsed.
	 */
	@SerializedName("dates") private String mDates;
	@SerializedName("holder") private AquiferCopyrightHolder mHolder;

	public String getDates() {
		return mDates;
	}

	public AquiferCopyrightHolder getHolder() {
		return mHolder;
	}
}
