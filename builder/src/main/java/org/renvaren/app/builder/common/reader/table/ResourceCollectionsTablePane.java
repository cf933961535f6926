/*
 * Shows the library's resource collections in a four-column table, one row per collection in list
 * order, and lets the user edit, view the file of, delete and drag-reorder them. updateTable
 * rebuilds every row from the library list, and each action maps the selected row index straight
 * back to that list, so the table and the list must always share one order. Keystrokes, double
 * clicks and the right-click menu all lead into the same private edit, view and delete methods.
 * Deleting and reordering mark the app definition as modified, and deleting also runs an optional
 * callback.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Font;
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
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.reader.dialog.ResourceCollectionDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;

/**
 * A scroll pane whose viewport holds the collections table; the settings go to the base pane,
 * which supplies strings, widths and the app definition.
 */
public class ResourceCollectionsTablePane extends BaseScrollPane {
    private final AppBuilderTable mTable;
    /**
     * Created on the first right click and then reused, with its items rebuilt each time.
     */
    private JPopupMenu mPopupMenu;
    /**
     * May stay null, in which case deletions notify no one.
     */
    private Runnable mOnResourceCollectionDeleted;

    public ResourceCollectionsTablePane(Settings settings) {
        super(settings);

        // Column order matters: indexes 0 to 3 are used again for the widths, the title renderer
        // and the row arrays built in updateTable.
        String[] columnNames = new String[4];
        columnNames[0] = getString("Resource_Collection_Id");
        columnNames[1] = getString("Language");
        columnNames[2] = getString("Title");
        columnNames[3] = getString("Resource_Type");

        // The model starts with zero rows, and the constructor adds none, so the table stays empty
        // until the owner calls updateTable.
        ReorderableTableModel model = new ReorderableTableModel(columnNames, 0) {
        };

        mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        mTable.getColumnModel().getColumn(2).setCellRenderer(new TextTableCellRenderer());

        TableColumnModel tcm = mTable.getColumnModel();
        // Widths are given in horizontal dialog units and turned into pixels by the base pane.
        tcm.getColumn(0).setPreferredWidth(this.dialogUnitXToPixels(50)); // Id
        tcm.getColumn(1).setPreferredWidth(this.dialogUnitXToPixels(50)); // Language
        tcm.getColumn(2).setPreferredWidth(this.dialogUnitXToPixels(200)); // Resource Collection Title
        tcm.getColumn(3).setPreferredWidth(this.dialogUnitXToPixels(100)); // Resource Type

        // Rows can be dragged to new positions; the drop ends in ReorderableTableModel.reorder.
        mTable.setDragEnabled(true);
        // INSERT_ROWS lets a drop land between rows rather than on them.
        mTable.setDropMode(DropMode.INSERT_ROWS);
        mTable.setTransferHandler(new TableRowTransferHandler(mTable));

        // The bindings in this map fire whenever focus is on the table or anything inside it.
        InputMap inputMap = mTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // The helper's return value is the action-map key under which the delete action is stored.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedItems();
            }
        });
        // This replaces JTable's default Enter binding in this map, which would otherwise move the
        // selection to the next row.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedItem();
            }
        });

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                // Only a double click with the left button opens the editor.
                if ((row >= 0) && (me.getClickCount() == 2) && (me.getButton() == MouseEvent.BUTTON1)) {
                    editSelectedItem();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The menu is rebuilt from the current selection on each right click, and it has
                // no items when no row is selected.
                if (SwingUtilities.isRightMouseButton(e)) {
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });
    }

    /**
     * Only the first selected row is edited when several rows are selected.
     */
    private void editSelectedItem() {
        ResourceCollection resourceCollection = getSelectedResourceCollection();
        if (resourceCollection != null) {
            ResourceCollectionDialog dlg = new ResourceCollectionDialog(getRootWindow(),
                    getLibrary(),
                    getSettings(),
                    resourceCollection);
            dlg.setVisible(true);
            // updateTable clears every row and with them the selection, so the index is saved and
            // set again only if it is still in range.
            int selectedRow = mTable.getSelectedRow();
            updateTable();
            if (selectedRow >= 0 && selectedRow < mTable.getRowCount())
                mTable.setRowSelectionInterval(selectedRow, selectedRow);
        }
    }

    private ResourceCollections getResourceCollections() {
        return getLibrary().getResourceCollections();
    }

    /**
     * Returns null when nothing is selected; with several rows selected, getSelectedRow gives the
     * lowest index.
     */
    private ResourceCollection getSelectedResourceCollection() {
        // Row index maps straight to the library list, which holds because updateTable adds rows
        // in list order.
        ResourceCollection result = null;
        int selectedRow = mTable.getSelectedRow();
        if (selectedRow >= 0) {
            result = getResourceCollections().get(selectedRow);
        }
        return result;
    }

    /**
     * Rebuilds the table from scratch, so it must be called after any change to the library list
     * that does not go through this pane.
     */
    public void updateTable() {
        DefaultTableModel model = (DefaultTableModel) mTable.getModel();
        // Dropping all rows also drops the selection, which is why callers restore it by index.
        model.setNumRows(0);
        for (ResourceCollection resourceCollection : getResourceCollections()) {
            Object[] row = new Object[4];
            row[0] = resourceCollection.getId();
            String lang = resourceCollection.getLanguage();
            // The language is shown by name, looked up from its code.
            row[1] = getSettings().getLangCodes().getLangNameFromCode(lang);
            row[2] = resourceCollection.getTitle();
            // The label comes from a string key built from the type text, so each resource type
            // needs a matching "Resource_Type_" key.
            row[3] = getString("Resource_Type_" + resourceCollection.getResourceType().getText());
            model.addRow(row);
        }
    }

    /**
     * Edit, View File and Delete act on the selection as it stands when the item is chosen.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }
        final int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniViewItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniViewItem);
            mniViewItem.addActionListener((e) -> editSelectedItem());
            Font font = mniViewItem.getFont();
            // Edit keeps the font's name and size and changes only the style to bold.
            mniViewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

            JMenuItem mniViewFile = new JMenuItem(getString("View_File"));
            mPopupMenu.add(mniViewFile);
            mniViewFile.addActionListener((e) -> viewSelectedFile());

            mPopupMenu.addSeparator();

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener((e) -> deleteSelectedItems());
        }
    }

    /**
     * Resolves the path the same way deletion does, through getFullFilename.
     */
    private void viewSelectedFile() {
        int selectedRow = mTable.getSelectedRow();
        if (selectedRow >= 0) {
            ResourceCollection resourceCollection = getResourceCollections().get(selectedRow);
            String fullFilename = getFullFilename(resourceCollection);
            // Nothing happens when the file is not on disk.
            if (FileUtils.fileExists(fullFilename))
                FileUtils.viewTextFile(fullFilename);
        }
    }

    /**
     * All selected collections are removed, and the selection then moves to the first removed
     * index, clamped to the new last row. For example, with four rows and rows 1 and 3 selected,
     * two rows remain and min(1, 1) selects row 1.
     */
    private void deleteSelectedItems() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            // Collections are gathered before removal so that the selected row indexes stay valid
            // while reading.
            ResourceCollections itemsToRemove = new ResourceCollections();
            // getSelectedRows gives every selected index, not only the first.
            for (int rowToRemove : mTable.getSelectedRows())
                itemsToRemove.add(getResourceCollections().get(rowToRemove));

            for (ResourceCollection resourceCollection : itemsToRemove) {
                // Removal is by object, so the list's own index shifts do not matter here.
                getResourceCollections().remove(resourceCollection);
                // A collection without a filename has no file to mark.
                if (resourceCollection.hasFilename()) {
                    String fullFilename = getFullFilename(resourceCollection);
                    // The file is only marked for deletion here, not removed.
                    FileManager.markFileForDeletion(fullFilename);
                }
            }
            updateTable();
            // When the table is now empty, this gives -1 and no row is selected.
            firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
            if (firstSelectedRow >= 0)
                mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
            // The definition is marked modified only when a row was selected.
            getAppDefinition().setModified();
            if (mOnResourceCollectionDeleted != null)
                mOnResourceCollectionDeleted.run();
        }
    }

    public void setOnResourceCollectionDeleted(Runnable listener) {
        mOnResourceCollectionDeleted = listener;
    }

    /**
     * Only the last part of the stored filename is kept and joined onto the resources folder of
     * the library's data directory; a stored "sub/notes.txt", for example, resolves to notes.txt
     * directly in that folder.
     */
    private String getFullFilename(ResourceCollection resourceCollection) {
        // Any path in the stored filename is dropped, and the file is looked up by name in the
        // library's resources folder.
        String resourcesDir = FileUtils.fileSep(getLibrary().getDataDir(), "resources");
        return FileUtils.fileSep(resourcesDir, FileUtils.filenameWithoutPath(resourceCollection.getFilename()));
    }

    private AppLibrary getLibrary() {
        // The cast fails with a ClassCastException if the app definition is not an AppLibrary.
        return (AppLibrary) this.getAppDefinition();
    }

    /**
     * An inner, non-static class, so it can reach the pane's library list and app definition while
     * moving a row.
     */
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
        ReorderableTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void reorder(int from, int to) {
            // The library list is reordered first so it stays in step with the table rows.
            getResourceCollections().reorder(from, to);

            // The raw Vector is why the unchecked warning is suppressed.
            Vector dataVector = getDataVector();
            Object o = dataVector.remove(from);
            // The target index counts the removed row, so it shifts down by one when moving down.
            // For example, from 1 to 4 removes row 1 and then inserts at 3.
            if (from < to) to--;
            dataVector.add(to, o);
            // A full data-changed event makes the table repaint every row and also clears its
            // selection.
            fireTableDataChanged();
            getAppDefinition().setModified();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // No cell can be edited in place, so Enter and double clicks reach the dialog rather
            // than a cell editor.
            return false;
        }
    }
}
