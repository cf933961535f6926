/*
 * Names the tier of the library a download row stands for.
 */
package org.renvaren.app.lib.scripture.download;

public enum DownloadPageItemLevel {
	BOOK_COLLECTION,
	BOOK,
	CHAPTER
}
