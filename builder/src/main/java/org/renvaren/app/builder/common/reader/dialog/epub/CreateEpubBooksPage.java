package org.renvaren.app.builder.common.reader.dialog.epub;

import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Wizard page for selecting the books that are to be exported to an eBook.
 */
class CreateEpubBooksPage extends BaseWizardPage {
	/**
	 * Column 0 holds the check box; buildTableModel's isCellEditable hard-codes 0, so both must
	 * change together.
	 */
	private static final int COLUMN_SELECTED = 0;
	private static final int COLUMN_ID = 1;

	private final CreateEpubInfo mInfo;
	private final JTable mTable;
	private final DefaultTableModel mModel;
	/**
	 * Holds only exportable books, in row order, so row N of the model matches mBooks.get(N).
	 */
	private final List<Book> mBooks = new ArrayList<>();
	private BookCollection mBookCollection;

	/**
	 * Creates the page.
	 * @param settings The settings
	 * @param info Information being obtained
	 */
	CreateEpubBooksPage(Settings settings, CreateEpubInfo info) {
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
				"12dlu, " +
				"10dlu:grow, " +
				"12dlu",
				"12dlu, " +
				"pref, " +
				"6dlu, " +
				"150dlu:grow, " +
				"12dlu");
		setLayout(layout);

		add(buildMultiLineLabel(getString("Epub_Wizard_Books_Info")), "2, 2, 1, 1");

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		mTable.setRowSelectionAllowed(false);
		mModel.addTableModelListener(this::onTableChanged);
		configureTableColumns();

		JScrollPane scrollPane = new JScrollPane(mTable);
		add(scrollPane, "2, 4, 1, 1");
	}

	/**
	 * Builds the table model.
	 */
	private DefaultTableModel buildTableModel() {
		String[] columnNames = new String[] {
			"",
			getString("ID"),
			getString("Book_Name")
		};

		return new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return (columnIndex == COLUMN_SELECTED ? Boolean.class : String.class);
			}
		};
	}

	/**
	 * Configures the table columns.
	 */
	private void configureTableColumns() {
		TableColumn checkColumn = mTable.getColumnModel().getColumn(COLUMN_SELECTED);
		checkColumn.setMinWidth(28);
		checkColumn.setMaxWidth(36);
		checkColumn.setPreferredWidth(32);

		TableColumn idColumn = mTable.getColumnModel().getColumn(COLUMN_ID);
		idColumn.setMinWidth(45);
		idColumn.setMaxWidth(80);
		idColumn.setPreferredWidth(55);
	}

	/**
	 * Initialises the page before it is displayed.
	 */
	@Override
	public void initialise() {
		// Compared by reference: a different collection, including the first visit when
		// mBookCollection is null, discards any earlier book choice.
		boolean collectionChanged = (mBookCollection != mInfo.getBookCollection());

		mBookCollection = mInfo.getBookCollection();

		updateTable();

		// A new collection or no stored choice starts with every book ticked; otherwise the
		// previous ticks are restored after coming back.
		if (collectionChanged || mInfo.getBooks().isEmpty()) {
			selectAllBooks();
		} else {
			selectCurrentBooks();
		}

		// Enables Back and Next buttons based on current settings
		notifyPageContentsChanged();
	}

	/**
	 * Updates the table with the current data.
	 */
	private void updateTable() {
		mBooks.clear();
		mModel.setNumRows(0);

		if (mBookCollection != null) {
			for (Book book : mBookCollection.getBooks()) {
				// Quiz, audio-only and Bloom books get no row, so they can never be selected or
				// passed to the writer.
				if (canExportToEpub(book)) {
					mBooks.add(book);
					// Rows start unticked; the selection is applied afterwards by selectAllBooks
					// or selectCurrentBooks.
					mModel.addRow(new Object[] { false, book.getBookId(), book.getName() });
				}
			}
		}

		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Determines if a book can be exported to EPUB.
	 * @param book The book
	 * @return <code>true</code> if the book can be exported; otherwise <code>false</code>
	 */
	private boolean canExportToEpub(Book book) {
		return (!book.isQuizBook() && !book.isAudioOnly() && !book.isBloomBook());
	}

	/**
	 * Selects all books in the list.
	 */
	private void selectAllBooks() {
		for (int row = 0; row < mModel.getRowCount(); row++) {
			mModel.setValueAt(true, row, COLUMN_SELECTED);
		}
	}

	/**
	 * Selects the current books in the list.
	 */
	private void selectCurrentBooks() {
		// Clears every tick first so books dropped from the stored list do not stay ticked.
		for (int row = 0; row < mModel.getRowCount(); row++) {
			mModel.setValueAt(false, row, COLUMN_SELECTED);
		}

		for (Book book : mInfo.getBooks()) {
			// Books no longer in the exportable list give -1 and are ignored.
			int index = mBooks.indexOf(book);
			if (index >= 0) {
				mModel.setValueAt(true, index, COLUMN_SELECTED);
			}
		}
	}

	/**
	 * Changes the contents of the page when a book's check box changes.
	 * @param event The table model event
	 */
	private void onTableChanged(TableModelEvent event) {
		// Only tick changes count; inserts and deletes from updateTable are handled by the call in
		// initialise.
		if (event.getType() == TableModelEvent.UPDATE && event.getColumn() == COLUMN_SELECTED) {
			// Enables Back and Next buttons based on current settings
			notifyPageContentsChanged();
		}
	}

	/**
	 * Gets the selected books.
	 * @return The selected books; empty if no book is currently selected
	 */
	private List<Book> getSelectedBooks() {
		List<Book> books = new ArrayList<>();

		for (int row = 0; row < mModel.getRowCount(); row++) {
			if (Boolean.TRUE.equals(mModel.getValueAt(row, COLUMN_SELECTED))) {
				// Guards against a model row without a matching entry in mBooks.
				if (row < mBooks.size()) {
					books.add(mBooks.get(row));
				}
			}
		}

		return books;
	}

	@Override
	public String getPageTitle() {
		return getString("Epub_Wizard_Books_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Epub_Wizard_Books_Page_Subtitle");
	}

	@Override
	public boolean canNext() {
		return !getSelectedBooks().isEmpty();
	}

	@Override
	public String getNextCaption() {
		// With one book the type page is skipped, so this button starts the export directly.
		return (getSelectedBooks().size() == 1 ? getString("Epub_Wizard_Create_Button") :
				super.getNextCaption());
	}

	@Override
	public boolean isNextButtonDefault() {
		return (getSelectedBooks().size() == 1);
	}

	/**
	 * Records the configuration selections when the Next button is clicked.
	 * @return <code>true</code> if navigation should continue to the next page;
	 * <code>false</code> if the page should remain displayed
	 */
	@Override
	protected boolean onNextButtonClick() {
		List<Book> selectedBooks = getSelectedBooks();
		mInfo.setBooks(selectedBooks);

		if (selectedBooks.size() == 1) {
			// A single book is always written as a separate document, since CreateEpubTypePage is
			// not shown to choose otherwise.
			mInfo.setSeparateBooks(true);
		}

		return true;
	}
}
