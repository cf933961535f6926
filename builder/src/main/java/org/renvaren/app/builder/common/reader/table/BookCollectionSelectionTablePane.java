/*
 * Shows the library's book collections in a scroll pane, one row each with a checkbox, ID and
 * name, and lets the user tick which ones are chosen. The chosen set is held in
 * mSelectedBookCollections. updateTable fills the checkbox column from that list, and tableChanged
 * writes each checkbox edit back to it. Table rows map by index onto the library's collection
 * list, so update must set the library before rows exist. Pressing Space flips the checkboxes of
 * the selected rows through the model, so those flips reach the list by the same listener path.
 */
package org.renvaren.app.builder.common.reader.table;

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
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookCollectionSelectionTablePane extends BaseScrollPane implements TableModelListener {
    /**
     * Set by update. While it is null, updateTable adds no rows.
     */
    private AppLibrary mLibrary;
    private final AppBuilderTable mTable;
    private final DefaultTableModel mModel;

    /**
     * Collections in the order they were ticked. Each add is guarded by contains, so entries stay
     * unique. The list itself is returned by getSelectedBookCollections, so callers see later
     * ticks.
     */
    private final List<BookCollection> mSelectedBookCollections = new ArrayList<BookCollection>();

    public BookCollectionSelectionTablePane(Settings settings) {
        super(settings);

        // The model is built before the table because buildTableModel registers this pane as its
        // listener.
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(0, 6, 3, 6, Color.LIGHT_GRAY));

        initTable(mTable);
    }

    private void initTable(JTable table) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        TableColumnModel colModel = table.getColumnModel();
        // The checkbox column is kept narrow, between 30 and 40 dialog units, and uses the
        // centring renderer.
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
        colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());

        // The ID column is fixed at 40 dialog units. The name column prefers 200 and takes any
        // extra width under AUTO_RESIZE_LAST_COLUMN.
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(1).setMinWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(1).setMaxWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));

        // This map is used so that Space works while focus is anywhere inside the table, including
        // a cell editor.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        actionMap.put("toggle", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSelectedRows();
            }
        });
    }

    /**
     * Column 0 reports Boolean.class, so JTable draws and edits it as a checkbox. It is the only
     * editable column, so the ID and name cannot be overwritten.
     */
    public DefaultTableModel buildTableModel() {
        final int colCount = 3;
        String[] columnNames = new String[colCount];
        int i = 0;
        columnNames[i++] = getString("Changes_Selected");
        columnNames[i++] = getString("ID");
        columnNames[i++] = getString("Book_Collection_Name");

        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                if (column == 0) {
                    return Boolean.class;
                }
                return String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0; // Only checkbox column is editable
            }
        };

        // Every model change reaches tableChanged: user edits, setValueAt from toggleSelectedRows,
        // and the inserts and deletes made by updateTable.
        model.addTableModelListener(this);

        return model;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Row inserts and deletes from addRow and setNumRows carry column -1, so the guard below
        // skips them and only single-cell edits update the selection.
        int row = e.getFirstRow();
        int column = e.getColumn();
        TableModel model = mTable.getModel();

        if (model != null && column >= 0 && row >= 0) {
            Object data = model.getValueAt(row, column);
            // The row index is used directly on the library's list, so row order must match that
            // list.
            if (column == 0 && row < getBookCollections().size()) {
                BookCollection bc = getBookCollections().get(row);
                boolean selected = ((Boolean)data).booleanValue();

                // The list changes only when the checkbox and the list disagree. Ticking row 2
                // while its collection is absent appends it, and unticking it removes it.
                if (isSelected(bc) && !selected) {
                    mSelectedBookCollections.remove(bc);
                } else if (!isSelected(bc) && selected) {
                    mSelectedBookCollections.add(bc);
                }
            }
        }
    }

    private boolean isSelected(BookCollection bc) {
        return mSelectedBookCollections.contains(bc);
    }

    private List<BookCollection> getBookCollections() {
        return mLibrary.getBookCollections();
    }

    public List<BookCollection> getSelectedBookCollections() {
        return mSelectedBookCollections;
    }

    private void toggleSelectedRows() {
        // getSelectedRow returns -1 when nothing is selected, and Space then does nothing.
        int firstSelectedRow = mTable.getSelectedRow();

        if (firstSelectedRow >= 0) {
            for (int row : mTable.getSelectedRows()) {
                BookCollection bc = getBookCollections().get(row);
                // Writes the opposite of the list's state, not of the cell. The resulting event
                // updates the list. If row 1 is ticked and row 3 is not, both flip, so row 1's
                // collection is removed and row 3's is added.
                mTable.setValueAt(!isSelected(bc), row, 0);
            }
        }
    }

    public void updateTable() {
        final int colCount = 3;
        DefaultTableModel model = mModel;

        // The delete event has column -1, so clearing rows leaves the selection list untouched.
        model.setNumRows(0);

        if (mLibrary != null) {
            for (BookCollection bc : getBookCollections()) {
                int i = 0;
                Object[] rowObject = new Object[colCount];
                // The checkbox comes from the selection list, so ticks survive a rebuild.
                rowObject[i++] = isSelected(bc);
                rowObject[i++] = bc.getId();
                rowObject[i++] = bc.getName().getFirstText();

                model.addRow(rowObject);
            }
        }

        TableUtils.updateRowHeights(mTable);
    }

    /**
     * Merges the given collections into the current selection instead of replacing it. Entries
     * already present are skipped, and earlier ticks are kept.
     */
    public void update(AppLibrary library, List<BookCollection> selectedBookCollections) {
        mLibrary = library;
        for (BookCollection bc : selectedBookCollections) {
            if (!isSelected(bc)) {
                mSelectedBookCollections.add(bc);
            }
        }
        updateTable();
    }

    public JTable getTable() {
        return mTable;
    }

    /**
     * Centres the cell and sets its background. The component returned is the table's default
     * renderer for the column class, which for column 0 is the Boolean checkbox renderer.
     */
    private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
        TableCheckBoxCellRenderer() {
            setHorizontalAlignment(CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setBorder(null);
            } else {
                setBackground(table.getBackground());
                setBorder(null);
            }
            return table.getDefaultRenderer(table.getColumnClass(column)).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
