/*
 * Shows a list of image filenames as a grid of pictures in a scrollable table with no header. A
 * double-click or a right-click "View" item opens the image in a viewer dialog. setImageFilenames
 * stores the list, and refreshTable/updateTable fill the model row by row, padding the last row
 * with a blank marker. The renderer loads each cell's image, optionally through cached thumbnail
 * files, and scales it into the cell. Selection is single-cell by default; with multi-select on,
 * changeSelection and isCellSelected work from a separate TableCells set instead of the table's
 * selection models.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImageChooserTablePane extends BaseScrollPane {
	private final JTable mTable;
	private final String mImageType;
	private JPopupMenu mPopupMenu;
	private final String mThumbnailPrefix;
	private List<String> mImageFilenames;
	private final int mColumnCount;
	private final ImageTableListener mImageTableListener;
	private boolean mAllowMultiSelect;
	/**
	 * Marker placed in padding cells after the last filename; getFilenameFromTable turns it into
	 * null and the renderer draws an empty icon for it.
	 */
	private static final String BLANK_CELL = "<blank>";
	private boolean mUseThumbnails = false;
	private String mThumbnailWriteFolder = null;
	private List<String> mThumbnailReadFolders;
	/**
	 * Zero means the thumbnail width follows the column width minus 12 and the thumbnail is drawn
	 * unscaled; a positive value fixes the thumbnail width and the result is then scaled into the
	 * cell.
	 */
	private int mThumbnailWidth = 0;
	/**
	 * Consulted only while mAllowMultiSelect is true; otherwise the table's own row and column
	 * selection models decide selection.
	 */
	private final TableCells mSelectedCells;

	public ImageChooserTablePane(Settings settings, String imageType, int columnCount, int rowHeight,
			ImageTableListener listener) {
		super(settings);
		mImageType = imageType;
		mThumbnailPrefix = "";
		mColumnCount = columnCount;
		mImageTableListener = listener;
		mAllowMultiSelect = false;
		mSelectedCells = new TableCells();

		String[] columnNames = new String[mColumnCount];
		DefaultTableModel model = new DefaultTableModel(columnNames, 0);
		mTable = new JTable(model) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
			// in multi-select mode the selected cells are tracked separately
			@Override
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle,
					boolean extend) {
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
				// Ctrl-style toggle flips the clicked cell's membership, and shift-style extend
				// adds only the clicked cell rather than a range. A plain click resets the set to
				// that one cell. fireTableDataChanged forces a repaint so the renderer picks up
				// the new set.
				if (mAllowMultiSelect) {
					TableCells selectedCells = getSelectedCells();
					if (toggle) {
						if (selectedCells.contains(rowIndex, columnIndex))
							selectedCells.remove(rowIndex, columnIndex);
						else
							selectedCells.add(rowIndex, columnIndex);
					} else if (extend)
						selectedCells.add(rowIndex, columnIndex);
					else {
						selectedCells.clear();
						selectedCells.add(rowIndex, columnIndex);
					}
					((DefaultTableModel)mTable.getModel()).fireTableDataChanged();
				}
			}

			@Override
            public boolean isCellSelected(int row, int column) {
				if (mAllowMultiSelect)
					return getSelectedCells().contains(row, column);
				
				return super.isCellSelected(row, column);
            }
		};
		setViewportView(mTable);
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		mTable.setTableHeader(null);
		mTable.setFillsViewportHeight(true);
		mTable.setGridColor(Color.LIGHT_GRAY);
		mTable.setDefaultRenderer(Object.class, new ImageRenderer());
		mTable.setSelectionBackground(settings.getSelectionBackgroundColor());
		mTable.setCellSelectionEnabled(true);
		// mAllowMultiSelect is still false here, so construction always starts in single
		// selection; setAllowMultiSelect switches it later.
		mTable.setSelectionMode(mAllowMultiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
			ListSelectionModel.SINGLE_SELECTION);

		// With cell selection enabled, a click can change the row model, the column model or both.
		// The listener is attached to each, so a click that moves both row and column notifies
		// once per model.
		ListSelectionListener lsListener = e -> {
			if (!e.getValueIsAdjusting() && mImageTableListener != null)
				mImageTableListener.onImageSelectionChanged(getSelectedImageFilename());
		};
		mTable.getColumnModel().getSelectionModel().addListSelectionListener(lsListener);
		mTable.getSelectionModel().addListSelectionListener(lsListener);

		mTable.setRowHeight(rowHeight);

		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				Point p = me.getPoint();
				int row = mTable.rowAtPoint(p);
				int col = mTable.columnAtPoint(p);
				// Only a left-button double-click on an actual cell opens the viewer.
				if (row >= 0 && col >= 0)
					if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
						viewImage(row, col);
					}
			}
			@Override
			public void mouseClicked(MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me)) {
					Point p = me.getPoint();
					int row = mTable.rowAtPoint(p);
					int col = mTable.columnAtPoint(p);
					// updatePopupMenu empties the menu first, so a right-click outside any cell
					// leaves the menu with no items.
					updatePopupMenu(row, col);
					showPopupMenu(mPopupMenu, me);
				}
			}
		});
	}

	private void viewImage(int row, int col) {
		String imgFilename = getFilenameFromTable(row, col);
		if (StringUtils.isNotBlank(imgFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(),
					imgFilename, getSettings());
			// Images of type "border" are shown over a background colour in the viewer; every
			// other type, including null, is not.
			boolean useBackgroundColor = (mImageType != null) && mImageType.equals("border");
			dlg.setUseBackgroundColor(useBackgroundColor);
			dlg.setVisible(true);
		}
	}

	private void updatePopupMenu(int row, int col) {
		if (mPopupMenu == null)
			mPopupMenu = new JPopupMenu();
		else
			mPopupMenu.removeAll();
		
		if (row < 0 || col < 0)
			return;
		
		JMenuItem mniViewItem = new JMenuItem(getString("View"));
		mPopupMenu.add(mniViewItem);
		mniViewItem.addActionListener(e -> viewImage(row, col));
	}

	private TableCells getSelectedCells() {
		return mSelectedCells;
	}

	public void setAllowMultiSelect(boolean value) {
		mAllowMultiSelect = value;
		mTable.setSelectionMode(mAllowMultiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
			ListSelectionModel.SINGLE_SELECTION);
	}

	public String getSelectedImageFilename() {
		int row = mTable.getSelectedRow();
		int col = mTable.getSelectedColumn();
		// Returns "" when nothing is selected but null when the selected cell is a blank padding
		// cell. It reads the table's selection models, not the multi-select set.
		return row >= 0 && col >= 0 ? getFilenameFromTable(row, col) : "";
	}
	
	public List<String> getSelectedImageFilenames() {
		List<String> filenames = new ArrayList<>();
		
		// Blank padding cells resolve to null and are skipped, so the list holds only real
		// filenames.
		for (TableCell cell : getSelectedCells()) {
			String filename = getFilenameFromTable(cell.getRow(), cell.getColumn());
			if (StringUtils.isNotBlank(filename))
				filenames.add(filename);
		}
		
		return filenames;
	}

	/**
	 * Returns null for negative indices, for null values and for the blank marker. The cast
	 * assumes every model value is a String.
	 */
	private String getFilenameFromTable(int row, int col) {
		String result = null;
		if (row >= 0 && col >= 0) {
			DefaultTableModel model = (DefaultTableModel)mTable.getModel();
			Object obj = model.getValueAt(row, col);
			if (obj != null) {
				result = (String)obj;
				if (obj.equals(BLANK_CELL))
					result = null;
			}
		}
		return result;
	}

	public boolean hasSelectedImage() {
		String filename = getSelectedImageFilename();
		return StringUtils.isNotBlank(filename);
	}

	/**
	 * updateTable builds rows only into an empty model, so the rows must be cleared first for a
	 * new list to show.
	 */
	public void refreshTable() {
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		model.setNumRows(0);
		updateTable();
	}

	public void setImageFilenames(List<String> filenames) {
		// The list is only stored; nothing is displayed until refreshTable or updateTable runs.
		mImageFilenames = filenames;
	}

	public void selectLastCell() {
		int row = mTable.getRowCount() - 1;
		if (row < 0)
			return;
		// skip the blank cells at the end of the last row
		int col = mColumnCount - 1;
		// The walk from the last column leftward always stops on a filename, because updateTable
		// adds a row only after placing at least one name in it.
		while (getFilenameFromTable(row, col) == null)
			col--;
		mTable.changeSelection(row, col, false, false);
	}

	public void updateTable() {
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		
		int rows = model.getRowCount();
		// Returning when rows already exist keeps repeated calls from appending the list twice.
		if (rows != 0 || mImageFilenames == null)
			return;

		model.setNumRows(0);

		int maxCols = mColumnCount;
		List<String> imageFilenames = mImageFilenames;
		
		String[] rowFilenames = new String[maxCols];
		for (int i=0; i<maxCols; i++)
			rowFilenames[i] = BLANK_CELL;
		int col = 0;
		// Example with five names a to e and three columns: row [a,b,c] is added when col reaches
		// 3 and a fresh blank array is started. After the loop col is 2, so row [d,e,<blank>] is
		// added below.
		for (String imageFilename : imageFilenames) {
			rowFilenames[col] = imageFilename;
			col++;
			if (col == maxCols) {
				model.addRow(rowFilenames);
				rowFilenames = new String[maxCols];
				for (int i=0; i<maxCols; i++)
					rowFilenames[i] = BLANK_CELL;
				col = 0;
			}
		}
		if (col > 0)
			model.addRow(rowFilenames);

		// Selecting the first cell also fires the selection listener with its filename.
		if (imageFilenames.size() > 0)
			mTable.changeSelection(0, 0, false, false);
	}

	public interface ImageTableListener {
		void onImageSelectionChanged(String imageFilename);
	}

	private class ImageRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			// The table's isCellSelected is used instead of the isSelected argument so that the
			// multi-select set decides the highlight.
			boolean selected = mTable.isCellSelected(row, column);

			//  We wish the background to look just like a normal cell
			if (selected)
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getBackground());

			//  Set border to look like a normal cell

			if (hasFocus)
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			else
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);

			if (value != null) {
				String imageFilename = (String)value;
				if (StringUtils.isNotBlank(imageFilename) &&
						!imageFilename.equals(BLANK_CELL)) {
					String filename;
					// A value containing a path separator is used as a path; a bare name is
					// resolved against the icons directory.
					if (imageFilename.contains(File.separator))
						filename = imageFilename;
					else
						filename = FileUtils.fileSep(getSettings().getIconsDir(),
								imageFilename);
					try {
						TableColumn tc = table.getColumnModel().getColumn(column);
						int tcWidth = tc.getWidth();

						if (usesThumbnails()) {
							int thumbnailWidth = getThumbnailWidth(tcWidth);
							String thumbFilename = getThumbnailImageFilename(filename,
									thumbnailWidth);
							String fullThumbnailFilename = null;
							// Read folders are searched in order and the first existing thumbnail
							// wins. Without read folders, only the write folder is checked.
							if (mThumbnailReadFolders != null) {
								for (String folder : mThumbnailReadFolders) {
									String tnFilename = FileUtils.fileSep(folder, thumbFilename);
									if (FileUtils.fileExists(tnFilename)) {
										fullThumbnailFilename = tnFilename;
										break;
									}
								}
							} else {
								String tnFilename = FileUtils.fileSep(
										getThumbnailWriteFolder(), thumbFilename);
								if (FileUtils.fileExists(tnFilename))
									fullThumbnailFilename = tnFilename;
							}
							// When no cached thumbnail is found, one is generated into the write
							// folder. The existence check that follows covers a generation that
							// produced no file.
							if (fullThumbnailFilename == null) {
								fullThumbnailFilename = FileUtils.fileSep(getThumbnailWriteFolder(), thumbFilename);
								generateThumbnail(filename, fullThumbnailFilename, thumbnailWidth);
							}
							if (FileUtils.fileExists(fullThumbnailFilename)) {
								BufferedImage pic = ImageIO.read(new File(
										fullThumbnailFilename));
								// With a width of zero, the thumbnail was already made at the
								// column width minus 12, so it is shown at its own size.
								if (mThumbnailWidth == 0) {
									ImageIcon icon = new ImageIcon(pic);
									setIcon(icon);
								} else
									setScaledImageIcon(table, row, tcWidth, pic);
							}
						} else {
							BufferedImage myPicture = ImageIO.read(new File(filename));
							setScaledImageIcon(table, row, tcWidth, myPicture);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					ImageIcon icon = new ImageIcon();
					setIcon(icon);
				}
			}
			return this;
		}

		/**
		 * Keeps a 6-pixel margin on each side and preserves the aspect ratio. Example: cell width
		 * 112, row height 80 and a 200x100 image give maxWidth 100, maxHeight 68 and scale
		 * min(0.5, 0.68) = 0.5, so the icon is 100x50. A 50x40 image would get scale 1.7, capped
		 * to 1, and stays 50x40.
		 */
		private void setScaledImageIcon(JTable table, int row, int cellWidth, BufferedImage image) {
			// scale the image to fit the cell
			int maxWidth = Math.max(1, cellWidth - 12);
			int maxHeight = Math.max(1, table.getRowHeight(row) - 12);
			float scale = Math.min((float)maxWidth / image.getWidth(),
				(float)maxHeight / image.getHeight());
			// don't stretch the image
			scale = Math.min(scale, 1.0f);
			// Math.max keeps each dimension at least 1, so very thin images still produce a valid
			// scaled instance.
			int width = Math.max(1, (int)(image.getWidth() * scale));
			int height = Math.max(1, (int)(image.getHeight() * scale));
			Image scaledImage = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
			ImageIcon icon = new ImageIcon(scaledImage);
			setIcon(icon);
		}
	}

	private int getThumbnailWidth(int tcWidth) {
		// Uses the same 12-pixel margin as setScaledImageIcon.
		return mThumbnailWidth > 0 ? mThumbnailWidth : tcWidth - 12;
	}

	private void generateThumbnail(String filename, String thumbFilename,
			int thumbnailWidth) {
		// The height is computed from the source file for the fixed width before the resized copy
		// is written to thumbFilename.
		int thumbnailHeight = ImageUtils.getScaledHeightFromFixedWidth(filename, thumbnailWidth);
		ImageUtils.resizeImageFile(filename, thumbFilename, thumbnailWidth,
				thumbnailHeight);
	}

	private String getThumbnailImageFilename(String filename, int thumbnailWidth) {
		String ext = FileUtils.getFilenameExt(filename);
		// The width is part of the name, so different column or thumbnail widths get separate
		// cached files. For example, "tree.png" at width 100 with an empty prefix gives
		// "tree-100.png".
		return getThumbnailFilenameWithoutPathAndExt(filename) + "-" + thumbnailWidth + "." + ext;
	}

	private String getThumbnailWriteFolder() {
		// Falls back to a temporary thumbnails directory chosen by the application's package name
		// when no write folder is set.
		return StringUtils.isNotBlank(mThumbnailWriteFolder) ? mThumbnailWriteFolder :
			FileManager.getTempThumbnailsDir(getAppDefinition().getPackageName());
	}

	private String getThumbnailFilenameWithoutPathAndExt(String imgFilename) {
		return mThumbnailPrefix + FileUtils.filenameWithoutPathAndExt(imgFilename);
	}

	private boolean usesThumbnails() {
		return mUseThumbnails;
	}

	public void setUseThumbnails(boolean value) {
		mUseThumbnails = value;
	}

	public void setThumbnailReadFolders(List<String> thumbnailFolders) {
		mThumbnailReadFolders = thumbnailFolders;
	}

	public void setThumbnailWriteFolder(String folder) {
		mThumbnailWriteFolder = folder;
	}

	public void setThumbnailWidth(int width) {
		mThumbnailWidth = width;
	}
}
