/*
 * A list of Images groups, each found by its type string; add(type) creates and appends an empty
 * group, and the lookups scan in order and stop at the first group whose type matches.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

public class ImageCollections extends ArrayList<Images> {

	public ImageCollections() {
	}

	public Images add(String type) {
		Images imgs = new Images(type);
		add(imgs);
		return imgs;
	}
	
	public Images getImages(String type) {
		Images result = null;
		for (Images images : this) {
			if (images.getType().equals(type)) {
				result = images;
				break;
			}
		}
		return result;
	}

	public boolean hasImage() {
		boolean result = false;
		for (Images images : this) {
			if (!images.isEmpty()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Only the first group with this type is checked; if it is empty the result is false even when
	 * a later group of the same type has images.
	 */
	public boolean hasImage(String type) {
		boolean result = false;
		for (Images images : this) {
			if (images.getType().equals(type)) {
				if (!images.isEmpty()) {
					result = true;
				}
				break;
			}
		}
		return result;
	}
	
}
