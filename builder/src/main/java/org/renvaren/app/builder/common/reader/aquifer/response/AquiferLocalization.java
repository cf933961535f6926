/*
 * Gson fills a localization's completion percent and band.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

public class AquiferLocalization {
	@SerializedName("percent")
	private double mPercent;

	@SerializedName("band")
	private String mBand;

	public double getPercent() { return mPercent; }

	public String getBand() { return mBand; }
}
