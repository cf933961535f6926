/*
 * Holds canons in order and creates new ones.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;

public class Canons extends ArrayList<Canon> {

	public Canon addCanon() {
		Canon newCanon = new Canon();
		add(newCanon);
		return newCanon;
	}
	
	public Canon getFromName(String name) {
		Canon canon = null;
		
		for (Canon c : this) {
			// The match ignores case and returns the first canon found, or null when none matches.
			if (c.getName().equalsIgnoreCase(name)) {
				canon = c;
				break;
			}
		}
		
		return canon;
	}
	
}
