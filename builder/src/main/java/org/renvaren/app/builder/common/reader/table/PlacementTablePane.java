/*
 * Shows a list of video placements in a read-only Swing table and lets the user edit or delete
 * them. The caller hands over the list with setPlacements and then calls updateTable, which
 * rebuilds every row from that list. Edits and deletions change the list itself and then call
 * updateTable again. Rows are added in list order, so a selected row index is used directly as an
 * index into the placements. The two constructor flags decide whether a book collection column
 * comes first and a caption column comes last, and column names, widths and row values all follow
 * that same order.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.reader.dialog.PlacementDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.Placements;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class PlacementTablePane extends BaseScrollPane {
    private final AppBuilderTable mTable;
    private final boolean mHasCaptionColumn;
    private final boolean mHasBookCollectionColumn;
    private PlacementTableModel mModel;
    /**
     * Null until setPlacements is called; updateTable then shows no rows.
     */
    private Placements mPlacements;
    private JPopupMenu mPopupMenu;

    public PlacementTablePane(AppDefinition app, Settings settings,
                              boolean hasCaptionColumn, boolean hasBookCollectionColumn) {
        super(settings);
        setAppDefinition(app);
        mHasCaptionColumn = hasCaptionColumn;
        mHasBookCollectionColumn = hasBookCollectionColumn;

        // The flags must be set before this call, because the column count and names depend on
        // them.
        mModel = buildTableModel();

        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));
        initTable(mTable);
    }

    private void initTable(JTable table) {
        // Widths follow the same column order as buildTableModel and updateTable; i only advances
        // past an optional column when its flag is on.
        int i = 0;
        if (mHasBookCollectionColumn)
            table.getColumnModel().getColumn(i++).setPreferredWidth(dialogUnitXToPixels(40));
        table.getColumnModel().getColumn(i++).setPreferredWidth(dialogUnitXToPixels(50));
        table.getColumnModel().getColumn(i++).setPreferredWidth(dialogUnitXToPixels(50));
        if (mHasCaptionColumn)
            table.getColumnModel().getColumn(i).setPreferredWidth(dialogUnitXToPixels(120));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                // rowAtPoint returns -1 for a press below the last row, so a double click on empty
                // space does nothing.
                if ((row >= 0) && isDoubleClick(me)) {
                    Placement placement = mPlacements.get(row);
                    editPlacement(placement);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The menu is rebuilt on every right click, so it offers Edit and Delete only
                // while a row is selected; with no selection it has no items.
                if (isRightMouseButton(e)) {
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });

        InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        // SwingUtils.addDeleteKeyStrokes registers the delete keys in the input map, and its
        // return value is used as the action key that ties them to deleting the selection.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedPlacement();
            }
        });
        // Enter is bound while focus is anywhere inside the table and opens the dialog for the
        // first selected row.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedPlacement();
            }
        });
    }

    private void updatePopupMenu() {
        // The popup is created once, then cleared and refilled on each later call.
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        final int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener((e) -> editSelectedPlacement());

            mPopupMenu.addSeparator();

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener((e) -> deleteSelectedPlacement());
        }
    }

    private void deleteSelectedPlacement() {
        int row = mTable.getSelectedRow();
        // The size check keeps a selection that no longer matches the list from indexing past its
        // end.
        if ((row >= 0) && (mPlacements.size() > row)) {
            // Selected placements are gathered before any removal, because removing them one by
            // one would shift the indices of rows still to be looked up.
            Placements toRemove = new Placements();
            for (int rowToRemove : mTable.getSelectedRows())
                toRemove.add(mPlacements.get(rowToRemove));
            mPlacements.removeAll(toRemove);
            updateTable();
            // Selection moves to the first deleted row's index, clamped to the new last row; e.g.
            // with three rows and row 2 deleted, two rows remain and row 1 is selected.
            if (mTable.getRowCount() > 0) {
                row = Math.min(row, mTable.getRowCount() - 1);
                mTable.setRowSelectionInterval(row, row);
            }
        }
    }

    private void editPlacement(Placement placement) {
        // The dialog gets the whole list as well as the placement being edited, and
        // getAppDefinition must be an AppLibrary for the cast to hold.
        PlacementDialog dlg = new PlacementDialog(getRootWindow(),
                getSettings(),
                (AppLibrary) getAppDefinition(),
                mPlacements,
                placement);
        dlg.setVisible(true);
        // Rows are rebuilt only when the dialog reports success, so a cancel leaves the table as
        // it was.
        if (dlg.isSuccessful()) {
            updateTable();
        }
    }

    private void editSelectedPlacement() {
        int row = mTable.getSelectedRow();
        if ((row >= 0) && (mPlacements.size() > row)) {
            Placement placement = mPlacements.get(row);
            editPlacement(placement);
        }
    }

    private PlacementTableModel buildTableModel() {
        // Names go in the order book collection, reference, position, caption, skipping any column
        // whose flag is off.
        String[] columnNames = new String[this.getColumnCount()];
        int i = 0;
        if (mHasBookCollectionColumn)
            columnNames[i++] = getString("Book_Collection");
        columnNames[i++] = getString("Reference");
        columnNames[i++] = getString("Position");
        if (mHasCaptionColumn)
            columnNames[i] = getString("Caption");

        // The model is stored here as well as returned; the constructor assigns the same object to
        // mModel again.
        mModel = new PlacementTableModel(columnNames, 0);
        return mModel;
    }

    private int getColumnCount() {
        // Reference and position are always present; e.g. both flags on gives four columns.
        int numColumns = 2;

        if (mHasCaptionColumn)
            numColumns++;
        if (mHasBookCollectionColumn)
            numColumns++;

        return numColumns;
    }

    public void updateTable() {
        // Clearing all rows first means each call shows exactly the current list.
        mModel.setNumRows(0);
        if (mPlacements != null) {
            for (Placement placement : mPlacements) {
                Object[] obj = new Object[getColumnCount()];
                int i = 0;
                String ref = placement.getReference();
                String bookCollectionId = "";
                // A reference of the form collection|reference is split at the first bar, e.g.
                // C1|JHN 3:16 gives C1 and JHN 3:16; a bar at index 0, or no bar, keeps the whole
                // text as the reference with an empty collection.
                int pos = ref.indexOf('|');
                if (pos > 0) {
                    bookCollectionId = ref.substring(0, pos);
                    ref = ref.substring(pos + 1);
                }

                // The split happens even when the collection column is hidden, so the reference
                // column never shows the prefix.
                if (mHasBookCollectionColumn)
                    obj[i++] = bookCollectionId;
                obj[i++] = ref;
                obj[i++] = placement.getPosition().getText();
                if (mHasCaptionColumn)
                    obj[i] = placement.hasCaption() ? placement.getCaption() : "";
                mModel.addRow(obj);
            }
        }
        // Row heights are recomputed once the rows have changed.
        TableUtils.updateRowHeights(mTable);
    }

    public void setPlacements(Placements placements) {
        // Only the reference is kept, so edits and deletions here change the caller's list; call
        // updateTable afterwards to show it.
        mPlacements = placements;
    }

    private static class PlacementTableModel extends DefaultTableModel {
        PlacementTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        /**
         * Every cell is read-only, so a double click opens the dialog instead of an in-place
         * editor.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

}
