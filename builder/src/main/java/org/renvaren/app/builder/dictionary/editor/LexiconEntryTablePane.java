package org.renvaren.app.builder.dictionary.editor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;

/**
 * The entry list of the Lexicon Editor: a scrolling table with a status
 * marker column, a headword column and a gloss column, each in its own
 * writing system font. Sorting is disabled, so the rows are always shown
 * in the order the entries arrive; only filtering is applied.
 */
public class LexiconEntryTablePane extends BaseScrollPane
{
    private static final int COL_MARKER = 0;
    private static final int COL_HEADWORD = 1;
    private static final int COL_GLOSS = 2;
    /** Maximum number of entries sampled for the pre-render font check. */
    private static final int FONT_SAMPLE_ENTRIES = 50;
    /** Marker shown in the first column of an entry whose changes were not saved yet. */
    private static final String MARKER_EDITED = "\u25CF";

    /**
     * Rows are indexed by model position; view rows must always be converted through the sorter
     * before use, because the filter hides rows.
     */
    private final EntryTableModel mModel = new EntryTableModel();
    private final JTable mTable;
    private final TableRowSorter<EntryTableModel> mSorter;
    /**
     * Starts empty rather than null so getValueAt can call contains before any ids are set.
     */
    private Set<String> mModifiedIds = Collections.<String>emptySet();
    private final WritingSystemFonts mFonts;
    private final String mHeadwordLang;
    private final String mGlossLang;
    /**
     * Row height is never set below the look and feel default captured here, even for small fonts.
     */
    private final int mDefaultRowHeight;

    public LexiconEntryTablePane(Settings settings, WritingSystemFonts fonts,
        String headwordWs, String glossWs)
    {
        super(settings);
        mTable = new JTable(mModel)
        {
            @Override
            public String getToolTipText(MouseEvent evt)
            {
                int row = rowAtPoint(evt.getPoint());
                int col = columnAtPoint(evt.getPoint());
                // Converts to the model index so the marker check still works if columns are
                // hidden or moved.
                if (row >= 0 && col >= 0 &&
                    convertColumnIndexToModel(col) == COL_MARKER &&
                    MARKER_EDITED.equals(getValueAt(row, col)))
                {
                    // the status column: "Unsaved changes" tooltip.
                    return getString("Lexicon_Editor_Unsaved_Changes");
                }
                return super.getToolTipText(evt);
            }

            @Override
            protected JTableHeader createDefaultTableHeader()
            {
                // The header tooltip is shown only over the marker column, whose title is the
                // marker symbol itself.
                return new JTableHeader(columnModel)
                {
                    @Override
                    public String getToolTipText(MouseEvent evt)
                    {
                        int col = columnAtPoint(evt.getPoint());
                        if (col < 0 || convertColumnIndexToModel(col) != COL_MARKER)
                        {
                            return null;
                        }
                        return getString("Lexicon_Editor_Unsaved_Changes");
                    }
                };
            }
        };
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mTable.setFillsViewportHeight(true);
        mTable.setShowGrid(false);
        mSorter = new TableRowSorter<EntryTableModel>(mModel);
        // The sorter is installed only to apply the row filter; every column is made unsortable
        // below.
        mTable.setRowSorter(mSorter);
        // never sort - display order is always the input order.
        for (int col = 0; col < mModel.getColumnCount(); col++)
        {
            mSorter.setSortable(col, false);
        }
        mFonts = fonts;
        mHeadwordLang = headwordWs;
        mGlossLang = glossWs;
        // Must be read before updateRowHeight changes the row height, or the default would be
        // lost.
        mDefaultRowHeight = mTable.getRowHeight();
        // Columns are configured by view index, so this must run before hideMarkerColumn removes a
        // column.
        configureColumn(COL_MARKER, null, false, 24, 24);
        configureColumn(COL_HEADWORD, headwordWs, fonts.isRtl(headwordWs), 150, 0);
        configureColumn(COL_GLOSS, glossWs, fonts.isRtl(glossWs), 150, 0);
        updateRowHeight();
        setViewportView(mTable);
    }

    /**
     * Hides the status marker column.
     */
    public void hideMarkerColumn()
    {
        // The column is removed from the view only; the model still reports three columns and
        // COL_MARKER values.
        mTable.removeColumn(mTable.getColumnModel().getColumn(
            mTable.convertColumnIndexToView(COL_MARKER)));
    }

    /**
     * Loads the entry list. The first entries are sampled so that the fonts
     * for both writing systems are chosen before rendering.
     */
    public void setEntries(List<LiftEntrySummary> entries)
    {
        StringBuilder headwordSamples = new StringBuilder();
        StringBuilder glossSamples = new StringBuilder();
        // At most 50 entries are sampled; an empty list gives empty sample strings.
        for (int i = 0; i < Math.min(entries.size(), FONT_SAMPLE_ENTRIES); i++)
        {
            headwordSamples.append(entries.get(i).getHeadword());
            glossSamples.append(StringUtils.nullToEmpty(entries.get(i).getGloss()));
        }
        // Called only for its effect of choosing and caching the font for the sample text; the
        // return value is ignored.
        mFonts.getFont(mHeadwordLang, headwordSamples.toString());
        mFonts.getFont(mGlossLang, glossSamples.toString());
        // Row height is updated before the rows are loaded so the first paint uses the new fonts.
        updateRowHeight();
        mModel.setEntries(entries);
    }

    /** Keeps rows tall enough for the tallest font. */
    private void updateRowHeight()
    {
        int headwordHeight = mTable.getFontMetrics(mFonts.getFont(mHeadwordLang)).getHeight();
        int glossHeight = mTable.getFontMetrics(mFonts.getFont(mGlossLang)).getHeight();
        // The 4 pixels are padding; for example, fonts 18 and 22 high with a default of 16 give
        // rows of 26.
        mTable.setRowHeight(Math.max(mDefaultRowHeight, Math.max(headwordHeight, glossHeight) + 4));
    }

    /** Updates a single entry of the list. */
    public void updateEntry(LiftEntrySummary entry)
    {
        mModel.updateEntry(entry);
    }

    /**
     * Sets the ids of the entries with unsaved changes; those rows get the
     * marker.
     */
    public void setModifiedIds(Set<String> modifiedIds)
    {
        // The set is kept by reference and read during painting, so later changes to it only show
        // after the next call.
        mModifiedIds = modifiedIds;
        // Firing a range on an empty model would give an invalid last row of -1.
        if (mModel.getRowCount() > 0)
        {
            mModel.fireTableRowsUpdated(0, mModel.getRowCount() - 1);
        }
    }

    /** Sets the quick filter (null removes it). */
    public void setFilter(final Predicate<LiftEntrySummary> filter)
    {
        if (filter == null)
        {
            mSorter.setRowFilter(null);
        }
        else
        {
            mSorter.setRowFilter(new RowFilter<EntryTableModel, Integer>()
            {
                @Override
                public boolean include(Entry<? extends EntryTableModel, ? extends Integer> evt)
                {
                    // The identifier is the model row index, which maps straight to the entry.
                    return filter.test(mModel.getEntry(evt.getIdentifier().intValue()));
                }
            });
        }
    }

    /** @return true if the id is a row of the (loaded) list. */
    public boolean hasEntry(String id)
    {
        return mModel.getRow(id) >= 0;
    }

    /** @return true if the entry is visible (passes the current filter). */
    public boolean isEntryShown(String id)
    {
        int row = mModel.getRow(id);
        // convertRowIndexToView returns -1 when the filter hides the row.
        return row >= 0 && mTable.convertRowIndexToView(row) >= 0;
    }

    /** @return the number of rows passing the current filter. */
    public int getVisibleCount()
    {
        return mTable.getRowCount();
    }

    /** @return the ids of the visible rows in display order. */
    public List<String> getVisibleEntryIds()
    {
        List<String> ids = new ArrayList<String>(mTable.getRowCount());
        for (int viewRow = 0; viewRow < mTable.getRowCount(); viewRow++)
        {
            ids.add(mModel.getEntry(mTable.convertRowIndexToModel(viewRow)).getId());
        }
        return ids;
    }

    /** @return the id of the selected entry, or null if nothing visible is selected. */
    public String getSelectedEntryId()
    {
        int viewRow = mTable.getSelectedRow();
        // Guards against a selection left beyond the row count after filtering.
        if (viewRow < 0 || viewRow >= mTable.getRowCount())
        {
            return null;
        }
        return mModel.getEntry(mTable.convertRowIndexToModel(viewRow)).getId();
    }

    /** Selects an entry and scrolls it into view. */
    public void selectEntry(String id)
    {
        int row = mModel.getRow(id);
        // A filtered-out or unknown entry leaves the selection unchanged.
        int viewRow = (row >= 0) ? mTable.convertRowIndexToView(row) : -1;
        if (viewRow >= 0)
        {
            mTable.setRowSelectionInterval(viewRow, viewRow);
            mTable.scrollRectToVisible(mTable.getCellRect(viewRow, 0, true));
        }
    }

    /** Selects the first visible entry, if any. */
    public void selectFirstEntry()
    {
        if (mTable.getRowCount() > 0)
        {
            mTable.setRowSelectionInterval(0, 0);
        }
    }

    /** Adds a listener receiving the id of the selected entry (null if none). */
    public void addSelectionListener(final Consumer<String> onSelect)
    {
        mTable.getSelectionModel().addListSelectionListener((ListSelectionEvent evt) ->
        {
            // Listeners are called only once per finished selection change, not during drags.
            if (!evt.getValueIsAdjusting())
            {
                onSelect.accept(getSelectedEntryId());
            }
        });
    }

    private void configureColumn(int col, final String lang, final boolean rtl,
        int preferredWidth, int fixedWidth)
    {
        TableColumn column = mTable.getColumnModel().getColumn(col);
        column.setPreferredWidth(preferredWidth);
        if (fixedWidth > 0)
        {
            column.setMinWidth(fixedWidth);
            column.setMaxWidth(fixedWidth);
        }
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
            {
                // Passes false for hasFocus so no focus border is drawn around the cell.
                Component c = super.getTableCellRendererComponent(table, value,
                    isSelected, false, row, column);
                if (lang != null)
                {
                    // The font is chosen per cell from its text, so mixed scripts can each get a
                    // matching font.
                    c.setFont(mFonts.getFont(lang, value != null ? value.toString() : ""));
                }
                return c;
            }
        };
        // A fixed width above 0 also sets the minimum and maximum, so the 24 pixel marker column
        // cannot be resized.
        if (col == COL_MARKER)
        {
            renderer.setHorizontalAlignment(SwingConstants.CENTER);
        }
        else if (rtl)
        {
            renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        column.setCellRenderer(renderer);
    }

    /**
     * Model of the entry list. Rows are kept as LiftEntrySummary.
     */
    private class EntryTableModel extends AbstractTableModel
    {
        private final List<LiftEntrySummary> mEntries = new ArrayList<LiftEntrySummary>();
        private final Map<String, Integer> mRowById = new HashMap<String, Integer>();

        void setEntries(List<LiftEntrySummary> entries)
        {
            mEntries.clear();
            mEntries.addAll(entries);
            mRowById.clear();
            for (int i = 0; i < mEntries.size(); i++)
            {
                // With duplicate ids, the later row wins, and getRow, updateEntry and selectEntry
                // reach only that row.
                mRowById.put(mEntries.get(i).getId(), i);
            }
            fireTableDataChanged();
        }

        void updateEntry(LiftEntrySummary entry)
        {
            int row = getRow(entry.getId());
            if (row >= 0)
            {
                // Rows are replaced in place by id; an entry with an unknown id is ignored and
                // nothing is added.
                mEntries.set(row, entry);
                fireTableRowsUpdated(row, row);
            }
        }

        LiftEntrySummary getEntry(int row)
        {
            return mEntries.get(row);
        }

        int getRow(String id)
        {
            Integer row = mRowById.get(id);
            return (row != null) ? row.intValue() : -1;
        }

        @Override
        public int getRowCount()
        {
            return mEntries.size();
        }

        @Override
        public int getColumnCount()
        {
            return 3;
        }

        @Override
        public String getColumnName(int col)
        {
            switch (col)
            {
                case COL_HEADWORD:
                    return getString("Lexicon_Editor_Headword");
                case COL_GLOSS:
                    return getString("Lexicon_Editor_Gloss");
                default:
                    // marker column: "unsaved changes" indicator.
                    return MARKER_EDITED;
            }
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            LiftEntrySummary entry = mEntries.get(row);
            switch (col)
            {
                case COL_MARKER:
                    return mModifiedIds.contains(entry.getId()) ? MARKER_EDITED : "";
                case COL_HEADWORD:
                    return LexiconEditManager.formatHeadword(entry);
                default:
                    return entry.getGloss();
            }
        }
    }
}
