/*
 * Shows a two-column, drag-reorderable table of the display names and stored values of a
 * UserDetailListItems list passed in by the caller, and lets the user add, edit and delete its
 * entries. Table rows mirror that list by index: updateTable rebuilds every row from the list,
 * edits go through SecurityListItemDialog and then trigger a rebuild, and drag reordering moves
 * the entry in both the list and the model. Each selection change and each rebuild reports the
 * first selected row, or -1, to the SelectionChangeListener.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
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
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.security.SecurityListItemDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.users.UserDetailListItems;

public class SecurityListItemsTablePane extends BaseScrollPane
{
	/** Listener to deterrmine selected rows changing. **/
	public interface SelectionChangeListener
	{
		void onSelectionChanged(int selectedRow);
	}

	private final UserDetailListItems mListItems;
	private final AppBuilderTable mTable;
	/**
	 * Model rows are kept in the same order as mListItems, so a row index is also a list index.
	 */
	private ReorderableTableModel mModel; // mTable's model

	// Track selected rows listener.
	private final SelectionChangeListener mListener;

	public SecurityListItemsTablePane(Settings settings, UserDetailListItems listItems,
		SelectionChangeListener listener)
	{
		super(settings);

		mListener = listener;
		mListItems = listItems;

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));

		// mTable must be assigned before this call, because initTable reads the input and action
		// maps from the field rather than from its parameter.
		initTable(mTable);
	}

	private void initTable(JTable table)
	{
		table.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
		table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(30));

		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// Fires on the second press of a left-button double click.
				if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
					editSelectedItem();
			}
		});

		// Set up for drag and drop
		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new BaseScrollPane.TableRowTransferHandler(table));

		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editSelectedItem();
			}
		});

		// The value returned for the delete key strokes is used as the action key, which ties
		// those strokes to this action.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedItems();
			}
		});

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				updateButtons();
			}
		});
	}

	private void updateButtons()
	{
		// Passes -1 when nothing is selected.
		mListener.onSelectionChanged(mTable.getSelectedRow());
	}

	public ReorderableTableModel buildTableModel()
	{
		String[] columnNames = { getString("App_Security_List_Item_Display_Name"),
			getString("App_Security_List_Item_Database_Value") };
		mModel = new ReorderableTableModel(columnNames, 0);
		return mModel;
	}

	public void updateTable()
	{
		// Rows are rebuilt from scratch so they match mListItems exactly, including after
		// removals.
		mModel.setNumRows(0);

		for (UserDetailListItem item : mListItems)
		{
			Object[] obj = new Object[2];

			obj[0] = item.getDisplayName().getFirstText();
			obj[1] = item.getValue();

			mModel.addRow(obj);
		}

		TableUtils.updateRowHeights(mTable);
		// Called directly so the listener sees the selection state left after the rebuild.
		updateButtons();
	}

	public void addItem()
	{
		// This blank item reaches the list only if the dialog succeeds (see editItem).
		UserDetailListItem item = new UserDetailListItem("", "");

		editItem(item);
	}

	public void editSelectedItem()
	{
		int row = mTable.getSelectedRow();
		if (row >= 0)
			editItem(mListItems.get(row));
	}

	private void editItem(UserDetailListItem item)
	{
		SecurityListItemDialog dlg = new SecurityListItemDialog(getRootWindow(), getSettings(), item);
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			// The membership check tells a new item from addItem apart from an existing one; an
			// edited item is already in the list and is only redrawn.
			if (!mListItems.contains(item))
				mListItems.add(item);

			updateTable();
		}
	}

	public void deleteSelectedItems()
	{
		int row = mTable.getSelectedRow();
		// getSelectedRow gives the lowest selected index, and the size check keeps it within the
		// list.
		if (row >= 0 && mListItems.size() > row)
		{
			// Items are gathered first and then removed together, since removing by index one at a
			// time would shift the later indices.
			UserDetailListItems toRemove = new UserDetailListItems();
			for (int rowToRemove : mTable.getSelectedRows())
				toRemove.add(mListItems.get(rowToRemove));

			mListItems.removeAll(toRemove);
			getAppDefinition().setModified(true);
			updateTable();

			if (mTable.getRowCount() > 0)
			{
				// Keeps the selection near where it was: with five rows and rows 3 and 4 deleted,
				// row is 3, three rows remain, and min(3, 2) selects the new last row 2.
				row = Math.min(row, mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	/** Table model that allows rows to be reordered by dragging. */
	private class ReorderableTableModel extends DefaultTableModel implements Reorderable
	{
		ReorderableTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		public void reorder(int from, int to)
		{
			// The backing list is reordered with the same indices first, so it stays aligned with
			// the rows.
			mListItems.reorder(from, to);

			Vector dataVector = getDataVector();
			Object temp = dataVector.remove(from);
			// to is an insertion point counted before the removal, so moving down needs one less:
			// moving row 0 to point 3 in a four-row table removes it, leaves three rows and
			// inserts it at 2, just above the row that was 3.
			if (from < to)
				to--;

			dataVector.add(to, temp);
			fireTableDataChanged();
		}

		public boolean isCellEditable(int rowIndex, int colIndex)
		{
			// all fields can be edited with edit dialog
			return false;
		}
	}
}
