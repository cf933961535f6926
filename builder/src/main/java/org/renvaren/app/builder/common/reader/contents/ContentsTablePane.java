/*
 * Shows a library's contents as a one-column Swing table and lets the user edit, delete, group,
 * ungroup, move and drag-reorder entries. Rows come either from a flat list of contents items or,
 * when no list is given, from the library's screens, each followed by its items. A parallel
 * ContentsTableItems list holds one entry per model row, and the methods look rows up there by row
 * index. Changes go through dialogs or popup-menu actions that alter the library model, rebuild
 * the table with updateTable, notify the ContentsListener and mark the library modified. A cell
 * renderer draws each row with generated thumbnails, cached in memory and in a temporary folder.
 * setLibrary must be called before updateTable or any action that reaches the contents.
 */
package org.renvaren.app.builder.common.reader.contents;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.contents.ContentsItems;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Scroll pane that owns the table, its model and its renderer. Settings come in through the
 * constructor; the library and the optional flat item list come in through setters.
 */
public class ContentsTablePane extends BaseScrollPane {
    /**
     * Source of the contents, book collections, feeds and the modified flag. It stays null until
     * setLibrary is called, and getContents and most actions dereference it.
     */
    private AppLibrary mLibrary;
    /**
     * When non-null, the table shows exactly this flat list and no screen headers. When null, rows
     * are built from the library's screens. Reordering, grouping and the popup's move-to-screen
     * entries branch on this.
     */
    private ContentsItems mContentsItems;
    /**
     * Non-null when the pane edits the sub-items of one item. Deletions then remove from this
     * item's sub-items instead of from the contents, and it is passed to the add and edit dialogs.
     */
    private final ContentsItem mParentContentsItem;
    private DefaultTableModel mModel;
    private JTable mTable;
    private JPopupMenu mItemsPopupMenu;
    /**
     * Parallel to the table model: entry i describes model row i. updateTable rebuilds both
     * together and the model's reorder moves both, so their indices stay aligned.
     */
    private ContentsTableItems mTableItems;
    /**
     * Created on first use by getBookManager and used only to derive titles from references.
     */
    private BookManager mBookManager;
    private final ContentsListener mListener;
    /**
     * Pixel height for item rows; it also sets the renderer's thumbnail box, which is 1.5 times
     * this value wide.
     */
    private final int mRowHeightForItem;
    /**
     * Pixel height for screen header rows, which show only a title.
     */
    private final int mRowHeightForScreen;
    /**
     * Maps a key to a rendered icon. Single thumbnails are keyed by path plus height, and stacked
     * ones by type, id and size. Because the map holds its keys weakly, entries can disappear once
     * no strong reference to the key string remains, so every lookup must cope with a miss. The
     * files in the thumbnail folder back the cache up.
     */
    private final Map<String, ImageIcon> mThumbnailCache = new WeakHashMap<>();

    @FunctionalInterface
    public interface ContentsListener {
        /**
         * Called after displayed items are added, edited, deleted, grouped, ungrouped, moved to
         * another screen, retitled or reordered by drag.
         */
        void onContentsItemsChanged();
    }

    @SuppressWarnings("OverridableMethodCallInConstructor")
    public ContentsTablePane(CommonReaderSettings settings, ContentsItem parentItem, ContentsListener listener) {
        // Settings must be stored first because buildItemsTable reads the selection background
        // colour from them.
        setSettings(settings);
        mListener = listener;
        mParentContentsItem = parentItem;
        // Calculate row height based on UI font size with some padding
        mRowHeightForItem = dialogUnitYToPixels(50);
        mRowHeightForScreen = dialogUnitYToPixels(20);
        // Runs last because the cell renderer's constructor sizes its icon box from
        // mRowHeightForItem, which must already be assigned.
        buildItemsTable();
    }

    /**
     * Lazily creates the shared row list so that callers never see null. The same instance is
     * cleared and refilled by initTableItems, never replaced.
     */
    public ContentsTableItems getTableItems() {
        if (mTableItems == null) {
            mTableItems = new ContentsTableItems();
        }
        return mTableItems;
    }

    /**
     * Requires mLibrary to be set; there is no null check.
     */
    private Contents getContents() {
        return mLibrary.getContents();
    }

    /**
     * Passing null switches the pane to screens mode on the next updateTable, and passing a list
     * switches it to flat mode.
     */
    public void setContentsItems(ContentsItems items) {
        mContentsItems = items;
    }

    /**
     * Table model used by the transfer handler: a row move also moves the matching table item and
     * rewrites the library's item or screen lists, so model, table items and contents stay in the
     * same order.
     */
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
        ReorderableTableModel(String[] columnNames, int rowCount) {
            super(columnNames, rowCount);
        }

        @Override
        public void reorder(int from, int to) {
            // Reorder contentItems to mirror moves in DefaultTableModel row vector
            // An item can't be moved above the first screen, and the first row can't be moved elsewhere
            ContentsTableItems tableItems = getTableItems();
            // Screens mode keeps a screen header in row 0, so no item may land above it. A row can
            // go to the top only if it is a screen. Otherwise row 0 itself is locked. In flat mode
            // the first row is never a screen, so the from == 0 check is the only limit.
            boolean isFirstItemAScreen = !tableItems.isEmpty() && !tableItems.get(0).hasContentsItem();
            if (to == 0 && isFirstItemAScreen) {
                if (tableItems.get(from).hasContentsItem()) {
                    return;
                }
            } else if (from == 0) {
                return;
            }
            // If the item is being dragged to a further down row, then the effective index will be 1 less
            if (from < to) {
                // The from row is removed before it is inserted again, so every later row shifts
                // up by one. For example, moving row 2 to the gap before row 5 ends with it at
                // index 4.
                to--;
            }
            // Reorder the tableItems first since they are easier
            // NOTE: This can mess up the heights of these items if they equal their height in the table. They should be reset.
            getTableItems().reorder(from, to);
            // Now reorder the contentsItems to match the tableItems
            // We just rebuild the contentsItems (if there is only one list that applies to all items)
            // or rebuild the items in each screen, in case a screen got reordered
            if (mContentsItems != null) {
                // Flat mode: the list is refilled in table order, which works because every row in
                // this mode carries a contents item.
                mContentsItems.clear();
                for (ContentsTableItem ti: getTableItems()) {
                    mContentsItems.add(ti.getContentsItem());
                }
            } else {
                // Don't delete the screens because contents might have many other properties; just clear them
                getContents().getScreens().clear();
                ContentsScreen screen = null;
                for (ContentsTableItem ti: getTableItems()) {
                    // A row with no preceding header would be skipped, but the row-0 rule above
                    // prevents any item from sitting above the first screen.
                    if (ti.hasContentsItem() && screen != null) {
                        screen.addItemIfNotAlready(ti.getContentsItem());
                        ti.setContentsScreen(screen);
                    } else if (ti.hasContentsScreen()) {
                        screen = ti.getContentsScreen();
                        getContents().getScreens().add(screen);
                        // Each screen's items are cleared when its header is reached, before the
                        // rows below it add their items back.
                        screen.getItems().clear();
                    }
                }
            }

            // Finally, reorder table model to match the tableItems and mark the library modified
            Vector dataVector = getDataVector();
            // The raw data vector is moved the same way as the table items, using the already
            // adjusted index, and fireTableDataChanged repaints every row.
            Object o = dataVector.remove(from);
            dataVector.add(to, o);
            fireTableDataChanged();
            getLibrary().setModified();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Returning false keeps double-clicks and typing from opening an in-cell editor, so
            // all editing goes through the dialogs opened by the mouse and Enter handlers.
            return false;
        }
    }

    @SuppressWarnings("this-escape")
    private void buildItemsTable() {
        // A single unnamed column holds the whole ContentsTableItem per row, and the header is
        // removed below, so the renderer draws everything.
        String[] columnNames = { "" };
        mModel = new ReorderableTableModel(columnNames, 0);
        mTable = new JTable(mModel);
        setViewportView(mTable);
        mTable.setFillsViewportHeight(true);
        mTable.setTableHeader(null);
        mTable.setShowGrid(false);
        TableColumnModel cmForContents = mTable.getColumnModel();
        cmForContents.getColumn(0).setCellRenderer(new ContentsTableCellRenderer());
        mTable.setSelectionBackground(getSettings().getSelectionBackgroundColor());
        mTable.setGridColor(Color.LIGHT_GRAY);
        // This is only a default; updateRowHeights later sets per-row heights for screen and item
        // rows.
        mTable.setRowHeight(mRowHeightForItem);
        mTable.setIntercellSpacing(new Dimension(0, 0));
        mTable.setRowMargin(0);
        // Drag and drop (handled by its TransferHandler)
        mTable.setDragEnabled(true);
        // INSERT_ROWS reports drop locations as gaps between rows, so a drop index can equal the
        // row count when the drop follows the last row.
        mTable.setDropMode(DropMode.INSERT_ROWS);
        mTable.setTransferHandler(new ContentsTableRowTransferHandler(mTable));

        //add mouse listener for editing and the popup menu
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(@SuppressWarnings("hiding") MouseEvent me) {
                onTableMousePressed(me);
            }
            @Override
            public void mouseClicked(@SuppressWarnings("hiding") MouseEvent me) {
                onTableMouseClicked(me);
            }
        });

        //add action for delete key
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // SwingUtils.addDeleteKeyStrokes registers the delete keystrokes in the input map and
        // returns the action key, which binds this action.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ContentsTableItems selected = getSelectedTableItems();
                // When the selection counts as a screen, only the first selected row's screen is
                // deleted after confirmation; otherwise every selected item row is deleted.
                if (selected.isContentsScreen()) {
                    deleteScreen(selected.get(0).getContentsScreen());
                } else {
                    deleteSelectedItems();
                }
            }
        });

        // Bound in the component's own input map, so it takes precedence over any Enter binding
        // the look and feel puts in the parent map.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JTable table = (JTable) e.getSource();
                int row = table.getSelectedRow();
                // With nothing selected, Enter does nothing.
                if (row < 0) {
                    return; // we're done
                }
                ContentsTableItem ti = getTableItems().get(row);
                if (ti.hasContentsItem()) {
                    editItem(ti.getContentsItem());
                } else if (ti.hasContentsScreen()) {
                    editScreen(ti.getContentsScreen());
                }
            }
        });
    }

    /**
     * Rebuilds the popup on every right click so that it reflects the current selection. The menu
     * is shown only if at least one entry is visible; an empty selection adds none, so no empty
     * popup appears.
     */
    private void onTableMouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            updateItemsPopupMenu();
            boolean visible = false;
            for (int i = 0; i < mItemsPopupMenu.getComponentCount(); i++) {
                if (mItemsPopupMenu.getComponent(i).isVisible()) {
                    visible = true;
                    break;
                }
            }
            if (visible) {
                mItemsPopupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Handled on press with a click count of 2, so a left double-click on any row opens the
     * matching item or screen dialog. Presses outside the rows give row -1 and are ignored.
     */
    private void onTableMousePressed(MouseEvent me) {
        JTable table = (JTable) me.getSource();
        int row = table.rowAtPoint(me.getPoint());
        if (row >= 0) {
            if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                ContentsTableItem ti = getTableItems().get(row);
                if (ti.hasContentsItem()) {
                    editItem(ti.getContentsItem());
                } else if (ti.hasContentsScreen()) {
                    editScreen(ti.getContentsScreen());
                }
            }
        }
    }

    /**
     * Clears the model rows before rebuilding the table items so that the renderer never looks up
     * a row beyond the new list. Row heights are applied only after every row exists.
     */
    public void updateTable() {
        mModel.setNumRows(0);
        initTableItems();
        for (ContentsTableItem ti : getTableItems()) {
            Object[] obj = { ti };
            mModel.addRow(obj);
        }
        updateRowHeights();
    }

    /**
     * Item rows get the taller height and screen rows the shorter one. setRowHeight is skipped
     * when the height already matches, which avoids needless relayouts.
     */
    private void updateRowHeights() {
        for (int row = 0; row < mTable.getRowCount(); row++) {
            ContentsTableItem ti = getTableItems().get(row);
            int height = ti.hasContentsItem() ? mRowHeightForItem : mRowHeightForScreen;
            if (mTable.getRowHeight(row) != height) {
                mTable.setRowHeight(row, height);
            }
        }
    }

    /**
     * Rebuilds the parallel row list from the model. In flat mode only item rows exist. In screens
     * mode each screen gets a header row followed by one row per item, and each item row also
     * keeps its screen, which later tells grouping and moving which list the item belongs to.
     */
    private void initTableItems() {
        ContentsTableItems tableItems = getTableItems();
        tableItems.clear();
        if (mContentsItems != null) {
            // We just have a list of contents items (not divided into screens)
            for (ContentsItem item : mContentsItems) {
                ContentsTableItem ti = new ContentsTableItem();
                ti.setContentsItem(item);
                tableItems.add(ti);
            }
        } else {
            // Otherwise, put in screen headers and their items
            for (ContentsScreen screen : getContents().getScreens()) {
                ContentsTableItem ti = new ContentsTableItem();
                ti.setContentsScreen(screen);
                tableItems.add(ti);
                for (ContentsItem item : screen.getItems()) {
                    ti = new ContentsTableItem();
                    ti.setContentsItem(item);
                    ti.setContentsScreen(screen);
                    tableItems.add(ti);
                }
            }
        }
    }

    /**
     * Reuses one popup and clears it each time. Entries depend on the selection: item actions when
     * items are selected, screen actions when a screen is selected, and export whenever anything
     * is selected.
     */
    private void updateItemsPopupMenu() {
        if (mItemsPopupMenu == null) {
            mItemsPopupMenu = new JPopupMenu();
        } else {
            mItemsPopupMenu.removeAll();
        }
        ContentsTableItems selectedTableItems = getSelectedTableItems();
        if (selectedTableItems.hasContentsItems()) {
            // Edit is offered only for exactly one selected item row and is shown in bold as the
            // default action.
            if (selectedTableItems.size() == 1 && selectedTableItems.get(0).hasContentsItem()) {
                JMenuItem mniEditItem = new JMenuItem(getString("Contents_Items_Popup_Menu_Edit"));
                mItemsPopupMenu.add(mniEditItem);
                makeMenuItemBold(mniEditItem);
                mniEditItem.addActionListener(e -> editSelectedItem());
            }

            JMenuItem mniDeleteItem = new JMenuItem(getString("Contents_Items_Popup_Menu_Delete"));
            mItemsPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> deleteSelectedItems());

            boolean groupSeparatorAdded = false;
            // The separator is added once for the grouping entries and reused by the ungroup entry
            // below, so the two never get a double divider.
            if (canMoveSelectedItemsToGridOrCarousel(selectedTableItems)) {
                mItemsPopupMenu.addSeparator();
                groupSeparatorAdded = true;

                // Grid is offered only for two or three items, while a carousel accepts any count
                // of two or more.
                if (selectedTableItems.size() <= 3) {
                    JMenuItem mniMoveToGrid = new JMenuItem(getString("Contents_Items_Popup_Menu_Group_Into_Grid"));
                    mItemsPopupMenu.add(mniMoveToGrid);
                    mniMoveToGrid.addActionListener(e -> moveSelectedItemsToGridOrCarousel(ContentsItemType.GRID));
                }

                JMenuItem mniMoveToCarousel =
                        new JMenuItem(getString("Contents_Items_Popup_Menu_Group_Into_Carousel"));
                mItemsPopupMenu.add(mniMoveToCarousel);
                mniMoveToCarousel.addActionListener(e -> moveSelectedItemsToGridOrCarousel(ContentsItemType.CAROUSEL));
            }

            if (canUngroupSelectedItem(selectedTableItems)) {
                if (!groupSeparatorAdded) {
                    mItemsPopupMenu.addSeparator();
                }
                JMenuItem mniUngroupItem =
                        new JMenuItem(getString("Contents_Items_Popup_Menu_Ungroup_As_Single_Items"));
                mItemsPopupMenu.add(mniUngroupItem);
                mniUngroupItem.addActionListener(e -> ungroupSelectedItem());
            }

            // If there are at least 2 screens, add screens to move items to
            // excluding screens that contain the currently selected item
            if (mContentsItems == null && getContents().getScreens().size() > 1) {
                boolean sepAdded = false;
                for (ContentsScreen screen : getContents().getScreens()) {
                    if (!selectedTableItems.hasContentsScreen(screen)) {
                        if (!sepAdded) {
                            mItemsPopupMenu.addSeparator();
                            sepAdded = true;
                        }
                        JMenuItem menuItem = new JMenuItem(StringUtils.format(
                                getString("Contents_Items_Popup_Menu_Move_To_Screen"),
                                screen.getTitle().getFirstText()));
                        // The screen id travels in the menu item's name and
                        // moveSelectedItemsToScreen reads it back from the event source, so one
                        // listener serves every screen entry.
                        menuItem.setName(screen.getId());
                        mItemsPopupMenu.add(menuItem);
                        menuItem.addActionListener(this::moveSelectedItemsToScreen);
                    }
                }
            }

            // Retitling is offered when the selection includes at least one item of the default
            // type.
            if (selectedTableItems.hasItemType(ContentsItemType.DEFAULT)) {
                mItemsPopupMenu.addSeparator();
                JMenuItem mniUpdateTitle = new JMenuItem(getString("Contents_Items_Popup_Menu_Update_Title"));
                mItemsPopupMenu.add(mniUpdateTitle);
                mniUpdateTitle.addActionListener(e -> updateTitleForSelectedItems());
            }
        } else if (selectedTableItems.isContentsScreen()) {
            JMenuItem mniEditItem = new JMenuItem(getString("Contents_Items_Popup_Menu_Edit"));
            mItemsPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedScreen());

            // Deletion of a screen is offered only while more than one screen exists.
            if (getContents().getScreens().size() > 1) {
                JMenuItem mniDeleteItem = new JMenuItem(getString("Contents_Items_Popup_Menu_Delete"));
                mItemsPopupMenu.add(mniDeleteItem);
                mniDeleteItem.addActionListener(e -> deleteSelectedScreen());
            }
        }
        // Added for any non-empty selection; exportSelectedScreenAsHtml then decides whether the
        // lead row is a screen.
        if (!selectedTableItems.isEmpty()) {
            mItemsPopupMenu.addSeparator();
            JMenuItem mniExportToHtml = new JMenuItem(getString("Contents_Screens_Popup_Menu_Export_Html"));
            mItemsPopupMenu.add(mniExportToHtml);
            mniExportToHtml.addActionListener(e -> exportSelectedScreenAsHtml());
        }
    }

    /**
     * Acts on getSelectedRow, the lowest selected row, and only when that row carries a screen.
     */
    private void deleteSelectedScreen() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            ContentsTableItem ti = getTableItems().get(row);
            if (ti.hasContentsScreen()) {
                deleteScreen(ti.getContentsScreen());
            }
        }
    }

    /**
     * Uses the lowest selected row; item rows also carry a screen in screens mode, so any such row
     * opens its screen's dialog.
     */
    private void editSelectedScreen() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            ContentsTableItem ti = getTableItems().get(row);
            if (ti.hasContentsScreen()) {
                editScreen(ti.getContentsScreen());
            }
        }
    }

    /**
     * Exports the screen of the lowest selected row; rows without a screen are ignored.
     */
    private void exportSelectedScreenAsHtml() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            ContentsTableItem ti = getTableItems().get(row);
            if (ti.hasContentsScreen()) {
                exportScreenAsHtml(ti.getContentsScreen());
            }
        }
    }

    /**
     * Removes each selected item from the screen it came from and adds it to the target screen
     * named by the menu item. Screen header rows in the selection are skipped, and the table is
     * rebuilt once at the end.
     */
    private void moveSelectedItemsToScreen(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof JMenuItem) {
            String screenId = ((JMenuItem) source).getName();
            ContentsScreen screen = getContents().getScreens().getFromId(screenId);
            ContentsTableItems selectedTableItems = getSelectedTableItems();
            for (ContentsTableItem ti : selectedTableItems) {
                if (ti.hasContentsItem()) {
                    // If it came from a screen, remove it
                    if (ti.hasContentsScreen()) {
                        ti.getContentsScreen().getItems().remove(ti.getContentsItem());
                    }
                    // Now add it to the specified screen
                    screen.addItemIfNotAlready(ti.getContentsItem());
                }
            }
            updateTable();
            callChangedListener();
        }
    }

    /**
     * Requires two or more rows, every one an item whose type allows a single item per row, so
     * screens and existing groups fail. In screens mode every row must also belong to the same
     * screen. In flat mode the screen checks are skipped because there is only one list.
     */
    private boolean canMoveSelectedItemsToGridOrCarousel(ContentsTableItems selectedTableItems) {
        boolean result = selectedTableItems.size() >= 2;
        ContentsScreen screen = null;
        for (ContentsTableItem ti : selectedTableItems) {
            // All items must be single items, all be from the same source (i.e. same screen), and subitems not allowed
            if (!ti.hasContentsItem() || !ti.getContentsItem().getItemType().isSingleItemPerRow()) {
                result = false;
                break;
            }
            if (mContentsItems != null) {
                continue;
            }
            if (!ti.hasContentsScreen()) {
                result = false;
                break;
            }
            if (screen == null) {
                screen = ti.getContentsScreen();
            } else if (screen != ti.getContentsScreen()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * True only for exactly one selected item whose type holds multiple items per row and which
     * has at least one sub-item.
     */
    private boolean canUngroupSelectedItem(ContentsTableItems selectedTableItems) {
        boolean result = false;
        if (selectedTableItems.size() == 1 && selectedTableItems.get(0).hasContentsItem()) {
            ContentsItem item = selectedTableItems.get(0).getContentsItem();
            result = item.getItemType().isMultipleItemsPerRow() && item.hasSubItems();
        }
        return result;
    }

    /**
     * Replaces the selected items with one new group item placed where the first of them was. For
     * example, with source [A, B, C, D] and B and D selected, insertIndex is 1; removing B and D
     * and appending group G gives [A, C, G], and G is then moved from index 2 to index 1.
     * Sub-items keep table order.
     */
    private void moveSelectedItemsToGridOrCarousel(ContentsItemType itemType) {
        ContentsTableItems selectedTableItems = getSelectedTableItems();
        ContentsItems sourceItems = getSourceItemsForSelectedItems(selectedTableItems);
        if (sourceItems != null) {
            // Find where in the contents list to add the Grid or Carousel. It should be the
            // index of the first item.
            int insertIndex = getFirstSelectedItemIndex(sourceItems, selectedTableItems);

            ContentsItem groupItem = new ContentsItem("");
            groupItem.setItemType(itemType);

            for (ContentsTableItem ti : selectedTableItems) {
                ContentsItem item = ti.getContentsItem();
                sourceItems.remove(item);
                // In screens mode the contents also keep a top-level item list alongside the
                // screens; grouped items leave it and the new group joins it, so that list holds
                // only top-level items.
                if (mContentsItems == null) {
                    getContents().getItems().remove(item);
                }
                groupItem.getSubItems().add(item);
            }

            if (mContentsItems == null) {
                getContents().getItems().add(groupItem);
            }
            sourceItems.add(groupItem);

            // Reorder the new group to the correct location
            int groupIndex = sourceItems.indexOf(groupItem);
            // getFirstSelectedItemIndex returns the list size when no selected item is found, so
            // the target is clamped to the last valid index.
            sourceItems.reorder(groupIndex, Math.min(insertIndex, sourceItems.size() - 1));

            // Stale in-memory thumbnails are dropped so that the renderer builds the new group's
            // stacked image.
            clearThumbnailCache();
            updateTable();
            callChangedListener();
            getLibrary().setModified();
        }
    }

    /**
     * Puts the group's sub-items back in its place, in their order. For example, a group at index
     * 2 with sub-items X and Y becomes X at 2 and Y at 3. The group's sub-item list is then
     * cleared and its stacked thumbnail files are deleted.
     */
    private void ungroupSelectedItem() {
        ContentsTableItems selectedTableItems = getSelectedTableItems();
        ContentsItems sourceItems = getSourceItemsForSelectedItems(selectedTableItems);
        // Ensure the group can be ungrouped (should be if the menu item was enabled, but check again)
        if (sourceItems != null && canUngroupSelectedItem(selectedTableItems)) {
            ContentsItem groupItem = selectedTableItems.get(0).getContentsItem();
            int insertIndex = sourceItems.indexOf(groupItem);
            if (insertIndex >= 0) {
                // Remove the group item
                sourceItems.remove(groupItem);
                if (mContentsItems == null) {
                    getContents().getItems().remove(groupItem);
                }
                ContentsItems subItems = groupItem.getSubItems();
                for (int i = 0; i < subItems.size(); i++) {
                    ContentsItem subItem = subItems.get(i);
                    if (mContentsItems == null) {
                        getContents().getItems().add(subItem);
                    }
                    sourceItems.add(insertIndex + i, subItem);
                }
                subItems.clear();

                deleteThumbnailImage(groupItem);
                clearThumbnailCache();
                updateTable();
                callChangedListener();
                getLibrary().setModified();
            }
        }
    }

    /**
     * Finds the list the selected items live in: the flat list if there is one, otherwise the
     * items of the first selected row's screen. Returns null in screens mode when the selection is
     * empty or its first row has no screen.
     */
    private ContentsItems getSourceItemsForSelectedItems(ContentsTableItems selectedTableItems) {
        // If all on the one list (e.g. screen), then they will all have the same sublist (from the same
        // screen) that must be used when moving this group
        ContentsItems sourceItems = mContentsItems;
        if (sourceItems == null && !selectedTableItems.isEmpty()) {
            ContentsScreen screen = selectedTableItems.get(0).getContentsScreen();
            if (screen != null) {
                sourceItems = screen.getItems();
            }
        }
        return sourceItems;
    }

    /**
     * Returns the lowest index in sourceItems of any selected item. The start value is the list
     * size, so a selection with none of its items in the list yields the size.
     */
    private int getFirstSelectedItemIndex(ContentsItems sourceItems, ContentsTableItems selectedTableItems) {
        int index = sourceItems.size();
        for (ContentsTableItem ti : selectedTableItems) {
            int itemIndex = sourceItems.indexOf(ti.getContentsItem());
            if (itemIndex >= 0 && itemIndex < index) {
                index = itemIndex;
            }
        }
        return index;
    }

    /**
     * The listener is optional; with none set, changes are still made but nobody is notified.
     */
    private void callChangedListener() {
        if (mListener != null) {
            mListener.onContentsItemsChanged();
        }
    }

    /**
     * Opens the item dialog for the lowest selected row when it is an item row.
     */
    private void editSelectedItem() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            ContentsTableItem ti = getTableItems().get(row);
            if (ti.hasContentsItem()) {
                editItem(ti.getContentsItem());
            }
        }
    }

    /**
     * Builds a fresh list of the selected rows' table items in ascending row order; changes to the
     * returned list do not touch the pane's rows.
     */
    private ContentsTableItems getSelectedTableItems() {
        ContentsTableItems items = new ContentsTableItems();
        for (int row: mTable.getSelectedRows()) {
            ContentsTableItem ti = getTableItems().get(row);
            items.add(ti);
        }
        return items;
    }

    /**
     * The wizard starts on the first selected row's screen, or on the first screen when nothing is
     * selected. In flat mode a selected row has no screen, so null is passed. On success the new
     * item's media files are copied in and the table is refreshed.
     */
    public void addItem() {
        // Pass the selected screen, if any, so the wizard defaults to that screen
        ContentsTableItems selectedItems = getSelectedTableItems();
        ContentsScreen defaultScreen = !selectedItems.isEmpty()
                ? selectedItems.get(0).getContentsScreen()
                : getContents().getFirstScreen();
        AddContentsItemWizard wiz = new AddContentsItemWizard(getRootWindow(), getLibrary(),
                getSettings(), mParentContentsItem, defaultScreen);
        wiz.setVisible(true);
        if (wiz.isSuccessful()) {
            updateAfterEditItemDialog(wiz.getContentsItem());
            callChangedListener();
        }
    }

    /**
     * The dialog edits the live item in place. The copy made first serves two purposes: comparing
     * after OK to see whether anything changed, and restoring every field with copyFrom after
     * Cancel.
     */
    public void editItem(ContentsItem item) {
        // Make a copy to detect if any changes were made
        ContentsItem savedItem = new ContentsItem(item);
        EditContentsItemDialog dlg = new EditContentsItemDialog(getRootWindow(), getLibrary(),
                getSettings(), mParentContentsItem, item);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            if (!savedItem.equals(item)) {
                getLibrary().setModified();
                // Stale stacked thumbnails on disk are removed and the in-memory cache is cleared
                // so that the next paint rebuilds them.
                deleteThumbnailImage(item); // effectively forces regeneration of thumbnail next time it's needed.
                clearThumbnailCache();
            }
            updateAfterEditItemDialog(item);
        } else {
            item.copyFrom(savedItem);
        }
    }

    /**
     * Copies externally chosen image and audio files into the library before the rows are rebuilt,
     * so the rendered rows and the saved library use the stored bare filenames.
     */
    private void updateAfterEditItemDialog(ContentsItem item) {
        copyImageToContentsIfNotAlready(item);
        copyAudioToContentsIfNotAlready(item);
        updateTable();
        callChangedListener();
        getLibrary().setModified();
    }

    /**
     * The screen dialog edits the screen in place; only a successful close refreshes the table and
     * marks the library modified.
     */
    private void editScreen(ContentsScreen screen) {
        ContentsScreenDialog dlg = new ContentsScreenDialog(getRootWindow(), getLibrary(), getSettings(), screen);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            getLibrary().setModified();
        }
    }
    /**
     * Asks for confirmation first; any answer but yes leaves the data unchanged. The screen's
     * items are removed from the contents' top-level item list before the screen itself is
     * removed.
     */
    private void deleteScreen(ContentsScreen screen) {
        if (screen != null) {
            String message = StringUtils.format(getString("Contents_Delete_Screen_Confirm"), screen.getTitle().getFirstText());
            int result = showYesNoDialog(getSettings().getProgramName(), message);
            switch (result) {
                case JOptionPane.YES_OPTION:
                    // We don't yet keep the screens separate from the items
                    getContents().getItems().removeAll(screen.getItems());
                    getContents().getScreens().remove(screen);
                    updateTable();
                    getLibrary().setModified();
                    break;
            }
        }
    }

    /**
     * Writes the given screen of the current contents out as HTML through HtmlFileWriter.
     */
    private void exportScreenAsHtml(ContentsScreen screen) {
        HtmlFileWriter writer = new HtmlFileWriter(getLibrary(), (CommonReaderSettings)getSettings());
        writer.exportContentsScreensAsHtml(getContents(), screen);
    }

    /**
     * Resolves the item's stored image name to a full path through CommonReaderFileManager, using
     * the first book collection and the book the item links to.
     */
    private String getFullImageFilename(ContentsItem item) {
        Book book = getBookForItem(item);
        return CommonReaderFileManager.getFullContentsImageFilename(item.getImageFilename(), getLibrary(), getBookCollection(), book);
    }
    private Book getBookForItem(ContentsItem item) {
        // Only items that link to a reference contribute a book id; other items look up an empty
        // id.
        String bookId = item.isLinkToReference() ? item.getReference().getBookId() : "";
        return getBookCollection().getBook(bookId);

    }
    /**
     * When the image filename names an existing file, the file is copied into the library's
     * contents image folder and the item then keeps only the bare filename. The directory is
     * created first so that the copy has a destination.
     */
    private void copyImageToContentsIfNotAlready(ContentsItem item) {
        if (FileUtils.fileExists(item.getImageFilename())) {
            String destDir = CommonReaderFileManager.getDataContentsImagesDir(getLibrary());
            FileUtils.makeDirectories(destDir);
            String filenameNoPath = FileUtils.filenameWithoutPath(item.getImageFilename());
            String destFilename = FileUtils.fileSep(destDir, filenameNoPath);
            FileUtils.copy(item.getImageFilename(), destFilename);
            item.setImageFilename(filenameNoPath);
        }
    }

    /**
     * Handles each audio translation separately: every text that names an existing file is copied
     * into the contents audio folder and replaced with the bare filename.
     */
    private void copyAudioToContentsIfNotAlready(ContentsItem item) {
        for (Translation audio : item.getAudio()) {
            String audioFilename = audio.getText();
            // If we have a path to a specific file, copy it into the contents audio folder
            // and replace the path with just the filename
            if (FileUtils.fileExists(audioFilename)) {
                String destDir = CommonReaderFileManager.getDataContentsAudioDir(getLibrary());
                FileUtils.makeDirectories(destDir);
                String filenameNoPath = FileUtils.filenameWithoutPath(audioFilename);
                String destFilename = FileUtils.fileSep(destDir, filenameNoPath);
                FileUtils.copy(audioFilename, destFilename);
                audio.setText(filenameNoPath);
            }
        }
    }

    /**
     * Remembers the lowest selected row so that selection can be restored after the rebuild.
     * Screen header rows in the selection are skipped.
     */
    private void deleteSelectedItems() {
        int row = mTable.getSelectedRow();
        ContentsTableItems itemsToDelete = getSelectedTableItems();
        for (ContentsTableItem ti : itemsToDelete) {
            if (ti.hasContentsItem()) {
                ContentsItem item = ti.getContentsItem();
                // If we have a parent item, then we're deleting one of its sub-items
                if (mParentContentsItem != null) {
                    // In sub-item mode only the parent's sub-item list changes; otherwise the item
                    // is removed from the contents as a whole.
                    mParentContentsItem.getSubItems().remove(item);
                } else {
                    getContents().deleteItem(item);
                }
                deleteThumbnailImage(item);
            }
        }
        updateTable();
        callChangedListener();
        getLibrary().setModified();
        // Reselect the table row (or the next one, if this one no longer exists)
        if (row >= 0 && mTable.getRowCount() > 0) {
            row = Math.min(row, mTable.getRowCount() - 1);
            mTable.setRowSelectionInterval(row, row);
        }
    }

    /**
     * For each selected item that links to a non-blank reference, derives a title from that
     * reference and stores it as the default translation of the title. Items whose derived title
     * is blank keep their old title.
     */
    private void updateTitleForSelectedItems() {
        ContentsTableItems items = getSelectedTableItems();
        boolean modified = false;
        for (ContentsTableItem ti: items) {
            if (ti.hasContentsItem()) {
                ContentsItem item = ti.getContentsItem();
                if (item.isLinkToReference() && StringUtils.isNotBlank(item.getLinkTarget())) {
                    Reference ref = item.getReference();
                    BookCollection bc = null;
                    // The book collection comes from the first item of the target layout when one
                    // is set and resolvable, otherwise from the first book collection in the
                    // library.
                    if (item.hasTargetLayout()) {
                        LayoutConfig layout = item.getTargetLayout();
                        if (layout.hasItem()) {
                            String bcId = layout.getItems().get(0).getBookCollectionId();
                            bc = getLibrary().getBookCollectionFromId(bcId);
                        }
                    }
                    if (bc == null) {
                        bc = getLibrary().getFirstBookCollection();
                    }
                    String title = getBookManager().getTitleFromReference(bc, ref);
                    if (StringUtils.isNotBlank(title)) {
                        item.getTitle().addOrModify(Translations.DEFAULT, title);
                        // The listener fires once for each retitled item, while the table refresh
                        // and the modified flag happen once after the loop.
                        callChangedListener();
                        modified = true;
                    }
                }
            }
        }
        if (modified) {
            updateTable();
            getLibrary().setModified();
        }
    }

    /**
     * Created on first use so that panes that never retitle items do not build one.
     */
    private BookManager getBookManager() {
        if (mBookManager == null) {
            mBookManager = new BookManager(getLibrary(), getSettings());
        }
        return mBookManager;
    }

    // Gets the filename for a particular thumbnail.
    private String getThumbnailImageFilename(String imageFilename, ContentsItem item, String suffix) {
        String thumbnailDir = getThumbnailFolder();
        String srcExt = FileUtils.getFilenameExt(imageFilename).toLowerCase();
        // Keep the source extension, except PNG, GIF and WebP sources which use png
        String outExt = (!srcExt.equals("png") && !srcExt.equals("gif") && !srcExt.equals("webp")) ? srcExt : "png";
        String name = getThumbnailPrefix(item) + FileUtils.filenameWithoutPathAndExt(imageFilename) + "-" + suffix + "." + outExt;
        return FileUtils.fileSep(thumbnailDir, name);
    }
    /**
     * The prefix separates thumbnails of same-named images belonging to different collections or
     * books. Parts that are null are left out, so the prefix can be empty.
     */
    private String getThumbnailPrefix(ContentsItem item) {
        BookCollection bc = getBookCollection();
        Book book = getBookForItem(item);
        String prefix = "";
        if (bc != null) {
            prefix += bc.getId() + "-";
        }
        if (book != null) {
            prefix += book.getBookId() + "-";
        }
        return prefix;
    }

    // Returns the full path to the thumbnail folder
    private String getThumbnailFolder() {
        return FileManager.getTempThumbnailsDir(getLibrary().getPackageName());
    }

    public AppLibrary getLibrary() {
        return mLibrary;
    }

    public void setLibrary(AppLibrary library) {
        mLibrary = library;
    }

    /**
     * Always the library's first book collection; book lookups and thumbnail prefixes rely on it.
     */
    private BookCollection getBookCollection() {
        return getLibrary().getFirstBookCollection();
    }

    /**
     * Builds the renderer's target line. A reference link is shown in the display form of the
     * collection named by the first item of the target layout, falling back to the first
     * collection. Any other link target is treated as a screen id and shown with the screen's
     * title. An unknown screen or a blank reference gives an empty string.
     */
    private String getTargetAsString(ContentsItem item) {
        String result = "";
        if (item.isLinkToReference()) {
            String targetRef = item.getLinkTarget();
            if (StringUtils.isNotBlank(targetRef)) {
                Reference ref = new Reference(targetRef);

                // Get a book collection from the item, in case it gets displayed
                // as an abbreviated or full name
                BookCollection bc = null;
                if (item.hasTargetLayout() && !item.getTargetLayout().getItems().isEmpty()) {
                    LayoutItem firstLayoutItem = item.getTargetLayout().getItems().get(0);
                    String bcId = firstLayoutItem.getBookCollectionId();
                    bc = getLibrary().getBookCollection(bcId);
                }
                if (bc == null) {
                    bc = getLibrary().getFirstBookCollection();
                }
                result = getLibrary().getReferenceDisplayString(bc, ref);
            }
        } else {
            ContentsScreen screen = getContents().getScreens().getFromId(item.getLinkTarget());
            if (screen != null) {
                result = StringUtils.format(getString("Contents_Item_Screen_Target"), screen.getTitle().getFirstText());
            }
        }
        return result;
    }

    // Deletes the stacked thumbnail files generated for this item.
    private void deleteThumbnailImage(ContentsItem item) {
        // The name prefix type-id matches the composite files written by makeStackedThumbnail for
        // every size, so one call removes them all.
        String itemType = item.getItemType().getText();
        FileUtils.deleteFilesStartingWith(getThumbnailFolder(), itemType + "-" + item.getId());
    }
    /**
     * Drops every in-memory icon; disk thumbnails remain and are reloaded when still valid.
     */
    private void clearThumbnailCache() {
        mThumbnailCache.clear();
    }

    // Updates the row height in the table of the one given to the height provided unless already the same,
    // and saves the new row height to the table item, for later reference.
    private void updateRowHeight(JTable table, ContentsTableItem ti, int row, int rowHeight) {
        // The stored height lets later calls skip setRowHeight when nothing has changed.
        if (!ti.hasHeight() || ti.getHeight() != rowHeight) {
            table.setRowHeight(row, rowHeight);
            ti.setHeight(rowHeight);
        }
    }

    // ======================================================================
    // ContentsTableRowTransferHandler:
    //  - When performing a drop, importData() gets called.
    // ======================================================================

    // We only want to drag and drop within the program so we just pass the
    // row number.
    protected class ContentsTableRowTransferHandler extends TransferHandler {
        // Values: Mime Type, Human-Readable Presentation Name
        private final DataFlavor localObjectFlavor = new ActivationDataFlavor(
                Integer.class, "application/x-java-jvm-local-objectref", "Integer Row Index");

        /**
         * The table this handler serves; canImport accepts drops only onto this same table.
         */
        private final JTable mTable;

        ContentsTableRowTransferHandler(JTable table) {
            mTable = table;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            assert (c == mTable);
            // Only the lowest selected row index is transferred. reorderRows uses it just to
            // reject a no-op drop and reads the full selection from the table itself.
            return new DataHandler(mTable.getSelectedRow(), localObjectFlavor.getMimeType());
        }

        protected DataFlavor getLocalObjectFlavor() {
            return localObjectFlavor;
        }

        // Check whether the item is able to be dropped here.
        @Override
        public boolean canImport(TransferSupport info) {
            // Accepts only drops onto this table that carry the local row-index flavor, and
            // switches the cursor to match.
            boolean b = info.getComponent() == mTable && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
            mTable.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
            return b;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Both copy and move are allowed, but importData always treats a drop as a reorder.
            return TransferHandler.COPY_OR_MOVE;
        }

        // This is called when the mouse drops an item in here. The transferable contains the data.
        @Override
        public boolean importData(TransferSupport info) {
            // Delegates straight to reorderRows, whose result tells Swing whether the drop
            // succeeded.
            return reorderRows(info);
        }

        // This is where the actual reordering work happens.
        private boolean reorderRows(TransferSupport info) {
            // Moves every selected row, in ascending order, to the drop gap through the model's
            // reorder. offset counts rows already taken from above the gap, and dropTo advances
            // for rows taken from below it. For example, rows 1 and 2 dropped at 5: row 1 ends at
            // 4 and offset becomes 1; old row 2, now at 1, ends at 4 and offset becomes 2; rows 3
            // to 4 are then reselected.
            boolean result = false;
            JTable target = (JTable)info.getComponent();
            JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
            int index = dl.getRow();
            int max = mTable.getModel().getRowCount();
            // An invalid drop row means appending after the last row.
            if (index < 0 || index > max) {
                index = max;
            }
            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // Stored row heights are cleared first because moving table items can leave them out
            // of step with the rows they now describe.
            getTableItems().resetHeights();
            try {
                int rowFrom = (int)info.getTransferable().getTransferData(localObjectFlavor);
                // A drop back on the lead row's own position changes nothing and reports failure.
                if (rowFrom != -1 && rowFrom != index) {
                    // Record current selection from before rows are reordered.
                    int[] selectedRows = mTable.getSelectedRows();
                    int dropTo = index;
                    int offset = 0;
                    // Rows above the gap have moved up by offset because of earlier moves, so
                    // their current index is selectedRow - offset. Rows below are still at their
                    // old index, and each one moved up pushes the next insertion point down by
                    // one. For rows 5 and 6 dropped at 1: they land at 1 and 2, with offset 0.
                    for (int selectedRow : selectedRows) {
                        int from = selectedRow < index ? selectedRow - offset : selectedRow;
                        ((Reorderable) mTable.getModel()).reorder(from, dropTo);
                        if (dropTo > from) {
                            offset++;
                        } else {
                            dropTo++;
                        }
                    }
                    // Heights are reapplied because the item and screen rows have moved. The moved
                    // block is then reselected, starting at index - offset, for as many rows as
                    // were selected.
                    updateRowHeights();

                    // Restore the reselected rows after the dragged rows are dropped at drop row.
                    target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length - 1);
                    // Save the reordered contents items
                    callChangedListener();
                    result = true;
                }
            } catch (Exception e) {
                // A failed transfer is printed and the drop is reported as failed; any moves made
                // before the failure stay in place.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void exportDone(JComponent c, Transferable t, int act) {
            // Restores the default cursor that canImport may have changed, whether or not the drop
            // succeeded.
            mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Custom table cell renderer to display content item details with icon, title, subtitle, and target.
     */
    private class ContentsTableCellRenderer extends JPanel implements TableCellRenderer {

        /**
         * One panel and its labels are reused for every cell, so each render call must reset every
         * text, icon and size, or values from the previous row would show.
         */
        private final JLabel mIconLabel;
        private final JLabel mTitleLabel;
        private final JLabel mSubtitleLabel;
        private final JLabel mTargetLabel;

        public ContentsTableCellRenderer() {
            // The horizontal gap of 12 pixels separates the thumbnail box on the west from the
            // text column in the center.
            setLayout(new BorderLayout(12, 0));
            setOpaque(true);

            // Icon label on the left
            mIconLabel = new JLabel();
            
            // Text labels for title, subtitle, and target
            mTitleLabel = new JLabel();
            mSubtitleLabel = new JLabel();
            mTargetLabel = new JLabel();
            
            // Panel for the text labels
            JPanel textPanel = new JPanel();
            textPanel.setOpaque(false);
            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
            textPanel.add(mTitleLabel);
            textPanel.add(mSubtitleLabel);
            textPanel.add(mTargetLabel);
            
            add(mIconLabel, BorderLayout.WEST);
            add(textPanel, BorderLayout.CENTER);
            
            // The icon box starts at item-row size: 1.5 times the row height wide and
            // getThumbHeight tall. Render calls reset it per row.
            int thumbWidth = (int) (mRowHeightForItem * 1.5);
            int thumbHeight = getThumbHeight();
            Dimension iconSize = new Dimension(thumbWidth, thumbHeight);
            mIconLabel.setPreferredSize(iconSize);
            mIconLabel.setMinimumSize(iconSize);
            mIconLabel.setMaximumSize(iconSize);
            mIconLabel.setHorizontalAlignment(SwingConstants.LEFT);
            mIconLabel.setVerticalAlignment(SwingConstants.CENTER);
            
            // Make backgrounds transparent so we can use panel background
            mTitleLabel.setOpaque(false);
            mSubtitleLabel.setOpaque(false);
            mTargetLabel.setOpaque(false);
            mIconLabel.setOpaque(false);
        }

        private int getThumbHeight() {
            // The subtraction matches the renderer's vertical insets: 3 dialog units of padding
            // top and bottom, plus the 1-pixel empty top border and 1-pixel bottom line, or the
            // 1-pixel focus line on each side. For example, an 80-pixel row where six dialog units
            // come to 10 pixels gives thumbnails 68 pixels tall.
            return mRowHeightForItem - dialogUnitYToPixels(6) - 2;  // 1 border top and bottom
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The row index is used directly on the table items, which relies on the model and
            // table items having the same order.
            ContentsTableItem ti = getTableItems().get(row);
            
            // Set background color based on row type and selection
            Color bg;
            if (isSelected) {
                bg = table.getSelectionBackground();
            } else {
                // Unselected screen headers get a heading shade derived from the table background,
                // which sets them apart from item rows.
                if (ti.isScreen()) {
                    bg = ColorStringUtils.headingColor(table.getBackground());
                } else {
                    bg = table.getBackground();
                }
            }

            // Foreground colors for text across all components
            Color fg;
            if (isSelected) {
                fg = table.getSelectionForeground();
            } else {
                fg = table.getForeground();
            }

            // Apply colors to the panel and labels
            setBackground(bg);
            mTitleLabel.setForeground(fg);
            // Subtitle and target use a darker shade of the title colour, both when selected and
            // when not.
            mSubtitleLabel.setForeground(fg.darker());
            mTargetLabel.setForeground(fg.darker());

            // Derive fonts from the UI label font to respect user scaling
            Font baseFont = UIManager.getFont("Label.font");
            // Fonts are derived from the current Label.font on each call, so the title is one
            // point larger and bold, and the target one point smaller.
            mTitleLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 1));
            mSubtitleLabel.setFont(baseFont);
            mTargetLabel.setFont(baseFont.deriveFont(baseFont.getSize() - 1f));

            // Padding + cell borders (apply padding around the two panels)
            int pad = dialogUnitYToPixels(3);
            int leftPad = dialogUnitXToPixels(6);
            Border innerPad = BorderFactory.createEmptyBorder(pad, leftPad, pad, leftPad);
            // A focused cell gets a 1-pixel highlight line instead of the bottom separator, so
            // both cases take the same 2 pixels of height.
            if (hasFocus) {
                Border focusLine = BorderFactory.createLineBorder(UIManager.getColor("Table.focusCellHighlightBorder"), 1);
                setBorder(BorderFactory.createCompoundBorder(focusLine, innerPad));
            } else {
                // Bottom border + outer 1px empty for breathing room
                Border bottomLine = BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(192, 192, 192));
                Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 0, 1);
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(bottomLine, emptyBorder), innerPad));
            }

            if (ti.hasContentsItem()) {
                ContentsItem item = ti.getContentsItem();
                int thumbW = (int)(mRowHeightForItem * 1.5);
                int thumbH = getThumbHeight();

                // Set text content
                mTargetLabel.setText("");
                // The target label was cleared above, so only default and heading items can show a
                // target line.
                switch (item.getItemType()) {
                    case DEFAULT:
                    case HEADING:
                        // For default items, show full info
                        // Replace "~" used as line breaks in strings with a blank
                        mTitleLabel.setText(safeText(item.getTitle().getFirstText()));
                        
                        String sub = item.hasSubtitle() ? safeText(item.getSubtitle().getFirstText()) : "";
                        mSubtitleLabel.setText(sub);
                        
                        String targetText = "";
                        // The target line appears only when the item has the show-reference
                        // feature.
                        if (item.getFeatures().hasFeature("show-reference")) {
                            targetText = getTargetAsString(item);
                        }
                        mTargetLabel.setText(targetText);
                        
                        // Show image if available
                        String imagePath = getFullImageFilename(item);
                        // Returns null, which shows no icon, when the item has no resolvable image
                        // path or the image cannot be read.
                        mIconLabel.setIcon(loadCachedThumbnail(imagePath, item, thumbH));
                        
                        setIconBoxSize(thumbW, thumbH);
                        break;
                    // Carousel and grid rows show a localized label, a count with a separate
                    // singular wording for one item, and a stacked preview of up to three sub-item
                    // images.
                    case CAROUSEL:
                        mTitleLabel.setText(getString("Contents_Carousel"));
                        int itemCount = item.getSubItems().size();
                        mSubtitleLabel.setText(itemCount == 1 
                                ? getString("Contents_1_Item")
                                : getStringFormat("Contents_N_Items", itemCount));
                        mIconLabel.setIcon(makeStackedThumbnail(item, getThumbHeight(), thumbW));
                        setIconBoxSize(thumbW, thumbH);
                        break;
                    case GRID:
                        mTitleLabel.setText(getString("Contents_Grid"));
                        itemCount = item.getSubItems().size();
                        mSubtitleLabel.setText(itemCount == 1 
                                ? getString("Contents_1_Item")
                                : getStringFormat("Contents_N_Items", itemCount));
                        mIconLabel.setIcon(makeStackedThumbnail(item, getThumbHeight(), thumbW));
                        setIconBoxSize(thumbW, thumbH);
                        break;
                    // The feed is looked up by the item's link target; an unknown feed shows an
                    // empty name after the dash.
                    case FEED:
                        // For feed items, show feed name and item title
                        Feed feed = getLibrary().getFeeds().getFromId(item.getLinkTarget());
                        String feedTitle = feed != null ? feed.getTitle() : "";
                        mTitleLabel.setText(getString("Contents_Feed") + " - " + feedTitle);
                        mSubtitleLabel.setText(safeText(item.getTitle().getFirstText()));
                        mIconLabel.setIcon(null);
                        setIconBoxSize(thumbW, thumbH);
                        break;
                    case VERSE_OF_THE_DAY:
                        mTitleLabel.setText(getString("App_Summary_Engagement_Verse_Of_The_Day"));
                        mSubtitleLabel.setText("");
                        mIconLabel.setIcon(null);
                        setIconBoxSize(thumbW, thumbH);
                        break;
                }
            } else {
                // Screen row
                ContentsScreen screen = ti.getContentsScreen();
                // Screen headers show only their title, and their zero-size icon box leaves the
                // text flush left.
                mTitleLabel.setText(screen.getTitle().getFirstText());
                mSubtitleLabel.setText("");
                mTargetLabel.setText("");
                mIconLabel.setIcon(null);
                setIconBoxSize(0, 0);
            }
            
            // Make the panel itself opaque so it shows background
            setOpaque(true);
            return this;
        }

        /**
         * Preferred, minimum and maximum sizes are all set, so the layout gives the icon label
         * exactly this size.
         */
        private void setIconBoxSize(int w, int h) {
            Dimension d = new Dimension(w, h);
            mIconLabel.setPreferredSize(d);
            mIconLabel.setMinimumSize(d);
            mIconLabel.setMaximumSize(d);
        }

        private String safeText(String s) {
            // Null becomes an empty string, and every "~" in the text becomes a space.
            if (s == null) return "";
            return s.replace("~", " ");  // replace with blank
        }

        /**
         * A blank path gives null at once. Otherwise the icon is built at most once per path and
         * height while the key stays cached. If creation returns null, computeIfAbsent records
         * nothing, so the next paint tries again.
         */
        private ImageIcon loadCachedThumbnail(String imagePath, ContentsItem item, int maxHeight) {
            if (StringUtils.isBlank(imagePath)) {
                return null;
            }
            // Key by path and target height
            String cacheKey = imagePath + "|" + maxHeight;
            return mThumbnailCache.computeIfAbsent(cacheKey, key -> createThumbnailIcon(imagePath, item, maxHeight));
        }

        /**
         * Reuses the thumbnail file on disk when FileUtils reports it up to date with the source.
         * Otherwise the source is read, scaled and written back as PNG. Any I/O failure is printed
         * and gives null.
         */
        private ImageIcon createThumbnailIcon(String imagePath, ContentsItem item, int maxHeight) {
            try {
                String thumbFilename = getThumbnailImageFilename(imagePath, item, "-" + maxHeight);
                File thumbFile = new File(thumbFilename);
                if (FileUtils.isThumbnailUpToDate(imagePath, thumbFilename, true)) {
                    BufferedImage thumbImg = ImageIO.read(thumbFile);
                    if (thumbImg != null) {
                        return new ImageIcon(thumbImg);
                    }
                }

                // ImageIO returns null for formats it cannot decode; such images get no icon and
                // no thumbnail file.
                BufferedImage srcImg = ImageIO.read(new File(imagePath));
                if (srcImg == null) {
                    return null;
                }

                BufferedImage thumbImg = scaleImage(srcImg, maxHeight);
                File thumbDir = new File(getThumbnailFolder());
                // The folder is created on demand, because the write below fails if it does not
                // exist.
                if (!thumbDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    thumbDir.mkdirs();
                }
                ImageIO.write(thumbImg, "png", thumbFile);
                return new ImageIcon(thumbImg);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        private BufferedImage scaleImage(BufferedImage src, int maxHeight) {
            // Scale down proportionally, keeping aspect ratio, never exceed native size
            int newHeight = Math.min(maxHeight, src.getHeight());
            // The width keeps the aspect ratio and is cut to a whole number, and images already
            // shorter than maxHeight are never enlarged. For example, 400 by 300 at a maximum of
            // 68 becomes 90 by 68, while 50 by 40 stays 50 by 40.
            int newWidth = (int) ((double) src.getWidth() / src.getHeight() * newHeight);
            BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = result.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, newWidth, newHeight, null);
            g.dispose();
            return result;
        }

        /**
         * Builds a fanned stack of up to three sub-item images for a carousel or grid. The result
         * comes from memory, then from a PNG on disk, or else is drawn and saved to both. Returns
         * null when no sub-image can be read, so nothing is cached and the next paint tries again.
         */
        private ImageIcon makeStackedThumbnail(ContentsItem carouselItem, int thumbHeight, int maxCompositeWidth) {
            String itemType = carouselItem.getItemType().getText();
            // The key includes the width and height, so rows of a different size get their own
            // composite.
            String cacheKey = itemType + "-" + carouselItem.getId() + "|" + maxCompositeWidth + "x" + thumbHeight;
            ImageIcon cached = mThumbnailCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }

            // Check disk cache first (persists across restarts)
            String thumbDir = getThumbnailFolder();
            FileUtils.makeDirectories(thumbDir);
            // The file name starts with type-id, the prefix deleteThumbnailImage removes, so edits
            // and ungrouping discard the composite.
            String outName = itemType + "-" + carouselItem.getId() + "-" + maxCompositeWidth + "x" + thumbHeight + ".png";
            File outFile = new File(thumbDir, outName);
            if (outFile.exists()) {
                try {
                    BufferedImage img = ImageIO.read(outFile);
                    if (img != null) {
                        ImageIcon fromDisk = new ImageIcon(img);
                        mThumbnailCache.put(cacheKey, fromDisk);
                        return fromDisk;
                    }
                } catch (IOException ignored) { }
            }

            List<ContentsItem> subItems = carouselItem.getSubItems();
            if (subItems == null || subItems.isEmpty()) {
                return null;
            }

            // Only the first three sub-items are drawn; sub-items with no path or an unreadable
            // image are skipped, so the stack can hold fewer cards.
            int maxToShow = Math.min(3, subItems.size());
            List<BufferedImage> images = new ArrayList<>();
            List<Dimension> sizes = new ArrayList<>();

            for (int i = 0; i < maxToShow; i++) {
                String subImagePath = getFullImageFilename(subItems.get(i));
                if (subImagePath == null) continue;
                try {
                    BufferedImage img = ImageIO.read(new File(subImagePath));
                    if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) continue;
                    int newHeight = thumbHeight;
                    // Each card is first scaled to the full thumbnail height, keeping its aspect
                    // ratio.
                    int newWidth = (int) Math.round((double) img.getWidth() / img.getHeight() * newHeight);
                    Image scaled = img.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
                    BufferedImage buf = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = buf.createGraphics();
                    g2.drawImage(scaled, 0, 0, null);
                    g2.dispose();
                    images.add(buf);
                    sizes.add(new Dimension(newWidth, newHeight));
                } catch (IOException e) {
                    // Skip problematic images
                }
            }

            if (images.isEmpty()) {
                return null;
            }

            // Each card is shifted right by the overlap, so the width is the last card's width
            // plus the overlap times one less than the card count.
            int defaultOverlap = Math.max(2, thumbHeight / 4);
            // Ensure composite width does not exceed max; compute needed scale
            int lastWidth = sizes.get(sizes.size() - 1).width;
            int overlap = defaultOverlap;
            int predictedWidth = lastWidth + overlap * (images.size() - 1);
            // A too-wide stack first shrinks the overlap. For example, with height 68, maximum 120
            // and a last card 100 wide, the default overlap of 17 would give 134, so the overlap
            // becomes (120 - 100) / 2 = 10 and the stack is exactly 120 wide.
            if (predictedWidth > maxCompositeWidth) {
                // Reduce overlap minimum 0; if still too wide, we will uniformly scale images
                if (images.size() > 1) {
                    int maxAllowedOverlap = (maxCompositeWidth - lastWidth) / (images.size() - 1);
                    overlap = Math.max(0, Math.min(defaultOverlap, maxAllowedOverlap));
                } else {
                    overlap = 0;
                }
                predictedWidth = lastWidth + overlap * (images.size() - 1);
            }
            double scale = 1.0;
            // If the last card alone is too wide, the overlap is already 0 and every card is
            // scaled uniformly, though never below a factor of 0.1. For example, a last card 150
            // wide with a maximum of 120 gives a factor of 0.8, and cards 68 high become 54.
            if (predictedWidth > maxCompositeWidth && predictedWidth > 0) {
                scale = Math.max(0.1, (double) maxCompositeWidth / predictedWidth);
                // Rescale images by 'scale'
                for (int i = 0; i < images.size(); i++) {
                    BufferedImage src = images.get(i);
                    int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
                    int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
                    Image scaled = src.getScaledInstance(w, h, Image.SCALE_SMOOTH);
                    BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = buf.createGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2.drawImage(scaled, 0, 0, null);
                    g2.dispose();
                    images.set(i, buf);
                    sizes.set(i, new Dimension(w, h));
                }
                // The overlap is scaled by the same factor so that the proportions of the stack
                // hold.
                overlap = Math.max(0, (int) Math.round(overlap * scale));
            }
            // The height comes from the first card, since after scaling all cards share a single
            // height.
            int compositeWidth = sizes.get(sizes.size() - 1).width + overlap * (images.size() - 1);
            int compositeHeight = sizes.get(0).height;
            BufferedImage stack = new BufferedImage(compositeWidth, compositeHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = stack.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Cards are painted left to right, so each later card covers part of the one before;
            // every card gets a faint offset shadow and a white rounded frame.
            for (int i = 0; i < images.size(); i++) {
                int x = overlap * i;
                BufferedImage img = images.get(i);
                int w = img.getWidth();
                int h = img.getHeight();
                // Shadow
                g2.setComposite(AlphaComposite.SrcOver.derive(0.15f));
                g2.setColor(Color.BLACK);
                g2.fillRoundRect(x + 2, 2, w, h, 6, 6);
                // Card
                g2.setComposite(AlphaComposite.SrcOver);
                g2.drawImage(img, x, 0, null);
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(2f));
                g2.drawRoundRect(x, 0, w - 1, h - 1, 6, 6);
            }
            g2.dispose();

            // Save composite to disk cache
            try {
                FileUtils.makeDirectories(thumbDir);
                // A failed write is ignored; the composite is still returned and cached in memory.
                ImageIO.write(stack, "png", outFile);
            } catch (IOException e) {
                // non-fatal: fall back to memory cache
            }

            ImageIcon result = new ImageIcon(stack);
            // The icon is stored under the same key checked at the top, so later paints of this
            // row reuse it while the entry lives.
            mThumbnailCache.put(cacheKey, result);
            return result;
        }
    }
}
