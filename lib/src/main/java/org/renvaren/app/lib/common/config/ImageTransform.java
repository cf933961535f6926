/*
 * Pairs a filename with a rotation value; both are plain unchecked fields, and the rotation stays
 * 0.0 and the filename null until set.
 */
package org.renvaren.app.lib.common.config;

public class ImageTransform {
	
	private String mFilename;
	private double mRotation;

	public ImageTransform() {
	}

	// -------------------------------------
	// Public methods
	// -------------------------------------

	public String getFilename() {
		return mFilename;
	}
	
	public void setFilename(String filename) {
		mFilename = filename;
	}

	public double getRotation() {
		return mRotation;
	}
	
	public void setRotation(double value) {
		mRotation = value;
	}
	
}
