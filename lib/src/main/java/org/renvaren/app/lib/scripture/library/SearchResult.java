package org.renvaren.app.lib.scripture.library;

/**
 * This class represents the results of a search with the scripture reference
 * and context.
 */
public class SearchResult {
    /**
     * Both fields are final, but the Reference itself is mutable and shared with the caller.
     */
    private final Reference mReference;
    private final String mContext;

    public SearchResult(Reference ref, String context) {
        mReference = ref;
        mContext = context;
    }

    public Reference getReference() {
        return mReference;
    }

    public String getContext() {
        return mContext;
    }
}
