package org.renvaren.app.lib.dictionary.contribution;

/**
 * A vernacular headword related to a proposed new word -- either an exact match or an
 * accent-insensitive match.
 * <p>
 * The mainEntryIndex is device-local: it is not written to the JSON, and matches read back from
 * JSON get -1.
 */
public class HeadwordMatch {

    /** Match-type value for an exact match. */
    public static final String MATCH_EXACT = "exact";

    /** Match-type value for an accent-insensitive match. */
    public static final String MATCH_ACCENT_INSENSITIVE = "accent-insensitive";

    private final String mEntryGuid;
    private final String mHeadword;
    private final String mMatchType;
    /**
     * Device-local: it is never written to JSON, and matches read back from JSON hold -1.
     */
    private final int mMainEntryIndex;

    /**
     * Creates a HeadwordMatch object.
     *
     * @param entryGuid the GUID of the existing entry
     * @param headword the vernacular headword
     * @param matchType MATCH_EXACT or MATCH_ACCENT_INSENSITIVE
     * @param mainEntryIndex index of the matched main entry, or -1 if unknown
     */
    public HeadwordMatch(String entryGuid, String headword, String matchType, int mainEntryIndex) {
        mEntryGuid = entryGuid;
        mHeadword = headword;
        // The match type is not validated; any string from JSON is kept, and isExact is true only
        // for exactly "exact".
        mMatchType = matchType;
        mMainEntryIndex = mainEntryIndex;
    }

    /** @return the GUID of the existing entry */
    public String getEntryGuid() {
        return mEntryGuid;
    }

    /** @return the vernacular headword */
    public String getHeadword() {
        return mHeadword;
    }

    /** @return MATCH_EXACT or MATCH_ACCENT_INSENSITIVE */
    public String getMatchType() {
        return mMatchType;
    }

    /** @return true if this was an exact match */
    public boolean isExact() {
        return MATCH_EXACT.equals(mMatchType);
    }

    /**
     * @return the index of the matched main entry, or -1 if unknown (e.g. a match read back from
     * JSON)
     */
    public int getMainEntryIndex() {
        return mMainEntryIndex;
    }
}
