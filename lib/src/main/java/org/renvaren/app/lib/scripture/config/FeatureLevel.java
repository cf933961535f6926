package org.renvaren.app.lib.scripture.config;

/**
 * The different levels of features in Scripture App Builder
 */

public enum FeatureLevel {
	/**
	 * Listed from the widest scope, the whole app, down to a single book.
	 */
	APP_LEVEL,
	BOOK_COLLECTION_LEVEL,
	BOOK_LEVEL
}
