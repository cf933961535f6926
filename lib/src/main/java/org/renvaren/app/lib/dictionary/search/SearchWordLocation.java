/*
 * Records one entry index where a search word occurs, plus a weight that incWeight adds to when
 * the same word is found again in that entry.
 */
package org.renvaren.app.lib.dictionary.search;

public class SearchWordLocation {
	private int mEntryIndex;
	private int mWeight;
	
	public SearchWordLocation(int entryIndex, int weight) {
		mEntryIndex = entryIndex;
		mWeight = weight;
	}
	
	public int getEntryIndex() {
		return mEntryIndex;
	}
	public void setEntryIndex(int entryIndex) {
		mEntryIndex = entryIndex;
	}
	public int getWeight() {
		return mWeight;
	}
	public void setWeight(int weight) {
		mWeight = weight;
	}
	
	public void incWeight(int inc) {
		mWeight += inc;
	}
}
