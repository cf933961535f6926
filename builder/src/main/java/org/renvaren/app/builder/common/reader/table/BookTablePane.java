/*
 * Shows the books of one book collection, or a list of book tabs, in a table and offers the
 * actions on them through a right-click menu, keyboard shortcuts and drag and drop. updateTable
 * decides which columns appear, records each column's position in the index fields and refills the
 * rows. The renderers and the row-filling code read those index fields afterwards. mBooksInTable
 * holds the visible books in row order, so every handler turns a selected row index into a Book
 * through it. The setters for the library, collection, listener, tabs and flags must be called
 * before updateTable, because the constructor does not fill the table.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookClipboard;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.components.BookCopiedMessage;
import org.renvaren.app.builder.common.reader.dialog.BookGroupDialog;
import org.renvaren.app.builder.common.reader.dialog.ExportSettingsDialog;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AudioBooksImageDialog;
import org.renvaren.app.builder.common.reader.dialog.finetuning.FineTuningDialog;
import org.renvaren.app.builder.common.reader.dialog.phrases.PhraseListsDialog;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderObjectBuilder;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.library.Books;

/**
 * The Book Table Pane lists the books of a book collection (or the book tabs) and
 * provides a context menu with actions on the selected books.
 */
public class BookTablePane extends BaseScrollPane {
	
	// constants
	private static final int BOOK_ID_COLUMN_WIDTH_DLU = 40;
	
	// private member variables
	private AppLibrary mLibrary;
	/**
	 * Collection whose books are listed, edited and exported; it can be swapped later through
	 * setBookCollection. updateTable does nothing while it is null.
	 */
	private BookCollection mBookCollection;
	/**
	 * Books left out of the table. When this is non-empty, drag reordering changes only the
	 * visible order and leaves the collection's own order untouched.
	 */
	private Books mBooksToHide = null;
	/**
	 * Visible books in model row order: row i is mBooksInTable.get(i). updateBooksInTable rebuilds
	 * it on every updateTable, and reorder keeps it in step with the model rows.
	 */
	private final Books mBooksInTable;
	/**
	 * Receives view, delete, rename, reorder, paste and sync-wizard events. It is set through
	 * setBookChangeListener, and most paths check it for null before use.
	 */
	private BookChangeListener mBookChangeCallback = null;
	private final AppBuilderTable mTable;

	// Column indexes are assigned at run time; a column that is not shown has index -1.
	private boolean mRtl;
	/**
	 * Column positions assigned by updateTable, or -1 when a column is hidden. For a collection
	 * outside the wizard in SAB with grouped books, the positions are: id 0, name 1, group 2,
	 * filename 3, last-modified 4.
	 */
	private int mBookIdColIndex;
	private int mBookNameColIndex;
	private int mBookGroupColIndex;
	private int mFilenameColIndex;
	private int mLastModifiedColIndex;
	private int mTabTypeColIndex;
	private int mTabImageColIndex;
	/**
	 * Created on the first right click and rebuilt on each one after that; it stays null until
	 * then.
	 */
	private JPopupMenu mPopupMenu;
	/**
	 * Font used by BookNameCellRenderer. updateTable sets it to whichever font can display every
	 * book name.
	 */
	private Font mFont;
	/**
	 * In wizard mode the last-modified column and most menu items are hidden, and the filename
	 * column is made wider.
	 */
	private boolean mIsNewAppWizard = false;
	/**
	 * When this is non-null the pane is in tab mode: getBooks returns the tabs, and an icon column
	 * and a type column replace the id and name columns.
	 */
	private BookTabs mBookTabs;
	private ImageManager mImageManager;
	/**
	 * Run after books are added, deleted or reordered, so that other views can refresh.
	 */
	private Runnable mBooksChangedCallback;
	/**
	 * Only hides the EPUB export menu item.
	 */
	private boolean mSimpleView;

	/**
	 * Builds the table, mouse handling and key bindings. It does not call updateTable, so the
	 * table stays empty until a caller does.
	 */
	public BookTablePane(BookCollection bc, AppLibrary library, Settings settings) {
		super(settings);

		mBookCollection = bc;
		mLibrary = library;
		mBooksInTable = new Books();

		// A model is attached here only temporarily; updateTable replaces it with a
		// ReorderableTableModel.
		mTable = new AppBuilderTable(null, settings);
		setViewportView(mTable);
		// Insert-row drop mode makes the drop location a gap between rows, which is what
		// reorderRows and ReorderableTableModel.reorder expect as the target index.
		mTable.setDragEnabled(true);
		mTable.setDropMode(DropMode.INSERT_ROWS);
		mTable.setTransferHandler(new BookTableRowTransferHandler(mTable));
		mTable.addMouseListener(new MouseAdapter() {
			// A double press on a real row views that book. Presses below the last row give -1 and
			// are ignored.
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				if (row >= 0) {
					if (isDoubleClick(me)) {
						Book book = mBooksInTable.get(row);
						viewBook(book);
					}
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		// These bindings go into the ancestor-of-focused-component map, so they fire while focus
		// is anywhere inside the table.
		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		// The key returned by addDeleteKeyStrokes is used as the action-map key, so the delete
		// strokes it registers run deleteSelectedBooks.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedBooks();
			}
		});
		// Replaces the table's own Enter binding with viewing the book at the first selected row.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int row = mTable.getSelectedRow();
				if (row >= 0) {
					Book book = mBooksInTable.get(row);
					viewBook(book);
				}
			}
		});
		// The copy shortcut uses the same guard as the copy menu item, so it does nothing in the
		// wizard or in tab mode.
		inputMap.put(getMenuShortcut(KeyEvent.VK_C), "copyBooks");
		actionMap.put("copyBooks", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isNewAppWizard() && !isTabsTable()) {
					copySelectedBooks();
				}
			}
		});
		inputMap.put(getMenuShortcut(KeyEvent.VK_V), "pasteBooks");
		actionMap.put("pasteBooks", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// canPasteBooks ensures the listener, library and collection are all set before
				// the callback is invoked.
				if (canPasteBooks()) {
					mBookChangeCallback.onPasteBooks(mLibrary, mBookCollection);
				}
			}
		});
	}

	/**
	 * Reuses one menu instance and clears it first. Which items are added depends on the
	 * selection, wizard mode, tab mode, simple view and the SAB setting.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		JMenuItem mniViewBook, mniCopyBook, mniRemoveBook, mniChangeImage, mniTitleCase, mniExportToHtml, mniExportToHtmlSettings, mniExportToEpub;
		JMenuItem mniChangeBookGroup, mniPhrases, mniSyncAuto, mniFineTuneTimings, mniFineTuningFileManager, mniSlideshow, mniUpdateFromSource;
		Books books = getSelectedBooks();
		// With no selection, only the paste item can appear, and only outside the wizard.
		if (!books.isEmpty()) {
			boolean canExportToEpub = false;
			boolean canHaveTimings = false;
			// A single selected book that is not a quiz, audio-only or Bloom book is enough to
			// enable EPUB export and the timing items. For example, selecting one audio-only book
			// plus one normal book enables both.
			for (Book book : books) {
				if (!book.isQuizBook() && !book.isAudioOnly() && !book.isBloomBook()) {
					canHaveTimings = true;
					canExportToEpub = true;
				}
			}
			if (!isNewAppWizard()) {
				mniViewBook = new JMenuItem(getString("Book_Collection_View_Book"));
				mPopupMenu.add(mniViewBook);
				mniViewBook.addActionListener(e -> {
					int row = mTable.getSelectedRow();
					if (row >= 0) {
						Book book = mBooksInTable.get(row);
						viewBook(book);
					}
				});
				// The bold item marks the default action, the same one that double-click and Enter
				// perform.
				Font font = mniViewBook.getFont();
				mniViewBook.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
				if (!isTabsTable()) {
					mniCopyBook = new JMenuItem(getString("Book_Collection_Copy_Book"));
					mniCopyBook.setAccelerator(getMenuShortcut(KeyEvent.VK_C));
					mPopupMenu.add(mniCopyBook);
					mniCopyBook.addActionListener(e -> copySelectedBooks());
				}
				// Adds the paste item only when canPasteBooks holds.
				addPasteBookMenuItemToPopup();
			}
			mniRemoveBook = new JMenuItem(getString("Book_Collection_Remove_Book"));
			mPopupMenu.add(mniRemoveBook);
			mniRemoveBook.addActionListener(e -> deleteSelectedBooks());

			// Whether image changing is offered for the selection is decided by
			// Books.isAudioOnlyBooks.
			if (books.isAudioOnlyBooks()) {
				mniChangeImage = new JMenuItem(getString("Book_Audio_Only_Change_Image"));
				mPopupMenu.add(mniChangeImage);
				mniChangeImage.addActionListener(e -> changeImageForSelectedBooks());
			}

			// Offered only outside the wizard and tab mode, and only when the settings object
			// builder is a CommonReaderObjectBuilder.
			if (canAddBooksToContentsMenu()) {
				mPopupMenu.addSeparator();
				addContentsMenuItemToPopup();
			}
			
			if (!isNewAppWizard()) {
				mPopupMenu.addSeparator();
				mniExportToHtml = new JMenuItem(getString("Book_Collection_Export_Html"));
				mPopupMenu.add(mniExportToHtml);
				mniExportToHtml.addActionListener(e -> exportSelectedBooksToHtml());

				if (!isTabsTable()) {
					mniExportToHtmlSettings = new JMenuItem(getString("Book_Collection_Export_Html_Settings"));
					mPopupMenu.add(mniExportToHtmlSettings);
					mniExportToHtmlSettings.addActionListener(e -> modifyExportToHtmlSettings());
				}

				// EPUB export also requires a collection table outside simple view.
				if (canExportToEpub && !isTabsTable() && !mSimpleView) {
					mPopupMenu.addSeparator();
					mniExportToEpub = new JMenuItem(getString("Book_Collection_Export_Epub"));
					mPopupMenu.add(mniExportToEpub);
					mniExportToEpub.addActionListener(e -> exportSelectedBooksToEpub());
				}

				if (canHaveTimings) {
					mPopupMenu.addSeparator();
					mniPhrases = new JMenuItem(getString("Audio_Timing_Phrase_Lists_Button"));
					mPopupMenu.add(mniPhrases);
					mniPhrases.addActionListener(e -> createPhraseFiles());

					mniSyncAuto = new JMenuItem(getString("Audio_Timing_Synchronize_Audio_And_Text"));
					mPopupMenu.add(mniSyncAuto);
					mniSyncAuto.addActionListener(e -> launchAeneasSyncWizard());

					mniFineTuneTimings = new JMenuItem(getString("Book_Collection_Fine_Tune_Timings"));
					mPopupMenu.add(mniFineTuneTimings);
					mniFineTuneTimings.addActionListener(e -> fineTuneTimings());

					mniFineTuningFileManager = new JMenuItem(getString("Book_Collection_Fine_Tune_Timings_File_Manager"));
					mPopupMenu.add(mniFineTuningFileManager);
					mniFineTuningFileManager.addActionListener(e -> fineTuneTimingsFileManager());

					// Slideshow creation is nested inside the timing block, so it also requires at
					// least one book that can have timings.
					if (getSettings().isSab() && !isTabsTable()) {
						mPopupMenu.addSeparator();
						mniSlideshow = new JMenuItem(getString("Book_Collection_Create_Slideshow_Videos"));
						mPopupMenu.add(mniSlideshow);
						mniSlideshow.addActionListener(e -> launchSlideshowWizard());
					}
				}

				mPopupMenu.addSeparator();
				// Shown only for a single selection, because showSelectedBookOriginalSource reads
				// just the first selected book.
				if (books.size() == 1) {
					JMenuItem mniShowOriginalSource = new JMenuItem(getString("Book_Collection_Show_Original_Source"));
					mPopupMenu.add(mniShowOriginalSource);
					mniShowOriginalSource.addActionListener(e -> showSelectedBookOriginalSource());
				}
				mniUpdateFromSource = new JMenuItem(getString("Book_Collection_Update_From_Source"));
				mPopupMenu.add(mniUpdateFromSource);
				mniUpdateFromSource.addActionListener(e -> updateSelectedBookFilesFromSource());
			}
			
			// Name case changing is available even in wizard mode, but not for tabs.
			if (!isTabsTable()) {
				mPopupMenu.addSeparator();
				mniTitleCase = new JMenuItem(getString("Book_Collection_Change_Name_Mixed_Case"));
				mPopupMenu.add(mniTitleCase);
				mniTitleCase.addActionListener(e -> changeSelectedBookNamesToMixedCase());
			}

			if (!isNewAppWizard() && !isTabsTable()) {
				mniChangeBookGroup = new JMenuItem(getString("Book_Collection_Change_Book_Group"));
				mPopupMenu.add(mniChangeBookGroup);
				mniChangeBookGroup.addActionListener(e -> changeBookGroupOfSelectedBooks());
			}
		} else if (!isNewAppWizard()) {
			addPasteBookMenuItemToPopup();
		}
	}

	/**
	 * The platform menu-shortcut mask is Ctrl on Windows and Linux and Command on macOS, so C and
	 * V follow the platform's copy and paste keys.
	 */
	private static KeyStroke getMenuShortcut(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
	}

	/**
	 * Paste needs a copied book on the clipboard, a collection table outside the wizard, and
	 * non-null listener, library and collection.
	 */
	private boolean canPasteBooks() {
		return (!isNewAppWizard() && !isTabsTable())
				&&
				(BookClipboard.hasBook()
				&& mBookChangeCallback != null
				&& mLibrary != null
				&& mBookCollection != null);
	}

	private void addPasteBookMenuItemToPopup() {
		if (canPasteBooks()) {
			JMenuItem mniPasteBook = new JMenuItem(getString("Book_Collection_Paste_Book"));
			mniPasteBook.setAccelerator(getMenuShortcut(KeyEvent.VK_V));
			mPopupMenu.add(mniPasteBook);
			mniPasteBook.addActionListener(e -> mBookChangeCallback.onPasteBooks(mLibrary, mBookCollection));
		}
	}

	private boolean canAddBooksToContentsMenu() {
		return !isNewAppWizard() && !isTabsTable()
			&& mLibrary != null
			&& mBookCollection != null
			&& getCommonReaderObjectBuilder() != null;
	}

	/**
	 * Returns null when the settings builder is some other type. Callers check for this through
	 * canAddBooksToContentsMenu or their own null test.
	 */
	private CommonReaderObjectBuilder getCommonReaderObjectBuilder() {
		CommonReaderObjectBuilder builder = null;
		if (getSettings().getObjectBuilder() instanceof CommonReaderObjectBuilder) {
			builder = (CommonReaderObjectBuilder)getSettings().getObjectBuilder();
		}
		return builder;
	}

	/**
	 * Each map entry is a screen id and its display name. With two or more screens a submenu gets
	 * one item per screen. With zero or one screen a single item adds to the contents menu with a
	 * null screen id.
	 */
	private void addContentsMenuItemToPopup() {
		Map<String, String> screens = getCommonReaderObjectBuilder().getContentsMenuScreens(getLibrary());
		if (screens.size() > 1) {
			JMenu mniAddToContentsMenu = new JMenu(getString("Book_Collection_Add_To_Contents_Menu"));
			mPopupMenu.add(mniAddToContentsMenu);
			for (Map.Entry<String, String> screen : screens.entrySet()) {
				JMenuItem mniAddToScreen = new JMenuItem(StringUtils.format(getString("Book_Collection_Add_To_Contents_Menu_Screen"), screen.getValue()));
				mniAddToContentsMenu.add(mniAddToScreen);
				mniAddToScreen.addActionListener(e -> addToContentsMenu(screen.getKey()));
			}
		} else {
			JMenuItem mniAddToContentsMenu = new JMenuItem(getString("Book_Collection_Add_To_Contents_Menu"));
			mPopupMenu.add(mniAddToContentsMenu);
			mniAddToContentsMenu.addActionListener(e -> addToContentsMenu());
		}
	}

	private void addToContentsMenu() {
		addToContentsMenu(null);
	}

	/**
	 * The library is marked modified only when a builder exists and at least one book is selected.
	 */
	private void addToContentsMenu(String screenId) {
		Books books = getSelectedBooks();
		CommonReaderObjectBuilder builder = getCommonReaderObjectBuilder();
		if (builder != null && !books.isEmpty()) {
			for (Book book : books) {
				builder.addToContentsMenu(getLibrary(), mBookCollection, book, screenId);
			}
			getLibrary().setModified();
		}
	}

	/**
	 * The library is marked modified only when the dialog reports success.
	 */
	private void changeImageForSelectedBooks() {
		Books selectedBooks = getSelectedBooks();
		AudioBooksImageDialog dlg = new AudioBooksImageDialog(getRootWindow(), getLibrary(), getSettings(), selectedBooks);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			getLibrary().setModified();
		}
	}

	/**
	 * Only the first selected row is passed to the wizard, even if several rows are selected.
	 */
	private void launchAeneasSyncWizard() {
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			Book book = mBooksInTable.get(row);
			mBookChangeCallback.onLaunchSyncAudioWizard(mLibrary, mBookCollection, book);
		}
	}

	/**
	 * Creates the fine-tuning files without showing the dialog: it marks the info as local and
	 * generates directly. The finally block restores the cursor even if generation throws.
	 */
	private void fineTuneTimings() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			try {
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);
				FineTuningDialog dlg = new FineTuningDialog(
						getRootWindow(), getSettings(), getLibrary(), mBookCollection,
						books, null);
				dlg.getFineTuningInfo().setLocal(true);
				dlg.createFineTuningFiles();
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Unlike fineTuneTimings, this shows the dialog so the user can manage the files.
	 */
	private void fineTuneTimingsFileManager() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			FineTuningDialog dlg = new FineTuningDialog(
					getRootWindow(), getSettings(), getLibrary(), mBookCollection,
					books, null);
			dlg.setVisible(true);
		}
	}

	private void launchSlideshowWizard() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			SlideshowDialog dlg = new SlideshowDialog(getRootWindow(), getSettings(), getLibrary(), mBookCollection, books);
			dlg.setVisible(true);
		}
	}

	/**
	 * Converts each selected name to mixed case and reports each one to the listener. It then
	 * marks the library modified and rebuilds the table. The library is marked modified even when
	 * nothing is selected.
	 */
	private void changeSelectedBookNamesToMixedCase() {
		Books books = getSelectedBooks();
		for (Book book : books) {
			String name = StringUtils.toMixedCase(book.getName());
			book.setName(name);
			if (mBookChangeCallback != null) {
				mBookChangeCallback.onBookNameEdited(book);
			}
		}
		mLibrary.setModified(true);
		updateTable();
	}

	/**
	 * The dialog starts with the first selected book's group. On success every selected book gets
	 * the chosen group. updateTable builds a new model, which drops the selection, so selectBooks
	 * restores it afterwards.
	 */
	private void changeBookGroupOfSelectedBooks() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			Book firstBook = books.get(0);
			String defaultGroup = (firstBook != null ? firstBook.getGroup() : "");
			BookGroupDialog dlg = new BookGroupDialog(getRootWindow(), getLibrary(), getSettings(), defaultGroup);
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				String bookGroup = dlg.getSelectedBookGroup();
				for (Book book : books) {
					book.setGroup(bookGroup);
				}
				getLibrary().updateBookGroupTranslationMappings();
				getLibrary().setModified(true);
				updateTable();
				selectBooks(books);
			}
		}
	}

	/**
	 * Walks the visible books with a counter that matches the model row index, adding each
	 * matching row to the selection. Matching uses List.contains, so it depends on Book equality.
	 */
	private void selectBooks(List<Book> books) {
		int row = 0;
		for (Book book : mBooksInTable) {
			if (books.contains(book)) {
				mTable.getSelectionModel().addSelectionInterval(row, row);
			}
			row++;
		}
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	/**
	 * Shows the first selected book's source path and its modification time. A time of zero or
	 * less is shown as not found.
	 */
	private void showSelectedBookOriginalSource() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			Book book = books.get(0);
			String source = book.getSourcePath();
			long sourceModified = FileUtils.getFileLastModified(source);
			String lastModifiedStr;
			if (sourceModified > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				lastModifiedStr = sdf.format(sourceModified);
			} else {
				lastModifiedStr = "(" + getString("Not_Found") + ")";
			}
			String msg = source + "\n" + getString("Last_Modified") + ": " + lastModifiedStr;
			String title = getString("Book_Collection_Original_Source");
			JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Each book's update appends the changed files to updatedFiles. The table is rebuilt only if
	 * some file changed, but the result message is shown in every case, including an empty list.
	 */
	private void updateSelectedBookFilesFromSource() {
		List<String> updatedFiles = new ArrayList<>();
		BookManager bkMgr = new BookManager(getLibrary(), getSettings());
		Books books = getSelectedBooks();
		for (Book book : books) {
			bkMgr.updateBookFromSource(mBookCollection, book, updatedFiles);
		}
		if (!updatedFiles.isEmpty()) {
			updateTable();
		}
		bkMgr.showUpdatedBookFilesMessage(this, updatedFiles);
	}

	private boolean isNewAppWizard() {
		return mIsNewAppWizard;
	}

	public void setIsNewAppWizard(boolean value) {
		mIsNewAppWizard = value;
	}

	public void setSimpleView(boolean simpleView) {
		mSimpleView = simpleView;
	}

	/**
	 * Tab mode is defined only by whether setBookTabs has been given a non-null value.
	 */
	private boolean isTabsTable() {
		return mBookTabs != null;
	}

	public void setBookTabs(BookTabs bookTabs) {
		mBookTabs = bookTabs;
	}

	private void viewBook(Book book) {
		if (mBookChangeCallback != null) {
			mBookChangeCallback.onBookSelected(book);
		}
	}

	/**
	 * Runs in a fixed order: choose the name font, assign column indexes, build the headers,
	 * replace the model, set widths and renderers, then fill the rows. It needs mBookCollection to
	 * be non-null even in tab mode.
	 */
	public void updateTable() {
		if (mBookCollection != null) {
			// Check if we need to set a font to display any book names.
			boolean canDisplayBookNames = !mRtl;
			// Keeps the table font if it can show every book name. Otherwise it asks for a custom
			// font based on the first book's name and keeps it only if that font can show every
			// name. If neither works, or mRtl is set, the name column is dropped and mFont keeps
			// its previous value.
			if (canDisplayBookNames && mBookCollection.hasBooks()) {
				canDisplayBookNames = BookManager.canDisplayBookNamesWithFont(mBookCollection, mTable.getFont());
				// Otherwise check if a custom font can display them.
				if (canDisplayBookNames) {
					mFont = mTable.getFont();
				} else {
					String bookName = mBookCollection.getBooks().get(0).getName();
					Font customFont = getFontFileManager().getCustomFontForText(bookName, mTable.getFont().getSize());
					if (customFont != null) {
						canDisplayBookNames = BookManager.canDisplayBookNamesWithFont(mBookCollection, customFont);
						if (canDisplayBookNames) {
							mFont = customFont;
						}
					}
				}
			}

			// Determine the number of columns needed
			int columnCount = 0;
			// In tab mode, outside the wizard, the columns are: icon 0, type 1, filename 2,
			// last-modified 3. For a collection in the wizard they are: id 0, name 1, filename 2.
			if (isTabsTable()) {
				mTabImageColIndex = columnCount;
				columnCount++;
			} else {
				mTabImageColIndex = -1;
			}
			if (!isTabsTable()) {
				mBookIdColIndex = columnCount;
				columnCount++;
			} else {
				mBookIdColIndex = -1;
			}
			if (canDisplayBookNames && !isTabsTable()) {
				mBookNameColIndex = columnCount;
				columnCount++;
			} else {
				mBookNameColIndex = -1;
			}
			boolean hasGroup = false;
			// A group column is added only in SAB, outside the wizard, for a collection with at
			// least one book that has a group.
			if (!isNewAppWizard() && getSettings().isSab() && !isTabsTable()) {
				for (Book book : getBooks()) {
					if (book.hasGroup()) {
						hasGroup = true;
					}
				}
			}
			if (hasGroup) {
				mBookGroupColIndex = columnCount;
				columnCount++;
			} else {
				mBookGroupColIndex = -1;
			}
			if (isTabsTable()) {
				mTabTypeColIndex = columnCount;
				columnCount++;
			} else {
				mTabTypeColIndex = -1;
			}
			// The filename column is present in every mode, which is why its width is set below
			// without an index check.
			mFilenameColIndex = columnCount;
			columnCount++;
			if (!isNewAppWizard()) {
				mLastModifiedColIndex = columnCount;
				columnCount++;
			} else {
				mLastModifiedColIndex = -1;
			}

			// Create the column header labels
			String[] columnNames = new String[columnCount];
			if (mBookIdColIndex >= 0) {
				columnNames[mBookIdColIndex] = getString("Book_Id");
			}
			if (mTabImageColIndex >= 0) {
				columnNames[mTabImageColIndex] = getString("Icon");
			}
			if (mBookNameColIndex >= 0) {
				columnNames[mBookNameColIndex] = getString("Name");
			}
			if (mBookGroupColIndex >= 0) {
				columnNames[mBookGroupColIndex] = getString("Group");
			}
			if (mTabTypeColIndex >= 0) {
				columnNames[mTabTypeColIndex] = getString("Type");
			}
			if (mFilenameColIndex >= 0) {
				columnNames[mFilenameColIndex] = getString("Filename");
			}
			if (mLastModifiedColIndex >= 0) {
				columnNames[mLastModifiedColIndex] = getString("Last_Modified");
			}

			// Create the table model and set correct column attributes
			ReorderableTableModel model = new ReorderableTableModel(columnNames, 0);
			mTable.setModel(model);
			if (mBookIdColIndex >= 0) {
				// The id and icon columns are fixed at 40 dialog units by giving them equal
				// minimum and maximum widths.
				mTable.getColumnModel().getColumn(mBookIdColIndex).setMinWidth(dialogUnitXToPixels(BOOK_ID_COLUMN_WIDTH_DLU));
				mTable.getColumnModel().getColumn(mBookIdColIndex).setMaxWidth(dialogUnitXToPixels(BOOK_ID_COLUMN_WIDTH_DLU));
			}
			if (mTabImageColIndex >= 0) {
				mTable.getColumnModel().getColumn(mTabImageColIndex).setMinWidth(dialogUnitXToPixels(BOOK_ID_COLUMN_WIDTH_DLU));
				mTable.getColumnModel().getColumn(mTabImageColIndex).setMaxWidth(dialogUnitXToPixels(BOOK_ID_COLUMN_WIDTH_DLU));
				mTable.getColumnModel().getColumn(mTabImageColIndex).setCellRenderer(new TabImageCellRenderer());
			}

			// Change Filename column width for New App Wizard.
			int colWidth = (isNewAppWizard() ? 200 : 100);
			mTable.getColumnModel().getColumn(mFilenameColIndex).setPreferredWidth(dialogUnitXToPixels(colWidth));
			if (mBookNameColIndex >= 0) {
				// Change Name column width for New App Wizard.
				colWidth = (isNewAppWizard() ? 60 : 100);
				mTable.getColumnModel().getColumn(mBookNameColIndex).setPreferredWidth(dialogUnitXToPixels(colWidth));
				mTable.getColumnModel().getColumn(mBookNameColIndex).setCellRenderer(new BookNameCellRenderer());
			}
			if (mFilenameColIndex >= 0) {
				mTable.getColumnModel().getColumn(mFilenameColIndex).setCellRenderer(new TextTableCellRenderer());
			}
			if (mLastModifiedColIndex >= 0) {
				mTable.getColumnModel().getColumn(mLastModifiedColIndex).setPreferredWidth(dialogUnitXToPixels(100));
			}
			// Tab rows are made 30 dialog units tall to fit the icons, which TabImageCellRenderer
			// scales to the row height.
			if (isTabsTable()) {
				final int ROW_HEIGHT_DLU = 30;
				mTable.setRowHeight(dialogUnitYToPixels(ROW_HEIGHT_DLU));
			}
			updateTableRows(columnNames, model);
		}
	}

	/**
	 * Clears the rows and rebuilds mBooksInTable before adding one row per visible book, so row i
	 * always matches mBooksInTable.get(i). Row heights are recalculated after filling.
	 */
	private void updateTableRows(String[] columnNames, ReorderableTableModel model) {
		// Add all the rows of data
		model.setNumRows(0);
		updateBooksInTable();
		for (Book book : mBooksInTable) {
			Object[] columns = new Object[columnNames.length];
			if (mBookIdColIndex >= 0) {
				columns[mBookIdColIndex] = book.getBookId();
			}
			if (mTabImageColIndex >= 0) {
				// The icon cell holds the largest image of the book's tab type, or null when the
				// type id is unknown.
				TabType tabType = getLibrary().getConfig().getTabTypes().getFromId(book.getTabTypeId());
				Image image = (tabType != null ? tabType.getImages().getLargestImage() : null);
				columns[mTabImageColIndex] = image;
			}
			if (mBookNameColIndex >= 0) {
				columns[mBookNameColIndex] = book.getName();
			}
			if (mBookGroupColIndex >= 0) {
				columns[mBookGroupColIndex] = book.getGroup();
			}
			if (mTabTypeColIndex >= 0) {
				TabType tabType = getLibrary().getConfig().getTabTypes().getFromId(book.getTabTypeId());
				columns[mTabTypeColIndex] = (tabType != null ? tabType.getName().getFirstText() : "Unknown");
			}
			if (mFilenameColIndex >= 0) {
				columns[mFilenameColIndex] = getBookFilenameToDisplay(book);
			}
			if (mLastModifiedColIndex >= 0) {
				// Audio-only books show a not-applicable label. Other books show their file's
				// modification time from the library data folder, or a not-found text when the
				// time is zero or less.
				if (!book.isAudioOnly()) {
					String bookFilename = CommonReaderFileManager.getFullBookFilename(mBookCollection, book, mLibrary.getDataDir());
					long lastModified = FileUtils.getFileLastModified(bookFilename);
					if (lastModified > 0) {
						SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
						columns[mLastModifiedColIndex] = sdf.format(lastModified);
					} else {
						columns[mLastModifiedColIndex] = "(not found)";
					}
				} else {
					columns[mLastModifiedColIndex] = getString("Not_Applicable_Short");
				}
			}
			model.addRow(columns);
		}
		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * With no hide list every book is shown. Otherwise books found by contains in mBooksToHide are
	 * skipped.
	 */
	private void updateBooksInTable() {
		mBooksInTable.clear();
		for (Book book : getBooks()) {
			if (mBooksToHide == null || !mBooksToHide.contains(book)) {
				mBooksInTable.add(book);
			}
		}
	}

	/**
	 * The filename value that will be displayed for the given book in the books
	 * table. For bloom books created from .bloomd or .bloompub files, we show the
	 * source filename without its path. For other books with a file, the temp
	 * directory used to unzip files is removed from the filename. For audio-only
	 * books, we show a short audio-only label.
	 *
	 * @param book The book object.
	 * @return The filename to display.
	 */
	private String getBookFilenameToDisplay(Book book) {
		String filename = book.getFilename();
		if (book.isAudioOnly()) {
			filename = getString("Book_Type_Audio_Only_Short");
		} else if (book.isBloomBook()) {
			String source = book.getSourcePath();
			if ((source != null) && (source.toLowerCase().endsWith(".bloomd") || source.toLowerCase().endsWith(".bloompub"))) {
				filename = StringUtils.filenameWithoutPath(source);
			}
		} else {
			filename = filename.replace(BookManager.getTempUnzipDir(), "");
			if (filename.startsWith("\\")) {
				filename = filename.substring(1);
			}
		}
		return filename;
	}

	/**
	 * Opens a multi-select file chooser at the remembered "books" folder, falling back to an empty
	 * path if that folder no longer exists. It stores the folder the user approved in and passes
	 * every chosen file to addBooksToLibrary.
	 */
	public void addBooks() {
		String startDir = getSettings().getDefaultFolder("books");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getString("Book_Collection_Select_Books"));
		initFileTypeFilters(fileChooser);

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("books", fileChooser.getCurrentDirectory().getPath());
			File[] files = fileChooser.getSelectedFiles();
			addBooksToLibrary(Arrays.asList(files));
		}
	}
	
	/**
	 * The combined "Books" filter is selected first. The SAB list also offers USFM, USX and DBL
	 * bundle filters. The all-files filter stays available in both branches.
	 */
	private void initFileTypeFilters(JFileChooser fileChooser) {
		if (getSettings().isSab()) {
			FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Books") + " (*.sfm, *.usfm, *.usx, *.docx, *.html, *.chordpro, *.bloompub, *.zip)",
					"sfm", "sfc", "usfm", "ptx", "ptw", "usx", "txt", "docx", "html", "htm", "xhtml", "cho", "chordpro", "chopro", "crd", "pro", "zip", "epub", "bloomd", "bloompub");
			fileChooser.addChoosableFileFilter(filter);
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("USFM_Files") + " (*.sfm, *.usfm, *.ptx)",
					"sfm", "sfc", "usfm", "ptx", "ptw"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("USX_Files") + " (*.usx)",
					"usx"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("DBL Text Release Bundles (*.zip)",
					"zip"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("Word_Documents") + " (*.docx)",
					"docx"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("Bloom_Books") + " (*.bloompub)",
					"bloomd", "bloompub"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("HTML_Files") + " (*.html, *.htm, *.xhtml)",
					"html", "htm", "xhtml"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("ChordPro_Files") + " (*.cho, *.chordpro, *.chopro, *.crd, *.pro)",
					"cho", "chordpro", "chopro", "crd", "pro"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("EPUB_Documents") + " (*.epub)",
					"epub"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("Text_Files") + " (*.txt)",
					"txt"));
			fileChooser.setFileFilter(filter);

		} else {
			FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Books") + " (*.docx, *.html, *.sfm, *.chordpro, *.bloompub, *.zip)",
					"docx", "sfm", "usfm", "txt", "html", "htm", "xhtml", "cho", "chordpro", "chopro", "crd", "pro", "zip", "epub", "bloomd", "bloompub");
			fileChooser.addChoosableFileFilter(filter);
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("Word_Documents") + " (*.docx)",
					"docx"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("Bloom_Books") + " (*.bloompub)",
					"bloomd", "bloompub"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("SFM_Files") + " (*.sfm, *.usfm)",
					"sfm", "usfm"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("HTML_Files") + " (*.html, *.htm, *.xhtml)",
					"html", "htm", "xhtml"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("ChordPro_Files") + " (*.cho, *.chordpro, *.chopro, *.crd, *.pro)",
					"cho", "chordpro", "chopro", "crd", "pro"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("EPUB_Documents") + " (*.epub)",
					"epub"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(getString("Text_Files") + " (*.txt)",
					"txt"));
			fileChooser.setFileFilter(filter);
		}
		fileChooser.setAcceptAllFileFilterUsed(true);
	}

	/** mLibrary and mBookCollection must be initialized before calling this method. */
	private void addBooksToLibrary(List<File> files) {
		// The wait cursor is set on the glass pane as well, so it shows over the whole window.
		// This requires the top-level ancestor to be a RootPaneContainer. Both cursors are
		// restored in the finally block even if adding fails.
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		setCursor(waitCursor);
		Component glassPane = ((RootPaneContainer) getTopLevelAncestor()).getGlassPane();
		glassPane.setCursor(waitCursor);
		glassPane.setVisible(true);
		try {
			BookManager bookManager = new BookManager(
					mLibrary, mBookCollection, mBookChangeCallback, getSettings());
			bookManager.setImageManager(getImageManager());
			bookManager.addBooksToLibrary(files);
			mLibrary.setModified();
			updateTable();
			notifyBooksChanged();
		} finally {
			glassPane.setCursor(Cursor.getDefaultCursor());
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Removes each selected book from the tabs or the collection and notifies the listener. For a
	 * collection it also removes the contents items that link to the book. The selection then
	 * returns to the old first row, clamped to the last row. For example, deleting rows 3 and 4 of
	 * 5 selects row 2. Deleting every row leaves nothing selected.
	 */
	private void deleteSelectedBooks() {
		int firstSelectedRow = mTable.getSelectedRow();
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			for (Book book : books) {
				if (isTabsTable()) {
					mBookTabs.remove(book);
				} else {
					mBookCollection.removeBook(book);
				}
				if (mBookChangeCallback != null) {
					mBookChangeCallback.onBookDeleted(book);
				}
				if (!isTabsTable()) {
					getLibrary().removeContentsItemsWithLinkToBook(mBookCollection, book);
				}
			}
			updateTable();
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
			if (firstSelectedRow >= 0) {
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			}
			mLibrary.setModified();
			notifyBooksChanged();
		}
	}
	
	/**
	 * Copies the selection to the shared BookClipboard and confirms it to the user.
	 */
	private void copySelectedBooks() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			BookClipboard.copy(mLibrary, mBookCollection, books, getSettings());
			BookCopiedMessage.show(this);
		}
	}

	/**
	 * failIfHasEncryptedBooks is given the books first when any of them are encrypted. The export
	 * itself needs the settings to be CommonReaderSettings.
	 */
	private void exportSelectedBooksToHtml() {
		Books books = getSelectedBooks();
		if (books.hasEncryptedBooks()) {
			BookManager bkMgr = new BookManager(getLibrary(), getSettings());
			bkMgr.failIfHasEncryptedBooks(books, true);
		}
		if (!books.isEmpty()) {
			HtmlFileWriter htmlWriter = new HtmlFileWriter(mLibrary, (CommonReaderSettings)getSettings());
			htmlWriter.exportBooksToHtml(books);
		}
	}

	private void modifyExportToHtmlSettings() {
		ExportSettingsDialog dlg = new ExportSettingsDialog(getRootWindow(), mLibrary, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// No code here.
		}
	}

	/**
	 * Like the HTML export, this casts the settings to CommonReaderSettings.
	 */
	private void exportSelectedBooksToEpub() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			BookManager.exportBooksToEpub(mLibrary, books, (CommonReaderSettings)getSettings());
		}
	}

	/**
	 * The dialog gets a single book only when exactly one is selected; otherwise it gets null.
	 */
	private void createPhraseFiles() {
		Books books = getSelectedBooks();
		if (!books.isEmpty()) {
			Book book = (books.size() == 1 ? books.get(0) : null);
			PhraseListsDialog dlg = new PhraseListsDialog(
					getRootWindow(), (CommonReaderSettings)getSettings(), mLibrary, mBookCollection,
					book, null);
			dlg.setVisible(true);
		}
	}

	/**
	 * getSelectedRow is -1 when nothing is selected, giving an empty result. Row indexes are used
	 * directly as positions in mBooksInTable, in the ascending order JTable returns them.
	 */
	private Books getSelectedBooks() {
		Books books = new Books();
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0) {
			for (int row : mTable.getSelectedRows()) {
				books.add(mBooksInTable.get(row));
			}
		}
		return books;
	}

	/**
	 * Accepts any object and casts it. A non-listener raises a ClassCastException whose message
	 * names the object. A null value passes the cast and clears the listener.
	 */
	public void setBookChangeListener(Object obj) {
		try {
			mBookChangeCallback = (BookChangeListener) obj;
		} catch (ClassCastException e) {
			throw new ClassCastException(obj + " must implement BookChangeListener");
		}
	}

	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}

	public void setLibrary(AppLibrary library) {
		mLibrary = library;
	}

	private ImageManager getImageManager() {
		return mImageManager;
	}

	public void setImageManager(ImageManager imgManager) {
		mImageManager = imgManager;
	}

	public void setBooksToHide(Books books) {
		mBooksToHide = books;
	}

	public void setBooksChangedCallback(Runnable callback) {
		mBooksChangedCallback = callback;
	}

	private void notifyBooksChanged() {
		if (mBooksChangedCallback != null) {
			mBooksChangedCallback.run();
		}
	}

	/**
	 * Tab mode returns the BookTabs themselves, so reordering and deleting act on the tab list
	 * rather than on the collection.
	 */
	private Books getBooks() {
		return (isTabsTable() ? mBookTabs : mBookCollection.getBooks());
	}

	/**
	 * Renders book names in mFont, right-aligned and right-to-left when mRtl is set. Its colours
	 * follow the selection state.
	 */
	private class BookNameCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
				setBorder(null);
			} else {
				setForeground(table.getForeground());
				setBackground(TableUtils.getNonSelectedBackgroundColor(table, row));
				setBorder(null);
			}
			// TODO: Set border margin instead of top & bottom values.
			JLabel label = this;
			// Adds padding of 3, 4, 1 and 4 pixels (top, left, bottom, right) outside whatever
			// border the cell has at this point.
			label.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 4, 1, 4)), label.getBorder()));
			setFont(mFont);
			int align = (mRtl ? SwingConstants.RIGHT : SwingConstants.LEFT);
			setHorizontalAlignment(align);
			ComponentOrientation orientation = (mRtl ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT);
			setComponentOrientation(orientation);
			setText((String) value);
			return this;
		}
	}

	/**
	 * Loads the tab image from the library's tab image folder each time a cell is painted,
	 * centred, with a focus border when the cell has focus.
	 */
	private class TabImageCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			if (isSelected) {
				setBackground(table.getSelectionBackground());
			} else {
				setBackground(UIManager.getColor("Table.Background"));
			}
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(BorderFactory.createEmptyBorder(
					1, 1, 1, 1));
			}
			setHorizontalAlignment(SwingConstants.CENTER);
			Image image = (Image)value;
			try {
				String filename = getImageFilenameWithFullPath(image);
				if (FileUtils.fileExists(filename)) {
					BufferedImage pic = ImageIO.read(new File(filename));
					// Height is the row height less 6 dialog units, but never more than the
					// picture's own height, and the width keeps the aspect ratio. For example, a
					// 200 by 100 picture with 51 pixels available becomes 102 by 51.
					int height = Math.min(mTable.getRowHeight() - dialogUnitXToPixels(6), pic.getHeight());
					float scale = (float)height / pic.getHeight();
					int width = (int)(pic.getWidth() * scale);
					java.awt.Image scaledImage = pic.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
					ImageIcon icon = new ImageIcon(scaledImage);
					setIcon(icon);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Gives null for a null image, which is the case when the tab type was not found.
		 */
		private String getImageFilenameWithFullPath(Image image) {
			String result = null;
			if (image != null)
			{
				String dataDir = getLibrary().getDataDir();
				result = FileUtils.fileSep(FileManager.getTabImagesFolder(dataDir), image.getFilename());
			}
			return result;
		}
	}

	/**
	 * The model's rows are moved in step with the book lists, so that a drag updates both the
	 * display and the book order.
	 */
	private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}

		@Override
		public void reorder(int from, int to) {
			Book book = mBooksInTable.get(from);
			// The moved book is captured before any list changes, so the listener receives the
			// book that moved. Only with no hidden books is the underlying list reordered.
			if (mBooksToHide == null || mBooksToHide.isEmpty()) {
				getBooks().reorder(from, to);
				updateBooksInTable();
			} else {
				mBooksInTable.reorder(from, to);
			}
			Vector dataVector = this.getDataVector();
			Object o = dataVector.remove(from);
			if (from < to)
				to--;
			dataVector.add(to, o);
			fireTableDataChanged();
			if (mBookChangeCallback != null) {
				mBookChangeCallback.onBookReordered(book, mBookCollection);
			}
			mLibrary.setModified(true);
			notifyBooksChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false; // not editable
		}
	}

	/**
	 * Handles two kinds of drop: rows of this table, carried as a JVM-local Integer row index, and
	 * file lists from outside, which are added as books.
	 */
	@SuppressWarnings("serial")
	protected class BookTableRowTransferHandler extends TransferHandler {
		/**
		 * The JVM-local object reference type means the transferred value is an Integer row index
		 * that is only meaningful inside this running application.
		 */
		private final DataFlavor localObjectFlavor = new ActivationDataFlavor(
				Integer.class, "application/x-java-jvm-local-objectref", "Integer Row Index");
		private final JTable mTable;

		BookTableRowTransferHandler(JTable table) {
			mTable = table;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			assert (c == mTable);
			// Only the first selected row is carried. reorderRows reads the full selection from
			// the table itself.
			return new DataHandler(mTable.getSelectedRow(), localObjectFlavor.getMimeType());
		}

		protected DataFlavor getLocalObjectFlavor() {
			return localObjectFlavor;
		}

		@Override
		public boolean canImport(TransferSupport info) {
			// A drop is accepted either for this table's own row flavor or for any file list. The
			// cursor shows whether a drop is possible.
			boolean b = info.getComponent() == mTable && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
			Transferable transferable = info.getTransferable();
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			for (DataFlavor flavor: flavors) {
				if (flavor.isFlavorJavaFileListType()) {
					b = true;
				}
			}
			mTable.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
			return b;
		}

		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.COPY_OR_MOVE;
		}

		/**
		 * Each offered flavor is handled in turn, and the result of the last one handled is
		 * returned.
		 */
		@Override
		public boolean importData(TransferSupport info) {
			boolean result = false;
			Transferable transferable = info.getTransferable();
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			for (DataFlavor flavor: flavors) {
				if (flavor.isFlavorJavaFileListType()) {
					result = importFiles(transferable, flavor);
				} else {
					result = reorderRows(info);
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		private boolean importFiles(Transferable transferable, DataFlavor flavor) {
			boolean result = false;
			try {
				Object obj = transferable.getTransferData(flavor);
				// Non-list data becomes null before it is passed to addBooksToLibrary.
				List<File> files = (obj instanceof List<?>) ? (List<File>)obj : null;
				addBooksToLibrary(files);
				result = true;
			} catch (UnsupportedFlavorException | IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * An index outside 0 to the row count means dropping at the end. The selected rows move
		 * one at a time to the gap. Rows above the gap have already shifted up by the number moved
		 * (offset), and when moving up the gap itself moves down after each insert.
		 */
		private boolean reorderRows(TransferSupport info) {
			boolean result = false;
			JTable target = (JTable) info.getComponent();
			JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
			int index = dl.getRow();
			int max = mTable.getModel().getRowCount();
			if (index < 0 || index > max)
				index = max;
			target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			try {
				int rowFrom = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
				if (rowFrom != -1 && rowFrom != index) {
					int[] selectedRows = mTable.getSelectedRows();
					int dropTo = index;
					int offset = 0;
					// For 5 rows with rows 1 and 2 dragged to gap 4: the first move gives 0 2 3 1
					// 4 and offset 1. The second move uses from 1 and gives 0 3 1 2 4 with offset
					// 2. The selection then covers rows 2 to 3.
					for (int i = 0; i < selectedRows.length; i++) {
						int from = selectedRows[i] < index ? selectedRows[i] - offset : selectedRows[i];
						((Reorderable) mTable.getModel()).reorder(from, dropTo);
						if (dropTo > from) {
							offset++;
						} else {
							dropTo++;
						}
					}
					// In RAB, column 0 is refilled with 1-based row numbers after the move.
					if (getSettings().isRab()) {
						for (int row = 0; row < mTable.getModel().getRowCount(); row++) {
							mTable.setValueAt(Integer.toString(row + 1), row, 0);
						}
					}
					target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length - 1);
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void exportDone(JComponent c, Transferable t, int act) {
			TableUtils.updateRowHeights(mTable);
			mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	@Override
	public void addFinderItems(AppDefinition app, FinderItems components, String pageId, String tabTitle) {
		String m = getString("Context_Menu") + " | ";
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_View_Book"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Copy_Book"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Paste_Book"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Remove_Book"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Add_To_Contents_Menu"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Export_Html"));
		if (!isTabsTable()) {
			components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Export_Html_Settings"));
			components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Export_Epub"));
		}
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Timing_Phrase_Lists_Button"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Timing_Synchronize_Audio_And_Text"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Fine_Tune_Timings"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Fine_Tune_Timings_File_Manager"));
		if (!isTabsTable()) {
			components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Create_Slideshow_Videos"));
		}
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Show_Original_Source"));
		components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Update_From_Source"));
		if (!isTabsTable()) {
			components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Change_Name_Mixed_Case"));
			components.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Change_Book_Group"));
		}
	}
}
