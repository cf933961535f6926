package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.FontChoiceType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;

/**
 * Keeps font and resource choices for one app outside its configuration.
 * apply() puts the chosen values into the app library data and returns an
 * object that restores the original values.
 */
public final class PhoneTextChoices
{
	private PhoneTextChoices()
	{
	}

	/**
	 * The stored choices belong to the app with this package name; a null name means no choices
	 * are stored, and a different name causes them to be discarded on the next write.
	 */
	private static String sPackageName = null;
	private static final Map<String, String> sCollectionFonts = new HashMap<>(); // collection ID -> font family
	/**
	 * Keyed by getBookFontKey(), so books in one collection that share the same font choice type
	 * and family list share one chosen font.
	 */
	private static final Map<String, String> sBookFonts = new HashMap<>(); // key -> font family
	private static final Map<String, Map<String, Boolean>> sResourcesDisplayed = new HashMap<>(); // collection ID -> (resource ID -> displayed)

	public static synchronized void setFontChosen(AppLibrary appLibrary, BookCollection bookCollection,
		Book book, String fontFamily)
	{
		// Must run before writing, otherwise a choice made for this app would be mixed with
		// choices left over from another app.
		startForApp(appLibrary);
		Book thisBook = (book != null ? bookCollection.getBook(book.getBookId()) : null);
		// A book with only collection-level fonts, or no book at all, stores the choice for the
		// whole collection.
		if (thisBook != null && isBookLevelChoice(thisBook.getFontChoice()))
			sBookFonts.put(getBookFontKey(bookCollection, thisBook.getFontChoice()), fontFamily);
		else
			sCollectionFonts.put(bookCollection.getId(), fontFamily);
	}

	/**
	 * Sets the chosen font from a link value: the font's index in the choosable
	 * families, followed by a dash and the book collection ID (e.g. a font link
	 * "2-coll" chooses the third font in the list).
	 */
	public static boolean setFontChosenFromLink(AppLibrary appLibrary, String link, Book book)
	{
		boolean chosen = false;
		int dash = link.indexOf('-');
		// A dash at position zero leaves no index, so the link is ignored; the collection ID may
		// itself contain dashes, since only the first dash splits the link.
		if (dash > 0)
		{
			// A non-numeric index parses to -1 and fails the range check, so nothing is chosen.
			int index = StringUtils.parseToInt(link.substring(0, dash), -1);
			BookCollection bookCollection = appLibrary.getBookCollection(link.substring(dash + 1));
			if (bookCollection != null)
			{
				Book thisBook = (book != null ? bookCollection.getBook(book.getBookId()) : null);
				List<String> fontFamilies = bookCollection.getChoosableFontFamilies(
					thisBook, appLibrary.getConfig().getFonts());
				if (index >= 0 && index < fontFamilies.size())
				{
					setFontChosen(appLibrary, bookCollection, thisBook, fontFamilies.get(index));
					chosen = true;
				}
			}
		}
		return chosen;
	}

	public static synchronized String getSelectedFontFamily(AppLibrary appLibrary, BookCollection bookCollection,
		Book book)
	{
		Fonts fonts = appLibrary.getConfig().getFonts();
		String fontFamily = bookCollection.getSelectedTextFontFamily(book);
		if (isChosenForApp(appLibrary))
		{
			// The scope (collection or book) matters: a book-level choice is only
			// returned for the book it was chosen for.
			String chosen = null;
			// This lookup must use the same key as setFontChosen(), or a book-level choice would
			// never be found.
			if (book != null && isBookLevelChoice(book.getFontChoice()))
				chosen = sBookFonts.get(getBookFontKey(bookCollection, book.getFontChoice()));
			else
				chosen = sCollectionFonts.get(bookCollection.getId());
			if (StringUtils.isNotBlank(chosen))
				fontFamily = chosen;
		}
		// A chosen or configured family that is no longer among the app's fonts falls back to the
		// first choosable family, or to the first text font if none can be chosen.
		if (!fonts.hasFontFamily(fontFamily))
		{
			List<String> families = bookCollection.getChoosableFontFamilies(book, fonts);
			fontFamily = (families.isEmpty() ? fonts.getFirstTextFontFamily() : families.get(0));
		}
		return fontFamily;
	}

	public static String getFontDisplayName(AppLibrary appLibrary, String fontFamily)
	{
		String name = "";
		Font font = appLibrary.getConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
		if (font != null)
			name = (StringUtils.isNotBlank(font.getDisplayName()) ? font.getDisplayName() : font.getName());
		// Falls back to the family name itself, or an empty string for a null family.
		return (StringUtils.isNotBlank(name) ? name : StringUtils.nullToEmpty(fontFamily));
	}

	/**
	 * Returns the library's resource collections that are available for the book
	 * collection, in library order.
	 */
	public static List<ResourceCollection> getListedResourceCollections(AppLibrary appLibrary,
		BookCollection bookCollection)
	{
		List<ResourceCollection> list = new ArrayList<>();
		for (ResourceCollection resourceCollection : appLibrary.getResourceCollections())
		{
			ResourceCollectionConfig rcConfig = bookCollection.getResourceConfig().getResourceCollectionConfigFromId(
				resourceCollection.getId());
			if (rcConfig != null && rcConfig.isAvailable())
				list.add(resourceCollection);
		}
		return list;
	}

	public static synchronized boolean isResourceDisplayed(AppLibrary appLibrary, BookCollection bookCollection,
		String resourceCollectionId)
	{
		// An explicit choice, even false, takes priority over the configured displayed flag; no
		// choice for this resource gives null.
		Boolean chosen = (isChosenForApp(appLibrary) && sResourcesDisplayed.containsKey(bookCollection.getId())
			? sResourcesDisplayed.get(bookCollection.getId()).get(resourceCollectionId) : null);
		ResourceCollectionConfig rcConfig = bookCollection.getResourceConfig().getResourceCollectionConfigFromId(
			resourceCollectionId);
		return (chosen != null ? chosen.booleanValue() : (rcConfig != null && rcConfig.isDisplayed()));
	}

	public static synchronized void toggleResource(AppLibrary appLibrary, BookCollection bookCollection, int which)
	{
		List<ResourceCollection> list = getListedResourceCollections(appLibrary, bookCollection);
		if (which >= 0 && which < list.size())
		{
			String resourceId = list.get(which).getId();
			// The current state is read before startForApp(), so after a switch from another app
			// the toggle inverts this app's configured value.
			boolean displayed = isResourceDisplayed(appLibrary, bookCollection, resourceId);
			startForApp(appLibrary);
			sResourcesDisplayed.computeIfAbsent(bookCollection.getId(), key -> new HashMap<>()).put(resourceId, !displayed);
		}
	}

	/**
	 * Returns true if any resource choices have been made for the book collection.
	 */
	public static synchronized boolean hasResourceChoices(AppLibrary appLibrary, BookCollection bookCollection)
	{
		return isChosenForApp(appLibrary) && bookCollection != null
			&& sResourcesDisplayed.containsKey(bookCollection.getId());
	}

	/**
	 * Applies chosen font and resource choices to the app library data. Running the
	 * returned object restores the app library data to its original state. If the
	 * choices were made for another app, nothing is applied.
	 */
	public static synchronized Runnable apply(AppLibrary appLibrary)
	{
		// Restores are kept in apply order and run in that same order; each entry puts back only
		// the value it replaced.
		final List<Runnable> restores = new ArrayList<>();
		if (isChosenForApp(appLibrary))
		{
			for (BookCollection bookCollection : appLibrary.getBookCollections())
			{
				applyFonts(bookCollection, restores);
				applyResources(bookCollection, restores);
			}
		}
		return () -> {
			for (Runnable restore : restores)
				restore.run();
		};
	}

	private static void applyFonts(BookCollection bookCollection, List<Runnable> restores)
	{
		String fontFamily = sCollectionFonts.get(bookCollection.getId());
		if (StringUtils.isNotBlank(fontFamily))
			setFontChosen(bookCollection.getFontChoice(), fontFamily, restores);
		for (Book book : bookCollection.getBooks())
		{
			FontChoice fontChoice = book.getFontChoice();
			if (isBookLevelChoice(fontChoice))
			{
				fontFamily = sBookFonts.get(getBookFontKey(bookCollection, fontChoice));
				if (StringUtils.isNotBlank(fontFamily))
					setFontChosen(fontChoice, fontFamily, restores);
			}
		}
	}

	private static void setFontChosen(FontChoice fontChoice, String fontFamily, List<Runnable> restores)
	{
		String saved = fontChoice.getFontChosen();
		fontChoice.setFontChosen(fontFamily);
		// The earlier value is captured here, so running the restore object twice is harmless, but
		// applying twice without restoring in between would capture the already applied value.
		restores.add(() -> fontChoice.setFontChosen(saved));
	}

	private static void applyResources(BookCollection bookCollection, List<Runnable> restores)
	{
		Map<String, Boolean> displayed = sResourcesDisplayed.get(bookCollection.getId());
		if (displayed != null)
		{
			for (ResourceCollectionConfig rcConfig : bookCollection.getResourceConfig().getCollectionConfigList())
			{
				Boolean isDisplayed = displayed.get(rcConfig.getId());
				if (isDisplayed != null)
				{
					boolean saved = rcConfig.isDisplayed();
					rcConfig.setDisplayed(isDisplayed.booleanValue());
					restores.add(() -> rcConfig.setDisplayed(saved));
				}
			}
		}
	}

	private static boolean isBookLevelChoice(FontChoice fontChoice)
	{
		// A null type is treated as collection-level.
		return (fontChoice != null && fontChoice.getType() != null
			&& fontChoice.getType() != FontChoiceType.BOOK_COLLECTION_FONTS);
	}

	private static String getBookFontKey(BookCollection bookCollection, FontChoice fontChoice)
	{
		// Newline separators keep keys distinct as long as IDs and family names contain no
		// newlines; e.g. collection "C01", one type, families "A","B" gives "C01\n<type>\nA\nB".
		return bookCollection.getId() + "\n" + fontChoice.getType() + "\n"
			+ String.join("\n", fontChoice.getFontFamilies());
	}

	/** If the choices belong to another app, forgets them and associates the choices with this app. */
	private static void startForApp(AppLibrary appLibrary)
	{
		if (!isChosenForApp(appLibrary))
		{
			sPackageName = appLibrary.getPackageName();
			sCollectionFonts.clear();
			sBookFonts.clear();
			sResourcesDisplayed.clear();
		}
	}

	/** True if the stored choices belong to this app. */
	private static boolean isChosenForApp(AppLibrary appLibrary)
	{
		return (sPackageName != null && sPackageName.equals(appLibrary.getPackageName()));
	}
}
