package org.renvaren.app.lib.dictionary.lexicon;

/**
 * The image class contains the filename of an image.
 *
 */
public class Image extends Field {
	
	/**
	 * Creates a new instance of Image.
	 */
	public Image(String filename) {
		// The filename is stored as given, without any null or blank check, and can be replaced
		// later through setFilename.
		mFilename = filename;
	}
	
	/**
	 * Gets the image filename.
	 * 
	 * @return The filename.
	 */
	public String getFilename() {
		return mFilename;
	}
	
	/**
	 * Sets the image filename.
	 * 
	 * @param filename The filename to set.
	 */
	public void setFilename(String filename) {
		mFilename = filename;
	}
	
	private String mFilename;
}
