/*
 * Holds one request: a sense id and the part-of-speech name to give it, where null or empty asks
 * for none.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

public final class FlexPartOfSpeechUpdate {
	private final String mSenseId;
	private final String mPartOfSpeech;

	public FlexPartOfSpeechUpdate(String senseId, String partOfSpeech) {
		mSenseId = senseId;
		mPartOfSpeech = partOfSpeech;
	}

	public String getSenseId() {
		return mSenseId;
	}

	public String getPartOfSpeech() {
		return mPartOfSpeech;
	}
}
