/*
 * Option flags for a check; the Google Play listing flag starts off.
 */
package org.renvaren.app.builder.common;

public class AppCheckerOptions {

	public boolean GooglePlayListing = false;
}
