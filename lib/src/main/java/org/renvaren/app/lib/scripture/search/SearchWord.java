/*
 * Holds one indexed word, its accent-free form and the references where it occurs; the location
 * list is created once and filled by callers through getLocations.
 */
package org.renvaren.app.lib.scripture.search;

public class SearchWord {

	private final SearchWordLocations mLocations;
	private String mName;
	private String mNameNoAccents;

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
	
	public String getNameNoAccents() {
		return mNameNoAccents;
	}
	
	public void setNameNoAccents(String name) {
		mNameNoAccents = name;
	}
}
