package org.renvaren.app.builder.common.reader.components;

import java.util.EnumSet;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.BookType;

/**
 * This class represents a book type combo box
 *
 */
public class BookTypeComboBox extends JComboBox<String> {

	private EnumSet<BookType> mTypesToDisplay;

	/**
	 * Replace the items with the given book types
	 *
	 * @param types	The book types to display, or null for all
	 */
	public void updateItems(EnumSet<BookType> types) {
		// A null set means every type is shown.
		mTypesToDisplay = types;
		removeAllItems();
		// The order of these calls fixes the order of the items on screen.
		addItemToComboBox(BookType.DEFAULT);
		addItemToComboBox(BookType.BLOOM_PLAYER);
		addItemToComboBox(BookType.HTML5_MODULE);
		addItemToComboBox(BookType.PICTURE_STORY);
		addItemToComboBox(BookType.SONG_BOOK);
		addItemToComboBox(BookType.GLOSSARY);
		addItemToComboBox(BookType.PLAN_NOTES);
		addItemToComboBox(BookType.AUDIO_ONLY);
		addItemToComboBox(BookType.QUIZ);
	}

	private void addItemToComboBox(BookType bookType) {
		if (hasBookType(bookType)) {
			addItem(getBookTypeDisplayName(bookType));
		}
	}

	private boolean hasBookType(BookType bookType) {
		return (mTypesToDisplay == null || mTypesToDisplay.contains(bookType));
	}

	/**
	 * Set the selected book type to the passed in value
	 *
	 * @param bookType
	 */
	public void setSelectedBookType(BookType bookType) {
		if (bookType != null) {
			for (int i = 0; i < getItemCount(); i++) {
				String name = getItemAt(i);
				// The type is matched by its localized display name; a type that is not displayed
				// leaves the selection unchanged.
				if (name.equalsIgnoreCase(getBookTypeDisplayName(bookType))) {
					setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Get the selected book type.
	 *
	 * @return The book type for the selected item
	 */
	public BookType getSelectedBookType() {
		BookType result = BookType.DEFAULT;
		String item = (String)getSelectedItem();
		if (item != null) {
			for (BookType type : BookType.values()) {
				// With nothing selected, or no matching name, the result falls back to DEFAULT.
				if (item.equalsIgnoreCase(getBookTypeDisplayName(type))) {
					result = type;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Accessor for the display name of a book type
	 *
	 * @param bookType	The bookType contained in the list
	 *
	 * @return			The name to display for this book type
	 */
	private String getBookTypeDisplayName(BookType bookType) {
		String result;
		switch (bookType) {
			case GLOSSARY:
				result = getString("Book_Type_Glossary");
				break;
			case PLAN_NOTES:
				result = getString("Book_Type_Plan_Notes");
				break;
			case PICTURE_STORY:
				// The picture-story label depends on whether Bloom Player is shown, so both labels
				// must be worked out with the same mTypesToDisplay.
				if (hasBookType(BookType.BLOOM_PLAYER)) {
					result = getString("Book_Type_Bloom_Picture_Story_Book");
				}
				else {
					result = getString("Book_Type_Picture_Story_Book");
				}
				break;
			case SONG_BOOK:
				result = getString("Book_Type_Song_Book");
				break;
			case AUDIO_ONLY:
				result = getString("Book_Type_Audio_Only");
				break;
			case HTML5_MODULE:
				result = getString("Book_Type_HTML5_Module");
				break;
			case BLOOM_PLAYER:
				result = getString("Book_Type_Bloom_Player");
				break;
			case QUIZ:
				result = getString("Book_Type_Quiz");
				break;
			case DEFAULT:
			default:
				result = getString("Book_Type_Default");
				break;
		}
		return result;
	}

	/**
	 * Get a localized string for the given ID
	 *
	 * @param id	The identifier used for the string
	 * @return		The string for the language in which the application is running
	 */
	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
