package org.renvaren.app.lib.scripture.config;

/**
 * Indicates the content type of the tab.
 *
 */
public enum TabContentType {
	/** Main Scripture. */
	MAIN,
	/** Other Scripture (like backtranslation) */
	OTHER,
	/** Some sort of helps (like Topics) */
	ASSISTANT
}
