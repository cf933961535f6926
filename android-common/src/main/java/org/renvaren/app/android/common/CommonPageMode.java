/*
 * Integer codes for the app's page modes, grouped by range: 0 means none, 1 to 12 are single
 * pages, the 20s are user pages and the 30s are account pages. The numbers between groups are
 * unused. Being plain ints, the codes carry no type check, so any int can be passed where a mode
 * is expected.
 */
package org.renvaren.app.android.common;

public class CommonPageMode {

	public static final int PAGE_NONE = 0;
	public static final int PAGE_ABOUT = 1;
	public static final int PAGE_SEARCH = 2;
	public static final int PAGE_SETTINGS = 3;
	public static final int PAGE_SHARE = 4;
	public static final int PAGE_CALCULATOR = 5;
	public static final int PAGE_VIDEO = 6;
	public static final int PAGE_IMAGE_VIEWER = 7;
	public static final int PAGE_DOCUMENT = 8;
	public static final int PAGE_FEED = 9;
	public static final int PAGE_CHAT = 10;
	public static final int PAGE_FALLING_BLOCKS = 11;
	public static final int PAGE_SNAKE = 12;
	public static final int PAGE_USERS_LIST = 20;
	public static final int PAGE_USERS_LIST_PIN = 21;
	public static final int PAGE_USERS_ADD = 22;
	public static final int PAGE_USERS_ADD_PIN = 23;
	public static final int PAGE_USERS_REGISTER = 24;
	public static final int PAGE_ACCOUNT = 30;
	public static final int PAGE_ACCOUNT_SIGN_UP = 31;
	public static final int PAGE_ACCOUNT_SIGN_IN = 32;
	public static final int PAGE_ACCOUNT_CHANGE_PASSWORD = 33;
	public static final int PAGE_ACCOUNT_CHANGE_PROFILE = 34;
	public static final int PAGE_ACCOUNT_ENTER_PASSWORD = 35;
	public static final int PAGE_ACCOUNT_DELETE = 36;

}
