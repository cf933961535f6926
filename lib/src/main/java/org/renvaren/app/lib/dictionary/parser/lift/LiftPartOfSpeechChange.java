/*
 * Immutable pair of a sense id and a part of speech, stored as given without checks.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

public final class LiftPartOfSpeechChange
{
    private final String mSenseId;
    private final String mPartOfSpeech;

    public LiftPartOfSpeechChange(String senseId, String partOfSpeech)
    {
        mSenseId = senseId;
        mPartOfSpeech = partOfSpeech;
    }

    public String getSenseId()
    {
        return mSenseId;
    }

    public String getPartOfSpeech()
    {
        return mPartOfSpeech;
    }
}
