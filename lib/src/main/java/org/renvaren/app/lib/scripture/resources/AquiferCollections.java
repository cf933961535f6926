/*
 * Describes a fixed set of resource collections in a table keyed by collection code and answers
 * per-column queries on it. Every public lookup goes through getColumn, which finds the row whose
 * code matches without regard to case and returns one column. When no row matches it returns null,
 * and each caller applies its own fallback: null for names, CUSTOM for the type, api for the
 * source. GitHub locations are read as owner/repo/base path and split into at most three parts.
 */
package org.renvaren.app.lib.scripture.resources;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AquiferCollections
{
    /**
     * Collection codes; getColumn compares them ignoring case, so callers may pass any casing.
     */
    public static final String BIBLICA_STUDY_NOTES = "BiblicaStudyNotes";
    public static final String BIBLICA_STUDY_NOTES_KEY_TERMS = "BiblicaStudyNotesKeyTerms";
    public static final String TYNDALE_STUDY_NOTES = "TyndaleStudyNotes";
    public static final String AQUIFER_OPEN_STUDY_NOTES = "AquiferOpenStudyNotes";
    public static final String SIL_OPEN_TRANSLATORS_NOTES = "SILOpenTranslatorsNotes";
    public static final String UW_TRANSLATION_NOTES = "UWTranslationNotes";
    /**
     * Values of the source column; isGitHubSourced compares against SOURCE_GITHUB ignoring case.
     */
    public static final String SOURCE_API = "api";
    public static final String SOURCE_GITHUB = "github";

    /**
     * Indexes into each COLLECTIONS row; they must stay in step with the order of the entries in
     * every row.
     */
    private static final int COLUMN_CODE = 0;
    private static final int COLUMN_DISPLAY_NAME = 1;
    private static final int COLUMN_SHORT_NAME = 2;
    private static final int COLUMN_RESOURCE_TYPE = 3;
    private static final int COLUMN_SOURCE_TYPE = 4;
    private static final int COLUMN_GITHUB_LOCATION = 5;

    /**
     * Type text is stored in the table so that getCollectionResourceType can turn it back into a
     * ResourceType with fromString.
     */
    private static final String STUDY_NOTES = ResourceType.STUDY_NOTES.getText();
    private static final String DICTIONARY = ResourceType.DICTIONARY.getText();

    /**
     * An empty GitHub location marks a collection with no repository; splitGitHubLocation returns
     * no parts for it, so its owner, repo and base path all come back empty.
     */
    private static final String[][] COLLECTIONS = new String[][]
            {
                    // [Code, Display Name, Short Name, Type, Source, GitHub Location]
                    {BIBLICA_STUDY_NOTES, "Biblica Study Notes", "BSN", STUDY_NOTES, SOURCE_API, ""},
                    {BIBLICA_STUDY_NOTES_KEY_TERMS, "Biblica Bible Dictionary", "BSNW", DICTIONARY, SOURCE_API, ""},

                    // GitHub collections (owner/repo/basePath)
                    {AQUIFER_OPEN_STUDY_NOTES, "Aquifer Open Study Notes", "AOSN", STUDY_NOTES, SOURCE_GITHUB, "BibleAquifer/AquiferOpenStudyNotes"},
                    {SIL_OPEN_TRANSLATORS_NOTES, "SIL Open Translator's Notes", "SOTN", STUDY_NOTES, SOURCE_GITHUB, "BibleAquifer/SILOpenTranslatorsNotes"},
                    {UW_TRANSLATION_NOTES, "unfoldingWord Translation Notes", "UWTN", STUDY_NOTES, SOURCE_GITHUB, "BibleAquifer/UWTranslationNotes"},

                    {TYNDALE_STUDY_NOTES, "Tyndale Study Notes", "TSN", STUDY_NOTES, SOURCE_API, ""},
            };

    /**
     * Returns null when the code matches no row.
     */
    public static String getCollectionShortName(String collectionCode)
    {
        return getColumn(collectionCode, COLUMN_SHORT_NAME);
    }

    public static String getCollectionDisplayName(String collectionCode)
    {
        return getColumn(collectionCode, COLUMN_DISPLAY_NAME);
    }

    public static ResourceType getCollectionResourceType(String collectionCode)
    {
        String resourceType = getColumn(collectionCode, COLUMN_RESOURCE_TYPE);
        // An unknown code gives null here and falls back to CUSTOM; a known code's stored text is
        // parsed with fromString.
        return resourceType != null ? ResourceType.fromString(resourceType) : ResourceType.CUSTOM;
    }

    public static String getCollectionSourceType(String collectionCode)
    {
        String sourceType = getColumn(collectionCode, COLUMN_SOURCE_TYPE);
        // Unknown codes default to SOURCE_API, so isGitHubSourced is false for them.
        return sourceType != null ? sourceType : SOURCE_API;
    }

    public static boolean isGitHubSourced(String collectionCode)
    {
        return SOURCE_GITHUB.equalsIgnoreCase(getCollectionSourceType(collectionCode));
    }

    /**
     * Gets the GitHub repo owner for a collection (e.g. "BibleAquifer").
     * Returns empty string if not a GitHub-sourced collection.
     */
    public static String getCollectionGitHubOwner(String collectionCode)
    {
        String[] parts = splitGitHubLocation(collectionCode);
        return parts.length > 0 ? parts[0] : "";
    }

    /**
     * Gets the GitHub repo name for a collection (e.g. "AquiferOpenStudyNotes").
     */
    public static String getCollectionGitHubRepo(String collectionCode)
    {
        String[] parts = splitGitHubLocation(collectionCode);
        return parts.length > 1 ? parts[1] : "";
    }

    /**
     * Gets the base path prefix within the repo.
     * Returns empty string if no base path.
     */
    public static String getCollectionGitHubBasePath(String collectionCode)
    {
        String[] parts = splitGitHubLocation(collectionCode);
        // Every location in the current table has exactly two segments, so this returns an empty
        // string for all of them today.
        return parts.length > 2 ? parts[2] : "";
    }

    private static String[] splitGitHubLocation(String collectionCode)
    {
        String location = getColumn(collectionCode, COLUMN_GITHUB_LOCATION);
        // The limit of 3 keeps any further slashes inside the base path; e.g. "owner/repo" gives
        // two parts, and "owner/repo/a/b" gives owner, repo and "a/b". A blank or missing location
        // gives an empty array, so the getters fall back to empty strings.
        return StringUtils.isNotBlank(location) ? location.split("/", 3) : new String[0];
    }

    private static String getColumn(String collectionCode, int column)
    {
        String result = null;
        for (String[] collectionInfo : COLLECTIONS)
        {
            // Called on the stored code, so a null collectionCode matches nothing and yields null
            // instead of throwing.
            if (collectionInfo[COLUMN_CODE].equalsIgnoreCase(collectionCode))
            {
                // The bounds check returns null for a column a row lacks instead of throwing;
                // every current row has all six entries.
                result = column < collectionInfo.length ? collectionInfo[column] : null;
                break;
            }
        }
        return result;
    }
}
