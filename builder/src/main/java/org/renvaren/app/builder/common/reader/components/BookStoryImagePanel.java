package org.renvaren.app.builder.common.reader.components;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.scripture.library.Book;

/**
 * This class extends the selectable image rectangle panel to display
 * illustrations of a book.
 *
 */
public class BookStoryImagePanel extends SelectableImageRectPanel {
	/**
	 * Must be set through the four-argument updateImage before the image lookup or prefix methods
	 * run.
	 */
	private Book mBook;	// book whose illustration we want to display
	/**
	 * Creates a new instance of <code>BookStoryImagePanel</code>.
	 *
	 * @param settings
	 */
	public BookStoryImagePanel(Settings settings) {
		super(settings);
	}

	/**
	 * Update the image that we are supposed to display.
	 *
	 * @param imgFilename	This is the file name or the image that we're displaying.
	 * @param rect			The rectangle within the image that we want to highlight
	 * @param book			This is the book that we need illustrations from
	 * @param app			The application definition
	 */
	public void updateImage(String imgFilename, ImageRect rect, Book book, AppDefinition app) {
		mBook = book;
		// The book is stored first because the inherited update may call the overridden lookup,
		// which reads mBook.
		updateImage(imgFilename, rect, app);
	}

	/**
	 * Get the specified illustration image
	 *
	 * @param imgFilename	The image file name of the image we want to display.
	 *
	 * @return	The illustration image that we want to display.
	 */
	@Override
	protected Image getImageFromFilename(String imgFilename) {
		// Throws if no book has been set, because there is no null check here.
		Images illustrations = mBook.getImages();
		// Illustrations are looked up by bare file name, so any directory part of the argument is
		// ignored.
		return illustrations.getImageFromFilename(FileUtils.filenameWithoutPath(imgFilename));
	}

	@Override
	protected String getImagePrefix() {
		// Prefixing the book ID keeps the images of different books apart.
		return mBook.getBookId() + "-";
	}

	@Override
	protected void onRectChanged() {
		getAppDefinition().setModified(true);
		if (mBook != null) {
			// Marks the book's content as changed in addition to the app, but only when a book is
			// present.
			mBook.getRuntimeValues().putBoolean("content-modified", true);
		}
	}
}
