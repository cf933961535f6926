/*
 * Enumerates two storage locations, each with a fixed text key; a static map built once from every
 * constant lets fromString turn a key back into its constant.
 */
package org.renvaren.app.lib.common.media;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Location enumerator.
 */
public enum StorageLocation {
    MEDIA_STORE("media-store"),
    APP_SPECIFIC("app-specific")
    ;


    private final String mText;
    StorageLocation(String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    private static final Map<String, StorageLocation> mlookup = new HashMap<String, StorageLocation>();
    static {
        for (StorageLocation t : EnumSet.allOf(StorageLocation.class))
             mlookup.put(t.getText(), t);
    }

    /**
     * Lookup is exact and case-sensitive, so "Media-Store" returns null, as does null or any
     * unknown text.
     */
    public static StorageLocation fromString(String text) {
        return (text != null) ? mlookup.get(text) : null;
    }
}
