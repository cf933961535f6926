/*
 * Maps a collection code to its display name, short name and resource type using a fixed table,
 * matching the code case-insensitively. Each lookup scans the table in order and stops at the
 * first row whose code matches.
 */
package org.renvaren.app.lib.scripture.resources;

public class AquiferCollections {

    public static final String BIBLICA_STUDY_NOTES = "BiblicaStudyNotes";
    public static final String BIBLICA_STUDY_NOTES_KEY_TERMS = "BiblicaStudyNotesKeyTerms";
    public static final String TYNDALE_STUDY_NOTES = "TyndaleStudyNotes";
    public static final String TYNDALE_STUDY_NOTES_BOOK_INTRODUCTIONS =
        "TyndaleStudyNotesBookIntroSummaries";

    /**
     * Each row holds the code, display name, short name and resource-type text, in that order. The
     * lookups read columns 1, 2 and 3 by position, so the column order must stay fixed.
     */
    private static final String[][] COLLECTIONS = new String[][] {
        {BIBLICA_STUDY_NOTES, "Biblica Study Notes", "BSN",
            ResourceType.STUDY_NOTES.getText()},
        {TYNDALE_STUDY_NOTES, "Tyndale Study Notes", "TSN",
            ResourceType.STUDY_NOTES.getText()},
        {BIBLICA_STUDY_NOTES_KEY_TERMS, "Biblica Bible Dictionary", "BSNW",
            ResourceType.DICTIONARY.getText()}
    };

    /**
     * Returns null when no row matches. collectionCode must be non-null because equalsIgnoreCase
     * is called on it.
     */
    public static String getCollectionShortName(String collectionCode) {
        String result = null;
        for (String[] collection : COLLECTIONS) {
            if (collectionCode.equalsIgnoreCase(collection[0])) {
                result = collection[2];
                break;
            }
        }
        return result;
    }

    public static String getCollectionDisplayName(String collectionCode) {
        String result = null;
        for (String[] collection : COLLECTIONS) {
            if (collectionCode.equalsIgnoreCase(collection[0])) {
                result = collection[1];
                break;
            }
        }
        return result;
    }

    public static ResourceType getCollectionResourceType(String collectionCode) {
        // Codes not in the table fall back to CUSTOM rather than null.
        ResourceType result = ResourceType.CUSTOM;
        for (String[] collection : COLLECTIONS) {
            if (collectionCode.equalsIgnoreCase(collection[0])) {
                result = ResourceType.fromString(collection[3]);
                break;
            }
        }
        return result;
    }

}
