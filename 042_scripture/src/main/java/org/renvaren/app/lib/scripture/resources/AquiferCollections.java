/*
 * Maps a collection code to its display name, short name and resource type through a fixed table,
 * matching the code case-insensitively. Each lookup scans the rows in order and stops at the first
 * match. A code with no row, including null, gives null for both names and CUSTOM for the type.
 */
package org.renvaren.app.lib.scripture.resources;

public class AquiferCollections {
    public static final String BIBLICA_STUDY_NOTES = "BiblicaStudyNotes";
    public static final String BIBLICA_STUDY_NOTES_KEY_TERMS = "BiblicaStudyNotesKeyTerms";
    public static final String TYNDALE_STUDY_NOTES = "TyndaleStudyNotes";
    public static final String TYNDALE_STUDY_NOTES_BOOK_INTRODUCTIONS = "TyndaleStudyNotesBookIntroSummaries";

    /**
     * Each row holds the code, display name, short name and resource type text, in that order. The
     * getters read columns 0 to 3 by position, so reordering a row's entries changes what they
     * return.
     */
    private static final String[][] COLLECTIONS = new String[][]{
            {BIBLICA_STUDY_NOTES, "Biblica Study Notes", "BSN", ResourceType.STUDY_NOTES.getText()},
            {TYNDALE_STUDY_NOTES, "Tyndale Study Notes", "TSN", ResourceType.STUDY_NOTES.getText()},
            {BIBLICA_STUDY_NOTES_KEY_TERMS, "Biblica Bible Dictionary", "BSNW", ResourceType.DICTIONARY.getText()},
    };

    public static String getCollectionShortName(String collectionCode) {
        String result = null;
        for (String[] collection : COLLECTIONS) {
            if (collection[0].equalsIgnoreCase(collectionCode)) {
                result = collection[2];
                break;
            }
        }
        return result;
    }

    public static String getCollectionDisplayName(String collectionCode) {
        String result = null;
        for (String[] collection : COLLECTIONS) {
            if (collection[0].equalsIgnoreCase(collectionCode)) {
                result = collection[1];
                break;
            }
        }
        return result;
    }

    public static ResourceType getCollectionResourceType(String collectionCode) {
        ResourceType result = ResourceType.CUSTOM;

        for (String[] collection : COLLECTIONS) {
            if (collection[0].equalsIgnoreCase(collectionCode)) {
                // The type is stored as text in the table, so it is turned back into the enum
                // here. When no row matches, the CUSTOM default set above is kept.
                result = ResourceType.fromString(collection[3]);
                break;
            }
        }
        return result;
    }
}
