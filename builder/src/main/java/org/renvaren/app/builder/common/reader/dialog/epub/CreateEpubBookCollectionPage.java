package org.renvaren.app.builder.common.reader.dialog.epub;

import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Wizard page for selecting the book collection that is to be exported to an eBook.
 */
class CreateEpubBookCollectionPage extends BaseWizardPage {
	/**
	 * Index of the ID column in both the model and the column model; configureTableColumns assumes
	 * the view order has not been changed yet.
	 */
	private static final int COLUMN_ID = 0;

	private final CreateEpubInfo mInfo;
	private final JTable mTable;
	private final DefaultTableModel mModel;
	/**
	 * Parallel to the table rows: row N of the model holds the collection at index N, so the list
	 * and the model must always be filled and cleared together.
	 */
	private final List<BookCollection> mBookCollections = new ArrayList<>();

	/**
	 * Creates the page.
	 * @param settings The settings
	 * @param info Information being obtained
	 */
	CreateEpubBookCollectionPage(Settings settings, CreateEpubInfo info) {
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

		add(buildMultiLineLabel(getString("Epub_Wizard_Book_Collection_Info")), "2, 2, 1, 1");

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.getSelectionModel().addListSelectionListener(this::onSelectionChanged);
		configureTableColumns();

		JScrollPane scrollPane = new JScrollPane(mTable);
		add(scrollPane, "2, 4, 1, 1");
	}

	/**
	 * Builds the table model.
	 */
	private DefaultTableModel buildTableModel() {
		String[] columnNames = new String[] {
			getString("ID"),
			getString("Book_Collection_Name")
		};

		return new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	/**
	 * Configures the table columns.
	 */
	private void configureTableColumns() {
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
		updateTable();
		selectCurrentBookCollection();

		// Enables Back and Next buttons based on current settings
		notifyPageContentsChanged();
	}

	/**
	 * Updates the table with the current data.
	 */
	private void updateTable() {
		// Both the list and the model are emptied first so that re-entering the page never leaves
		// stale rows or a row count that differs from the list.
		mBookCollections.clear();
		mModel.setNumRows(0);

		// With no library the table stays empty, no row is selected and canNext returns false.
		if (mInfo.getLibrary() != null) {
			for (BookCollection bc : mInfo.getLibrary().getBookCollections()) {
				mBookCollections.add(bc);
				mModel.addRow(new Object[] { bc.getId(), bc.getName().getFirstText() });
			}
		}

		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Selects the current book collection in the table.
	 */
	private void selectCurrentBookCollection() {
		// Falls back to the first row when nothing was chosen before or the earlier choice is no
		// longer in the list.
		int rowToSelect = 0;
		if (mInfo.getBookCollection() != null) {
			int index = mBookCollections.indexOf(mInfo.getBookCollection());
			if (index >= 0) {
				rowToSelect = index;
			}
		}

		// Selecting row 0 in an empty table would be invalid, so selection is skipped and Next
		// stays disabled.
		if (!mBookCollections.isEmpty()) {
			mTable.getSelectionModel().setSelectionInterval(rowToSelect, rowToSelect);
		}
	}

	/**
	 * Changes the contents of the page when the selected item changes.
	 * @param event The selection event
	 */
	private void onSelectionChanged(ListSelectionEvent event) {
		// Ignores intermediate events while the user drags the selection, so button state is
		// refreshed once per final change.
		if (!event.getValueIsAdjusting()) {
			// Enables Back and Next buttons based on current settings
			notifyPageContentsChanged();
		}
	}

	/**
	 * Gets the selected book collection.
	 * @return The book collection or <c>null</c> if no book collection is currently selected
	 */
	private BookCollection getSelectedBookCollection() {
		BookCollection result = null;

		int row = mTable.getSelectedRow();
		// Converts the view row to the model row so sorting the table still maps to the right
		// entry in mBookCollections; -1 stays -1 for no selection.
		int modeRow = (row >= 0 ? mTable.convertRowIndexToModel(row) : row);
		if (modeRow >= 0 && modeRow < mBookCollections.size()) {
			result = mBookCollections.get(modeRow);
		}

		return result;
	}

	@Override
	public String getPageTitle() {
		return getString("Epub_Wizard_Book_Collection_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Epub_Wizard_Book_Collection_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// The page is skipped when the library has exactly one collection, because
		// CreateEpubInfo.setLibrary has already chosen it.
		return !mInfo.hasOneBookCollection();
	}

	@Override
	public boolean canNext() {
		return (getSelectedBookCollection() != null);
	}

	/**
	 * Records the configuration selections when the Next button is clicked.
	 * @return <code>true</code> if navigation should continue to the next page;
	 * <code>false</code> if the page should remain displayed
	 */
	@Override
	protected boolean onNextButtonClick() {
		mInfo.setBookCollection(getSelectedBookCollection());

		return true;
	}
}
