package org.renvaren.app.builder.common.writer.phone;

/**
 * Inline SVG icons for the items of the phone preview's navigation drawer. They fill with the
 * current text colour, so the drawer's CSS colours them.
 */
public class PhoneAppIcons {

	/**
	 * Each circle is an arc to a point 0.01 away from its start, because an arc that ends at its
	 * own start point draws nothing.
	 */
	public static final String SEARCH = svg(24,
		"M10,3a7,7 0 1,0 0.01,0ZM10,5a5,5 0 1,1 -0.01,0ZM14.6,16l1.4,-1.4 5.6,5.6 -1.4,1.4Z");
	public static final String SETTINGS = svg(24,
		"M12,6a6,6 0 1,0 0.01,0ZM12,9.5a2.5,2.5 0 1,1 -0.01,0Z"
		+ "M10.5,2h3v4h-3ZM10.5,18h3v4h-3ZM2,10.5h4v3h-4ZM18,10.5h4v3h-4Z"
		+ "M4.2,6.3l2.1,-2.1 2.8,2.8 -2.1,2.1ZM14.9,17l2.1,-2.1 2.8,2.8 -2.1,2.1Z"
		+ "M17,4.2l2.1,2.1 -2.8,2.8 -2.1,-2.1ZM6.3,14.9l2.1,2.1 -2.8,2.8 -2.1,-2.1Z");
	public static final String SHARE = svg(24,
		"M18,2a3,3 0 1,0 0.01,0ZM6,9a3,3 0 1,0 0.01,0ZM18,16a3,3 0 1,0 0.01,0Z"
		+ "M7.5,11.1l9.3,-5.4 1,1.7 -9.3,5.4ZM7.5,12.9l1,-1.7 9.3,5.4 -1,1.7Z");
	public static final String PERSON = svg(24,
		"M12,4a4,4 0 1,0 0.01,0ZM4,20c0,-4 4,-6 8,-6s8,2 8,6v1H4Z");
	public static final String INFO = svg(24,
		"M12,2a10,10 0 1,0 0.01,0ZM12,4a8,8 0 1,1 -0.01,0ZM11,10h2v7h-2ZM11,7h2v2h-2Z");
	public static final String DOWNLOAD = svg(24,
		"M11,3h2v9.2l3.3,-3.3 1.4,1.4 -5.7,5.7 -5.7,-5.7 1.4,-1.4 3.3,3.3ZM5,19h14v2H5Z");
	public static final String HISTORY = svg(24,
		"M12,3a9,9 0 1,0 0.01,0ZM12,5a7,7 0 1,1 -0.01,0ZM11,7h2v5.2l3.5,2.1 -1,1.7 -4.5,-2.7Z");
	public static final String TOUR = svg(24,
		"M5,3h2v18H5ZM8,4h10l-2,4 2,4H8Z");

	private PhoneAppIcons() {}

	/**
	 * An inline SVG icon from path data drawn in a square view box of the given size.
	 */
	public static String svg(int viewBoxSize, String pathData) {
		// The size is always 24 by 24 whatever the view box, so the path is scaled to that.
		// Even-odd filling makes inner circles cut holes, as in INFO's ring. The path data goes in
		// unescaped, so it must not contain a double quote.
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + viewBoxSize + " " + viewBoxSize
				+ "\" width=\"24\" height=\"24\" fill=\"currentColor\" fill-rule=\"evenodd\">"
				+ "<path d=\"" + pathData + "\"/></svg>";
	}
}
