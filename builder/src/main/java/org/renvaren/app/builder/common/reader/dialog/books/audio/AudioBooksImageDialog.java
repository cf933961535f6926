/*
 * Dialog for choosing one audio-only image shared by a group of books. The first book's image
 * filename is remembered when the dialog is built, and the image panel edits that first book
 * directly. confirm copies the first book's filename to every book. cancel puts the remembered
 * filename back and restores that file from the deletion marks held by FileManager.
 */
package org.renvaren.app.builder.common.reader.dialog.books.audio;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.panel.BookAudioOnlyImagePanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.Books;

public class AudioBooksImageDialog extends BaseDialog {
	private final AppDefinition mApp;
	private final Books mBooks;
	private BookAudioOnlyImagePanel mTabImage;
	/**
	 * Filename the first book had when the dialog opened; it stays null when the book list is
	 * empty.
	 */
	private String mSavedFilename;

	public AudioBooksImageDialog(Window window, AppDefinition app, Settings settings, Books books) {
		super(window, getDialogTitle());
		setSettings(settings);
		mApp = app;
		mBooks = books;
		Book firstBook = getFirstBook();
		if (firstBook != null) {
			mSavedFilename = firstBook.getAudioOnlyImageFilename();
		}

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size is given in dialog units so it scales with the font: 340 by 300 units,
		// converted to pixels for this window.
		int height = unitConverter.dialogUnitYAsPixel(300, this);
		int width = unitConverter.dialogUnitXAsPixel(340, this);
		setSize(width, height);

		setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);

		JTabbedPane tabs = new JTabbedPane();
		addTabs(tabs);
		mainPanel.add(tabs, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Must run after addTabs, because it configures mTabImage, which addTabs creates.
		initialiseDialog();
	}

	protected AppDefinition getAppDefinition() {
		return mApp;
	}

	protected void addTabs(JTabbedPane tabs) {
		mTabImage = new BookAudioOnlyImagePanel((CommonReaderSettings) getSettings());
		tabs.addTab(getString("Image"), mTabImage);
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Book_Audio_Only_Change_Image_Dialog_Title");
	}

	protected void initialiseDialog() {
		mTabImage.setAppDefinition(mApp);
		mTabImage.setBook(getFirstBook());
		mTabImage.update();
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		Book firstBook = getFirstBook();
		if (firstBook != null) {
			String imgFilename = firstBook.getAudioOnlyImageFilename();
			// The loop includes the first book itself; with an empty list nothing changes, but the
			// dialog still reports success.
			for (Book book : mBooks) {
				book.setAudioOnlyImageFilename(imgFilename);
			}
		}
		setVisible(false);
	}

	private Book getFirstBook() {
		return (! mBooks.isEmpty() ? mBooks.get(0) : null);
	}

	@Override
	protected void cancel() {
		// Only the first book is reverted, because it is the only book handed to the image panel.
		super.cancel();
		Book firstBook = getFirstBook();
		if (firstBook != null) {
			firstBook.setAudioOnlyImageFilename(mSavedFilename);
			String fullFilename = getFullAudioOnlyAlbumImageFilename(mSavedFilename);
			// Unmarks the original image file, found by its full path under the app's
			// illustrations folder, so that it is kept if it had been marked for deletion.
			FileManager.restoreFileMarkedForDeletion(fullFilename);
		}
	}

	private String getFullAudioOnlyAlbumImageFilename(String filename) {
		return FileUtils.fileSep(FileManager.getIllustrationsFolder(getAppDefinition().getDataDir()), filename);
	}

}
