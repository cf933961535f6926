package org.renvaren.app.builder.common.table;

/**
 * Told when the images of a kind (an image type) have changed.
 */
public interface ImageChangeListener {
	/**
	 * The argument names an image type, never a single image file.
	 */
	void onImagesChanged(String imageType);
}
