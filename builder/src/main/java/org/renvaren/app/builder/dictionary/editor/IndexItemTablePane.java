/*
 * Shows one index as a two-column Swing table: each item's name and the names of the entries it
 * links to. The table model holds a copy of the items, and the second column asks
 * IndexBrowseManager for entry names on each cell read. The row sorter is used only for filtering,
 * since every column is made unsortable, so view rows keep model order minus filtered rows. Fonts
 * come from WritingSystemFonts per language, both per cell in the renderers and when sizing rows.
 * Selection lookups convert view rows to model rows before reading items.
 */
package org.renvaren.app.builder.dictionary.editor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;

/**
 * Two-column, filterable table of index items (name + linked entry names),
 * with per-language fonts and right alignment for RTL columns.
 */
public class IndexItemTablePane extends BaseScrollPane
{

	private static final int COL_ITEM = 0;
	private static final int COL_ENTRIES = 1;

	private final IndexItemTableModel mModel = new IndexItemTableModel();
	/**
	 * View rows and model rows differ once a filter is applied, so every item lookup from a view
	 * row goes through convertRowIndexToModel.
	 */
	private final JTable mTable;
	private final TableRowSorter<IndexItemTableModel> mSorter;
	private final Index mIndex;
	private final IndexBrowseManager mManager;
	private final WritingSystemFonts mFonts;
	private final String mItemLang;
	private final String mEntriesLang;
	private final int mDefaultRowHeight;

	/** Items sampled when choosing the column fonts. */
	private static final int FONT_SAMPLE_ITEMS = 50;

	public IndexItemTablePane(Settings settings, Index index, IndexBrowseManager manager,
		WritingSystemFonts fonts, String entriesLang)
	{
		super(settings);
		mIndex = index;
		mManager = manager;
		mFonts = fonts;
		// The index must have a writing system; its code picks the font and direction of the item
		// column.
		mItemLang = index.getWritingSystem().getCode();
		mEntriesLang = entriesLang;

		mTable = new JTable(mModel);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.setFillsViewportHeight(true);
		mTable.setShowGrid(false);
		mSorter = new TableRowSorter<IndexItemTableModel>(mModel);
		mTable.setRowSorter(mSorter);
		// Every column is unsortable, so clicking a header never reorders rows and the sorter acts
		// only as a filter holder.
		for (int c = 0; c < mModel.getColumnCount(); c++)
			mSorter.setSortable(c, false);

		// Captured before the columns are configured, so it is the table's own height and the
		// lowest value updateRowHeight will allow.
		mDefaultRowHeight = mTable.getRowHeight();
		configureColumn(COL_ITEM, mItemLang);
		configureColumn(COL_ENTRIES, entriesLang);
		updateRowHeight();

		setViewportView(mTable);
	}

	public void setItems(List<IndexItem> items)
	{
		// Resolve a font per column from a sample of its text, then size the rows
		// to those fonts' metrics.
		StringBuilder itemText = new StringBuilder();
		StringBuilder entryText = new StringBuilder();
		// At most the first FONT_SAMPLE_ITEMS items are sampled; with 120 items only items 0 to 49
		// feed the two sample strings.
		for (int i = 0; i < Math.min(items.size(), FONT_SAMPLE_ITEMS); i++)
		{
			itemText.append(items.get(i).getName());
			entryText.append(mManager.getEntryNames(mIndex, items.get(i)));
		}
		// Both calls run before updateRowHeight and before the model is filled, so row height is
		// recomputed from these samples first.
		mFonts.getFont(mItemLang, itemText.toString());
		mFonts.getFont(mEntriesLang, entryText.toString());
		updateRowHeight();
		mModel.setItems(items);
	}

	/** Grow rows to fit the taller column font, never below the default. */
	private void updateRowHeight()
	{
		int fontHeight = Math.max(
			mTable.getFontMetrics(mFonts.getFont(mItemLang)).getHeight(),
			mTable.getFontMetrics(mFonts.getFont(mEntriesLang)).getHeight());
		// Four pixels are added to the taller font height; with a default of 16 and fonts of
		// height 18 and 22, rows become max(16, 26) = 26.
		mTable.setRowHeight(Math.max(mDefaultRowHeight, fontHeight + 4));
	}

	public void setFilter(final Predicate<IndexItem> filter)
	{
		if (filter == null)
			mSorter.setRowFilter(null);
		else
		{
			mSorter.setRowFilter(new RowFilter<IndexItemTableModel, Integer>()
			{
				@Override
				public boolean include(Entry<? extends IndexItemTableModel, ? extends Integer> entry)
				{
					// The entry identifier is the model row index, so the predicate sees the
					// underlying item whatever the view order.
					return filter.test(mModel.getItem(entry.getIdentifier()));
				}
			});
		}
	}

	public int getItemCount()
	{
		return mModel.getRowCount();
	}

	public int getVisibleCount()
	{
		return mTable.getRowCount();
	}

	public IndexItem getSelectedItem()
	{
		int viewRow = mTable.getSelectedRow();
		// A selected row index of -1 means no selection, and the upper bound check covers a
		// selection that is outside the rows now visible; both give null.
		boolean isShown = viewRow >= 0 && viewRow < mTable.getRowCount();
		return isShown ? mModel.getItem(mTable.convertRowIndexToModel(viewRow)) : null;
	}

	/** Select the visible row whose item name column matches; returns whether found. */
	public boolean selectItem(String name)
	{
		boolean result = false;
		// Only visible rows are searched, and the loop stops at the first name that matches
		// exactly.
		for (int viewRow = 0; viewRow < mTable.getRowCount() && !result; viewRow++)
		{
			IndexItem item = mModel.getItem(mTable.convertRowIndexToModel(viewRow));
			if (item.getName().equals(name))
			{
				mTable.setRowSelectionInterval(viewRow, viewRow);
				mTable.scrollRectToVisible(mTable.getCellRect(viewRow, 0, true));
				result = true;
			}
		}
		return result;
	}

	/** Select the visible row holding {@code item} (matched by identity); returns whether found. */
	public boolean selectItem(IndexItem item)
	{
		boolean result = false;
		for (int viewRow = 0; viewRow < mTable.getRowCount() && !result; viewRow++)
		{
			// Compared with == so only this exact object matches, not an equal item under another
			// reference.
			if (mModel.getItem(mTable.convertRowIndexToModel(viewRow)) == item)
			{
				mTable.setRowSelectionInterval(viewRow, viewRow);
				mTable.scrollRectToVisible(mTable.getCellRect(viewRow, 0, true));
				result = true;
			}
		}
		return result;
	}

	public void selectFirstItem()
	{
		if (mTable.getRowCount() > 0)
			mTable.setRowSelectionInterval(0, 0);
	}

	public void addSelectionListener(final Consumer<IndexItem> listener)
	{
		// Adjusting events are skipped, so the listener fires once per settled selection and may
		// receive null when nothing is selected.
		mTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				listener.accept(getSelectedItem());
		});
	}

	private void configureColumn(int index, final String lang)
	{
		TableColumn column = mTable.getColumnModel().getColumn(index);
		column.setPreferredWidth(150);
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
			{
				// Passing false for hasFocus means the focused-cell border is never drawn.
				Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				// The font is chosen per cell from the cell's own text, using an empty string for
				// a null value.
				c.setFont(mFonts.getFont(lang, value != null ? value.toString() : ""));
				return c;
			}
		};
		// Alignment is fixed when the column is configured, from whether the column's language is
		// right-to-left.
		if (mFonts.isRtl(lang))
			renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		column.setCellRenderer(renderer);
	}

	private class IndexItemTableModel extends AbstractTableModel
	{
		private final List<IndexItem> mItems = new ArrayList<IndexItem>();

		void setItems(List<IndexItem> items)
		{
			// The caller's list is copied, so later changes to it do not affect the table until
			// setItems is called again.
			mItems.clear();
			mItems.addAll(items);
			fireTableDataChanged();
		}

		IndexItem getItem(int row)
		{
			return mItems.get(row);
		}

		@Override
		public int getRowCount()
		{
			return mItems.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			String result;
			if (column == COL_ITEM)
				result = mFonts.getLanguageName(mItemLang);
			else
				result = getString("Node_Lexicon_Entries");
			return result;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			IndexItem item = mItems.get(row);
			// Entry names are built again on each cell read through getEntryNames, which also
			// parses the item's links.
			return column == COL_ITEM ? item.getName() : mManager.getEntryNames(mIndex, item);
		}
	}
}
