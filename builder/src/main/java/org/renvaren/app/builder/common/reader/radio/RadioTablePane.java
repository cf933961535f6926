/*
 * Shows the library's radio stations in a three-column table (image thumbnail, name, stream URL)
 * inside a scroll pane, and lets the user edit, delete and drag-reorder them. updateTable rebuilds
 * the model rows from the library's station list in order, so table row i is station i. Selection
 * lookups, deletion and reordering all depend on that match. Edits go through
 * RadioStationEditDialog, deletes also drop contents items that link to the station, and reorders
 * move the station in both the library list and the model's data vector; each then runs the
 * optional change listener. Image cells are scaled to fit the row and cached on disk under a
 * filename that includes the thumbnail height.
 */
package org.renvaren.app.builder.common.reader.radio;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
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
import java.util.Vector;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.audio.RadioStations;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItems;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class RadioTablePane extends BaseScrollPane {

    /**
     * Built in the constructor after mModel, since it wraps that model; initTable then adds
     * drag-and-drop, mouse and key handling.
     */
    private final AppBuilderTable mTable;
    private final DefaultTableModel mModel;
    /**
     * Created in initTable and attached to column 0 by updateTableColumns, so updateTable must not
     * run before initTable.
     */
    private ImageRenderer mImageRenderer;
    /**
     * Created on the first right-click and then emptied and refilled each time, so its items
     * always match the current selection.
     */
    private JPopupMenu mPopupMenu;
    /**
     * Single optional callback, replaced by each set call and skipped while null; it runs after a
     * successful edit, a confirmed delete or a reorder.
     */
    private Runnable mStationsChangedListener;

    public RadioTablePane(AppLibrary library, Settings settings) {
        super(settings);
        setAppDefinition(library);
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        initTable(mTable);
    }

    public void setStationsChangedListener(Runnable listener) {
        mStationsChangedListener = listener;
    }

    private void notifyStationsChanged() {
        if (mStationsChangedListener != null) {
            mStationsChangedListener.run();
        }
    }

    private void initTable(JTable table) {
        mImageRenderer = new ImageRenderer();
        table.setDragEnabled(true);
        table.setDropMode(DropMode.INSERT_ROWS);
        table.setTransferHandler(new PlansTableRowTransferHandler(table));
        table.setRowHeight(getTableRowHeight());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                onTableMousePressed(me);
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                onTableMouseClicked(me);
            }
        });

        // set up the delete and enter keys for the table:
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        // addDeleteKeyStrokes registers the delete keys in the input map and returns the action
        // key they map to; the delete action is bound under that key.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedRadioStations();
            }
        });

        // Enter opens the edit dialog for the first selected station, the same as a double-click
        // or the bold popup item.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                viewSelectedRadioStation();
            }
        });
    }

    /**
     * With no selected row updatePopupMenu adds no items, so the visibility check stops an empty
     * menu from appearing.
     */
    private void onTableMouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            updatePopupMenu();
            boolean hasVisibleMenuItems = false;
            for (int i=0; i < mPopupMenu.getComponentCount(); i++) {
                if (mPopupMenu.getComponent(i).isVisible()) {
                    hasVisibleMenuItems = true;
                    break;
                }
            }
            if (hasVisibleMenuItems) {
                mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private void onTableMousePressed(MouseEvent me) {
        JTable table = (JTable) me.getSource();
        Point point = me.getPoint();
        int row = table.rowAtPoint(point);

        // double-left-click:
        if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
            viewSelectedRadioStation();
        }
    }

    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        // Add PopupMenu Actions
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            // The view item is bold to mark it as the default action, the one double-click and
            // Enter also run.
            JMenuItem mniViewItem = new JMenuItem(getString("Plans_View_Plan"));
            mPopupMenu.add(mniViewItem);
            mniViewItem.addActionListener(e -> {
                viewSelectedRadioStation();
            });
            Font font = mniViewItem.getFont();
            mniViewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

            JMenuItem mniDelete = new JMenuItem(getString("Plans_Delete_Plan"));
            mPopupMenu.add(mniDelete);
            mniDelete.addActionListener(e -> {
                deleteSelectedRadioStations();
            });
        }
    }

    /**
     * Column order here must match the rowData order in updateTable and the renderer and width
     * indexes in updateTableColumns.
     */
    private String[] getColumnNames() {
        String[] columnNames = new String[getColumnCount()];
        columnNames[0] = getString("Image");
        columnNames[1] = getString("Radio_Station_Name");
        columnNames[2] = getString("Radio_Station_Stream_URL");
        return columnNames;
    }

    private int getColumnCount() {
        return 3;
    }

    private RadioStations getRadioStations() {
        return getLibrary().getRadioStations();
    }

    /**
     * Clearing and re-adding every row keeps model row indexes equal to positions in the library's
     * station list, which getSelectedRadioStations and reorder rely on.
     */
    public void updateTable() {
        getSettings().getInterfaceLanguage();
        Object[] rowData;

        // Remove all current rows:
        mModel.setNumRows(0);
        updateTableColumns();
        for (RadioStation station : getRadioStations()) {
            rowData = new Object[getColumnCount()];
            rowData[0] = station.getImageFilename();
            rowData[1] = station.getName();
            rowData[2] = station.getStreamUrl();
            mModel.addRow(rowData);
        }
        // Rows are re-sized after the refill because the image column needs the taller fixed
        // height.
        TableUtils.updateRowHeights(mTable);
    }

    /**
     * Uses only the first selected row; if nothing is selected a null station is passed to the
     * dialog. The table is refreshed and listeners run only when the dialog reports success.
     */
    private void viewSelectedRadioStation() {
        RadioStation radioStation = getSelectedRadioStation();

        RadioStationEditDialog dlg = new RadioStationEditDialog(getRootWindow(), getLibrary(), getSettings(), radioStation);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            notifyStationsChanged();
        }
    }

    /**
     * Asks for confirmation once for the whole selection, e.g. stations A and B give the list 'A',
     * 'B' in the message, then removes each station and every RADIO contents item whose link
     * target equals that station's id.
     */
    private void deleteSelectedRadioStations() {
        RadioStations selectedStations = getSelectedRadioStations();
        if (!selectedStations.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (RadioStation station : selectedStations) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("'").append(station.getName()).append("'");
            }
            String planNames = sb.toString();
            String msg = StringUtils.format(getString("Radio_Stations_Delete_Plan_Confirm"), planNames);
            int result = showYesNoDialog(msg);
            if (result == JOptionPane.YES_OPTION) {
                Contents contents = getLibrary().getContents();
                for (RadioStation station : selectedStations) {
                    getRadioStations().remove(station);
                    // Matching items are gathered into a separate collection and deleted after the
                    // scan, rather than removed while iterating contents.getItems().
                    ContentsItems i = new ContentsItems();
                    for (ContentsItem itm : contents.getItems()) {
                        if (itm.getLinkLocation() == LinkLocation.RADIO) {
                            if (itm.hasLinkTarget() && itm.getLinkTarget().equals(station.getId())) {
                                i.add(itm);
                            }
                        }
                    }
                    contents.deleteItems(i);
                }
                // The library is marked modified once after all stations are removed, then the
                // table is rebuilt from the shortened list.
                getLibrary().setModified(true);
                updateTable();
                notifyStationsChanged();
            }
        }
    }

    private RadioStation getSelectedRadioStation() {
        RadioStation station = null;
        RadioStations selectedStations = getSelectedRadioStations();
        if (!selectedStations.isEmpty()) {
            station = selectedStations.get(0);
        }
        return station;
    }

    /**
     * Maps each selected view row straight to the same index in the library list, so it depends on
     * rows matching list order; an empty selection gives an empty collection.
     */
    private RadioStations getSelectedRadioStations() {
        RadioStations radioStations = new RadioStations();
        int[] selectedRows = mTable.getSelectedRows();
        for (int iRow : selectedRows) {
            RadioStation station = getRadioStations().get(iRow);
            radioStations.add(station);
        }
        return radioStations;
    }

    private DefaultTableModel buildTableModel() {
        return new ReorderableTableModel(getColumnNames(), 0);
    }

    /**
     * Widths are given in dialog units and converted to pixels so they scale with the font: 50,
     * 100 and 150 units for image, name and URL.
     */
    private void updateTableColumns() {
        // put this here, so that when the table columns are reset, there is a default renderer:
        String[] columnNames = getColumnNames();
        // Setting identifiers resets the table's columns, so the image renderer and preferred
        // widths below are applied again every time.
        mModel.setColumnIdentifiers(columnNames);

        TableColumnModel colModel = mTable.getColumnModel();

        colModel.getColumn(0).setCellRenderer(mImageRenderer);
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(150));
    }

    /**
     * Model whose reorder moves a station in the library list and the matching row in the data
     * vector together, so the two stay in step.
     */
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {

        ReorderableTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        @Override
        public void reorder(int from, int to) {
            RadioStations radioStations = getRadioStations();
            RadioStation station = radioStations.get(from);
            radioStations.remove(from);
            if (from < to) {
                to--;
            }
            radioStations.add(to, station);

            // The same remove-then-insert is done on the raw data vector, then a full data-changed
            // event repaints every row.
            Vector dataVector = getDataVector();
            Object movedRow = dataVector.remove(from);
            dataVector.add(to, movedRow);
            fireTableDataChanged();
            getLibrary().setModified(true);
            notifyStationsChanged();
        }

        /**
         * Cells are read-only; editing happens only through RadioStationEditDialog.
         */
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public Class<?> getColumnClass(int column) {
            return String.class;
        }
    }

    private AppLibrary getLibrary() {
        return (AppLibrary) getAppDefinition();
    }

    /**
     * Handles drags within this table by passing the first selected row index as a local-object
     * Integer, and applies the drop through the model's Reorderable interface.
     */
    protected static class PlansTableRowTransferHandler extends TransferHandler {

        private final DataFlavor localObjectFlavor = new ActivationDataFlavor(Integer.class,
                "application/x-java-jvm-local-objectref", "Integer Row Index");
        private final JTable mTable;

        PlansTableRowTransferHandler(JTable table) {
            this.mTable = table;
        }

        /**
         * Only the first selected row index is exported; the full selection is read again from the
         * table when the drop happens.
         */
        protected Transferable createTransferable(JComponent c) {
            assert (c == mTable);
            return new DataHandler(Integer.valueOf(mTable.getSelectedRow()),
                    localObjectFlavor.getMimeType());
        }

        public boolean canImport(TransferHandler.TransferSupport info) {
            boolean canDrop = info.getComponent() == mTable && info.isDrop()
                    && info.isDataFlavorSupported(localObjectFlavor);

            Transferable t = info.getTransferable();
            DataFlavor[] flavors = t.getTransferDataFlavors();
            for (DataFlavor flavor : flavors) {
                if (flavor.isFlavorJavaFileListType()) {
                    canDrop = true;
                }
            }

            // The cursor is updated on each canImport call so the user sees whether the current
            // position accepts the drop.
            mTable.setCursor(canDrop ? DragSource.DefaultMoveDrop
                    : DragSource.DefaultMoveNoDrop);

            return canDrop;
        }

        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY_OR_MOVE;
        }

        /**
         * The result is the one from the last flavor in the list the transferable offers.
         */
        public boolean importData(TransferHandler.TransferSupport info) {
            boolean result = false;

            Transferable t = info.getTransferable();
            DataFlavor[] flavors = t.getTransferDataFlavors();
            for (DataFlavor flavor : flavors) {
                if (flavor.isFlavorJavaFileListType()) {
                    result = importFiles(t, flavor);
                } else {
                    result = reorderRows(info);
                }
            }

            return result;
        }

        private boolean importFiles(Transferable t, DataFlavor flavor) {
            boolean result = false;

            return result;
        }

        private boolean reorderRows(TransferHandler.TransferSupport info) {
            boolean result = false;

            JTable target = (JTable) info.getComponent();
            JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
            int index = dl.getRow();
            // A drop location outside 0..rowCount is treated as a drop after the last row.
            int max = mTable.getModel().getRowCount();
            if (index < 0 || index > max) {
                index = max;
            }
            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            try {
                int rowFrom = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
                // Nothing moves if the first selected row is dropped onto its own index.
                if (rowFrom != -1 && rowFrom != index) {
                    // since we can have multiple rows selected, we will keep track of 
                    // which ones have been dropped already to get the index right
                    int[] selectedRows = mTable.getSelectedRows();
                    int dropTo = index;
                    int offset = 0;
                    // Rows are moved one at a time in ascending order. Example with A B C D E,
                    // rows 1 and 2 selected, drop at 4: B moves to give A C D B E and offset
                    // becomes 1, then C, now at 2 - 1 = 1, moves to give A D B C E and offset
                    // becomes 2. Moving up instead, rows 3 and 4 dropped at 1: D moves to 1,
                    // dropTo becomes 2, then E moves to 2, giving A D E B C.
                    for (int iRow : selectedRows) {
                        // Rows below the drop point keep their index, as the moves insert above them.
                        int from = iRow < index ? iRow - offset : iRow;

                        // reorder the items within the table data
                        ((Reorderable) mTable.getModel()).reorder(from, dropTo);
                        // A move downward pulls later source rows up by one, tracked in offset; a
                        // move upward pushes the next drop point down one, so the moved rows keep
                        // their original order.
                        if (dropTo > from) {
                            offset++;
                        } else {
                            dropTo++;
                        }
                    }

                    // reset selection to include moved items
                    target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length - 1);
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs when the drag ends, whether or not the drop succeeded, restoring row heights and
         * the normal cursor.
         */
        protected void exportDone(JComponent c, Transferable t, int action) {
            TableUtils.updateRowHeights(mTable);

            mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Fixed height in pixels for every row; the renderer sizes thumbnails 10 pixels smaller than
     * this.
     */
    private int getTableRowHeight() {
        return 90;
    }

    /**
     * A single renderer instance paints every image cell, so each path sets or clears the icon to
     * avoid showing the previous row's image.
     */
    private class ImageRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent
                (JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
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

            setHorizontalAlignment(CENTER);

            // The cell value is the station's image filename, relative to the radio images folder.
            String imageFilename = (String) value;
            if (StringUtils.isNotBlank(imageFilename)) {
                TableColumn tblColumn = table.getColumnModel().getColumn(column);
                int columnWidth = tblColumn.getWidth();
                try {
                    String fullImageFilename = getFullImageFilename(imageFilename);
                    if (!FileUtils.fileExists(fullImageFilename)) {
                        setIcon(null);
                        return this;
                    }
                    Dimension dim = ImageUtils.getImageDimension(fullImageFilename);
                    // Thumbnails start 80 pixels high; the width follows the image's aspect ratio,
                    // with 0.5 used when the dimension can't be read. Example: a 400x200 image
                    // gives ratio 2 and width 160; in a 100-pixel column that is capped to 90, and
                    // height becomes 90 / 2 = 45.
                    int thumbnailHeight = getTableRowHeight() - 10;
                    // if the image is too wide for the column, then we need to reduce the height but keep the same ratio:
                    float whRatio = (dim != null) ? (float) dim.width / (float) dim.height : (float) 0.5;
                    int thumbnailWidth = (int) ((float) thumbnailHeight * whRatio);
                    if (thumbnailWidth > columnWidth - 10) {
                        thumbnailWidth = columnWidth - 10;
                        float ratio = whRatio;
                        thumbnailHeight = (int) ((float) thumbnailWidth / ratio);
                    }

                    // create a filename based on given filename plus the SIZE of image, to make caching easier
                    String thumbFilename = getThumbnailImageFilename(imageFilename, Integer.toString(thumbnailHeight));
                    String fullThumbnailFilename = null;
                    List<String> thumbnailReadFolders = getThumbnailReadFolders();
                    for (String folder : thumbnailReadFolders) {
                        String tnFilename = FileUtils.fileSep(folder, thumbFilename);
                        if (FileUtils.fileExists(tnFilename)) {
                            fullThumbnailFilename = tnFilename;
                            break;
                        }
                    }

                    // If no cached file was found, fullThumbnailFilename is still null when passed
                    // to the up-to-date check. Whenever the check fails, the thumbnail is
                    // regenerated in the write folder and that path is used instead.
                    if (!FileUtils.isThumbnailUpToDate(fullImageFilename, fullThumbnailFilename, true)) {
                        // generate a new thumbnail in the write folder:
                        fullThumbnailFilename = FileUtils.fileSep(getThumbnailWriteFolder(), thumbFilename);
                        generateThumbnail(imageFilename, fullThumbnailFilename, thumbnailHeight);
                    }
                    // The existence check covers the case where generation did not produce a file;
                    // the icon is then left unchanged.
                    if (FileUtils.fileExists(fullThumbnailFilename)) {
                        BufferedImage pic = ImageIO.read(new File(fullThumbnailFilename));
                        ImageIcon icon = new ImageIcon(pic);
                        setIcon(icon);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                setIcon(null);
            }
            return this;
        }

        /**
         * Builds the base name plus a hyphen, the suffix and the original extension, e.g. an image
         * named photo.png with suffix 45 becomes photo-45.png.
         */
        private String getThumbnailImageFilename(String imageFilename, String suffix) {
            // create a filename based on given filename plus given suffix, to make caching easier
            String ext = FileUtils.getFilenameExt(imageFilename);
            return FileUtils.filenameWithoutPathAndExt(imageFilename) + "-" + suffix + "." + ext;
        }

        /**
         * Width is derived from the fixed height to keep the source's aspect ratio, so the cached
         * file may be wider than the capped width computed in the renderer.
         */
        private void generateThumbnail(String imageFilename, String thumbFilename, int height) {
            String srcFilename = getFullImageFilename(imageFilename);
            int width = ImageUtils.getScaledWidthFromFixedHeight(srcFilename, height);
            ImageUtils.resizeImageFile(srcFilename, thumbFilename, width, height);
        }

        private String getFullImageFilename(String imageFilename) {
            String imagesDir = getImagesFolder();
            return FileUtils.fileSep(imagesDir, imageFilename);
        }

        /**
         * Returns the folders that can be READ from, in particular order
         */
        private List<String> getThumbnailReadFolders() {
            // Only the write folder is searched at present, so cache reads and writes use the same
            // place.
            List<String> folders = new ArrayList<>();
            folders.add(getThumbnailWriteFolder());
            return folders;
        }

        private String getThumbnailWriteFolder() {
            // Thumbnails go in a temporary folder keyed by the app's package name.
            return FileManager.getTempThumbnailsDir(getAppDefinition().getPackageName());
        }
    }

    private String getImagesFolder() {
        return CommonReaderFileManager.getDataRadioImagesDir(getLibrary());
    }
}
