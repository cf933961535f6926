package org.renvaren.app.lib.scripture.parser.dbl;

import java.util.ArrayList;

/**
 * The publications section of DBL metadata.
 */
public class DblPublications extends ArrayList<DblPublication> {

	public DblPublication addPublication(String id, boolean isDefault) {
		DblPublication publication = new DblPublication(id, isDefault);
		add(publication);
		return publication;
	}

	/**
	 * @return the publication marked default, else the first one, or null if there is none
	 */
	public DblPublication getDefaultPublication() {
		// Starts from the first publication so that metadata without a default still yields one;
		// the first publication flagged default replaces it.
		DblPublication result = isEmpty() ? null : get(0);
		for (DblPublication publication : this) {
			if (publication.isDefault()) {
				result = publication;
				break;
			}
		}
		return result;
	}
}
