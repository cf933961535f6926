package org.renvaren.app.lib.common.config;

import java.util.Locale;

/**
 * A rectangle on an image: left, top, width and height, written "left,top,width,height".
 * Values strictly between 0 and 2 are fractions of the image size; others are pixels.
 */
public class ImageRect {

	public float left;
	public float top;
	public float width;
	public float height;

	public ImageRect(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Reads "left,top,width,height" (commas or spaces between the numbers).
	 * @throws IllegalArgumentException when the text does not hold four numbers
	 */
	public ImageRect(String value) {
		String[] parts = (value != null) ? value.trim().split("\\s*[,\\s]\\s*") : new String[0];
		if (parts.length != 4) {
			throw new IllegalArgumentException("Invalid image rect: " + value);
		}
		try {
			left = Float.parseFloat(parts[0]);
			top = Float.parseFloat(parts[1]);
			width = Float.parseFloat(parts[2]);
			height = Float.parseFloat(parts[3]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid image rect: " + value, e);
		}
	}

	public ImageRect copy() {
		return new ImageRect(left, top, width, height);
	}

	public float getRightMargin() {
		return 1f - left - width;
	}

	public float getBottomMargin() {
		return 1f - top - height;
	}

	public String getAsString() {
		return format(left) + "," + format(top) + "," + format(width) + "," + format(height);
	}

	private static String format(float value) {
		String result;
		if (value == Math.rint(value)) {
			result = String.valueOf((long) value);
		} else {
			result = String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "");
		}
		return result;
	}

}
