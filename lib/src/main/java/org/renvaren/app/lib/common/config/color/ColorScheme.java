/*
 * Describes one named colour scheme: a primary colour family with shade numbers for the primary,
 * dark and status bar colours, an accent colour, and its own set of colour definitions. The shade
 * numbers are kept as strings, as given.
 */
package org.renvaren.app.lib.common.config.color;

public class ColorScheme {
	private String mName;
	/**
	 * Name of a colour family such as "Blue", which CommonDefaultColors.getColor combines with a
	 * shade number.
	 */
	private String mPrimaryColor;
	private String mPrimaryColorNumber;
	private String mDarkColorNumber;
	private String mStatusBarColorNumber;
	/**
	 * In the built-in table this holds a hex value such as "#FF4081" rather than a family name.
	 */
	private String mAccentColor;
	private final ColorDefs mDefs;

	public ColorScheme(String name) {
		mName = name;
		// The definitions start empty, with an empty type.
		mDefs = new ColorDefs("");
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public ColorDefs getColorDefs() {
		return mDefs;
	}

	public String getPrimaryColor() {
		return mPrimaryColor;
	}

	public void setPrimaryColor(String colorName) {
		mPrimaryColor = colorName;
	}

	public String getPrimaryColorNumber() {
		return mPrimaryColorNumber;
	}
	public void setPrimaryColorNumber(String colorNumber) { mPrimaryColorNumber = colorNumber; }

	public String getDarkColorNumber() {
		return mDarkColorNumber;
	}
	public void setDarkColorNumber(String colorNumber) { mDarkColorNumber = colorNumber; }

	public String getStatusBarColorNumber() { return mStatusBarColorNumber; }
	public void setStatusBarColorNumber(String colorNumber) { mStatusBarColorNumber = colorNumber; }

	public String getAccentColor() {
		return mAccentColor;
	}

	public void setAccentColor(String colorName) {
		mAccentColor = colorName;
	}

	/**
	 * The colour of icons and text shown on the primary colour: black on the light schemes
	 * (White, Amber), white on the others.
	 */
	public String getControlColor() {
		// Compares the name exactly, so "white" or any other name gets white controls.
		boolean isLight = "White".equals(mName) || "Amber".equals(mName);
		return isLight ? "#000000" : "#FFFFFF";
	}
}
