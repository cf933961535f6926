/*
 * Holds the listings for all languages as a plain list. Each language-based method does a linear
 * scan using equals on getLanguage() and stops at the first match, so if a language appears twice,
 * only its first entry is ever found or removed.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

public class StoreListings extends ArrayList<StoreListing> {
    /**
     * Never returns null. If no listing matches, a new one is created and appended, so calling
     * this only to check for a language grows the list; hasForLanguage checks without that side
     * effect.
     */
    public StoreListing getForLanguage(String lang) {
        StoreListing result = null;
        for (StoreListing listing : this) {
            if (listing.getLanguage().equals(lang)) {
                result = listing;
                break;
            }
        }

        if (result == null) {
            result = new StoreListing(lang);
            add(result);
        }

        return result;
    }

    public boolean hasForLanguage(String lang) {
        boolean result = false;
        for (StoreListing listing : this) {
            if (listing.getLanguage().equals(lang)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Appends without checking for an existing listing. A second entry for the same language is
     * then hidden behind the first one in every lookup.
     */
    public StoreListing addForLanguage(String lang) {
        StoreListing result = new StoreListing(lang);
        add(result);
        return result;
    }

    /**
     * Removes only the first listing with that language and does nothing when none matches.
     */
    public void removeForLanguage(String lang) {
        StoreListing item = null;
        for (StoreListing listing : this) {
            if (listing.getLanguage().equals(lang)) {
                item = listing;
                break;
            }
        }

        if (item != null) {
            remove(item);
        }
    }
}
