package org.renvaren.app.lib.dictionary.lexicon;

import java.util.Locale;

public final class TraitNames
{
    public static final String DO_NOT_PUBLISH_IN = "do-not-publish-in";
    private static final String SEMANTIC_DOMAIN_PREFIX = "semantic-domain";

    private TraitNames() {}

    /**
     * Some traits should not be re-displayed into the dictionary output.
     * For example: do-not-publish-in
     */
    public static boolean isDisplayable(String name)
    {
        boolean result = false;
        if (name != null)
        {
            // Root locale keeps case folding independent of the device language.
            name = name.toLowerCase(Locale.ROOT);
            // Every trait whose name begins with "semantic-domain" is hidden, not only an exact
            // match.
            result = !name.equals(DO_NOT_PUBLISH_IN) &&
                !name.startsWith(SEMANTIC_DOMAIN_PREFIX);
        }
        return result;
    }

    /**
     * Return true if any of the traits is for "do-not-publish-in" and its value matches
     * the publication passed in.  If you pass null or empty string publication, this will
     * return false always.
     */
    public static boolean isExcludedFromPublication(Iterable<Trait> traits, String publication)
    {
        boolean result = false;
        // Both the publication and trait values are trimmed and compared ignoring case, so " Main
        // " matches "main".
        if (traits != null && publication != null && !publication.trim().isEmpty())
        {
            for (Trait trait : traits)
            {
                if (DO_NOT_PUBLISH_IN.equalsIgnoreCase(trait.getName()) &&
                    trait.getValue() != null && publication.trim().equalsIgnoreCase(trait.getValue().trim()))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
