/*
 * Pairs a search word with its SearchWordLocations, which are created empty with the word and
 * never replaced; only the name can be changed.
 */
package org.renvaren.app.lib.dictionary.search;

public class SearchWord {
	private String mName;
	private final SearchWordLocations mLocations;
	
	public SearchWord(String name) {
		mName = name;
		mLocations = new SearchWordLocations();
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}
	
	public SearchWordLocations getLocations() {
		return mLocations;
	}
}
