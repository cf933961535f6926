/*
 * Keeps per-app, per-book song favorites and the chosen song-index tab in static maps, and builds
 * the HTML, CSS and script for a favorite star. Pages embed the star script and tab links. When
 * the viewer follows one of those app links, handleLink parses it and updates the maps. Later
 * calls to isFavorite, getFavoriteSongs and getTab read that state back. Both maps are keyed first
 * by the library's package name and are touched only inside static synchronized methods.
 */
package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;

/** Maintains app-run song favorites and song-index tab selections. */
public class PhoneSongFavorites
{
	public static final String LINK_FAVORITE_PREFIX = "SONG-FAVORITE-";
	public static final String LINK_TAB_PREFIX = "SONG-TAB-";

	/**
	 * A favorite link starts with a song number and a tab link names one of the three tabs. Either
	 * is followed by a book id without hyphens, then a collection id that may contain hyphens.
	 * SONG-TAB-title-B1-C01 matches; SONG-TAB-list-B1-C01 does not.
	 */
	public static final String LINK_PATTERN = "(?:" + LINK_FAVORITE_PREFIX + "\\d+|" +
		LINK_TAB_PREFIX + "(?:number|title|favorites))-[^-]+-.+";

	public static final String TAB_NUMBER = "number";
	public static final String TAB_TITLE = "title";
	public static final String TAB_FAVORITES = "favorites";

	// Favorites and tab selections are kept in process memory only.
	private static final Map<String, Set<String>> sFavorites = new HashMap<>();
	/**
	 * Maps package name to a map from "collectionId|bookId" to a tab name. Entries in sFavorites
	 * hold "collectionId|bookId|songNumber".
	 */
	private static final Map<String, Map<String, String>> sTabs = new HashMap<>();

	public static final String TOGGLE_SCRIPT = "appToggleSongFavorite(this)";

	private static final String ICON_STAR_OUTLINE =
		"<svg class=\"song-favorite-off\" viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M8.85,16.83L12,14.93l3.15,1.93l-0.82-3.6l2.78-2.4l-3.65-0.33L12,7.13"
		+ "L10.55,10.5L6.9,10.83l2.78,2.43L8.85,16.83ZM5.83,21l1.63-7.03L2,9.25L9.2,8.63L12,2"
		+ "l2.8,6.63L22,9.25l-5.45,4.72L18.18,21L12,17.27L5.83,21ZM12,12.25Z\"/></svg>";
	private static final String ICON_STAR_FILLED =
		"<svg class=\"song-favorite-on\" viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M5.83,21l1.63-7.03L2,9.25L9.2,8.63L12,2l2.8,6.63L22,9.25l-5.45,4.72L18.18,21"
		+ "L12,17.27L5.83,21Z\"/></svg>";

	private PhoneSongFavorites()
	{
	}

	/** Returns the two inline SVG star states (outline and filled). */
	public static String getStarIcons()
	{
		return ICON_STAR_OUTLINE + ICON_STAR_FILLED;
	}

	/** Hides whichever star does not match the current favorite state. */
	public static String getStarCss()
	{
		// Pairs with the classes on the icons from getStarIcons. While the html element has
		// song-favorite, only the filled star shows; otherwise only the outline shows.
		return "html:not(.song-favorite) .song-favorite-on, " +
			"html.song-favorite .song-favorite-off { display: none; }";
	}

	/** Emits the presentation update immediately, then notifies the viewer through an app link. */
	public static String getStarScript(BookCollection bc, Book book, int songNumber,
		boolean favorite, String addTitle, String removeTitle)
	{
		// Song 12 of book B1 in collection C01 gives SONG-FAVORITE-12-B1-C01, the form handleLink
		// parses. The page flips its own class and then reports it, so handleLink flips the stored
		// state to match. After turning on, the button title becomes removeTitle.
		String link = LINK_FAVORITE_PREFIX + songNumber + getLinkSuffix(bc, book);
		return "<script type=\"text/javascript\">\n" +
			"document.documentElement.classList.toggle('song-favorite', " + favorite + ");\n" +
			"function appToggleSongFavorite(button) {\n" +
			"  var on = !document.documentElement.classList.contains('song-favorite');\n" +
			"  document.documentElement.classList.toggle('song-favorite', on);\n" +
			"  button.title = on ? \"" + StringUtils.encodeForJson(removeTitle) + "\" : \"" +
			StringUtils.encodeForJson(addTitle) + "\";\n" +
			"  if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" + link + "'); }\n" +
			"}\n</script>\n";
	}

	/** Returns whether a song is currently in the in-memory favorites set. */
	public static synchronized boolean isFavorite(AppLibrary library, BookCollection bc, Book book,
		int songNumber)
	{
		// Needs a non-null library. A null collection or book, or no set for the package, counts
		// as not favorite.
		Set<String> favorites = sFavorites.get(library.getPackageName());
		return (favorites != null) && (bc != null) && (book != null) &&
			favorites.contains(getKey(bc.getId(), book.getBookId()) + "|" + songNumber);
	}

	/** Filters a song collection, preserving its current order for a generated tab. */
	public static SongItems getFavoriteSongs(AppLibrary library, BookCollection bc, Book book,
		SongItems songs)
	{
		SongItems favorites = new SongItems();
		if (songs != null)
		{
			// Songs are checked one by one, so the result keeps the input order. Null input gives
			// an empty collection.
			for (SongItem song : songs)
			{
				if (isFavorite(library, bc, book, song.getNumber()))
					favorites.add(song);
			}
		}
		return favorites;
	}

	/** Gets the selected tab, remembering it during the current app run. */
	public static synchronized String getTab(AppLibrary library, BookCollection bc, Book book)
	{
		Map<String, String> tabs = sTabs.get(library.getPackageName());
		String tab = (tabs != null) && (bc != null) && (book != null) ?
			tabs.get(getKey(bc.getId(), book.getBookId())) : null;
		// With no stored choice, or with a null collection or book, the number tab is used.
		return (tab != null) ? tab : TAB_NUMBER;
	}

	/** Handles favorite and tab links generated by this module. */
	public static synchronized boolean handleLink(AppLibrary library, String link)
	{
		boolean result = false;
		// Any link not matching the pattern returns false and leaves both maps untouched.
		if (link.matches(LINK_PATTERN))
		{
			boolean favorite = link.startsWith(LINK_FAVORITE_PREFIX);
			String rest = link.substring(favorite ? LINK_FAVORITE_PREFIX.length() :
				LINK_TAB_PREFIX.length());
			// The limit of three keeps hyphens in the collection id. For example, 12-B1-C-01
			// splits into 12, B1 and C-01, giving the key C-01|B1.
			String[] parts = rest.split("-", 3);
			if (parts.length == 3)
			{
				String key = getKey(parts[2], parts[1]);
				if (favorite)
				{
					String favoriteKey = key + "|" + StringUtils.parseToInt(parts[0], 0);
					Set<String> favorites = sFavorites.computeIfAbsent(library.getPackageName(),
						k -> new HashSet<String>());
					// remove returns false when the key was absent, so each link toggles the
					// state. Handling the same link twice restores the original state.
					if (!favorites.remove(favoriteKey))
						favorites.add(favoriteKey);
				}
				else
				{
					sTabs.computeIfAbsent(library.getPackageName(), k -> new HashMap<String, String>())
						.put(key, parts[0]);
				}

				result = true;
			}
		}

		return result;
	}

	/** Builds the link suffix identifying the book and its book collection. */
	public static String getLinkSuffix(BookCollection bc, Book book)
	{
		// The book id comes before the collection id, matching how handleLink reads parts[1] and
		// parts[2].
		return "-" + book.getBookId() + "-" + bc.getId();
	}

	private static String getKey(String bcId, String bookId)
	{
		return bcId + "|" + bookId;
	}
}
