/*
 * Lists the three layout modes, each paired with a short text, and maps a text back to its mode
 * through a static map filled once when the class loads.
 */
package org.renvaren.app.lib.scripture.writer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LayoutMode {
	SINGLE_PANE("single"),
	TWO_PANE("two"),
	VERSE_BY_VERSE("verse-by-verse");
	
	private final String mText;
	private final static Map<String, LayoutMode> mlookup = new HashMap<String, LayoutMode>();
	
	LayoutMode(final String text) {
		this.mText = text;
	}
	
	public String getText() {
		return this.mText;
	}
	
	static
    {
        for(LayoutMode t : EnumSet.allOf(LayoutMode.class))
        {
        	mlookup.put(t.getText(), t);
        }
    }

    /**
     * The match is exact and case-sensitive: "two" gives TWO_PANE, while "Two", any unknown text
     * or null gives null.
     */
    public static LayoutMode fromString(String text) {
    	return text != null ? mlookup.get(text) : null; 
    }
}
