/*
 * Lists song items in a read-only two-column table of number and formatted title. setSongItems
 * stores the list, and updateTable clears the model and adds one row per item in list order. A
 * null list leaves the table empty.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class SongItemsTablePane extends BaseScrollPane {
	private final AppBuilderTable mTable;
	private SongItemsTableModel mModel;
	private SongItems mSongItems;
	//region Constants
	private static final int NUMBER_COLUMN_WIDTH_DLU = 40;
	//endregion
	//region Constructor(s)
	public SongItemsTablePane(Settings settings) {
		super(settings);
		mModel = buildTableModel();
		
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));
		
		initTable(mTable);
		
	}
	//endregion
	private void initTable(JTable table) {
		// Minimum and maximum are equal, so the number column stays at a fixed 40 DLU while the
		// title column takes the remaining width.
		table.getColumnModel().getColumn(0).setMinWidth(dialogUnitXToPixels(NUMBER_COLUMN_WIDTH_DLU));
		table.getColumnModel().getColumn(0).setMaxWidth(dialogUnitXToPixels(NUMBER_COLUMN_WIDTH_DLU));
		table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(150));
	}
	
	private SongItemsTableModel buildTableModel() {
		String[] columnNames = new String[] {
				getString("Book_Songs_Column_Number"),
				getString("Book_Songs_Column_Title")
		};
		
		mModel = new SongItemsTableModel(columnNames, 0);
		
		return mModel;
	}
	
	public void updateTable() {
		mModel.setNumRows(0);
		if (mSongItems != null) {
			for (SongItem item : mSongItems) {
				// Uses the item's number or, if it has one, its published character, as the value
				// shown in the first column.
				String number = item.getNumberOrPublishedCharacter();
				String title = DisplayWriter.formatSongTitle(item.getTitle());
				Object[] obj = new Object[] {
						number,
						title
				};
				mModel.addRow(obj);
			}
		}
		// Row heights are recalculated after the rows change, presumably so that wrapped or taller
		// titles fit.
		TableUtils.updateRowHeights(mTable);
	}
	
	public void setSongItems(SongItems songItems) {
		this.mSongItems = songItems;
	}

	private static class SongItemsTableModel extends DefaultTableModel {
		SongItemsTableModel(String[] columnNames, int rowCount) {
			super(columnNames, rowCount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Every cell returns false, so users cannot edit the song list in the table.
			return false;
		}
	}

}
