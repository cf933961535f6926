/*
 * Shows the library's resource collections in a read-only four-column table and lets the user
 * edit, view, delete and drag-reorder them. updateTable builds row i from entry i of the library's
 * ResourceCollections, and every lookup from a selected row indexes straight into that list, so
 * the table and the list must stay in the same order. Edits go through ResourceCollectionDialog. A
 * deletion removes the entries, marks their files for deletion, rebuilds the table, flags the app
 * definition as modified and then runs an optional callback.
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
import javax.swing.JComponent;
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

public class ResourceCollectionsTablePane extends BaseScrollPane
{
	private final AppBuilderTable	mTable;
	/**
	 * Created on the first right-click and refilled before each show, so its items match the
	 * current selection.
	 */
	private JPopupMenu				mPopupMenu;
	/**
	 * Optional callback run after each deletion; null means nothing is called.
	 */
	private Runnable				mOnResourceCollectionDeleted;
	
	
	public ResourceCollectionsTablePane(Settings settings)
	{
		super(settings);

		String[] columnNames = {
			getString("Resource_Collection_Id"),
			getString("Language"),
			getString("Title"),
			getString("Resource_Type") };

		// The model implements Reorderable, so a row move updates the library list as well as the
		// table rows.
		mTable = new AppBuilderTable(new ReorderableTableModel(columnNames, 0) {}, settings);
		setViewportView(mTable);
		
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Only the title column gets the text renderer; the other columns use the table's default.
		mTable.getColumnModel().getColumn(2).setCellRenderer(new TextTableCellRenderer());
		
		TableColumnModel tcm = mTable.getColumnModel();
		tcm.getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));	// resource collection id
		tcm.getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));	// language
		tcm.getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));	// title
		tcm.getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));	// resource type
		
		// Rows are dropped between existing rows (INSERT_ROWS), and the transfer handler carries
		// out the move.
		mTable.setDragEnabled(true);
		mTable.setDropMode(DropMode.INSERT_ROWS);
		mTable.setTransferHandler(new TableRowTransferHandler(mTable));
		
		// Setup UI accelerators
		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();

		// Action: Delete resource collection
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedItems();
			}
		});
		
		// Action: edit resource collection
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				editSelectedItem();
			}
		});
		
		// Mouse listener for double click.
		mTable.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				JTable table = (JTable)me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				// Only a left-button double click on an actual row edits; a click below the last
				// row gives rowAtPoint -1 and is ignored. The dialog opens for the currently
				// selected row.
				if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
				{
					editSelectedItem();
				}
			}
			
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The popup is refilled right before it is shown, so it reflects the selection at
				// that moment.
				if (SwingUtilities.isRightMouseButton(e))
				{
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});
	}

	private void editSelectedItem()
	{
		ResourceCollection resourceCollection = getSelectedResourceCollection();
		if (resourceCollection != null)
		{
			ResourceCollectionDialog dlg = new ResourceCollectionDialog(getRootWindow(),
					getLibrary(), getSettings(), resourceCollection);
			dlg.setVisible(true);
		}
	}

	private ResourceCollections getResourceCollections()
	{
		return getLibrary().getResourceCollections();
	}
	
	/**
	 * Returns null when no row is selected; otherwise the entry at the same index as the row.
	 */
	private ResourceCollection getSelectedResourceCollection()
	{
		ResourceCollection result = null;
		int selectedRow = mTable.getSelectedRow();
		if (selectedRow >= 0)
		{
			result = getResourceCollections().get(selectedRow);
		}
		return result;
	}
	
	public void updateTable()
	{
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// Clears every row, then re-adds one row per collection in list order, so row indices
		// match list indices again.
		model.setNumRows(0);

		// Make a display of the resource collections.
		for (ResourceCollection resourceCollection : getResourceCollections())
		{
			Object[] row = new Object[4];
			row[0] = resourceCollection.getId();
			String lang = resourceCollection.getLanguage();
			// The stored language code is shown as the language name looked up in the settings'
			// language codes.
			row[1] = getSettings().getLangCodes().getLangNameFromCode(lang);
			row[2] = resourceCollection.getTitle();
			// The resource type's text becomes part of the string key: a type whose text is X is
			// shown as the string Resource_Type_X.
			row[3] = getString("Resource_Type_" + resourceCollection.getResourceType().getText());
			model.addRow(row);
		}
	}
	
	private void updatePopupMenu()
	{
		if (mPopupMenu == null)
		{
			mPopupMenu = new JPopupMenu();
		}
		else
		{
			mPopupMenu.removeAll();
		}
		int row = mTable.getSelectedRow();
		// With no row selected, the menu is left empty after removeAll.
		if (row >= 0)
		{
			JMenuItem mniViewItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniViewItem);
			mniViewItem.addActionListener(e -> editSelectedItem());
			Font font = mniViewItem.getFont();
			mniViewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

			JMenuItem mniViewFile = new JMenuItem(getString("View_File"));
			mPopupMenu.add(mniViewFile);
			mniViewFile.addActionListener(e -> viewSelectedFile());
			
			mPopupMenu.addSeparator();
			
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedItems());
		}
	}
	
	private void viewSelectedFile()
	{
		int selectedRow = mTable.getSelectedRow();
		if (selectedRow >= 0)
		{
			ResourceCollection resourceCollection = getResourceCollections().get(selectedRow);
			String fullFilename = getFullFilename(resourceCollection);
			// Nothing happens when the file is not present in the resources folder.
			if (FileUtils.fileExists(fullFilename))
			{
				FileUtils.viewTextFile(fullFilename);
			}
		}
	}

	private void deleteSelectedItems()
	{
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0)
		{
			// The selected collections are gathered before any removal, because removing while
			// looking up by row index would shift the later indices and pick the wrong entries.
			ResourceCollections itemsToRemove = new ResourceCollections();
			for (int rowToRemove : mTable.getSelectedRows())
			{
				itemsToRemove.add(getResourceCollections().get(rowToRemove));
			}
			for (ResourceCollection resourceCollection: itemsToRemove)
			{
				getResourceCollections().remove(resourceCollection);
				// Only collections that have a filename have a file to mark; here the file is only
				// marked, not removed.
				if (resourceCollection.hasFilename())
				{
					String fullFilename = getFullFilename(resourceCollection);
					FileManager.markFileForDeletion(fullFilename);
				}
			}
			updateTable();
			// Reselects the old first position, clamped to the last remaining row. With 5 rows and
			// rows 3-4 deleted, 3 rows remain and min(3, 2) selects row 2; if every row is
			// deleted, the result is -1 and nothing is selected.
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
			if (firstSelectedRow >= 0)
			{
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			}
			getAppDefinition().setModified();
			if (mOnResourceCollectionDeleted != null)
			{
				mOnResourceCollectionDeleted.run();
			}
		}
	}

	public void setOnResourceCollectionDeleted(Runnable listener)
	{
		mOnResourceCollectionDeleted = listener;
	}
	
	/**
	 * Keeps only the file name of the stored filename and places it in the resources folder under
	 * the library's data directory.
	 */
	private String getFullFilename(ResourceCollection resourceCollection)
	{
		String resourcesDir = FileUtils.fileSep(getLibrary().getDataDir(), "resources");
		return FileUtils.fileSep(resourcesDir, FileUtils.filenameWithoutPath(resourceCollection.getFilename()));
	}

	/**
	 * The cast requires the app definition to be an AppLibrary.
	 */
	private AppLibrary getLibrary()
	{
		return (AppLibrary)getAppDefinition();
	}

	private class ReorderableTableModel extends DefaultTableModel implements Reorderable
	{
		ReorderableTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		/**
		 * The library list is reordered with the same from and to values before the table rows, so
		 * both stay aligned.
		 */
		@Override
		public void reorder(int from, int to)
		{
			// Reorder the library resource collection list.
			getResourceCollections().reorder(from, to);
			
			// Update the table.
			@SuppressWarnings("rawtypes")
			Vector dataVector = getDataVector();
			// Removing the row first shifts every later row up by one, so a forward move lowers
			// the target. For example, moving row 1 to insert before row 4 puts it at index 3,
			// just after the old row 3.
			Object o = dataVector.remove(from);
			if (from < to)
				to--;
			dataVector.add(to, o);
			fireTableDataChanged();
			
			// Ensure the app is flagged as changed
			getAppDefinition().setModified();
		}
		
		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Cells are never edited in place; changes go through the edit dialog.
			return false;
		}
	}
}
