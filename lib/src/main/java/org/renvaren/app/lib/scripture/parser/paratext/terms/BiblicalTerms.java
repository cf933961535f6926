/*
 * Keeps terms both as an insertion-ordered list and in a map by id. Only add(String) updates the
 * map; a repeated id appends another term while the map keeps the latest one.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import java.util.ArrayList;
import java.util.HashMap;

public class BiblicalTerms extends ArrayList<BiblicalTerm> {
	private final HashMap<String, BiblicalTerm> mHashMap = 
		new HashMap<String, BiblicalTerm>();

	public BiblicalTerm add(String id) {
		BiblicalTerm term = new BiblicalTerm(id);
		add(term);
		mHashMap.put(id, term);
		
		return term;
	}
	
	public BiblicalTerm getTerm(String id) {
		return mHashMap.get(id);
	}
}
