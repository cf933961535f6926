/*
 * Lists the versification mappings of a book collection in a read-only two-column table, each row
 * pairing a from reference with a to reference. setBookCollection gathers the mappings of every
 * book that has versification data into one list. updateTable then shows that list, so it must be
 * called after the collection is set for the table to reflect it.
 */
package org.renvaren.app.builder.common.reader.table;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationBook;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationMapping;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationMappings;

public class VersificationMappingsTablePane extends BaseScrollPane {
	private final AppBuilderTable mTable;
	private MappingsTableModel mModel;
	private BookCollection mBookCollection;
	private VersificationMappings mMappings;
	//region Constructor(s)
	public VersificationMappingsTablePane(Settings settings) {
		super(settings);
		mModel = buildTableModel();

		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		initTable(mTable);
		
	}
	//endregion
	private void initTable(JTable table) {
		table.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
		table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(150));
	}
	
	private MappingsTableModel buildTableModel() {
		String[] columnNames = new String[] {
				getString("Book_Versification_Mapping_From"),
				getString("Book_Versification_Mapping_To")
		};
		
		mModel = new MappingsTableModel(columnNames, 0);
		
		return mModel;
	}

	public void updateTable() {
		// Clearing the rows first means each call rebuilds the table from the current mappings
		// instead of appending.
		mModel.setNumRows(0);
		if (mMappings != null) {
			for (VersificationMapping mapping : mMappings) {
				// Both references are shown as USFM reference strings.
				String ref1 = mapping.getReference1().getUsfmReferenceString();
				String ref2 = mapping.getReference2().getUsfmReferenceString();
				Object[] obj = new Object[] {
						ref1,
						ref2
				};
				mModel.addRow(obj);
			}
		}
		TableUtils.updateRowHeights(mTable);
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	/**
	 * A new mapping list is made on every call, so mappings from an earlier collection never carry
	 * over. A null collection yields an empty list and an empty table.
	 */
	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
		mMappings = new VersificationMappings();
		if (bc != null) {
			for (Book book : bc.getBooks()) {
				if (book.hasVersification()) {
					VersificationBook vb = book.getVersification();
					if (vb.hasMappings()) {
						// Books without versification data, or with versification but no mappings,
						// add nothing.
						mMappings.add(vb.getMappings());
					}
				}
			}
		}
	}

	private static class MappingsTableModel extends DefaultTableModel {
		MappingsTableModel(String[] columnNames, int rowCount) {
			super(columnNames, rowCount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}
}
