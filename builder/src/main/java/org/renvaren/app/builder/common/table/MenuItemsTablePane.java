/*
 * Shows the app's navigation menu items in a three-column table of icon, title and link, for
 * either the drawer menu or the bottom navigation bar as chosen by the constructor flag.
 * updateTable rebuilds every row from the matching config list and then runs the items-changed
 * listener. Editing, deleting and drag-and-drop reordering all index that list by table row, so
 * updateTable must run before them and row i must keep matching list entry i. Reordering moves the
 * list entry and the model row together so the two stay in step.
 */
package org.renvaren.app.builder.common.table;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemEditDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.IconUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;

@SuppressWarnings("serial")
public class MenuItemsTablePane extends BaseScrollPane {
	private final AppBuilderTable mTable;
	/**
	 * Set only by updateTable; null until then, and edit, delete and reorder read it by row index.
	 */
	private NavigationMenuItems mMenuItems;
	private JPopupMenu mPopupMenu;
	/**
	 * Fixed at construction; getMenuItems uses it to pick which config list to show, and it is
	 * passed on to the edit dialog.
	 */
	private final boolean mDrawer;
	/**
	 * Optional callback run after each rebuild or reorder; null means nobody is told.
	 */
	private Runnable mItemsChangedListener;

	public MenuItemsTablePane(Settings settings, boolean drawer) {
		super(settings);
		mDrawer = drawer; // drawer should be true, bottom nav bar should be false
		ReorderableTableModel model = new ReorderableTableModel(
				new String[] { getString(""), getString("Menu_Item_Title"), getString("Menu_Item_Link") }, 0) {
		};
		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);
		// Add an image renderer to the first column:
		mTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		TableColumnModel tcm = mTable.getColumnModel();
		// Min and max are equal so the icon column stays 40 dialog units wide, and
		// AUTO_RESIZE_LAST_COLUMN gives any extra width to the link column.
		tcm.getColumn(0).setMinWidth(dialogUnitXToPixels(40));
		tcm.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		tcm.getColumn(1).setPreferredWidth(dialogUnitXToPixels(120));
		tcm.getColumn(2).setPreferredWidth(dialogUnitXToPixels(300));
		final int ROW_HEIGHT_DLU = 30; 
		mTable.setRowHeight(dialogUnitYToPixels(ROW_HEIGHT_DLU));

		// enable drag/drop:
		mTable.setDragEnabled(true);
		// INSERT_ROWS drops between rows, so the target index the transfer handler passes to
		// reorder is an insertion point, not a row to replace.
		mTable.setDropMode(DropMode.INSERT_ROWS);
		// transfer handler does the actual work:
		mTable.setTransferHandler(new TableRowTransferHandler(mTable));

		// Set up one Delete handler to cover both keyboard and popup menu choice.
		final InputMap inputMap = mTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		// The key returned by addDeleteKeyStrokes names the action, so the Delete keystrokes it
		// registers in inputMap run deleteSelectedItems.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedItems();
			}
		});

		// Set up keystroke action for editing a menu item
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				editSelectedItem();
			}
		});

		// Set up mouse listener for editing a menu item
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				// Edits the selected row, not the clicked one, relying on the first press of the
				// double-click having selected it; clicks below the last row give -1 and are
				// ignored.
				if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
					editSelectedItem();
				}
			}

			// Set up popup menu
			public void mouseClicked(MouseEvent e) {
				// The popup is rebuilt on every right-click so its entries match the current
				// selection.
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});
	}

	/**
	 * Only the first selected row is edited. The table is rebuilt only when the dialog reports
	 * success, so a cancelled dialog leaves the rows as they were.
	 */
	private void editSelectedItem() {
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			NavigationMenuItem menuItem = mMenuItems.get(row);
			MenuItemEditDialog dlg = getSettings().getObjectBuilder().buildMenuItemEditDialog(getRootWindow(), getAppDefinition(), getSettings(), menuItem, mDrawer);
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				updateTable();
			}
		}
	}
	
	public void setItemsChangedListener(Runnable listener) {
		mItemsChangedListener = listener;
	}
	
	public void updateTable() {
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// Clears all rows so the rebuild never leaves stale entries behind.
		model.setNumRows(0); // remove all rows
        // Add menuItems
		mMenuItems = getMenuItems();
        if (mMenuItems != null) {
        	// Rows are added in list order, which keeps row index equal to list index.
        	for (NavigationMenuItem menuItem : mMenuItems) {
                String title = menuItem.getTitle(Translations.DEFAULT);
                String link = getLinkForDisplayInTable(menuItem);
                // Only the largest image goes into column 0; ImageRenderer receives this Image
                // object as the cell value.
                org.renvaren.app.lib.common.config.Image image = menuItem.getImages().getLargestImage();
                model.addRow(new Object[] { image, title, link });
            }
        }
        // Let other parts of dialog know that menu items have changed
        notifyItemsChanged();
	}
	
	private void notifyItemsChanged() {
		if (mItemsChangedListener != null) {
			mItemsChangedListener.run();
		}
	}

	/**
	 * Protected so a subclass can show different link text; the default is the link in the default
	 * language.
	 */
	protected String getLinkForDisplayInTable(NavigationMenuItem menuItem) {
		return menuItem.getLink(Translations.DEFAULT);
	}
	
	private NavigationMenuItems getMenuItems() {
		AppConfig config = getAppDefinition().getAppConfig();
		return mDrawer ? config.getMenuItems() : config.getBottomNavigationItems();
	}
	
	/**
	 * With no selected row the popup ends up empty. The bold View entry marks editing as the main
	 * choice.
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
			mniViewItem.addActionListener(e -> editSelectedItem());
			Font font = mniViewItem.getFont();
			mniViewItem.setFont(font.deriveFont(Font.BOLD));
			mPopupMenu.addSeparator();
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedItems());
		}
	}
	
	private void deleteSelectedItems() {
		// Gives the lowest selected index, or -1 when nothing is selected.
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0) {
			List<NavigationMenuItem> itemsToRemove = new ArrayList<>();
			// Items are collected before any removal because removing by index would shift later
			// rows: with rows 1 and 3 selected, removing row 1 first would move old row 3 to index
			// 2.
			for (int rowToRemove : mTable.getSelectedRows()) {
				itemsToRemove.add(mMenuItems.get(rowToRemove));
			}
			for (NavigationMenuItem menuItem : itemsToRemove) {
				mMenuItems.remove(menuItem);
				// delete image file if it is unused:
				String menuImageDir = FileManager.getMenuItemImagesFolder(FileManager.getDataDir(getAppDefinition()));
				for (org.renvaren.app.lib.common.config.Image image : menuItem.getImages()) {
					String imgFilename = image.getFilename();
					// This runs after the item's own removal, so a file is marked only when no
					// remaining item uses the same filename.
					if (!mMenuItems.hasImageFilename(imgFilename)) {
						String fullImageFilename = FileUtils.fileSep(menuImageDir, imgFilename);
						FileManager.markFileForDeletion(fullImageFilename);
					}
				}
			}
			updateTable();
			// Highlight one of the remaining rows.
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
			if (firstSelectedRow >= 0) {
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			}
			getAppDefinition().setModified(true);
		}
	}
	
	/**
	 * Returns null for a null image, and the renderer passes that null on to fileExists.
	 */
	private String getImageFilenameWithFullPath(org.renvaren.app.lib.common.config.Image image) {
		String result = null;
		if (image != null) {
			String dataDir = getAppDefinition().getDataDir();
			result = FileUtils.fileSep(FileManager.getMenuItemImagesFolder(dataDir), image.getFilename());
		}
		return result;
	}
	
	private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}

		@Override
		public void reorder(int fromIndex, int toIndex) {
			// The config list and the table's data are moved by the same indices so they stay
			// aligned.
			mMenuItems.reorder(fromIndex, toIndex);
			// The vector is the model's own storage, so changing it changes the rows directly, and
			// fireTableDataChanged is then needed to repaint.
			Vector data = getDataVector(); // linked copy!
			Object o = data.remove(fromIndex);
			// Removing the source row shifts later rows up by one. Moving row 1 to insertion point
			// 4 means inserting at 3 after the removal. Moving upward, from 4 to 1, needs no
			// change.
			if (fromIndex < toIndex) {
				toIndex--;
			}
			data.add(toIndex, o);
			fireTableDataChanged();
			getAppDefinition().setModified();
			notifyItemsChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Cells are read-only; changes go through MenuItemEditDialog instead.
			return false;
		}
	}

	/**
	 * Reads the image file from the menu item images folder on every paint of a column-0 cell,
	 * scaled to fit the row.
	 */
	private class ImageRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (isSelected) {
				// background:
				setBackground(table.getSelectionBackground());
			} else {
				setBackground(UIManager.getColor("Table.Background"));
			}
			// border:
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
			// alignment:
			setHorizontalAlignment(SwingConstants.CENTER);
			// things specific to image column:
			Image image = (Image)value;
			try {
				String filename = getImageFilenameWithFullPath(image);
				if (FileUtils.fileExists(filename)) {
					BufferedImage pic = ImageIO.read(new File(filename));
					if (isSelected) {
						// Selected rows get a white tint of the image to stand out on the
						// selection background.
						pic = IconUtils.tintImage(pic, Color.WHITE);
					}
					// Height is capped at the row height less 6 dialog units but never enlarged.
					// With a 60 px row and a 12 px margin, a 200x100 image becomes 96x48, while a
					// 40 px tall image keeps its size.
					int height = Math.min(mTable.getRowHeight() - dialogUnitXToPixels(6), pic.getHeight());
					float scale = (float)height/pic.getHeight();
					int width = (int)(pic.getWidth()*scale);
					java.awt.Image scaledImage = pic.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
					ImageIcon icon = new ImageIcon(scaledImage);
					setIcon(icon);
				} else { // no image
					setIcon(null);
				}
			} catch (IOException e) {
				// A read failure is only printed, and the icon is not changed for this cell.
				e.printStackTrace();
			}
			return this;
		}
	}
}
