package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

public class ListSections extends ArrayList<ListSection> {

	// This class can be used to keep track of section headers in lists (e.g., for sticky headers)
	
	public ListSections() {
		// nothing to do
	}
	
	public void add(int pos, String title) {
		ListSection section = new ListSection(pos, title);
		add(section);
	}
	
	/**
	 * This method gets the position for a particular section title.
	 */
	public int getPositionForTitle(String title) {
		// Returns -1 when no title matches; a null stored title throws.
		int result = -1;
		for (ListSection section : this) {
			if (section.getTitle().equals(title)) {
				result = section.getPosition();
				break;
			}
		}
		return result;
	}

	public int getPositionForSection(int sectionIndex) {
		int result = 0;
		if (!this.isEmpty()) {
			// An index past the end falls back to the last section; an empty list gives 0.
			ListSection section = (sectionIndex < this.size()) ? this.get(sectionIndex) : this.get(this.size()-1);
			result = section.getPosition();
		}
		return result;
	}
	
	/**
	 * Assumes positions are ascending. Returns the last section starting strictly before the
	 * position, or 0 if none does.
	 */
	public int getSectionIndexForPosition(int position) {
		int result = 0;
		if (!this.isEmpty()) {
			int index = 0;
			for (ListSection section : this) {
				if (section.getPosition() < position) {
					result = index;
				}
				else {
					break;
				}
				index++;
			}
		}
		return result;
	}
	
	/**
	 * Titles are returned in list order, one per section.
	 */
	public Object[] getTitlesArray() {
		Object[] titles = new Object[this.size()];
		int index = 0;
		for (ListSection section : this) {
			titles[index++] = section.getTitle();
		}
		return titles;
	}
	
}
