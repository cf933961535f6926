/*
 * Shows the images of one image type in a Swing table, one row per image, with columns for a
 * thumbnail, dimensions, file size, filename and, for illustrations when the settings report
 * isSab, their placements. The pane is given an Images collection through setImages and rebuilds
 * its table model from it in updateTable, so model row i always stands for mImages.get(i), while
 * view rows are mapped through the row sorter where one is installed. Adding, deleting, moving,
 * replacing and pasting images change the collection first, then rebuild the table and notify the
 * app definition and the listener. The image type string chooses folders, row heights, allowed
 * file extensions, sorting or manual reordering, and whether rows show icons read directly or
 * thumbnails cached and generated on a background worker.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.ColorBackgroundIcon;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.ImageDialog;
import org.renvaren.app.builder.common.images.ImageThumbnailCache;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.IconUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.PlacementPosition;

/**
 * Helpers called without a qualifier, such as getSettings, getString, getAppDefinition,
 * getRootWindow, showPopupMenu and dialogUnitXToPixels, come from the superclass chain.
 */
public class ImageTablePane extends BaseScrollPane {
    private final AppBuilderTable mTable;
    /**
     * Backing collection, set from outside; the table model holds its rows in the same order, so a
     * model index is also an index into this collection.
     */
    private Images mImages;
    /**
     * Type key such as background, border, tab or screenshot-phone; nearly every switch in this
     * class branches on it, and unknown keys fall to the default cases.
     */
    private final String mImageType;
    /**
     * Created on first right-click and then cleared and refilled each time, so its items always
     * match the current selection.
     */
    private JPopupMenu mPopupMenu;
    /**
     * When non-blank this folder replaces every type-based folder when full image paths are built.
     */
    private String mImagesFolder;
    /**
     * Put in front of each thumbnail file name and passed to FileManager when thumbnails are
     * deleted; empty unless setThumbnailPrefix is called.
     */
    private String mThumbnailPrefix;
    /**
     * May stay null; every notification checks for null first.
     */
    private ImageChangeListener mListener;

    /**
     * Builds the columns, renderers, sorting or reordering mode, widths, key bindings, mouse
     * handling and the file drop target; it adds no rows, so setImages and updateTable must run
     * before anything is shown.
     */
    public ImageTablePane(Settings settings, String imageType) {
        super(settings);

        mImageType = imageType;
        mThumbnailPrefix = "";
        // getDataForRow uses the same test to size each row array, so the model and the row data
        // always agree on four or five columns.
        int numColumns = hasPlacementColumn() ? 5 : 4;
        String[] columnNames = new String[numColumns];
        columnNames[0] = getString("Image");
        columnNames[1] = getString("Dimensions");
        columnNames[2] = getString("File_Size");
        columnNames[3] = getString("Filename");
        if (hasPlacementColumn()) {
            columnNames[4] = getString("Placement");
        }

        DefaultTableModel model = new ImageTableModel(columnNames);
        mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);

        // Columns 1 and 4 keep the default renderer and show their strings as they are.
        mTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
        mTable.getColumnModel().getColumn(2).setCellRenderer(new FileSizeCellRenderer());
        mTable.getColumnModel().getColumn(3).setCellRenderer(new TextTableCellRenderer());

        // Screenshot and background tables keep the user's order, so they get row drag-and-drop in
        // place of sorting; with no sorter, view and model row indexes are the same for them.
        if (isReorderable()) {
            mTable.setAutoCreateRowSorter(false); // don't allow sorting; order of images essential
            mTable.setDragEnabled(true);
            mTable.setDropMode(DropMode.INSERT_ROWS);
            mTable.setTransferHandler(new ImageTableRowTransferHandler(mTable));
        } else {
            initTableSorting(model);
        }

        TableColumnModel tcm = mTable.getColumnModel();
        // Fixes the image column at 150 pixels, or 300 for borders; updateTable later sets the
        // maximum again from the widest image.
        tcm.getColumn(0).setMinWidth(getImageColumnWidth());
        tcm.getColumn(0).setMaxWidth(getImageColumnWidth());
        // Widths are given in dialog units and turned into pixels so they follow the font size.
        tcm.getColumn(1).setMinWidth(dialogUnitXToPixels(30));
        tcm.getColumn(1).setPreferredWidth(dialogUnitXToPixels(30));
        tcm.getColumn(2).setMinWidth(dialogUnitXToPixels(30));
        tcm.getColumn(2).setPreferredWidth(dialogUnitXToPixels(30));
        tcm.getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));
        if (hasPlacementColumn()) {
            tcm.getColumn(4).setPreferredWidth(dialogUnitXToPixels(80));
        }

        mTable.setRowHeight(getTableRowHeight());

        // This input map is used while the table or any component inside it has focus.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // SwingUtils.addDeleteKeyStrokes puts the delete keys into the input map and returns the
        // action key they point to, which is bound here to deleting the selected rows.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedImages();
            }
        });
        // Putting Enter into this map replaces the JTable binding that moves to the next row, so
        // Enter opens the selected image instead.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewSelectedImage();
            }
        });

        // The copy and paste keys are bound for every image type, but both handlers return without
        // doing anything unless this is the background table.
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                shortcutKeyMask), "copyBackgroundImages");
        actionMap.put("copyBackgroundImages", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copySelectedBackgroundImages();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                shortcutKeyMask), "pasteBackgroundImages");
        actionMap.put("pasteBackgroundImages", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteBackgroundImages();
            }
        });

        // Double-clicks are handled on press with a click count of 2, and the popup menu on the
        // click event of the right button.
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                onTableMousePressed(me);
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                onTableMouseClicked(me);
            }
        });

        // The drop listener is attached to the pane itself, so files dropped on the scroll pane
        // are added through ImagesDragDropListener.
        ImagesDragDropListener dragDropListener = new ImagesDragDropListener();
        new DropTarget(this, dragDropListener);
    }

    /** Respond to the mouse click event on the table. */
    private void onTableMouseClicked(MouseEvent e) {
        // The menu is rebuilt just before it is shown, so its items follow the current selection
        // and the state of the shared copy list.
        if (SwingUtilities.isRightMouseButton(e)) {
            updatePopupMenu();
            showPopupMenu(mPopupMenu, e);
        }
    }

    /** Respond to the mouse pressed event on the table. */
    private void onTableMousePressed(MouseEvent me) {
        JTable table = (JTable) me.getSource();
        Point p = me.getPoint();

        int row = table.rowAtPoint(p);
        // Only a left-button double press on a real row opens the viewer; a press below the last
        // row gives row -1 and is ignored.
        if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
            viewSelectedImage();
        }
    }

    /**
     * The placements column is used only when the type is illustration, compared ignoring case,
     * and the settings report isSab; the column count, the row data and the popup menu all depend
     * on this test.
     */
    private boolean hasPlacementColumn() {
        return mImageType.equalsIgnoreCase("illustration") && getSettings().isSab();
    }

    /**
     * Opens the image dialog from the object builder for the selected row and, if the dialog
     * reports success, refreshes only that row from the possibly changed Image.
     */
    private void viewSelectedImage() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            Image selectedImage = getImageFromRowIndex(row);
            String imgFilename = getImageFilenameWithFullPath(selectedImage);

            ImageDialog dlg = getSettings().getObjectBuilder().buildImageDialog(getRootWindow(),
                    getAppDefinition(), getSettings(),
                    selectedImage, imgFilename, mImageType);
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                updateTableRow(row);
            }
        }
    }

    /**
     * Same flow as viewSelectedImage, except the dialog opens on tab index 1, the placements tab,
     * before it is shown.
     */
    private void editPlacementsForSelectedImage() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            Image selectedImage = getImageFromRowIndex(row);
            String imgFilename = getImageFilenameWithFullPath(selectedImage);

            ImageDialog dlg = getSettings().getObjectBuilder().buildImageDialog(getRootWindow(),
                    getAppDefinition(), getSettings(),
                    selectedImage, imgFilename, mImageType);
            dlg.setTabIndex(1);  // placements tab
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                updateTableRow(row);
            }
        }
    }

    private void updateTableRow(int row) {
        // The row is checked against the collection size so a selection left over from a larger
        // list does not read past the end.
        if (row < mImages.size()) {
            Image image = getImageFromRowIndex(row);
            Object[] data = getDataForRow(image);
            TableModel model = mTable.getModel();
            // The row is a view index; the model may be sorted differently
            int modelRow = mTable.convertRowIndexToModel(row);
            for (int col = 0; col < data.length; col++) {
                // Each setValueAt fires a cell update, so with a sorter in place the row can move
                // to a new position once its values change.
                model.setValueAt(data[col], modelRow, col);
            }
        }
    }

    /**
     * Installs a sorter whose comparators match the objects stored in the first three columns;
     * columns 3 and 4 keep the sorter's default comparison.
     */
    private void initTableSorting(DefaultTableModel model) {
        // Turning this on creates a default sorter at once; it is replaced by the custom sorter at
        // the end of this method.
        mTable.setAutoCreateRowSorter(true);
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);

        // Column 0 holds Image objects, so they are ordered by pixel area; for example 1024x400
        // (409600) sorts before 800x600 (480000).
        Comparator<Image> imgComparator = (img0, img1) -> {
            int size0 = img0.getWidth() * img0.getHeight();
            int size1 = img1.getWidth() * img1.getHeight();
            return Integer.compare(size0, size1);
        };
        sorter.setComparator(0, imgComparator);

        // Column 1 holds dimension strings; when both yield exactly two integers, such as 640 and
        // 480 giving an area of 307200, the areas are compared, and otherwise the result is 0 and
        // the two rows count as equal.
        Comparator<String> dimComparator = (arg0, arg1) -> {
            int result = 0;
            List<Integer> ints0 = StringUtils.getIntegersFromString(arg0, 'x');
            List<Integer> ints1 = StringUtils.getIntegersFromString(arg1, 'x');
            if (ints0.size() == 2 && ints1.size() == 2) {
                int size0 = ints0.get(0) * ints0.get(1);
                int size1 = ints1.get(0) * ints1.get(1);
                result = Integer.compare(size0, size1);
            }
            return result;
        };
        sorter.setComparator(1, dimComparator);

        // Column 2 holds the Integer file size made in getDataForRow, so it sorts by number and
        // not as text.
        Comparator<Integer> fileSizeComparator = Integer::compare;
        sorter.setComparator(2, fileSizeComparator);

        // Replaces the sorter made by setAutoCreateRowSorter; a later setModel call on the table
        // would replace this one again.
        mTable.setRowSorter(sorter);
    }

    /**
     * Row height in pixels by type: 300 for borders, 200 for screenshots, 90 for the rest;
     * thumbnails are drawn 10 pixels shorter than this.
     */
    private int getTableRowHeight() {
        int rowHeight;
        switch (mImageType) {
            case "launcher":
            case "ios-launcher":
            case "splash":
            case "ios-splash":
            case "drawer":
            case "menu-item":
            case "tab":
            case "background":
            case "illustration":
                rowHeight = 90;
                break;
            case "border":
                rowHeight = 300;
                break;
            case "screenshot-phone":
            case "screenshot-tablet-7-inch":
            case "screenshot-tablet-10-inch":
                rowHeight = 200;
                break;
            default:
                rowHeight = 90;
                break;
        }
        return rowHeight;
    }

    /**
     * Starting width of the image column: 300 for borders, 150 otherwise.
     */
    private int getImageColumnWidth() {
        int width = 150;
        if (mImageType.equals("border")) {
            width = 300;
        }
        return width;
    }

    /** Load the table object with the contents of the current object's Images. */
    public void updateTable() {
        // The image column's maximum width starts at 90 and grows to the widest image; images 64
        // and 120 pixels wide give 120, and all images 64 wide give 90.
        int maxWidth = 90;
        DefaultTableModel model = (DefaultTableModel) mTable.getModel();
        // Clearing all rows also clears the selection, which is why callers that rebuild the table
        // select a row again afterwards.
        model.setNumRows(0);

        if (mImages != null) {
            for (Image image : mImages) {
                Object[] obj = getDataForRow(image);
                model.addRow(obj);

                maxWidth = Math.max(maxWidth, image.getWidth());
            }
        }
        mTable.getColumnModel().getColumn(0).setMaxWidth(maxWidth);
    }

    @NotNull
    private Object[] getDataForRow(Image image) {
        String fullFilename = getImageFilenameWithFullPath(image);
        // The file size is cut from long to int to fit the Integer comparator on column 2.
        int fileSize = (int) FileUtils.getFileSize(fullFilename);

        String filename = getFilenameForTable(image);
        int numCols = hasPlacementColumn() ? 5 : 4;
        Object[] obj = new Object[numCols];
        // The Image itself is stored in column 0 so the renderer and the area comparator get the
        // whole object and not a string.
        obj[0] = image;
        obj[1] = image.getDimensionString();
        obj[2] = fileSize;
        obj[3] = filename;
        if (hasPlacementColumn()) {
            // Placement references are joined with "; ", so references a and b give "a; b"; an
            // image with no placements gets an empty string.
            StringBuilder sb = new StringBuilder();
            if (image.hasPlacements()) {
                for (Placement placement : image.getPlacements()) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(placement.getReference());
                }
            }
            obj[4] = sb.toString();
        }
        return obj;
    }

    /**
     * Screenshot filenames are used as full paths elsewhere in this class, so only their name part
     * is shown; other types show the stored filename as it is.
     */
    private String getFilenameForTable(Image image) {
        String result = image.getFilename();
        switch (mImageType) {
            case "screenshot-phone":
            case "screenshot-tablet-7-inch":
            case "screenshot-tablet-10-inch":
                result = FileUtils.filenameWithoutPath(result);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Fills the popup with items for the selected row: View in bold as the default action, copy
     * for backgrounds, placement items when the placements column is used, replace and move items
     * for reorderable tables, and Delete.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniViewItem = new JMenuItem(getString("View"));
            mPopupMenu.add(mniViewItem);
            mniViewItem.addActionListener((e) -> viewSelectedImage());
            Font font = mniViewItem.getFont();
            mniViewItem.setFont(font.deriveFont(Font.BOLD));

            if (isBackgroundImagesTable()) {
                mPopupMenu.addSeparator();
                JMenuItem mniCopyItem = new JMenuItem(getString("Images_Copy_Images"));
                mniCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                mPopupMenu.add(mniCopyItem);
                mniCopyItem.addActionListener((e) -> copySelectedBackgroundImages());
            }

            if (hasPlacementColumn()) {
                Image selectedImage = getImageFromRowIndex(row);
                boolean hasPlacements = selectedImage != null && selectedImage.hasPlacements();
                // The item text depends on whether the selected image already has placements,
                // though both texts open the same dialog tab.
                String itemId = hasPlacements ? "Image_Placement_Edit_Placements" :
                        "Image_Placement_Add_Placements";
                JMenuItem mniEditPlacementsItem = new JMenuItem(getString(itemId));
                mPopupMenu.add(mniEditPlacementsItem);
                mniEditPlacementsItem.addActionListener((e) -> editPlacementsForSelectedImage());
            }

            if (isReorderable()) {
                if (isScreenshotTable()) {
                    JMenuItem mniReplaceItem = new JMenuItem(getString("Images_Replace_Image"));
                    mPopupMenu.add(mniReplaceItem);
                    mniReplaceItem.addActionListener((e) -> replaceSelectedImage());
                }
                mPopupMenu.addSeparator();
                JMenuItem mniMoveUpItem = new JMenuItem(getString("Images_Move_Up"));
                // The first row cannot move up and the last row cannot move down, so those items
                // are disabled rather than left out.
                mniMoveUpItem.setEnabled(row > 0);
                mPopupMenu.add(mniMoveUpItem);
                mniMoveUpItem.addActionListener((e) -> moveSelectedImage(-1));

                JMenuItem mniMoveDownItem = new JMenuItem(getString("Images_Move_Down"));
                mniMoveDownItem.setEnabled(row < mTable.getRowCount() - 1);
                mPopupMenu.add(mniMoveDownItem);
                mniMoveDownItem.addActionListener((e) -> moveSelectedImage(1));
            }
            mPopupMenu.addSeparator();

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener((e) -> deleteSelectedImages());

            if (hasPlacementColumn()) {
                mPopupMenu.addSeparator();

                JMenuItem mniExportPlacementsItem = new JMenuItem(getString("Image_Placement_Export_Placements"));
                mPopupMenu.add(mniExportPlacementsItem);
                mniExportPlacementsItem.addActionListener((e) -> exportPlacementsForSelectedImages());

                JMenuItem mniRemovePlacementsItem = new JMenuItem(getString("Image_Placement_Remove_Placements"));
                mPopupMenu.add(mniRemovePlacementsItem);
                mniRemovePlacementsItem.addActionListener((e) -> removePlacementsFromSelectedImages());
            }
        }
        // Paste is offered even when nothing is selected, as long as the shared copy list holds
        // images; the separator is added only when other items come before it.
        if (isBackgroundImagesTable() && !mCopiedBackgroundImages.isEmpty()) {
            if (mPopupMenu.getComponentCount() > 0) {
                mPopupMenu.addSeparator();
            }
            JMenuItem mniPasteItem = new JMenuItem(getString("Images_Paste_Images"));
            mniPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            mPopupMenu.add(mniPasteItem);
            mniPasteItem.addActionListener((e) -> pasteBackgroundImages());
        }
    }

    /**
     * True only for the background type; copy, paste, extra thumbnail folders and reordering all
     * depend on this.
     */
    private boolean isBackgroundImagesTable() {
        return "background".equals(mImageType);
    }

    /**
     * Get the image corresponding to the specified row index. A row could be sorted,
     * and with a filter applied, so the actual image could be at a different index.
     */
    private Image getImageFromRowIndex(int rowIndex) {
        // With no sorter installed, as in reorderable tables, the view index comes back unchanged.
        int imageIndex = mTable.convertRowIndexToModel(rowIndex);
        return imageIndex >= 0 ? mImages.get(imageIndex) : null;
    }

    /**
     * Returns the Image of the first selected row, or null when no row is selected.
     */
    public Image getSelectedImage() {
        Image result = null;
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            result = getImageFromRowIndex(row);
        }
        return result;
    }

    /**
     * Refreshes the first selected row from its Image, for callers that changed that Image outside
     * this pane.
     */
    public void updateSelectedRow() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            updateTableRow(row);
        }
    }

    /**
     * Deletes every selected image from the collection, marks its file for deletion where the type
     * allows it and a data folder is set, rebuilds the table, and selects the row at the old
     * position.
     */
    private void deleteSelectedImages() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {

            // We need to get all the image objects before we start deleting them,
            // since the row no. changes when we delete one.
            List<Image> imagesToRemove = new ArrayList<>();
            for (int rowToRemove : mTable.getSelectedRows()) {
                imagesToRemove.add(getImageFromRowIndex(rowToRemove));
            }
            for (Image image : imagesToRemove) {
                mImages.remove(image);
                if (isDeletedFileMarked() && StringUtils.isNotBlank(getAppDefinition().getDataDir())) {
                    String filename = getImageFilenameWithFullPath(image);
                    FileManager.markFileForDeletion(filename);
                }
            }
            updateTable();

            // Select an item at the originally selected row since that is the most
            // convenient item to select next.
            firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
            if (firstSelectedRow >= 0) {
                mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
            }
            getAppDefinition().setModified();

            if (mListener != null) {
                mListener.onImagesChanged(mImageType);
            }
        }
    }

    /**
     * Static, so the list is shared by every pane: images copied in one background table can be
     * pasted into another. It is only ever replaced as a whole, never cleared, so the same images
     * can be pasted many times.
     */
    private static List<CopiedBackgroundImage> mCopiedBackgroundImages = new ArrayList<>();

    /**
     * Collects each selected Image with the full path of its file; an empty selection leaves the
     * earlier copied list in place.
     */
    private void copySelectedBackgroundImages() {
        if (isBackgroundImagesTable()) {
            List<CopiedBackgroundImage> copiedImages = new ArrayList<>();
            for (int row : mTable.getSelectedRows()) {
                Image image = getImageFromRowIndex(row);
                String filename = getImageFilenameWithFullPath(image);
                copiedImages.add(new CopiedBackgroundImage(image, filename));
            }
            if (!copiedImages.isEmpty()) {
                mCopiedBackgroundImages = copiedImages;
            }
        }
    }

    /**
     * For each copied image, picks a name not yet used, has ImageManager add the source file under
     * that name, then copies the saved attributes onto the new entry.
     */
    private void pasteBackgroundImages() {
        if (isBackgroundImagesTable() && mImages != null && !mCopiedBackgroundImages.isEmpty()) {
            ImageManager imageManager = new ImageManager(getAppDefinition());
            boolean pasted = false;

            for (CopiedBackgroundImage copiedImage : mCopiedBackgroundImages) {
                String destFilename = getAvailableBackgroundFilename(copiedImage.getImage().getFilename());
                if (imageManager.addImage(mImages, copiedImage.getFilename(), destFilename)) {
                    Image pastedImage = mImages.getImageFromFilename(destFilename);
                    if (pastedImage != null) {
                        pastedImage.copyFrom(copiedImage.getImage());
                        // The filename is set again after copyFrom so the new entry ends with
                        // destFilename whatever copyFrom copied.
                        pastedImage.setFilename(destFilename);
                    }
                    // Deletes any thumbnails kept for the new name so a stale thumbnail of an
                    // older file with that name is not shown.
                    deleteThumbnailImagesForFilename(destFilename, getAppDefinition().getPackageName());
                    pasted = true;
                }
            }

            // The table is rebuilt and the change reported only if at least one image was pasted.
            if (pasted) {
                updateTable();
                onImagesChanged();
            }
        }
    }

    /**
     * Starts from the bare filename and, while that name is in the collection or its file exists
     * on disk, tries name-2.ext, name-3.ext and so on; if sky.jpg and sky-2.jpg are both taken,
     * sky-3.jpg is returned.
     */
    private String getAvailableBackgroundFilename(String filename) {
        String filenameWithoutExt = FileUtils.filenameWithoutPathAndExt(filename);
        String ext = FileUtils.getFilenameExt(filename);

        String result = FileUtils.filenameWithoutPath(filename);
        int number = 2;
        while (mImages.getImageFromFilename(result) != null ||
                FileUtils.fileExists(getFullImageFilename(new Image(result, 0, 0)))) {
            result = filenameWithoutExt + "-" + number + "." + ext;
            number++;
        }
        return result;
    }

    /**
     * One entry of the shared copy list: a new Image built from the selected one, and the full
     * path of its source file used when pasting.
     */
    private static class CopiedBackgroundImage {
        private final Image mImage;
        private final String mFilename;

        CopiedBackgroundImage(Image image, String filename) {
            mImage = new Image(image);
            mFilename = filename;
        }

        Image getImage() {
            return mImage;
        }

        String getFilename() {
            return mFilename;
        }
    }

    /**
     * Writes the placements of the selected images to a text file the user picks, one line per
     * placement after two header lines that begin with a percent sign.
     */
    private void exportPlacementsForSelectedImages() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            String startDir = getDefaultPlacementsFolder();

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(new File(startDir));
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            String title = getString("Image_Placement_Export_Placements");
            // The menu label is reused as the dialog title with its trailing dots removed.
            title = title.replace("...", "");
            fileChooser.setDialogTitle(title);
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    getString("Text_Files") + " (*.txt)", "txt");
            fileChooser.addChoosableFileFilter(filter);
            fileChooser.setFileFilter(filter);
            fileChooser.setAcceptAllFileFilterUsed(false);

            int returnVal = fileChooser.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // Remembers the folder chosen so the next export starts there.
                getSettings().setDefaultFolder("placements", fileChooser.getCurrentDirectory().getPath());

                String filename = fileChooser.getSelectedFile().getPath();
                String ext = FileUtils.getFilenameExt(filename);
                // Adds .txt when the name typed has no txt extension, compared ignoring case, so
                // notes becomes notes.txt while notes.TXT is kept.
                if (!ext.equalsIgnoreCase("txt")) {
                    filename = filename + ".txt";
                }

                List<String> lines = new ArrayList<>();
                StringBuilder sbLine = new StringBuilder();
                lines.add("% PicList generated by " + getSettings().getProgramName() +
                        " " + getSettings().getVersion());
                String dateStr = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date());
                lines.add("% " + dateStr);

                for (int rowToRemove : mTable.getSelectedRows()) {
                    Image image = getImageFromRowIndex(rowToRemove);
                    if (image != null && image.hasPlacements()) {
                        for (Placement placement : image.getPlacements()) {
                            sbLine.setLength(0);

                            String ref = placement.getReference();
                            if (ref == null) {
                                ref = "";
                            }
                            // Keeps the part after the first vertical bar, then turns the first
                            // dot into a space: a reference x|3.2 becomes "3 2"; a reference with
                            // no dot becomes empty, and a null one is treated as empty.
                            int linePos = ref.indexOf("|");
                            ref = linePos >= 0 ? ref.substring(linePos + 1) : ref;
                            int pointPos = ref.indexOf(".");
                            ref = pointPos >= 0 ? ref.substring(0, pointPos) + " " +
                                    ref.substring(pointPos + 1) : ""; // e.g. "3 2" from "3.2"

                            // Each line reads like: 3 2 Caption|src="pic.jpg" size="span"
                            // pgpos="t", where pgpos is t for BEFORE placements and b for all
                            // others.
                            sbLine.append(ref).append(" ");
                            if (placement.hasCaption()) {
                                sbLine.append(placement.getCaption());
                            }
                            sbLine.append("|");
                            sbLine.append("src=\"").append(image.getFilename()).append("\"");
                            sbLine.append(" size=\"span\"");
                            if (placement.getPosition() == PlacementPosition.BEFORE) {
                                sbLine.append(" pgpos=\"t\"");
                            } else {
                                sbLine.append(" pgpos=\"b\"");
                            }

                            lines.add(sbLine.toString());
                        }
                    }
                }
                FileUtils.writeToFile(lines, filename);
            }
        }
    }

    /**
     * Uses the saved placements folder when it exists; otherwise falls back to a Placements folder
     * inside the apps folder in the documents folder, creating it if needed.
     */
    private String getDefaultPlacementsFolder() {
        String startDir = getSettings().getDefaultFolder("placements");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = FileUtils.fileSep(getSettings().getAppsFolderInMyDocuments(), "Placements");
            FileUtils.makeDirectories(startDir);
        }
        return startDir;
    }

    /**
     * After a yes answer, empties the placement list of each selected image that has placements
     * and rebuilds the table so the placements column is cleared.
     */
    private void removePlacementsFromSelectedImages() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            String msg = getString("Image_Placement_Remove_Placements_Query");
            int result = showYesNoDialog(msg);
            if (result == JOptionPane.YES_OPTION) {
                for (int rowToRemove : mTable.getSelectedRows()) {
                    Image image = getImageFromRowIndex(rowToRemove);
                    if (image != null && image.hasPlacements()) {
                        image.getPlacements().clear();
                        // The app is marked modified only when at least one list was actually
                        // cleared.
                        getAppDefinition().setModified();
                    }
                }
                updateTable();
            }
        }
    }

    /**
     * Builds the full path used for dialogs, file sizes, copying and deletion: the folder override
     * if set, otherwise a FileManager folder chosen by type, and for launcher, splash and other
     * types FileManager.getFullImageFilename. The renderer uses getFullImageFilename instead,
     * which works out folders by its own rules.
     */
    public String getImageFilenameWithFullPath(Image image) {
        String result;
        if (StringUtils.isNotBlank(mImagesFolder)) {
            result = FileUtils.fileSep(mImagesFolder, image.getFilename());
        } else {
            String dataDir = getAppDefinition().getDataDir();
            switch (mImageType) {
                case "tab":
                    result = FileUtils.fileSep(FileManager.getTabImagesFolder(dataDir),
                            image.getFilename());
                    break;
                case "ios-launcher":
                    result = FileUtils.fileSep(FileManager.getiOSAppIconImagesFolder(dataDir),
                            image.getFilename());
                    break;
                case "menu-item":
                    result = FileUtils.fileSep(FileManager.getMenuItemImagesFolder(dataDir),
                            image.getFilename());
                    break;
                case "illustration":
                    result = FileUtils.fileSep(FileManager.getIllustrationsFolder(dataDir),
                            image.getFilename());
                    break;
                case "border":
                    result = FileUtils.fileSep(FileManager.getBorderImagesFolder(dataDir),
                            image.getFilename());
                    break;
                case "background":
                    result = FileUtils.fileSep(FileManager.getBackgroundImagesFolder(dataDir),
                            image.getFilename());
                    break;
                case "launcher":
                case "splash":
                default:
                    result = FileManager.getFullImageFilename(image, dataDir);
                    break;
            }
        }
        return result;
    }

    /**
     * Screenshot and background tables keep a user-set order, so they allow moving rows and get no
     * sorter.
     */
    public boolean isReorderable() {
        return isScreenshotTable() || isBackgroundImagesTable();
    }

    private boolean isScreenshotTable() {
        boolean result;
        switch (mImageType) {
            case "screenshot-phone":
            case "screenshot-tablet-7-inch":
            case "screenshot-tablet-10-inch":
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Reorderable tables have no sorter, so the view row is also the collection index;
     * mImages.move returns the new index, and if it equals the old one, as when moving the first
     * row up, nothing changes.
     */
    public void moveSelectedImage(int offset) {
        int row = mTable.getSelectedRow();
        if (isReorderable() && row >= 0 && mImages != null) {
            int newRow = mImages.move(row, offset);
            if (newRow != row) {
                updateTable();
                // Rebuilding clears the selection, so the moved image is selected again and
                // scrolled into view; for example row 2 with offset -1 ends selected at row 1.
                mTable.setRowSelectionInterval(newRow, newRow);
                mTable.scrollRectToVisible(mTable.getCellRect(newRow, 0, true));
                onImagesChanged();
            }
        }
    }

    /**
     * Lets the user pick one new file for the selected screenshot, checks it, has ImageManager
     * swap it in, then selects the same Image again by looking up its new position.
     */
    public void replaceSelectedImage() {
        int row = mTable.getSelectedRow();
        if (isScreenshotTable() && row >= 0) {
            Image selectedImage = getImageFromRowIndex(row);

            JFileChooser fileChooser = buildImageFileChooser(getString("Images_Select_Image"),
                    false);
            // The chooser offers only this filter, and it is reused to check the chosen file,
            // since a name typed by hand is not limited by the filter.
            FileNameExtensionFilter filter = (FileNameExtensionFilter) fileChooser.getFileFilter();

            int result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                String imgFilename = fileChooser.getSelectedFile().getPath();
                getSettings().setDefaultFolder("images", FileUtils.filePath(imgFilename));
                if (validateFileType(filter, imgFilename)) {
                    ImageManager imgManager = new ImageManager(getAppDefinition());
                    if (imgManager.replaceScreenshotImage(mImages, selectedImage, imgFilename)) {
                        // Thumbnails are deleted for the chosen source path, the name that
                        // screenshot thumbnails are built from.
                        deleteThumbnailImagesForFilename(imgFilename, getAppDefinition().getPackageName());
                        updateTable();
                        int newRow = mImages.indexOf(selectedImage);
                        if (newRow >= 0) {
                            mTable.setRowSelectionInterval(newRow, newRow);
                        }
                        onImagesChanged();
                    }
                }
            }
        }
    }

    /**
     * Shared ending for changes to the collection: marks the app definition modified and tells the
     * listener which image type changed.
     */
    private void onImagesChanged() {
        getAppDefinition().setModified();
        if (mListener != null) {
            mListener.onImagesChanged(mImageType);
        }
    }

    public String getImageType() {
        return mImageType;
    }

    public int getSelectedRowIndex() {
        return mTable.getSelectedRow();
    }

    public int getRowCount() {
        return mTable.getRowCount();
    }

    /**
     * The listener sees selection changes in view row indexes.
     */
    public void addSelectionListener(ListSelectionListener listener) {
        mTable.getSelectionModel().addListSelectionListener(listener);
    }

    /**
     * Builds a file chooser for images that starts in the saved images folder, or in the empty
     * path when that folder no longer exists, and offers only the type's extension filter, so
     * getFileFilter returns that filter.
     */
    private JFileChooser buildImageFileChooser(String title, boolean multiSelection) {
        String startDir = getSettings().getDefaultFolder("images");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(title);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(multiSelection);

        FileNameExtensionFilter filter = getFileExtensionFilter();
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());
        return fileChooser;
    }

    /**
     * Types that allow several files are all checked first, and a single failing file stops the
     * whole batch so nothing is added; the single-file path adds through ImageManager and shows
     * its error message if adding fails.
     */
    public void addImages() {
        String title = isMultiSelectionEnabled() ? getString("Images_Select_Images") :
                getString("Images_Select_Image");
        JFileChooser fileChooser = buildImageFileChooser(title, isMultiSelectionEnabled());
        FileNameExtensionFilter filter = (FileNameExtensionFilter) fileChooser.getFileFilter();

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // The folder of the first chosen file is saved as the starting folder for the next
            // chooser.
            getSettings().setDefaultFolder("images",
                    FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
            boolean success = true;
            if (isMultiSelectionEnabled()) {
                File[] files = fileChooser.getSelectedFiles();
                List<File> fileList = Arrays.asList(files);
                for (File file : fileList) {
                    if (!validateFileType(filter, file.getPath())) {
                        success = false;
                        break;
                    }
                }

                if (success) {
                    addImageFiles(fileList);
                }
            } else {
                String imgFilename = fileChooser.getSelectedFile().getPath();
                if (validateFileType(filter, imgFilename)) {
                    ImageManager imgManager = new ImageManager(getAppDefinition());
                    success = imgManager.addImage(mImages, fileChooser.getSelectedFile().getPath());
                    deleteThumbnailImagesForFilename(imgFilename, getAppDefinition().getPackageName());
                    if (!success && imgManager.hasErrorMessage()) {
                        JOptionPane.showMessageDialog(this, imgManager.getErrorMessage(),
                                getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
            // The table is rebuilt only when every check and add succeeded.
            if (success) {
                updateTable();
            }
        }
    }

    /**
     * Checks that the file exists and that the filter accepts its extension, showing a warning and
     * returning false on the first failure; for example photo.bmp against a png and zip filter
     * reports BMP as not allowed.
     */
    private boolean validateFileType(FileNameExtensionFilter filter, String filename) {
        boolean result = true;
        String errorMessage = null;
        if (!FileUtils.fileExists(filename)) {
            errorMessage = StringUtils.format(getString("Images_File_Not_Found"),
                    FileUtils.filenameWithoutPath(filename));
            result = false;
        } else if (!filter.accept(new File(filename))) {
            String ext = FileUtils.getFilenameExt(filename);
            errorMessage = StringUtils.format(getString("Images_File_Type_Not_Allowed"),
                    ext.toUpperCase());
            result = false;
        }

        if (!result && StringUtils.isNotBlank(errorMessage)) {
            JOptionPane.showMessageDialog(this, errorMessage, getSettings().getProgramName(),
                    JOptionPane.WARNING_MESSAGE);
        }
        return result;
    }

    /**
     * Types whose chooser accepts several files at once; splash, iOS splash, border and unknown
     * types take one file.
     */
    private boolean isMultiSelectionEnabled() {
        boolean result;
        switch (mImageType) {
            case "tab":
            case "menu-item":
            case "launcher":
            case "ios-launcher":
            case "background":
            case "illustration":
            case "screenshot-phone":
            case "screenshot-tablet-7-inch":
            case "screenshot-tablet-10-inch":
                result = true;
                break;
            case "splash":
            case "ios-splash":
            case "border":
                result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Screenshot tables return false, so deleting a screenshot leaves its file in place; every
     * other type marks the file for deletion.
     */
    private boolean isDeletedFileMarked() {
        boolean result;
        switch (mImageType) {
            case "screenshot-phone":
            case "screenshot-tablet-7-inch":
            case "screenshot-tablet-10-inch":
                result = false;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Extensions allowed by type; icon-like types accept png and zip, large images accept jpg,
     * jpeg and png, and illustrations also gif. Types with no case here get null.
     */
    private FileNameExtensionFilter getFileExtensionFilter() {
        FileNameExtensionFilter filter = null;
        switch (mImageType) {
            case "launcher":
            case "ios-launcher":
            case "splash":
            case "notification":
            case "ios-splash":
            case "drawer":
            case "menu-item":
            case "tab":
                filter = new FileNameExtensionFilter("Images (*.png, *.zip)",
                        "png", "zip");
                break;
            case "background":
            case "border":
            case "screenshot-phone":
            case "screenshot-tablet-7-inch":
            case "screenshot-tablet-10-inch":
                filter = new FileNameExtensionFilter("Images (*.jpg, *.jpeg, *.png)",
                        "jpg", "jpeg", "png");
                break;
            case "illustration":
                filter = new FileNameExtensionFilter("Images (*.jpg, *.jpeg, *.png, *.gif)",
                        "jpg", "jpeg", "png", "gif");
                break;
        }
        return filter;
    }

    /**
     * Adds the files one by one with one shared ImageManager and notifies the listener once after
     * the whole batch; callers rebuild the table themselves.
     */
    private void addImageFiles(List<File> files) {
        ImageManager imgManager = new ImageManager(getAppDefinition());
        for (File file : files) {
            String filename = file.getPath();
            addImage(imgManager, filename);
        }
        if (mListener != null) {
            mListener.onImagesChanged(mImageType);
        }
    }

    /**
     * With a folder override, the file is added into that folder; otherwise ImageManager picks the
     * place. Thumbnails kept for the source path are deleted either way.
     */
    private void addImage(ImageManager imgManager, String imgFilename) {
        if (StringUtils.isNotBlank(mImagesFolder)) {
            imgManager.addImageToFullFolderPath(mImages, imgFilename, imgFilename,
                    mImagesFolder);
        } else {
            imgManager.addImage(mImages, imgFilename);
        }
        deleteThumbnailImagesForFilename(imgFilename, getAppDefinition().getPackageName());
    }

    /**
     * True for icon-like types, which are scaled to at most 100 pixels wide with the row height
     * following the icon; false for large images, which are scaled to at most 80 pixels high.
     */
    private boolean isScaledFromWidth() {
        boolean result;
        switch (mImageType) {
            case "tab":
            case "menu-item":
            case "launcher":
            case "ios-launcher":
            case "splash":
            case "ios-splash":
            case "drawer":
                result = true;
                break;
            case "background":
            case "border":
            case "illustration":
            case "screenshot-phone":
            case "screenshot-tablet-7-inch":
            case "screenshot-tablet-10-inch":
                result = false;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Paths are worked out again each time a row is built or drawn, so this should be set before
     * the table is filled.
     */
    public void setImagesFolder(String folder) {
        mImagesFolder = folder;
    }

    public void setThumbnailPrefix(String prefix) {
        mThumbnailPrefix = prefix;
    }

    /**
     * Adds files dropped onto the pane; the drop is accepted as a copy and every file-list flavor
     * found is read and added.
     */
    class ImagesDragDropListener implements DropTargetListener {
        @Override
        public void drop(DropTargetDropEvent event) {
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = event.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();

            for (DataFlavor flavor : flavors) {
                try {
                    if (flavor.isFlavorJavaFileListType()) {
                        Object obj = transferable.getTransferData(flavor);
                        //noinspection unchecked
                        List<File> files = (obj instanceof List) ? (List) obj : null;
                        if (files != null) {
                            addImageFiles(files);
                        }
                        updateTable();
                    }
                } catch (Exception e) {
                    // Errors reading a flavor are printed and the loop goes on with the next
                    // flavor; the drop is still reported as complete.
                    e.printStackTrace();
                }
            }
            event.dropComplete(true);
        }

        /**
         * The drag callbacks do nothing, so drags over the pane are neither refused nor changed.
         */
        @Override
        public void dragEnter(DropTargetDragEvent event) {
        }

        @Override
        public void dragExit(DropTargetEvent event) {
        }

        @Override
        public void dragOver(DropTargetDragEvent event) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent event) {
        }
    }

    /**
     * Only stores the collection; call updateTable afterwards to show it.
     */
    public void setImages(Images images) {
        mImages = images;
    }

    /**
     * Model with read-only cells that can also move one row, keeping the collection and the
     * displayed rows in the same order.
     */
    private class ImageTableModel extends DefaultTableModel implements Reorderable {
        ImageTableModel(String[] columnNames) {
            super(columnNames, 0);    // No rows to begin with
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        @Override
        public void reorder(int fromIndex, int toIndex) {
            // toIndex is an insertion point, the row the moved row goes before; moving down,
            // taking out the source shifts later rows up by one. From 1 to 4 gives 3, from 4 to 1
            // gives 1, and from 2 to 3 gives 2, so nothing moves.
            int newIndex = (fromIndex < toIndex ? toIndex - 1 : toIndex);
            if (mImages != null && newIndex != fromIndex) {
                // Move the image data,
                mImages.move(fromIndex, newIndex - fromIndex);

                // and reorder the displayed row accordingly.
                //noinspection unchecked
                Vector dataVector = getDataVector();
                // The row vector is moved in place rather than rebuilt from the collection, then
                // one data-changed event redraws the table.
                Object row = dataVector.remove(fromIndex);
                dataVector.add(newIndex, row);
                fireTableDataChanged();

                onImagesChanged();
            }
        }
    }

    /**
     * File lists can be dropped anywhere on the table and are added at the end of the collection
     * rather than at the drop row; all other data goes to the row-reordering base handler.
     */
    private class ImageTableRowTransferHandler extends TableRowTransferHandler {
        ImageTableRowTransferHandler(JTable table) {
            super(table);
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport info) {
            boolean result;
            if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                result = true;
            } else {
                result = super.canImport(info);
            }
            return result;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport info) {
            boolean result;
            if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                result = importFiles(info.getTransferable());
            } else {
                //noinspection UnnecessaryLocalVariable
                result = super.importData(info);
            }
            return result;
        }

        /**
         * Returns true once the file list has been read and added; any exception is printed and
         * the drop reported as failed.
         */
        private boolean importFiles(Transferable transferable) {
            boolean result = false;
            try {
                Object obj = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                //noinspection unchecked
                List<File> files = (obj instanceof List) ? (List) obj : null;
                if (files != null) {
                    addImageFiles(files);
                    updateTable();
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Path the renderer and the name finder read from: the folder override if set, otherwise the
     * images folder under the data folder plus a subfolder by type. For example background sky.jpg
     * gives images/backgrounds/sky.jpg under the data folder; screenshot filenames are used as
     * they are, and launcher, splash and unlisted types use the images folder itself.
     */
    private String getFullImageFilename(Image image) {
        String filename = null;
        if (StringUtils.isNotBlank(mImagesFolder)) {
            filename = FileUtils.fileSep(mImagesFolder, image.getFilename());
        } else {
            String imagesDir = FileUtils.fileSep(getAppDefinition().getDataDir(), "images");
            switch (mImageType) {
                case "background":
                    imagesDir = FileUtils.fileSep(imagesDir, "backgrounds");
                    break;
                case "tab":
                    // Tab images may be found in a subfolder of the menu item images folder,
                    // otherwise in the "tab" folder.
                    String menuDir = getSettings().getMenuItemImagesDir();
                    // Each subfolder of the menu item images folder is tried in list order and the
                    // first one holding the file is used.
                    List<String> dirList = FileUtils.getSubDirectoryList(menuDir);
                    if (dirList != null) {
                        for (String dir : dirList) {
                            String imgFilename = FileUtils.fileSep(menuDir, dir, image.getFilename());
                            if (FileUtils.fileExists(imgFilename)) {
                                filename = imgFilename;
                                break;
                            }
                        }
                    }
                    if (filename == null) {
                        imagesDir = FileUtils.fileSep(imagesDir, "tab");
                    }
                    break;
                case "menu-item":
                    imagesDir = FileUtils.fileSep(imagesDir, "menu");
                    break;
                case "illustration":
                    imagesDir = FileUtils.fileSep(imagesDir, "illustrations");
                    break;
                case "border":
                    imagesDir = FileUtils.fileSep(imagesDir, "borders");
                    break;
                case "ios-launcher":
                    imagesDir = FileUtils.fileSep(imagesDir, "ios", "icon");
                    break;
                case "ios-splash":
                    imagesDir = FileUtils.fileSep(imagesDir, "ios", "splash");
                    break;
                case "screenshot-phone":
                case "screenshot-tablet-7-inch":
                case "screenshot-tablet-10-inch":
                    filename = image.getFilename();
                    break;
            }
            if (filename == null) {
                filename = FileUtils.fileSep(imagesDir, image.getFilename());
            }
        }
        return filename;
    }

    /**
     * Thumbnail name is prefix, base name, a dash, the suffix and the original extension; with no
     * prefix, sky.jpg at height 80 gives sky-80.jpg, so each thumbnail height gets its own file.
     */
    private String getThumbnailImageFilename(Image image, String suffix) {
        String ext = FileUtils.getFilenameExt(image.getFilename());
        return getThumbnailFilenameWithoutPathAndExt(image.getFilename()) + "-" + suffix + "." + ext;
    }

    private String getThumbnailFilenameWithoutPathAndExt(String imgFilename) {
        return mThumbnailPrefix + FileUtils.filenameWithoutPathAndExt(imgFilename);
    }

    private void deleteThumbnailImagesForFilename(String imgFilename, String packageName) {
        FileManager.deleteThumbnailImagesForFilename(imgFilename, packageName, mThumbnailPrefix);
    }

    /**
     * Background tables look first in a thumbnails folder under the background images folder, then
     * in the write folder; the first existing file is used.
     */
    private List<String> getThumbnailReadFolders() {
        List<String> folders = new ArrayList<>();
        if (mImageType.equals("background")) {
            folders.add(FileUtils.fileSep(getSettings().getBackgroundImagesDir(), "thumbnails"));
        }
        folders.add(getThumbnailWriteFolder());
        return folders;
    }

    /**
     * Generated thumbnails go to FileManager's temporary thumbnails folder for this app's package
     * name.
     */
    private String getThumbnailWriteFolder() {
        return FileManager.getTempThumbnailsDir(getAppDefinition().getPackageName());
    }

    /** Renderer for rendering images in a JTable */
    private class ImageRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            if (isSelected) {
                setBackground(table.getSelectionBackground());
            } else {
                setBackground(TableUtils.getNonSelectedBackgroundColor(table, row));
            }
            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }
            setHorizontalAlignment(SwingConstants.CENTER);
            Image image = (Image) value;

            try {
                if (usesThumbnails()) {
                    setIconUsingThumbnails(table, row, column, image);
                } else {
                    setIconWithoutUsingThumbnails(table, row, image, isSelected);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return this;
        }

        /**
         * Uses a cached thumbnail if one matches the file's last-modified time; otherwise shows a
         * placeholder and starts a worker that finds or makes the thumbnail file and caches its
         * icon.
         */
        private void setIconUsingThumbnails(JTable table, int row, int column, Image image) {
            // The thumbnail is 10 pixels shorter than the row, with width from the aspect ratio,
            // clamped to the column width less 10; a 90 row and ratio 2.0 give 80 by 160, which a
            // 150 column cuts to 140 by 70.
            int thumbnailHeight = getTableRowHeight() - 10;
            float ratio = image.getWidthHeightRatio();
            int thumbnailWidth = (int) (thumbnailHeight * ratio);
            int columnWidth = table.getColumnModel().getColumn(column).getWidth();
            if (thumbnailWidth > columnWidth - 10) {
                thumbnailWidth = columnWidth - 10;
                thumbnailHeight = (int) (thumbnailWidth / ratio);
            }

            if (isScreenshotTable()) {
                int rowHeight = thumbnailHeight + 10;
                // Screenshot rows are fitted to their thumbnail height plus 10, set only when
                // different, since setRowHeight repaints and so renders the cell again.
                if (table.getRowHeight(row) != rowHeight) {
                    table.setRowHeight(row, rowHeight);
                }
            }

            String thumbFilename = getThumbnailImageFilename(image, Integer.toString(thumbnailHeight));
            String fullImageFilename = getFullImageFilename(image);
            // The source file's last-modified time is part of the cache key, so editing the image
            // file makes the old cache entry miss.
            long lastModified = FileUtils.getFileLastModified(fullImageFilename);
            final int h = thumbnailHeight;
            final int w = thumbnailWidth;

            final String thumbName = thumbFilename;
            final String srcFull = fullImageFilename;
            final long lm = lastModified;
            ImageIcon cached = ImageThumbnailCache.get(thumbName, lm);

            if (cached != null) {
                // Thumbnail is up to date; use it
                setIcon(cached);
                return;
            }

            // Thumbnail is not available or out of date; show placeholder while generating in background
            setIcon(ImageThumbnailCache.PLACEHOLDER_ICON);

            // Runs off the event thread; the values it uses are copied into final locals so the
            // worker does not depend on renderer state that later cells change.
            SwingWorker<ImageIcon, Void> worker = new SwingWorker<ImageIcon, Void>() {
                @Override
                protected ImageIcon doInBackground() throws Exception {
                    // First, look for a thumbnail from the read folders
                    String fullThumb = null;
                    for (String folder : getThumbnailReadFolders()) {
                        String p = FileUtils.fileSep(folder, thumbName);
                        if (FileUtils.fileExists(p)) {
                            fullThumb = p;
                            break;
                        }
                    }

                    // Validate the cached image; if out of date, generate a new one in write folder
                    if (!FileUtils.isThumbnailUpToDate(srcFull, fullThumb, true)) {
                        fullThumb = FileUtils.fileSep(getThumbnailWriteFolder(), thumbName);
                        generateThumbnail(image, fullThumb, h);
                    }

                    // If no thumbnail file exists even after trying to make one, null is returned
                    // and the placeholder stays.
                    if (!FileUtils.fileExists(fullThumb)) {
                        return null;
                    }

                    BufferedImage bi = ImageIO.read(new File(fullThumb));
                    return new ImageIcon(bi);
                }

                // Runs on the event thread; after caching, the cell is repainted so the renderer
                // runs again and this time finds the icon in the cache.
                @Override
                protected void done() {
                    try {
                        ImageIcon icon = get();
                        if (icon == null) {
                            return;
                        }

                        ImageThumbnailCache.put(thumbName, lm, icon);

                        // Only update UI if the table row still corresponds to the same image
                        int viewRow = table.convertRowIndexToView(row);
                        if (viewRow == row) {
                            setIcon(icon);
                            table.repaint(table.getCellRect(row, column, false));
                        }
                    } catch (Exception ignored) {
                        // ignore errors
                    }
                }
            };

            worker.execute();
        }

        /**
         * Reads the full image on each render and scales it: width-scaled types go to at most 100
         * wide, so 192x192 becomes 100x100 and the row 106 high; height-scaled types go to at most
         * 80 high, so 1024x500 becomes 163x80.
         */
        private void setIconWithoutUsingThumbnails(JTable table,
                                                   int row, Image image, boolean isSelected)
                throws IOException {
            String filename = getFullImageFilename(image);
            int rowHeight = image.getHeight();
            if (FileUtils.fileExists(filename)) {
                BufferedImage pic = ImageIO.read(new File(filename));

                // Selected tab and menu item icons are tinted white to stand out against the
                // selection background.
                if (isSelected && isMonochromeIcon()) {
                    pic = IconUtils.tintImage(pic, Color.WHITE);
                }

                int width;
                int height;
                if (isScaledFromWidth()) {
                    width = Math.min(100, pic.getWidth());
                    float scale = (float) width / pic.getWidth();
                    height = (int) (pic.getHeight() * scale);
                    rowHeight = height;
                } else {
                    height = Math.min(80, pic.getHeight());
                    float scale = (float) height / pic.getHeight();
                    width = (int) (pic.getWidth() * scale);
                }
                java.awt.Image scaledImage = pic.getScaledInstance(width, height,
                        java.awt.Image.SCALE_SMOOTH);
                ImageIcon icon = new ImageIcon(scaledImage);
                // Notification icons are drawn over a fixed color background.
                if (mImageType.equals("notification")) {
                    ColorBackgroundIcon colorIcon = new ColorBackgroundIcon(icon, Color.decode("#D3D3D3"));
                    setIcon(colorIcon);
                } else {
                    setIcon(icon);
                }

                if (isScaledFromWidth()) {
                    table.setRowHeight(row, rowHeight + 6);
                }

            } else {
                // A missing file clears the icon so the reused renderer does not show the previous
                // cell's image.
                setIcon(null);
            }
        }

        /**
         * Large image types use cached thumbnail files; icon-like types are read and scaled on
         * each render.
         */
        private boolean usesThumbnails() {
            boolean result;
            switch (mImageType) {
                case "background":
                case "border":
                case "illustration":
                case "screenshot-phone":
                case "screenshot-tablet-7-inch":
                case "screenshot-tablet-10-inch":
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        private boolean isMonochromeIcon() {
            boolean result;
            switch (mImageType) {
                case "tab":
                case "menu-item":
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * Makes a thumbnail of the given height whose width keeps the source aspect ratio and
         * writes it to thumbFilename.
         */
        private void generateThumbnail(Image image, String thumbFilename, int height) {
            String srcFilename = getFullImageFilename(image);
            int width = ImageUtils.getScaledWidthFromFixedHeight(srcFilename, height);
            ImageUtils.resizeImageFile(srcFilename, thumbFilename, width, height);
        }
    }

    /**
     * Takes any object and casts it; an object that is not an ImageChangeListener raises a
     * ClassCastException naming it, while null is accepted and leaves no listener.
     */
    public void setImageChangeListener(Object obj) {
        try {
            mListener = (ImageChangeListener) obj;
        } catch (ClassCastException t) {
            throw new ClassCastException(obj + " must implement ImageChangeListener");
        }
    }
}
