/*
 * Keeps, for one search word, a list of entry locations plus a map from entry index to the same
 * location objects. Each entry therefore appears once, and repeated hits add up their weights.
 * sort orders the list by relevance.
 */
package org.renvaren.app.lib.dictionary.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SearchWordLocations extends ArrayList<SearchWordLocation> {
	private final HashMap<Integer, SearchWordLocation> mMap;
	
	public SearchWordLocations() {
		mMap = new HashMap<Integer, SearchWordLocation>();
	}
	
	public void add(int entryIndex, int weight) {
		SearchWordLocation loc;
		
		Integer mapKey = Integer.valueOf(entryIndex);
		
		loc = mMap.get(mapKey);
		// Only add(int, int) consults the map; e.g. add(5, 10) then add(5, 3) leaves one location
		// for entry 5 with weight 13. The inherited add(SearchWordLocation) bypasses the map.
		if (loc == null) {
			loc = new SearchWordLocation(entryIndex, weight);
			add(loc);
			mMap.put(mapKey, loc);
		}
		else {
			loc.incWeight(weight);
		}
	}
	
	public String getLocationsString(StringBuilder sb) {
		// The caller's builder is cleared and reused; output looks like "5(13) 2(4)".
		sb.setLength(0);
		for (SearchWordLocation loc : this) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(loc.getEntryIndex());
			sb.append("(");
			sb.append(loc.getWeight());
			sb.append(")");
		}
		return sb.toString();
	}
	
	public void sort() {
		SearchWordLocationCompare comparator = new SearchWordLocationCompare();
		Collections.sort(this, comparator);		
	}
	
	private class SearchWordLocationCompare implements  Comparator<SearchWordLocation> {
		@Override
		public int compare(SearchWordLocation item1, SearchWordLocation item2) {
			int result;
			
			// The arguments are swapped to sort by weight descending; equal weights fall back to
			// ascending entry index.
			result = Integer.compare(item2.getWeight(), item1.getWeight());
			if (result == 0) {
				result = Integer.compare(item1.getEntryIndex(), item2.getEntryIndex());
			}
			
			return result;
		}
	}
}
