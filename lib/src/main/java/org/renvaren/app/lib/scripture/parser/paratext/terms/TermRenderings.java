/*
 * Keeps renderings as an insertion-ordered list and in a map by id. Only add(String) fills the
 * map, and a repeated id's lookup returns the latest one.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import java.util.ArrayList;
import java.util.HashMap;

public class TermRenderings extends ArrayList<TermRendering> {
	private final HashMap<String, TermRendering> mHashMap = 
		new HashMap<String, TermRendering>();

	public TermRendering add(String id) {
		TermRendering rendering = new TermRendering(id);
		add(rendering);
		mHashMap.put(id, rendering);
		
		return rendering;
	}
	
	public TermRendering getRendering(String id) {
		return mHashMap.get(id);
	}
}
