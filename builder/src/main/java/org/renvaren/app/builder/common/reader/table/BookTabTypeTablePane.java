/*
 * Lists the tab types from the library's config, one row each with its largest image as an icon
 * and its name in the default translation. mTabTypes, reloaded by each updateTable, backs the rows
 * by index. Edit, delete and drag reordering map the selected row straight into it, then rebuild
 * the table or move the model row to match. Deletion and reordering mark the app definition
 * modified and call setDefault(false) on the tab types. Deletion also marks image files that no
 * remaining tab type uses for deletion. Delete keys, Enter, double-click and a right-click menu
 * all lead to the same edit and delete methods.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.reader.dialog.booktab.addtype.TabTypeEditDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.IconUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BookTabTypeTablePane extends BaseScrollPane {
    private final AppBuilderTable mTable;
    /**
     * Loaded by updateTable from the library config. Table row i shows mTabTypes.get(i).
     */
    private TabTypes mTabTypes;
    /**
     * Created on the first right-click and rebuilt on each later one.
     */
    private JPopupMenu mPopupMenu;

    public BookTabTypeTablePane(Settings settings) {
        super(settings);

        String[] columnNames = new String[2];
        columnNames[0] = getString("Icon");
        columnNames[1] = getString("Name");

        // Uses the Reorderable model so that drag and drop can move tab types. No cell is
        // editable.
        ReorderableTableModel model = new ReorderableTableModel(columnNames, 0);
        mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);

        mTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumnModel tcm = mTable.getColumnModel();
        tcm.getColumn(0).setMinWidth(dialogUnitXToPixels(40));
        tcm.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
        tcm.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));

        // The fixed row height also caps the icon height drawn by ImageRenderer.
        final int ROW_HEIGHT_DLU = 30;
        mTable.setRowHeight(dialogUnitYToPixels(ROW_HEIGHT_DLU));

        mTable.setDragEnabled(true);
        mTable.setDropMode(DropMode.INSERT_ROWS);
        mTable.setTransferHandler(new TableRowTransferHandler(mTable));

        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // The return value of addDeleteKeyStrokes is used as the action-map key, so the delete
        // action runs for the keystrokes it put into inputMap.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedItems();
            }
        });
        // Binding Enter in this map replaces JTable's default move-to-next-row for this table.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedItem();
            }
        });

        // Double-click opens the edit dialog for the tab type; right-click shows the popup menu.
        mTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                JTable table =(JTable)me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                // The clicked row only serves to ignore double-clicks below the last row. The
                // dialog opens for the selected row.
                if (row >= 0 && (me.getClickCount() == 2) && me.getButton() == MouseEvent.BUTTON1) {
                    editSelectedItem();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    // The menu is rebuilt before it is shown so its items match the current
                    // selection. With no selection it is empty.
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });
    }

    /**
     * The dialog receives the TabType object itself. On success the table is rebuilt so changed
     * names and images show.
     */
    private void editSelectedItem() {
        int row = mTable.getSelectedRow();

        if (row >= 0) {
            TabType tabType = mTabTypes.get(row);
            TabTypeEditDialog dlg = new TabTypeEditDialog(getRootWindow(), getAppDefinition(), getSettings(), tabType);
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                updateTable();
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void updateTable() {
        // Rows are cleared even when the config has no tab types, which leaves an empty table.
        DefaultTableModel model = (DefaultTableModel) mTable.getModel();
        model.setNumRows(0);

        mTabTypes = getLibrary().getConfig().getTabTypes();
        if (mTabTypes != null) {
            for (TabType tabType : mTabTypes) {
                String name = tabType.getName(Translations.DEFAULT);
                // The largest image stands for the tab type, and ImageRenderer scales it to fit
                // the row.
                Image image = tabType.getImages().getLargestImage();
                model.addRow(new Object[] {image, name});
            }
        }
    }

    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem viewItem = new JMenuItem(getString("View"));
            mPopupMenu.add(viewItem);
            viewItem.addActionListener((ActionEvent e) -> {
                editSelectedItem();
            });
            Font font = viewItem.getFont();
            viewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

            mPopupMenu.addSeparator();

            JMenuItem deleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(deleteItem);
            deleteItem.addActionListener((ActionEvent e) -> {
                deleteSelectedItems();
            });
        }
    }

    private void deleteSelectedItems() {
        int firstSelectedRow = mTable.getSelectedRow();

        if (firstSelectedRow >= 0) {
            // The objects are collected before anything is removed. Removing by index inside the
            // loop would shift later indices: with rows 1 and 2 selected, removing 1 first would
            // move old row 2 to index 1.
            TabTypes itemsToRemove = new TabTypes();
            for (int rowToRemove : mTable.getSelectedRows()) {
                itemsToRemove.add(mTabTypes.get(rowToRemove));
            }

            for (TabType tabType : itemsToRemove) {
                mTabTypes.remove(tabType);

                // A file is marked only if no tab type left in the list uses its name. When A and
                // B both use the same file and both are deleted, removing A keeps the file because
                // B still uses it. Removing B then marks it.
                String menuImageDir = FileManager.getTabImagesFolder(FileManager.getDataDir(getAppDefinition()));
                for (Image image : tabType.getImages()) {
                    String imgFilename = image.getFilename();

                    if (!mTabTypes.hasImageFilename(imgFilename)) {
                        String fullImageFilename = FileUtils.fileSep(menuImageDir, imgFilename);
                        FileManager.markFileForDeletion(fullImageFilename);
                    }
                }
            }

            // After the rebuild, the selection goes to the first deleted index, clamped to the new
            // last row. With 5 rows and rows 3 and 4 deleted, 3 rows remain and row 2 is selected.
            // If every row is deleted the index is -1 and nothing is selected.
            updateTable();
            firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
            if (firstSelectedRow >= 0) {
                mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
            }

            getAppDefinition().setModified(true);
            mTabTypes.setDefault(false);
        }
    }

    @SuppressWarnings("serial")
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
        ReorderableTableModel(String[] columnNames, int rows) { super(columnNames, rows); }

        @Override
        public void reorder(int from, int to) {
            // mTabTypes is reordered first, then the model's row vector is moved to match.
            mTabTypes.reorder(from, to);

            // Now, reorder the table model.
            @SuppressWarnings("rawtypes")
            Vector dataVector = getDataVector();
            Object o = dataVector.remove(from);

            // to is an insertion point counted before removal. Removing from shifts later rows
            // down by one, hence the decrement. On 5 rows, from 1 to 4 removes row 1 and inserts
            // at 3, which lands it just before the old row 4.
            if (from < to) {
                to--;
            }

            dataVector.add(to, o);
            // The data vector was changed directly, which fires no events, so the table must be
            // told to repaint everything.
            fireTableDataChanged();
            getAppDefinition().setModified();
            mTabTypes.setDefault(false);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * Returns null for a null image. Otherwise it builds the path under the tab images folder of
     * the app definition's data directory.
     */
    private String getImageFilenameWithFullPath(Image image) {
        String result = null;
        if (image != null) {
            String dataDir = getAppDefinition().getDataDir();
            result = FileUtils.fileSep(FileManager.getTabImagesFolder(dataDir), image.getFilename());
        }
        return result;
    }

    /**
     * Reads the image file from disk on every paint, and tints it white on selected rows. The
     * height is the smaller of the row height minus 6 dialog units and the picture's height, and
     * the width is scaled to keep the aspect ratio. For example, a 60 px row with 9 px of margin
     * gives 51, so a 100×200 picture becomes 25×51, while a 40 px tall picture keeps its size.
     */
    private class ImageRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setBackground(table.getSelectionBackground());
            } else {
                setBackground(UIManager.getColor("Table.Background"));
            }

            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }

            setHorizontalAlignment(JLabel.CENTER);
            Image image = (Image)value;

            try {
                String filename = getImageFilenameWithFullPath(image);
                // The renderer instance is reused for every row, so a missing file clears the icon
                // to avoid showing the previous row's picture.
                if (FileUtils.fileExists(filename)) {
                    BufferedImage pic = ImageIO.read(new File(filename));
                    if (isSelected) {
                        pic = IconUtils.tintImage(pic, Color.WHITE);
                    }
                    int height = Math.min(mTable.getRowHeight() - dialogUnitXToPixels(6), pic.getHeight());
                    float scale = ((float)height) / pic.getHeight();
                    int width = (int)(pic.getWidth() * scale);
                    java.awt.Image scaledImage = pic.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
                    ImageIcon icon = new ImageIcon(scaledImage);
                    setIcon(icon);
                } else {
                    setIcon(null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return this;
        }
    }

    /**
     * Casts the app definition. This throws ClassCastException if the definition is not an
     * AppLibrary.
     */
    private AppLibrary getLibrary() {
        return ((AppLibrary)getAppDefinition());
    }
}
