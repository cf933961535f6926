/*
 * Shows the Bible books as a three-column table (a checkbox, the book id and the book name),
 * backed by a list of book selection items that is built on first use. updateTable copies the
 * items into the table model. Checkbox edits in column 0 come back through tableChanged and update
 * the matching item, so the items stay the record that getSelectedBookIds reads. The Space key
 * flips every selected row through setValueAt, which goes through the same listener.
 * setSelectedBookIds marks items as selected and then rebuilds the rows.
 */
package org.renvaren.app.builder.common.reader.assistant;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookSelectionItem;
import org.renvaren.app.lib.scripture.library.BookSelectionItems;

/**
 * Registers itself as a listener on its own model, which lets cell edits flow back into
 * mBookSelections.
 */
public class AssistantSelectBooksTablePane extends BaseScrollPane implements TableModelListener {
    private final AppBuilderTable mTable;
    private final BookSelectionTableModel mModel;
    /**
     * Not set until getBookSelections first runs; the same object is then mutated in place and
     * never replaced.
     */
    private BookSelectionItems mBookSelections;

    public AssistantSelectBooksTablePane(Settings settings) {
        setSettings(settings);

        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);

        setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));
        initTable(mTable);
    }

    /**
     * Widths are given in dialog units, and columns 0–2 exist because the model was built with
     * three column names. Column 2 is capped at 200 units, so AUTO_RESIZE_LAST_COLUMN can stretch
     * it only that far.
     */
    private void initTable(JTable table) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        TableColumnModel colModel = table.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
        colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));

        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        colModel.getColumn(1).setMinWidth(dialogUnitXToPixels(40));
        colModel.getColumn(1).setMaxWidth(dialogUnitXToPixels(50));

        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(150));
        colModel.getColumn(2).setMinWidth(dialogUnitXToPixels(100));
        colModel.getColumn(2).setMaxWidth(dialogUnitXToPixels(200));


        // The binding sits in the ancestor-of-focused-component map, so Space also reaches the
        // table while focus is on a component inside it.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();

        // modify behavior of Space key in the table
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        actionMap.put("toggle", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSelectedRows();
            }
        });
    }

    private BookSelectionTableModel buildTableModel() {
        String[] columnNames = new String[]{getString("Changes_Selected"),
                getString("Book_ID"),
                getString("Book_Name")};

        BookSelectionTableModel model = new BookSelectionTableModel(columnNames, 0);
        model.addTableModelListener(this);
        return model;
    }

    /**
     * Row insert, delete and full-table events report column -1 (ALL_COLUMNS), and the guard drops
     * them. Rows added in updateTable therefore never write back to the items; only single-cell
     * updates do.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        int column = e.getColumn();
        TableModel model = mTable.getModel();

        if (model == null || column < 0 || row < 0) {
            return;
        }

        Object data = model.getValueAt(row, column);
        // Row i is written back to item i because updateTable adds rows in item order. The size
        // check ignores rows past the end of the list.
        if(column == 0 && row < getBookSelections().size()) {
            BookSelectionItem selection = getBookSelections().get(row);
            // Column 0 always holds a Boolean, since updateTable stores isSelected() there and the
            // checkbox editor keeps the Boolean class.
            boolean selected = (Boolean)data;
            if(selection.isSelected() != selected) {
                selection.setSelected(selected);
            }
        }
    }

    /**
     * Every selected row is flipped on its own. For example, if rows 2 and 5 are selected, row 2
     * is checked and row 5 is not, row 2 ends up unchecked and row 5 checked. The row index is
     * used directly as the item index, so rows must stay in item order.
     */
    private void toggleSelectedRows() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            int[] selectedRows = mTable.getSelectedRows();

            for (int row : selectedRows) {
                BookSelectionItem selection = getBookSelections().get(row);
                // setValueAt fires a cell update, and tableChanged then stores the new value on
                // the item; this line never touches the item itself.
                mTable.setValueAt(!selection.isSelected(), row, 0);
            }
        }
    }

    /**
     * Rebuilds every row from the items, so row i always mirrors item i. The column count must
     * match the three names given in buildTableModel.
     */
    public void updateTable() {
        int colCount = 3;

        DefaultTableModel model = mModel;
        model.setNumRows(0);

        for (BookSelectionItem selection : getBookSelections()) {
            Object[] rowObject = new Object[colCount];
            rowObject[0] = selection.isSelected();
            rowObject[1] = selection.getBookId();
            rowObject[2] = selection.getBookName();
            model.addRow(rowObject);
        }

        // Row heights are recomputed only after all rows are present.
        TableUtils.updateRowHeights(mTable);
    }

    /**
     * The first call fetches the list from BookCodes and caches it. Later calls return that same
     * cached object, so its selection flags persist between calls.
     */
    public BookSelectionItems getBookSelections() {
        if(mBookSelections == null) {
            mBookSelections = BookCodes.getBibleBookSelections();
        }
        return mBookSelections;
    }

    /**
     * Returns the ids of the checked items in list order, or an empty list if none is checked.
     */
    public List<String> getSelectedBookIds() {
        List<String> bookIds = new ArrayList<>();
        for (BookSelectionItem selection : getBookSelections()) {
            if(selection.isSelected()) {
                bookIds.add(selection.getBookId());
            }
        }
        return bookIds;
    }

    /**
     * Only ever sets items to selected and never clears them. Items already checked stay checked,
     * and ids with no matching item are skipped.
     */
    public void setSelectedBookIds(List<String> bookIds) {
        for (String bookId : bookIds) {
            BookSelectionItem item = getBookSelections().getItemFromBookId(bookId);
            if(item != null) {
                item.setSelected(true);
            }
        }
        updateTable();
    }

    /**
     * Only column 0 is editable. Reporting Boolean.class for it makes JTable use its checkbox
     * renderer and editor there.
     */
    private static class BookSelectionTableModel extends DefaultTableModel {
        BookSelectionTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return isEnabledColumn(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            if (isEnabledColumn(column)) {
                return Boolean.class;
            }
            return String.class;
        }

        private boolean isEnabledColumn(int column) {
            return column == 0;
        }
    }

    private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {

        TableCheckBoxCellRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setBorder(null);
            } else {
                setBackground(table.getBackground());
                setBorder(null);
            }

            // Takes the table's default renderer for this column's class and returns that
            // renderer's component.
            return table.getDefaultRenderer(table.getColumnClass(column)).getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
        }
    }
}
