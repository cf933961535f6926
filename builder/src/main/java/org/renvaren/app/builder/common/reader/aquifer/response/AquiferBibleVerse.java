/*
 * Gson holder for a verse span, read from "startVerse" and "endVerse" as longs.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferBibleVerse {
	@SerializedName("startVerse") private long mStartVerse;
	@SerializedName("endVerse") private long mEndVerse;
}
