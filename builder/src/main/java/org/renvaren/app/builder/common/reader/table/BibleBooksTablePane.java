/*
 * Shows a caller-supplied list of BibleBook objects as a table of checkbox, book code and name,
 * and keeps each book's selected flag in step with the checkbox column. update stores the list and
 * rebuilds the rows so that model row i is the book at index i, which tableChanged and
 * toggleSelectedRows rely on. Checkbox clicks and the space key both end in a single-cell model
 * update, which tableChanged copies into the book before running the selection listener. The bulk
 * methods set the flags directly, rebuild the rows and then notify once themselves.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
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
import org.renvaren.app.builder.common.reader.dialog.books.BibleBook;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;

public class BibleBooksTablePane extends BaseScrollPane implements TableModelListener {
    private final AppBuilderTable mTable;
    /**
     * Field initializers run after the super constructor and before the constructor body, so the
     * model exists when mTable is built from it.
     */
    private final DefaultTableModel mModel = buildTableModel();
    private List<BibleBook> mBibleBooks;
    private Runnable mSelectionChangedListener;

    public BibleBooksTablePane(Settings settings) {
        super(settings);
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(0, 0, dialogUnitYToPixels(3), 0, Color.LIGHT_GRAY));
        initTable(mTable);
    }

    /**
     * Columns 0 and 1 are held to narrow ranges of 30–40 and 40–60 dialog units, so with
     * AUTO_RESIZE_LAST_COLUMN the Name column takes width changes during a resize.
     */
    private void initTable(JTable table) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumnModel colModel = table.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
        colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(60));
        colModel.getColumn(1).setMinWidth(dialogUnitXToPixels(40));
        colModel.getColumn(1).setMaxWidth(dialogUnitXToPixels(60));
        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(150));

        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();

        // The space key flips every highlighted row, not only the lead row, and works while focus
        // is on the table or a component inside it.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");

        Action spaceAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSelectedRows();
            }
        };
        actionMap.put("toggle", spaceAction);
    }

    public DefaultTableModel buildTableModel() {
        String[] columnNames = new String[] {
            getString("Selected"),
            getString("Book_Id"),
            getString("Name")
        };
        // Boolean for column 0 makes JTable render and edit it as a checkbox; the other cells stay
        // editable under DefaultTableModel's default, but tableChanged ignores them, so they never
        // reach a BibleBook.
        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                if (column == 0) {
                    return Boolean.class;
                }
                return String.class;
            }
        };
        model.addTableModelListener(this);
        return model;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        int column = e.getColumn();
        TableModel model = mTable.getModel();
        // Row rebuilds from setNumRows and addRow carry column -1, meaning all columns, so
        // refilling the table never writes back into the books; only single-cell updates get past
        // this test.
        if (model == null || column < 0 || row < 0) {
            return;
        }
        Object data = model.getValueAt(row, column);
        if (column == 0 && row < mBibleBooks.size()) {
            BibleBook book = mBibleBooks.get(row);
            boolean selected = ((Boolean) data).booleanValue();
            // The listener runs only when the flag really changes, so writing the same value again
            // does not notify.
            if (book.isSelected() != selected) {
                book.setSelected(selected);
                notifySelectionChanged();
            }
        }
    }

    /**
     * Each highlighted row flips on its own: if row 2 is checked and row 5 unchecked, row 2
     * becomes unchecked and row 5 checked. Each setValueAt fires a cell event, so tableChanged
     * updates the book and notifies once per row.
     */
    private void toggleSelectedRows() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            int[] selectedRows = mTable.getSelectedRows();
            for (int row : selectedRows) {
                BibleBook book = mBibleBooks.get(row);
                mTable.setValueAt(!book.isSelected(), row, 0);
            }
        }
    }

    public void updateTable() {
        DefaultTableModel model = mModel;
        model.setNumRows(0);

        for (BibleBook book : mBibleBooks) {
            Object[] rowObject = new Object[] {
                book.isSelected(),
                book.getBookCode(),
                book.getBookName()
            };
            model.addRow(rowObject);
        }
        TableUtils.updateRowHeights(mTable);
    }

    /**
     * Keeps the caller's list itself, so selection changes land in the caller's BibleBook objects.
     */
    public void update(List<BibleBook> bibleBooks) {
        mBibleBooks = bibleBooks;
        updateTable();
    }

    public void setSelectionChangedListener(Runnable listener) {
        mSelectionChangedListener = listener;
    }

    public void selectAllBooks() {
        setBooksSelected(true, null);
    }

    public void selectNoBooks() {
        setBooksSelected(false, null);
    }

    public void setOldTestamentBooksSelected(boolean selected) {
        setBooksSelected(selected, true);
    }

    public void setNewTestamentBooksSelected(boolean selected) {
        setBooksSelected(selected, false);
    }

    /**
     * A null isOldTestament covers every book; true limits the change to codes BookCodes reports
     * as Old Testament, false to New Testament ones. Because tableChanged ignores the rebuild
     * events from updateTable, the listener is run here, once, even if no flag changed.
     */
    private void setBooksSelected(boolean selected, Boolean isOldTestament) {
        if (mBibleBooks == null) {
            return;
        }
        for (BibleBook book : mBibleBooks) {
            if (isOldTestament != null) {
                boolean matches = (isOldTestament && BookCodes.isOldTestamentBook(book.getBookCode()))
                        || (!isOldTestament && BookCodes.isNewTestamentBook(book.getBookCode()));
                if (!matches) {
                    continue;
                }
            }
            book.setSelected(selected);
        }
        updateTable();
        notifySelectionChanged();
    }

    public boolean areOldTestamentBooksSelected() {
        return areTestamentBooksSelected(true);
    }

    public boolean areNewTestamentBooksSelected() {
        return areTestamentBooksSelected(false);
    }

    /**
     * True only if at least one book belongs to the testament and all of them are selected: three
     * Old Testament books with two selected give false, and so does a list with none of that
     * testament's books.
     */
    private boolean areTestamentBooksSelected(boolean checkOldTestament) {
        if (mBibleBooks == null) {
            return false;
        }
        boolean hasBooks = false;
        for (BibleBook book : mBibleBooks) {
            boolean matches = checkOldTestament
                    ? BookCodes.isOldTestamentBook(book.getBookCode())
                    : BookCodes.isNewTestamentBook(book.getBookCode());
            if (!matches) {
                continue;
            }
            hasBooks = true;
            if (!book.isSelected()) {
                return false;
            }
        }
        return hasBooks;
    }

    private void notifySelectionChanged() {
        if (mSelectionChangedListener != null) {
            mSelectionChangedListener.run();
        }
    }

    /**
     * Hands drawing to the table's default renderer for the column's class, which for Boolean
     * column 0 is a checkbox.
     */
    private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
        TableCheckBoxCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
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
