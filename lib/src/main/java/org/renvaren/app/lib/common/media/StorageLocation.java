package org.renvaren.app.lib.common.media;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/* StorageLocation enumerates the location on the storage media that should be used */
public enum StorageLocation {
    MEDIA_STORE("media-store"),
    APP_SPECIFIC("app-specific");

    private final String mText;

    private static final Map<String, StorageLocation> mlookup = new HashMap<>();

    static {
        // Filled once at class load, keyed by the text, so each location's text must be unique.
        for (StorageLocation t : EnumSet.allOf(StorageLocation.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    /**
     * Constructor for the StorageLocation enum
     * @param text The text value for this StorageLocation type
     */
    StorageLocation(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * Case-sensitive; null or unknown text gives null, so neither isAppSpecific nor isMediaStore
     * can be called on the result without a null check.
     */
    public static StorageLocation fromString(String text) {
        return (text != null) ? mlookup.get(text) : null;
    }

    public boolean isAppSpecific() {
        return (this == APP_SPECIFIC);
    }
    public boolean isMediaStore() {
        return (this == MEDIA_STORE);
    }
}
