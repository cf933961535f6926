/*
 * Holds named string constants, each written as four hyphen-separated groups of four hexadecimal
 * characters, so that other code can refer to a value by its constant name instead of repeating
 * the literal.
 */
package org.renvaren.app.lib.common.utils;

public class Keys
{
	public static final String DEVELOPER = "A4E9-93BB-17AE-08FE";
	public static final String OUTPUT_DECRYPTED_APPDEF = "E73F-10E7-41C6-96F2";
	public static final String OUTPUT_LEAVE_PROPERTIES = "BD51-5D10-49B2-B2BE";
	public static final String DEBUG_WEB = "D03B-4851-BF1E-6DEE";
	public static final String WARN_MISSING_THUMBNAIL = "EB13-CED0-4F4D-912F";
	public static final String PRESENTATION_MODE = "2427-4C4B-4CBA-AEC6";
	public static final String SLIDESHOW_LEAVE_FILES = "B4B2-FA48-4FB3-9C6D";
	public static final String SLIDESHOW_VERBOSE = "5D89-EA1B-4EB2-AFD3";
	public static final String SLIDESHOW_SAVE_TEMPS = "165F-9866-46BA-98A0";

	public static final String EXE_DLG_SHOW_CMD = "4DEA-73B2-4AF6-BAB5";
	
	public static final String PWA_DEVELOPER = "2513-6646-4780-8E57";	// Progressive Web App
	public static final String DAB_PWA = "7C2F-5C1C-4D6D-8F1A";	// Dictionary App Builder PWA
	
	public static final String AENEAS_DEVELOPER ="2402-4537-40F6-BFF6";

	public static final String GOSPEL_FILMS_TIMERS = "B9C6-5871-41A9-A68E";

	public static final String OUTPUT_DICTIONARY_HTML = "E825-86B4-4A9C-BE55";
	public static final String SCRIPTORIA_SETTINGS = "C1F6-3D8D-4E2A-8E3B";

	/**
	 * New entries follow the same four-group pattern. Each constant here has its own distinct
	 * value; if code compares these values, giving two names the same string would make them
	 * indistinguishable.
	 */
	public static final String AERO_AUDIO_SYNC = "E321-7AA5-90BB-C482";
	public static final String MATOMO_ANALYTICS = "F4D3-1C2E-4D6A-9F1E";
}
