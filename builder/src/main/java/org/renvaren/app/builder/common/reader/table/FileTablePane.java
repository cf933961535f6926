/*
 * Shows the files of one book in a read-only, sortable table of five columns: the FileInfo object,
 * its page index, a type label, the size and the last-modified text. setFiles stores the library,
 * collection, book and file list, and nothing appears until updateTable rebuilds every row from
 * that list. Each row's full path comes from HtmlImportManager. The Delete keys, Enter,
 * double-click and a right-click popup lead to viewing, deleting or renumbering files. Deleting
 * removes entries from the stored list and marks the files for deletion, then rebuilds the table.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.dialog.FilePageNumberDialog;
import org.renvaren.app.builder.common.reader.importing.HtmlImportManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class FileTablePane extends BaseScrollPane {

	private static final int FILENAME_COLUMN_WIDTH_DLU = 150;
	private static final int FILE_INDEX_COLUMN_WIDTH_DLU = 30;
	private static final int FILE_TYPE_COLUMN_WIDTH_DLU = 50;
	private static final int FILE_SIZE_COLUMN_WIDTH_DLU = 30;
	private static final int FILE_DATE_COLUMN_WIDTH_DLU = 80;
	private AppLibrary mLibrary;
	private BookCollection mBookCollection;
	private Book mBook;

	private final AppBuilderTable mTable;
	/**
	 * The field initializer runs after the super constructor returns, so getString is usable.
	 * buildTableModel also assigns mModel itself, and the table below is built on that model.
	 */
	private FileTableModel mModel = buildTableModel();
	private FileInfoList mFileList;
	private JPopupMenu mPopupMenu;

	/************************************************************************************************
	 * Instantiates the object
	 */
	public FileTablePane(Settings settings) {
		super(settings);

		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));

		initTable(mTable);

	}

	/**
	 * Column indices 0 to 4 must match the order set in buildTableModel. Widths are given in
	 * dialog units and converted to pixels so they scale with the font.
	 */
	private void initTable(JTable table) {

		table.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(FILENAME_COLUMN_WIDTH_DLU));
		table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(FILE_INDEX_COLUMN_WIDTH_DLU));
		table.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(FILE_TYPE_COLUMN_WIDTH_DLU));
		table.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(FILE_SIZE_COLUMN_WIDTH_DLU));
		table.getColumnModel().getColumn(4).setPreferredWidth(dialogUnitXToPixels(FILE_DATE_COLUMN_WIDTH_DLU));

		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment( SwingConstants.CENTER );

		table.getColumnModel().getColumn(0).setCellRenderer(new FilenameRenderer());
		table.getColumnModel().getColumn(1).setCellRenderer(centerRenderer);
		// Columns 2 and 4 keep the table's default rendering.
		table.getColumnModel().getColumn(3).setCellRenderer(new FileSizeCellRenderer());

		initTableSorting();

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these bindings fire while the table or any
		// component inside it has focus.
		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();

		// Remove item(s) from list
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedFiles();
			}
		});

		// Putting Enter in this map replaces JTable's default Enter binding, so Enter opens the
		// selected file instead of moving to the next row.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				viewSelectedFile();
			}
		});

		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				// A row value of -1 means the press landed below the last row, so double-clicking
				// empty space opens nothing.
				if (row >= 0 && isDoubleClick(me)) {
					viewSelectedFile();
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (isRightMouseButton(e)) {
					// The popup is rebuilt on every right click so its items match the current
					// selection.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

	}

	/**
	 * Removes the entries from mFileList, the same list object passed to setFiles, so its owner
	 * sees the change. The files are not deleted here but marked with CommonReaderFileManager. The
	 * table is rebuilt once, after the loop, and an empty selection does nothing.
	 */
	private void deleteSelectedFiles() {
		FileInfoList selectedFiles = getSelectedFiles();
		if (!selectedFiles.isEmpty()) {
			HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
			for (FileInfo fileInfo : selectedFiles) {
				mFileList.remove(fileInfo);

				String filename = htmlImport.getFullFilenameForFile(mBookCollection, mBook, fileInfo, null);
				CommonReaderFileManager.markFileForDeletion(filename);
			}

			updateTable();
		}
	}

	private FileInfoList getSelectedFiles() {
		FileInfoList files = new FileInfoList();

		// getSelectedRow returns -1 when nothing is selected, which leaves the list empty.
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0) {
			for (int row : mTable.getSelectedRows()) {
				FileInfo fileInfo = getFileInfoForRow(row);
				files.add(fileInfo);
			}
		}

		return files;
	}

	private FileInfo getFileInfoForRow(int row) {
		// JTable.getValueAt takes view coordinates and converts them through the row sorter, so a
		// sorted view still yields the right FileInfo. Column 0 holds the FileInfo object itself.
		return (FileInfo) mTable.getValueAt(row, 0);
	}

	/**
	 * Acts only on the first selected row. Nothing happens if the resolved path does not exist on
	 * disk. Images open in ImageViewerDialog, and every other type goes to viewTextFile.
	 */
	private void viewSelectedFile() {

		int row = mTable.getSelectedRow();
		if (row >= 0) {
			FileInfo fileInfo = getFileInfoForRow(row);

			HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
			String filename = htmlImport.getFullFilenameForFile(mBookCollection, mBook, fileInfo, null);
			if (FileUtils.fileExists(filename)) {
				if (fileInfo.isImage()) {
					ImageViewerDialog dlg = new ImageViewerDialog(
							getRootWindow(), getAppDefinition(), filename, getSettings());
					dlg.setUseBackgroundColor(false);
					dlg.setVisible(true);
				} else {
					FileUtils.viewTextFile(filename);
				}
			}
		}
	}

	/**
	 * Reuses one popup, clearing its old items. With exactly one row selected it offers a bold
	 * View item, and also the page-number item when that file is HTML. Any non-empty selection
	 * adds a separator and Delete. For example, two selected rows give just the separator and
	 * Delete, and no selection leaves the menu empty.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}

		FileInfoList selectedFiles = getSelectedFiles();

		if (selectedFiles.size() == 1) {
			JMenuItem mniViewItem = new JMenuItem(getString("View")); //$NON-NLS-1$
			mPopupMenu.add(mniViewItem);
			mniViewItem.addActionListener(e -> viewSelectedFile());

			Font font = mniViewItem.getFont();
			mniViewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

			FileInfo fileInfo = getSelectedFile();
			if (fileInfo != null && fileInfo.getFileType() == FileType.HTML) {
				JMenuItem mniPageNumber = new JMenuItem(getString("Book_HTML_Files_Assign_Page_Number")); //$NON-NLS-1$
				mPopupMenu.add(mniPageNumber);
				mniPageNumber.addActionListener(e -> changePageNumber());
			}
		}

		if (!selectedFiles.isEmpty()) {
			mPopupMenu.addSeparator();

			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete")); //$NON-NLS-1$
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedFiles());
		}
	}

	private FileInfo getSelectedFile() {
		FileInfo fileInfo = null;

		int row = mTable.getSelectedRow();
		if (row >= 0) {
			fileInfo = getFileInfoForRow(row);
		}

		return fileInfo;
	}

	/**
	 * After a successful dialog, the book is cleared for reload and the table rebuilt so the Page
	 * column shows the new index. A cancelled dialog changes nothing.
	 */
	private void changePageNumber() {
		FileInfo fileInfo = getSelectedFile();
		if (fileInfo != null) {
			FilePageNumberDialog dlg = new FilePageNumberDialog(getRootWindow(), fileInfo);
			dlg.setVisible(true);

			if (dlg.isSuccessful()) {
				mBook.clearForReload();
				updateTable();
			}
		}
	}

	private void initTableSorting() {
		// The auto-created sorter is replaced below by setRowSorter, so only the comparators set
		// here and the sorter's defaults apply.
		mTable.setAutoCreateRowSorter(true);
		final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(mModel);

		Comparator<FileInfo> filenameComparator = new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo arg0, FileInfo arg1) {
				// Column 0 holds FileInfo objects, so they are ordered by their getFilename
				// strings. The renderer shows these names without their path.
				return arg0.getFilename().compareTo(arg1.getFilename());
			}
		};
		sorter.setComparator(0, filenameComparator);

		Comparator<Integer> fileSizeComparator = new Comparator<Integer>() {
			@Override
			public int compare(Integer arg0, Integer arg1) {
				// Column 3 holds Integer sizes, so rows are compared numerically rather than as
				// text.
				return Integer.compare(((int) arg0), ((int) arg1));
			}
		};
		sorter.setComparator(3, fileSizeComparator);

		mTable.setRowSorter(sorter);
	}

	/**
	 * The order of these five names fixes the column indices used by initTable, updateTable and
	 * the sorter.
	 */
	private FileTableModel buildTableModel() {
		String[] columnNames = new String[5];
		columnNames[0] = getString("Filename"); //$NON-NLS-1$
		columnNames[1] = getString("Page"); //$NON-NLS-1$
		columnNames[2] = getString("File_Type"); //$NON-NLS-1$
		columnNames[3] = getString("File_Size"); //$NON-NLS-1$
		columnNames[4] = getString("Last_Modified"); //$NON-NLS-1$

		mModel = new FileTableModel(columnNames, 0);
		return mModel;
	}

	/**
	 * Clears every row before adding new ones, so repeated calls never duplicate entries. A null
	 * file list leaves the table empty. Row heights are recalculated after the rows change.
	 */
	public void updateTable() {
		mModel.setNumRows(0);

		HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());

		if (mFileList != null) {
			for (FileInfo fileInfo : mFileList) {
				Object[] obj = new Object[5];
				// Every column except the page index is read from the file on disk at this
				// resolved path, not from FileInfo.
				String filename = htmlImport.getFullFilenameForFile(mBookCollection, mBook, fileInfo, null);
				long lastModified = FileUtils.getFileLastModified(filename);
				String lastModifiedStr = getFileLastModifiedString(lastModified);

				obj[0] = fileInfo;
				obj[1] = fileInfo.getIndex();
				// The type label comes from the resolved filename's extension, not from
				// fileInfo.getFileType().
				obj[2] = getFileTypeString(filename);
				obj[3] = (int) FileUtils.getFileSize(filename);
				obj[4] = lastModifiedStr;
				mModel.addRow(obj);
			}
		}

		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Types not listed here fall to the default and give an empty label. Any underscore in the
	 * looked-up text becomes a space before it is returned.
	 */
	private String getFileTypeString(String filename) {
		String result;
		FileType type = FileType.getFromFileExt(filename);
		switch (type) {
		case HTML:
			result = getString("HTML_Document");
			break;
		case JAVASCRIPT:
			result = getString("JavaScript_File");
			break;
		case CSS:
			result = getString("CSS_Stylesheet");
			break;
		case IMAGE_PNG:
			result = getString("PNG_Image");
			break;
		case IMAGE_JPEG:
			result = getString("JPEG_Image");
			break;
		case IMAGE_TIFF:
			result = getString("TIFF_Image");
			break;
		case FONT_TTF:
			result = getString("TrueType Font");
			break;
		case MEDIA_MP3:
			result = getString("MP3_Audio_File");
			break;
		case MEDIA_MP4:
			result = getString("MP4_Video_File");
			break;
		case MEDIA_3GP:
			result = getString("3GP_Media_File");
			break;
		case MEDIA_WEBM:
			result = getString("WEBM_Audio_File");
			break;
		case MEDIA_WAV:
			result = getString("WAV_Audio_File");
			break;
		default:
			result = "";
		}

		result = result.replace('_', ' ');

		return result;
	}

	/**
	 * Only stores the references and does not refresh the view, so call updateTable afterwards.
	 * The list is kept, not copied, and deletions change it in place.
	 */
	public void setFiles(AppLibrary library, BookCollection bc, Book book, FileInfoList files) {
		mLibrary = library;
		mBookCollection = bc;
		mBook = book;
		mFileList = files;
	}

	private static class FileTableModel extends DefaultTableModel {
		FileTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}

		/** No cell is editable */
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	/**
	 * Draws column 0 from the FileInfo value, showing only the file name without its path.
	 */
	public static class FilenameRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {

			JLabel label = this;

			if (isSelected) {
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
				// Both branches clear the border, so the compound border below does not grow on
				// repeated renders and the padding is the only visible border.
				super.setBorder(null);
			} else {
				super.setForeground(table.getForeground());
				super.setBackground(table.getBackground());
				super.setBorder(null);
			}

			// The empty border pads the text by 3, 6, 1 and 6 pixels (top, left, bottom, right).
			label.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 6, 1, 6)), label.getBorder()));

			FileInfo fileInfo = (FileInfo) value;
			setText(FileUtils.filenameWithoutPath(fileInfo.getFilename()));
			return this;
		}
	}
}
