/*
 * Carries one search request's text, regular expression, matching flags and option bits, plus a
 * running match count that incMatches raises by one.
 */
package org.renvaren.app.lib.common.config;

public class SearchParameters {

	public SearchParameters() {
		
	}

	public String getSearchText() {
		return mSearchText;
	}

	public void setSearchText(String searchText) {
		mSearchText = searchText;
	}

	public String getSearchRegEx() {
		return mSearchRegEx;
	}

	public void setSearchRegEx(String searchRegEx) {
		mSearchRegEx = searchRegEx;
	}

	public boolean isMatchWholeWords() {
		return mMatchWholeWords;
	}

	public void setMatchWholeWords(boolean value) {
		mMatchWholeWords = value;
	}

	public boolean isMatchAccents() {
		return mMatchAccents;
	}

	public void setMatchAccents(boolean value) {
		mMatchAccents = value;
	}

	public int getSearchOptions() {
		return mOptions;
	}

	public void setSearchOptions(int options) {
		mOptions = options;
	}

	public int getNumMatches() { return mNumMatches; }
	public void setNumMatches(int numMatches) { mNumMatches = numMatches; }
	public void incMatches() { ++mNumMatches; }

	private String mSearchText;
	private String mSearchRegEx;
	/**
	 * Defaults: whole-word matching on, accent matching off, options 0, and a match count of 0
	 * that setNumMatches can reset.
	 */
	private boolean mMatchWholeWords = true;
	private boolean mMatchAccents = false;
	private int mOptions;
	private int mNumMatches = 0;
}
