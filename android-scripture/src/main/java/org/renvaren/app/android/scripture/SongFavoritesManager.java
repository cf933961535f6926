/*
 * Stores per-song favorite flags as booleans in SharedPreferences, one key per collection, book
 * and song number. Lookup, toggle and filtering all build the same key, and a null collection or
 * book yields no key, so such songs are never favorites and toggling them writes nothing.
 */
package org.renvaren.app.android.scripture;

import android.content.SharedPreferences;

import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;

public class SongFavoritesManager {
	private static final String FAVORITE_SONG_PREFIX = "favorite-song:";
	
	private final SharedPreferences mPreferences;
	
	public SongFavoritesManager(SharedPreferences preferences) {
		mPreferences = preferences;
	}
	
	public boolean isFavorite(BookCollection bookCollection, Book book, int songNumber) {
		String key = getFavoriteKey(bookCollection, book, songNumber);
		return key != null && mPreferences.getBoolean(key, false);
	}
	
	/**
	 * Returns the new state, or false without writing when no key can be built; apply() saves
	 * asynchronously.
	 */
	public boolean toggleFavorite(BookCollection bookCollection, Book book, int songNumber) {
		String key = getFavoriteKey(bookCollection, book, songNumber);
		boolean isFavorite = key != null && mPreferences.getBoolean(key, false);
		boolean newValue = false;
		if (key != null) {
			newValue = !isFavorite;
			mPreferences.edit().putBoolean(key, newValue).apply();
		}
		return newValue;
	}
	
	public SongItems getFavoriteSongs(BookCollection bookCollection, Book book, SongItems allSongs) {
		SongItems favorites = new SongItems();
		if (allSongs == null || bookCollection == null || book == null) {
			return favorites;
		}

		for (SongItem song : allSongs) {
			if (isFavorite(bookCollection, book, song.getNumber())) {
				favorites.add(song);
			}
		}
		return favorites;
	}
	
	/**
	 * Each id is preceded by its length, which marks where it ends: collection "C01", book "MAT",
	 * song 5 gives "favorite-song:3:C013:MAT:5".
	 */
	private String getFavoriteKey(BookCollection bookCollection, Book book, int songNumber) {
		if (bookCollection == null || book == null) {
			return null;
		}
		String collectionId = bookCollection.getId();
		String bookId = book.getBookId();
		return FAVORITE_SONG_PREFIX
				+ collectionId.length() + ":" + collectionId
				+ bookId.length() + ":" + bookId
				+ ":" + songNumber;
	}
}
