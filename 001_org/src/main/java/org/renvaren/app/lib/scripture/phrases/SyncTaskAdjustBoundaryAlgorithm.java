/*
 * Names each way of adjusting sync boundaries and pairs it with a lowercase text key, and a map
 * filled once from every constant at class load lets fromString turn a key back into its constant.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskAdjustBoundaryAlgorithm {
	NONE("none"),
	PERCENT("percent"),
	PERCENT_50("percent50"),
	AFTER_CURRENT("aftercurrent"),
	BEFORE_NEXT("beforenext"),
	RATE("rate");
	
	private final String mText;

    private static final Map<String, SyncTaskAdjustBoundaryAlgorithm> mLookup = new HashMap<String, SyncTaskAdjustBoundaryAlgorithm>();
    
    static
    {
        for (SyncTaskAdjustBoundaryAlgorithm t : EnumSet.allOf(SyncTaskAdjustBoundaryAlgorithm.class))
            mLookup.put(t.getText(), t);
    }
    
	private SyncTaskAdjustBoundaryAlgorithm(final String text) {
		this.mText = text;
	}
	
	public String getText() {
		return mText;
	}
	
	public static SyncTaskAdjustBoundaryAlgorithm fromString(String text) {
		// Null, an unlisted key or a key in other case all yield null.
		return (text != null ? mLookup.get(text) : null);
	}
}
