/*
 * Keeps localizations as an insertion-ordered list and in a map by id. add(String, String) sets
 * the gloss and updates both, so a repeated id appends a second entry while lookup returns the
 * latest.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import java.util.ArrayList;
import java.util.HashMap;

public class TermLocalizations extends ArrayList<TermLocalization> {
	private final HashMap<String, TermLocalization> mHashMap = 
		new HashMap<String, TermLocalization>();

	public TermLocalization add(String id, String gloss) {
		TermLocalization localization = new TermLocalization(id);
		localization.setGloss(gloss);
		add(localization);
		mHashMap.put(id, localization);
		
		return localization;
	}
	
	public TermLocalization getLocalization(String id) {
		return mHashMap.get(id);
	}
}
