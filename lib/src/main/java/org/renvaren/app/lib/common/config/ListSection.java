package org.renvaren.app.lib.common.config;

/**
 * A list index paired with its section title.
 */
public class ListSection {

	// contains list index position and a string title (e.g., for a sticky header)
	private int mPosition;
	private String mTitle;

	public ListSection(int pos, String title) {
		mPosition = pos;
		mTitle = title;
	}
	
	// -------------------------------------
	// Public methods
	// -------------------------------------

	public int getPosition() {
		return mPosition;
	}
	
	public void setPosition(int pos) {
		mPosition = pos;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
}
