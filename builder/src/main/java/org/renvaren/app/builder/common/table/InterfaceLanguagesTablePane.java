/*
 * Lists the app's interface languages in a table with an editable Enabled check box, a name and a
 * code, plus a font column when requested, and supports add, edit, delete and drag-reordering.
 * updateTable rebuilds the rows from the interface language list in list order, so row i maps to
 * language i. The pane listens to its own model, and tableChanged writes check-box edits back to
 * the matching WritingSystem. Changes end by calling the optional InterfaceLanguageChangeListener.
 * The app definition must be set before updateTable or any action runs.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.InterfaceLanguageDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class InterfaceLanguagesTablePane extends BaseScrollPane implements TableModelListener {
    private final AppBuilderTable mTable;
    private final DefaultTableModel mModel;
    private JPopupMenu mPopupMenu;
    /**
     * May be null; callOnChangedListener checks before calling it.
     */
    private final InterfaceLanguageChangeListener mChangeListener;
    private boolean mIncludeFontColumn;

    public InterfaceLanguagesTablePane(Settings settings, InterfaceLanguageChangeListener listener,
                                       boolean includeFontColumn) {
        setSettings(settings);
        mChangeListener = listener;
        // Set before buildTableModel and initTable, because both read it to decide whether a
        // fourth column exists.
        mIncludeFontColumn = includeFontColumn;
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(
                dialogUnitYToPixels(6), dialogUnitXToPixels(6),
                dialogUnitYToPixels(3), dialogUnitXToPixels(6), Color.LIGHT_GRAY));
        initTable();
    }

    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
        ReorderableTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        @Override
        public void reorder(int from, int to) {
            // Reorders the language list with the same indices first, so the list and the rows
            // stay aligned.
            getAppConfig().getInterfaceLanguages().reorder(from, to);
            Vector dataVector = getDataVector();
            Object o = dataVector.remove(from);
            // Removing the dragged row shifts later rows up: moving row 0 to insertion point 2
            // removes it, lowers to to 1 and inserts it there.
            if (from < to) {
                to--;
            }
            dataVector.add(to, o);

            // The data-changed event also reaches tableChanged, but its column is -1 (all
            // columns), so no enabled flag is rewritten.
            fireTableDataChanged();
            callOnChangedListener();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return isEnabledColumn(column);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (isEnabledColumn(columnIndex)) {
                return Boolean.class;
            }
            return String.class;
        }

        private boolean isEnabledColumn(int columnIndex) {
            return columnIndex == 0;
        }
    }

    private ReorderableTableModel buildTableModel() {
        // The column count is fixed here at construction from the font-column flag.
        int numCols = isIncludeFontColumn() ? 4 : 3;
        String[] columnNames = new String[numCols];
        columnNames[0] = getString("Enabled");
        columnNames[1] = getString("Language_Name");
        columnNames[2] = getString("Language_Code");
        if (isIncludeFontColumn()) {
            columnNames[3] = getString("Text_Font");
        }
        ReorderableTableModel model = new ReorderableTableModel(columnNames, 0);
        // Registers this pane on its own model so that check-box edits arrive in tableChanged.
        model.addTableModelListener(this);
        return model;
    }

    private void initTable() {
        JTable table = mTable;
        TableColumnModel colModel = table.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
        // A maximum width equal to the preferred width keeps the check-box column narrow.
        colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(75));
        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(75));
        if (isIncludeFontColumn()) {
            colModel.getColumn(3).setPreferredWidth(dialogUnitXToPixels(75));
        }

        table.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                // The row check only confirms the press hit a row; the edit itself acts on the
                // selected row.
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                    editSelectedLanguage();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });

        // Add drag-and-drop row reordering.
        table.setDragEnabled(true);
        table.setDropMode(DropMode.INSERT_ROWS);
        table.setTransferHandler(new TableRowTransferHandler(table));

        // Add the delete key and "Enter" key handlers.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        // Delete key
        Object  deleteActionKey = SwingUtils.addDeleteKeyStrokes(inputMap);
        actionMap.put(deleteActionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedLanguage();
            }
        });
        // Enter key
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"edit" );
        // Mapping Enter in this input map replaces the table's default Enter action, which moves
        // to the next row.
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedLanguage();
            }
        });
    }

    public void addInterfaceLanguage() {
        InterfaceLanguageDialog dlg = new InterfaceLanguageDialog(getRootWindow(),
                getAppDefinition(),
                null,
                getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            // The table is rebuilt and listeners run only when the dialog reports success.
            updateTable();
            callOnChangedListener();
            getAppDefinition().setModified(true);
        }
    }

    private void callOnChangedListener() {
        if (mChangeListener != null) {
            mChangeListener.onInterfaceLanguagesChanged();
        }
    }

    private void editSelectedLanguage() {
        WritingSystem selectedLang = getSelectedLanguage();
        InterfaceLanguageDialog dlg = new InterfaceLanguageDialog(getRootWindow(),
                getAppDefinition(),
                selectedLang,
                getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            callOnChangedListener();
            getAppDefinition().setModified(true);
        }
    }

    private void deleteSelectedLanguage() {
        WritingSystem selectedLang = getSelectedLanguage();
        if (selectedLang != null) {
            // The language is removed by its code, then the rows are rebuilt from the list.
            getAppConfig().removeInterfaceLanguage(selectedLang.getCode());
            updateTable();
            callOnChangedListener();
        }
    }

    private AppConfig getAppConfig() {
        return getAppDefinition().getAppConfig();
    }

    private InterfaceLanguages getInterfaceLanguages() {
        return getAppConfig().getInterfaceLanguages();
    }

    /**
     * Returns the language at the first selected row, or null when no row is selected.
     */
    private WritingSystem getSelectedLanguage() {
        WritingSystem result = null;
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            result = getInterfaceLanguages().get(row);
        }
        return result;
    }

    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }

        int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniEditLanguage = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditLanguage);
            makeMenuItemBold(mniEditLanguage);
            mniEditLanguage.addActionListener(e -> editSelectedLanguage());

            mPopupMenu.addSeparator();

            JMenuItem mniDeleteLanguage = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteLanguage);
            mniDeleteLanguage.addActionListener(e -> deleteSelectedLanguage());
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Clicking the check box in row 2 fires an event with row 2 and column 0, which updates
        // language 2. Events from setNumRows and addRow carry column -1 and fail the check below.
        int row = e.getFirstRow();
        int column = e.getColumn();
        TableModel model = mTable.getModel();
        if (model != null && column >= 0 && row >= 0) {
            Object data = model.getValueAt(row, column);
            // Bounds check against the language list, so a row with no matching language is
            // ignored.
            if (column == 0 && row < getAppConfig().getInterfaceLanguages().size()) {
                WritingSystem ws = getAppConfig().getInterfaceLanguages().get(row);
                // The column 0 value is cast to Boolean, the type that updateTable stores and
                // getColumnClass declares.
                ws.setEnabled((Boolean)data);
                callOnChangedListener();
            }
        }
    }

    public void updateTable() {
        // Clears every row, then re-adds one per interface language in list order.
        mModel.setNumRows(0);
        for (WritingSystem ws : getAppDefinition().getAppConfig().getInterfaceLanguages()) {
            int numCols = isIncludeFontColumn() ? 4 : 3;
            Object[] obj = new Object[numCols];
            obj[0] = ws.isEnabled();
            // Only the first of the language's names is shown.
            obj[1] = ws.getNames().getFirstText();
            obj[2] = ws.getCode();
            if (isIncludeFontColumn()) {
                obj[3] = ws.getFontFamily();
            }
            mModel.addRow(obj);
        }
        TableUtils.updateRowHeights(mTable);
    }

    public boolean isIncludeFontColumn() {
        return mIncludeFontColumn;
    }

    /**
     * Only updateTable and isIncludeFontColumn read the new value; the model's columns were fixed
     * when it was built.
     */
    public void setIncludeFontColumn(boolean value) {
        mIncludeFontColumn = value;
    }

    public interface InterfaceLanguageChangeListener {
        void onInterfaceLanguagesChanged();
    }
}
