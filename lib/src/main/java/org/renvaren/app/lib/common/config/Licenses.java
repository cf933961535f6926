package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

/**
 * A list of License entries; add(title, text) builds one and appends it, without checking for
 * duplicates.
 */
public class Licenses extends ArrayList<License> {

	public Licenses() {
		// nothing to do
	}
	
	public void add(String title, String text) {
		License license = new License(title, text);
		add(license);
	}
	
}
