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
import javax.swing.SwingConstants;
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

/**
 * This class manages the table containing the radio stations in a Library.
 */

public class RadioTablePane extends BaseScrollPane {
  private final AppBuilderTable mTable;
  private final DefaultTableModel mModel;
  private ImageRenderer mImageRenderer;
  private JPopupMenu mPopupMenu;

  /**
   * Construct a table containing all the radio stations in the given library.
   * 
   * @param library  the Library that is being edited in the UI
   * @param settings the application settings
   */
  public RadioTablePane(AppLibrary library, Settings settings) {
    super(settings);
    setAppDefinition(library);
    mModel = buildTableModel();

    mTable = new AppBuilderTable(mModel, settings);
    setViewportView(mTable);
    initTable(mTable);
  }

  /**
   * Set the properties for the radio stations table.
   *
   * @param table the table to initialize
   */
  private void initTable(JTable table) {
    mImageRenderer = new ImageRenderer();
    table.setDragEnabled(true);
    table.setDropMode(DropMode.INSERT_ROWS);
    // Rows can be dragged within the table; they are inserted between rows rather than dropped
    // onto them.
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

    InputMap inputMap = table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = table.getActionMap();

    // The delete keys and Enter act on the whole table, not just the focused cell.
    actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteSelectedRadioStations();
      }
    });

    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
    actionMap.put("edit", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        viewSelectedRadioStation();
      }
    });
  }

  /**
   * Show the context menu on a right mouse click, if it has any visible items.
   * 
   * @param e the event details
   */
  private void onTableMouseClicked(MouseEvent e) {
    // The menu is rebuilt for each right click. With no row selected it has no items, so nothing
    // is shown.
    if (SwingUtilities.isRightMouseButton(e)) {
      updatePopupMenu();
      boolean hasVisibleMenuItems = false;
      for (int i = 0; i < mPopupMenu.getComponentCount(); i++) {
        if (mPopupMenu.getComponent(i).isVisible()) {
          hasVisibleMenuItems = true;
          break;
        }
      }
      if (hasVisibleMenuItems) {
        mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
      return;
    }
  }

  /**
   * Process a mouse press in the table.
   * 
   * @param me the event details
   */
  private void onTableMousePressed(MouseEvent me) {
    JTable table = (JTable) me.getSource();
    Point p = me.getPoint();
    int row = table.rowAtPoint(p);
    // Only a left double-click on an actual row opens the editor; a double-click below the last
    // row is ignored.
    if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
      viewSelectedRadioStation();
    }
  }

  /**
   * Rebuild the context menu items for the current selection.
   */
  private void updatePopupMenu() {
    if (mPopupMenu == null) {
      mPopupMenu = new JPopupMenu();
    } else {
      mPopupMenu.removeAll();
    }

    int row = mTable.getSelectedRow();
    if (row >= 0) {
      JMenuItem mniViewItem = new JMenuItem(getString("Plans_View_Plan"));
      mPopupMenu.add(mniViewItem);
      mniViewItem.addActionListener(e -> viewSelectedRadioStation());
      Font font = mniViewItem.getFont();
      mniViewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

      JMenuItem mniDelete = new JMenuItem(getString("Plans_Delete_Plan"));
      mPopupMenu.add(mniDelete);
      mniDelete.addActionListener(e -> deleteSelectedRadioStations());
    }
  }

  /**
   * Return an array that is the names of the titles of the columns in the table.
   * 
   * @return the array of column names
   */
  private String[] getColumnNames() {
    String[] columnNames = new String[getColumnCount()];

    columnNames[0] = getString("Image");
    columnNames[1] = getString("Radio_Station_Name");
    columnNames[2] = getString("Radio_Station_Stream_URL");

    return columnNames;
  }

  /**
   * Return the number of columns in the table.
   * 
   * @return the number of columns
   */
  private int getColumnCount() {
    return 3;
  }

  /**
   * Return the radio stations defined in the library being edited.
   * 
   * @return the radio stations
   */
  private RadioStations getRadioStations() {
    return getLibrary().getRadioStations();
  }

  /**
   * Refresh the contents of the table after a change has been made to it.
   * Specifically, this is done after opening an Library or changing the list of
   * radio stations to be displayed.
   */
  public void updateTable() {
    // Rows are rebuilt from the library list in its order. Row i always maps to station i, which
    // getSelectedRadioStations and reorder rely on.
    getSettings().getInterfaceLanguage();
    mModel.setNumRows(0);
    // Columns are reset on every refresh so headings follow the current interface language.
    updateTableColumns();

    for (RadioStation item : getRadioStations()) {
      Object[] obj = new Object[getColumnCount()];

      obj[0] = item.getImageFilename();
      obj[1] = item.getName();
      obj[2] = item.getStreamUrl();

      mModel.addRow(obj);
    }

    TableUtils.updateRowHeights(mTable);
  }

  /**
   * Edit the currently selected radio station
   */
  private void viewSelectedRadioStation() {
    // This is null when no row is selected.
    RadioStation radioStation = getSelectedRadioStation();

    RadioStationEditDialog dlg = new RadioStationEditDialog(
        getRootWindow(), getLibrary(), getSettings(), radioStation);
    dlg.setVisible(true);

    if (dlg.isSuccessful()) {
      updateTable();
    }
  }

  /**
   * Delete all the selected radio stations from the Library
   */
  private void deleteSelectedRadioStations() {
    // The stations are collected before any removal, because removing them shifts the row indexes.
    RadioStations selectedStations = getSelectedRadioStations();

    if (!selectedStations.isEmpty()) {
      StringBuilder sb = new StringBuilder();

      for (RadioStation station : selectedStations) {
        if (sb.length() > 0) {
          sb.append(", ");
        }

        sb.append("'");
        sb.append(station.getName());
        sb.append("'");
      }

      String planNames = sb.toString();
      String msg = String.format(getString("Radio_Stations_Delete_Plan_Confirm"), planNames);
      int result = showYesNoDialog(msg);
      if (result == JOptionPane.YES_OPTION) {
        // Each deleted station also loses every contents item that links to it by id, so no
        // contents entry points to a missing station.
        Contents contents = getLibrary().getContents();
        for (RadioStation station : selectedStations) {
            getRadioStations().remove(station);

          ContentsItems itemsToRemove = new ContentsItems();
          for (ContentsItem item : contents.getItems()) {
            if (item.getLinkLocation() == LinkLocation.RADIO && item.hasLinkTarget()
                && item.getLinkTarget().equals(station.getId())) {
              itemsToRemove.add(item);
            }
          }
          contents.deleteItems(itemsToRemove);
        }

        // The library is marked modified once, after all the removals.
        getLibrary().setModified(true);
        updateTable();
      }
    }
  }

  /**
   * Get the Radio Station which is currently selected. If multiple are selected
   * than the first one is returned.
   * 
   * @return the currently selected radio station
   */
  private RadioStation getSelectedRadioStation() {
    // Returns null when nothing is selected, and the first selected row when several are.
    RadioStation station = null;
    RadioStations selectedStations = getSelectedRadioStations();
    if (!selectedStations.isEmpty()) {
      station = selectedStations.get(0);
    }
    return station;
  }

  /**
   * Get the radio stations which are currently selected.
   * 
   * @return the currently selected radio stations
   */
  private RadioStations getSelectedRadioStations() {
    RadioStations radioStations = new RadioStations();
    int[] selectedRows = mTable.getSelectedRows();
    for (int row : selectedRows) {
      // View rows are used directly as list indexes, which holds only while the table is not
      // sorted or filtered.
      RadioStation station = getRadioStations().get(row);
      radioStations.add(station);
    }
    return radioStations;
  }

  /**
   * Build the model behind the table.
   * 
   * @return the table model
   */
  private DefaultTableModel buildTableModel() {
    ReorderableTableModel model = new ReorderableTableModel(getColumnNames(), 0);
    return model;
  }

  /**
   * Update the columns of the table. This needs to be done whenever the display
   * language changes.
   */
  private void updateTableColumns() {
    // setColumnIdentifiers rebuilds the table columns, so the renderer and widths must be set
    // again after it.
    String[] columnNames = getColumnNames();
    mModel.setColumnIdentifiers(columnNames);
    TableColumnModel colModel = mTable.getColumnModel();
    colModel.getColumn(0).setCellRenderer(mImageRenderer);
    colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
    colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
    colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(150));
  }

  private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
    ReorderableTableModel(String[] columnNames, int rows) {
      super(columnNames, rows);
    }

    /**
     * Moves one station in the library list and the matching row in the model, so both stay in the
     * same order. For example, in five rows, from 1 to 4 removes index 1 and inserts at 3, which
     * places it before the former row 4.
     */
    @Override
    public void reorder(int from, int to) {
      RadioStations radioStations = getRadioStations();
      RadioStation station = radioStations.get(from);
      radioStations.remove(from);
      // Removing the row first shifts every later index down by one.
      if (from < to) {
        to--;
      }
      radioStations.add(to, station);

      Vector dataVector = getDataVector();
      Object removedRow = dataVector.remove(from);
      dataVector.add(to, removedRow);
      fireTableDataChanged();

      getLibrary().setModified(true);
    }

    /**
     * Make the cells of the table read-only
     */
    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return String.class;
    }
  }

  private AppLibrary getLibrary() {
    return (AppLibrary) getAppDefinition();
  }

  /**
   * Handles dragging rows within the table to reorder them.
   */
  protected static class PlansTableRowTransferHandler extends TransferHandler {
    /**
     * Carries only a row index as a JVM-local object, so rows can only be dragged within this
     * program.
     */
    private final DataFlavor localObjectFlavor = new ActivationDataFlavor(Integer.class,
        "application/x-java-jvm-local-objectref", "Integer Row Index");
    private final JTable mTable;

    PlansTableRowTransferHandler(JTable table) {
      mTable = table;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
      assert (c == mTable);
      // Only the first selected row travels; reorderRows reads the full selection from the table
      // itself.
      return new DataHandler(Integer.valueOf(mTable.getSelectedRow()), localObjectFlavor.getMimeType());
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport info) {
      // A drag that carries a file list is also accepted here, but importFiles then reports no
      // import.
      boolean b = info.getComponent() == mTable && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
      Transferable transferable = info.getTransferable();
      DataFlavor[] flavors = transferable.getTransferDataFlavors();
      for (DataFlavor flavor : flavors) {
        if (flavor.isFlavorJavaFileListType()) {
          b = true;
        }
      }

      mTable.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
      return b;
    }

    @Override
    public int getSourceActions(JComponent c) {
      return TransferHandler.COPY_OR_MOVE;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport info) {
      boolean result = false;

      Transferable transferable = info.getTransferable();
      DataFlavor[] flavors = transferable.getTransferDataFlavors();
      for (DataFlavor flavor : flavors) {
        // The result is the one for the last flavor examined.
        if (flavor.isFlavorJavaFileListType()) {
          result = importFiles(transferable, flavor);
        } else {
          result = reorderRows(info);
        }
      }
      return result;
    }

    /**
     * Dropped files are not imported into this table.
     * 
     * @return always false
     */
    private boolean importFiles(Transferable transferable, DataFlavor flavor) {
      boolean result = false;
      return result;
    }

    /**
     * Move the selected rows to the drop location.
     * 
     * @param info the drop details
     * @return true if the rows were moved
     */
    private boolean reorderRows(TransferHandler.TransferSupport info) {
      boolean result = false;

      JTable target = (JTable) info.getComponent();
      JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
      int index = dl.getRow();
      int max = mTable.getModel().getRowCount();
      // A missing or out-of-range drop row means the rows are added at the end.
      if (index < 0 || index > max) {
        index = max;
      }
      target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      try {
        int rowFrom = ((Integer) info.getTransferable().getTransferData(localObjectFlavor)).intValue();
        // Dropping onto the first selected row's own position does nothing.
        if (rowFrom != -1 && rowFrom != index) {
          int[] selectedRows = mTable.getSelectedRows();
          int dropTo = index;
          int offset = 0;
          // Moves the selected rows one by one, in ascending order. Example: rows 1 and 2 dropped
          // at 5 both use reorder(1, 5), because after the first move row 2 has shifted to 1. They
          // end at 3 and 4 with offset 2. Rows 3 and 4 dropped at 0 use reorder(3, 0) and then
          // reorder(4, 1).
          for (int selectedRow : selectedRows) {
            int from = selectedRow < index ? selectedRow - offset : selectedRow;
            ((Reorderable) mTable.getModel()).reorder(from, dropTo);
            if (dropTo > from) {
              offset++;
            } else {
              dropTo++;
            }
          }

          // Reselects the moved rows at their new positions: 3 to 4 in the first example, 0 to 1
          // in the second.
          target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length - 1);
          result = true;
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    @Override
    protected void exportDone(JComponent c, Transferable t, int act) {
      // Runs when the drag ends, whether or not anything moved, so heights and the cursor are
      // always restored.
      TableUtils.updateRowHeights(mTable);
      mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  private class ImageRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {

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

      // The cell value is a file name relative to the radio images folder.
      String imageFilename = (String) value;
      if (StringUtils.isNotBlank(imageFilename)) {
        TableColumn tblColumn = table.getColumnModel().getColumn(column);
        int columnWidth = tblColumn.getWidth();

        try {
          String fullImageFilename = getFullImageFilename(imageFilename);

          if (FileUtils.fileExists(fullImageFilename)) {
            Dimension dim = ImageUtils.getImageDimension(fullImageFilename);

            // Example: a row height of 90 gives a height of 80. A 200x100 image has a ratio of 2,
            // so its width is 160. In a 100-pixel column the width is capped at 90 and the height
            // becomes 45. A 0.5 ratio is used when the size cannot be read.
            int thumbnailHeight = getTableRowHeight() - 10;
            float whRatio = ((dim != null) ? ((float) dim.width / (float) dim.height) : 0.5f);
            int thumbnailWidth = (int) (thumbnailHeight * whRatio);
            if (thumbnailWidth > columnWidth - 10) {
              thumbnailWidth = columnWidth - 10;
              thumbnailHeight = (int) (thumbnailWidth / whRatio);
            }
            // The height is part of the name, for example "logo.png" becomes "logo-80.png", so
            // each size has its own cached file.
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

            // When FileUtils.isThumbnailUpToDate reports otherwise, a new thumbnail is written to
            // the write folder and used.
            if (!FileUtils.isThumbnailUpToDate(fullImageFilename, fullThumbnailFilename, true)) {
              fullThumbnailFilename = FileUtils.fileSep(getThumbnailWriteFolder(), thumbFilename);
              generateThumbnail(imageFilename, fullThumbnailFilename, thumbnailHeight);
            }

            if (FileUtils.fileExists(fullThumbnailFilename)) {
              BufferedImage pic = ImageIO.read(new File(fullThumbnailFilename));
              ImageIcon icon = new ImageIcon(pic);
              setIcon(icon);
            }
            return this;
          } else {
            setIcon(null);
          }
        } catch (IOException e) {
          e.printStackTrace();
          // unknown error - so just pass through
        }
      } else {
        setIcon(null);
      }
      return this;
    }

    /**
     * Build the thumbnail file name from the image name and a size suffix.
     * 
     * @param imageFilename the image file name
     * @param suffix the suffix to add before the extension
     * @return the thumbnail file name
     */
    private String getThumbnailImageFilename(String imageFilename, String suffix) {
      String ext = FileUtils.getFilenameExt(imageFilename);
      return FileUtils.filenameWithoutPathAndExt(imageFilename) + "-" + suffix + "." + ext;
    }

    /**
     * Create a thumbnail of the given height from the image.
     * 
     * @param imageFilename the image file name
     * @param thumbFilename the full path of the thumbnail to write
     * @param height the thumbnail height
     */
    private void generateThumbnail(String imageFilename, String thumbFilename, int height) {
      String srcFilename = getFullImageFilename(imageFilename);
      int width = ImageUtils.getScaledWidthFromFixedHeight(srcFilename, height);
      ImageUtils.resizeImageFile(srcFilename, thumbFilename, width, height);
    }

    /**
     * @param imageFilename the image file name
     * @return the full path of the image in the radio images folder
     */
    private String getFullImageFilename(String imageFilename) {
      String imagesDir = getImagesFolder();
      return FileUtils.fileSep(imagesDir, imageFilename);
    }

    /**
     * @return the folders searched for existing thumbnails
     */
    private List<String> getThumbnailReadFolders() {
      List<String> folders = new ArrayList<String>();
      folders.add(getThumbnailWriteFolder());
      return folders;
    }

    /**
     * @return the folder where new thumbnails are written
     */
    private String getThumbnailWriteFolder() {
      return FileManager.getTempThumbnailsDir(getAppDefinition().getPackageName());
    }
  }

  /**
   * Gets the row height for the table.
   * 
   * @return row height
   */
  private int getTableRowHeight() {
    // Thumbnail sizes are derived from this height, which is 10 pixels more than the tallest
    // thumbnail.
    return 90;
  }

  private String getImagesFolder() {
    String imagesDir = CommonReaderFileManager.getDataRadioImagesDir(getLibrary());
    return imagesDir;
  }
}
