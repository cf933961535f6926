/*
 * String ids that name the reader settings panels. Each value is one or more words joined by
 * underscores.
 */
package org.renvaren.app.builder.common.reader.settings;

public class CommonReaderPageIds {
	public static final String PANEL_ASSISTANT = "Assistant";
	public static final String PANEL_BOOK = "Book";
	public static final String PANEL_BOOK_COLLECTION = "Book_Collection";
	public static final String PANEL_BOOK_COLLECTIONS = "Book_Collections";
	/**
	 * The value "Contents_Menu" differs from the constant's name, so code that compares against
	 * panel ids must use this constant and not a string built from the name.
	 */
	public static final String PANEL_CONTENTS = "Contents_Menu";
	public static final String PANEL_APP_LAUNCH = "App_Launch";
	public static final String PANEL_BOOK_NAVIGATION = "Book_Navigation";
	public static final String PANEL_ANNOTATIONS = "Annotations";
	public static final String PANEL_PLANS = "Plans";
	public static final String PANEL_RADIO = "Radio";
	public static final String PANEL_TAB_TYPES = "Tab_Types";
	public static final String PANEL_TEXT_ON_IMAGE = "Text_On_Image";
	public static final String PANEL_RESOURCE_COLLECTIONS = "Resource_Collections";
	public static final String PANEL_KEYBOARDS = "Keyboards";
}
