/*
 * Shows an assistant's tasks as a three-column table (enabled checkbox, name, title) and keeps
 * that table and the assistant's task list in step. updateTable rebuilds every row from the task
 * list, in list order, so a row index doubles as a task index. Checkbox edits come back through
 * tableChanged and set the matching task's enabled flag. Row drags go through
 * ReorderableTableModel.reorder, which moves both the task and the row. Double-click, Enter or the
 * popup's Edit item open AssistantTaskDialog, and delete keys or the popup's Delete item remove
 * the selected tasks. setAssistant must be called before anything that reads tasks.
 */
package org.renvaren.app.builder.common.reader.assistant;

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
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTasks;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AssistantTaskTablePane extends BaseScrollPane implements TableModelListener
{
	private final AppBuilderTable mTable;
	private final ReorderableTableModel mModel;
	/**
	 * Source of every row. It is read through getTasks on each use, so it must be set before
	 * updateTable or any mouse, key or model event reaches this pane.
	 */
	private Assistant mAssistant;
	/**
	 * Created on the first right-click, then emptied and refilled on each later one by
	 * updatePopupMenu.
	 */
	private JPopupMenu mPopupMenu;

	public AssistantTaskTablePane(Settings settings)
	{
		setSettings(settings);

		// The model is built before the table so the table takes its three columns from the
		// model's header names. buildTableModel also registers this pane as the model's listener.
		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);

		setViewportView(mTable);

		initTable(mTable);
	}

	private void initTable(JTable table)
	{
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		TableColumnModel colModel = table.getColumnModel();
		// Sizes are given in dialog units and converted to pixels. The checkbox column is held
		// between 30 and 40 units wide, and AUTO_RESIZE_LAST_COLUMN gives any spare width to the
		// title column.
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setCellRenderer(new BaseScrollPane.TableCheckBoxCellRenderer());
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table =(JTable) me.getSource();
				Point p = me.getPoint();
				// rowAtPoint returns -1 for a press below the last row, so double-clicking empty
				// space opens nothing.
				int row = table.rowAtPoint(p);
				if (row >= 0) {
					if (me.getClickCount() == 2 && (me.getButton() == MouseEvent.BUTTON1)) {
						// The row index is used directly as a task index, which holds because
						// updateTable adds rows in task-list order.
						AssistantTask task = getTasks().get(row);
						editTask(task);
					}
				}
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
				{
					// The menu is rebuilt on every right-click so its items match the current
					// selection. With no row selected it has no items.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		table.setDragEnabled(true);
		// INSERT_ROWS drops between rows rather than onto them. The model implements Reorderable
		// so that a move can be applied to both the task list and the rows.
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new BaseScrollPane.TableRowTransferHandler(table));

		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = table.getActionMap();
		// addDeleteKeyStrokes registers the delete keystrokes in inputMap, and its return value
		// serves as the action key that binds them to deleteSelectedTask.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedTask();
			}
		});
		// These bindings use the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so they fire while focus
		// is on the table or any component inside it.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				editSelectedTask();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		actionMap.put("toggle", new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				toggleSelectedRows();
			}
		});
	}

	/****************************************************************************
	 * Public Methods
	 ****************************************************************************/

	private AssistantTasks getTasks()
	{
		return mAssistant.getTasks();
	}

	/**
	 * Sets the assistant.
	 *
	 * @param assistant Assistant
	 */
	public void setAssistant(Assistant assistant)
	{
		mAssistant = assistant;
	}

	/****************************************************************************
	 * Private Methods
	 ****************************************************************************/

	/**
	 * Rebuilds the popup menu before it is shown.
	 */
	private void updatePopupMenu()
	{
		JMenuItem mniItem;

		if (mPopupMenu == null)
		{
			mPopupMenu = new JPopupMenu();
		}
		else
		{
			mPopupMenu.removeAll();
		}

		// getSelectedRow returns the first selected row, or -1 when nothing is selected.
		int row = mTable.getSelectedRow();
		if (row >= 0)
		{
			mniItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniItem);
			makeMenuItemBold(mniItem);
			mniItem.addActionListener((event) -> editSelectedTask());
			Font font = mniItem.getFont();
			mniItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

			mPopupMenu.addSeparator();

			mniItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniItem);
			mniItem.addActionListener((event) -> deleteSelectedTask());
		}
	}

	/**
	 * Build the table model.
	 *
	 * @return table model
	 */
	private ReorderableTableModel buildTableModel()
	{
		// The model starts with zero rows. updateTable fills it, and the listener added below
		// routes checkbox edits to tableChanged.
		ReorderableTableModel model = new ReorderableTableModel(new String[] { getString("Changes_Enabled"),
			getString("Assistant_Task_Name"), getString("Assistant_Task_Title") }, 0);
		model.addTableModelListener(this);
		return model;
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		// Only single-cell updates get past this check. Whole-table events from setNumRows, addRow
		// and fireTableDataChanged carry column -1, so rebuilding or reordering rows never writes
		// back to the tasks.
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		if (model == null || column < 0 || row < 0)
		{
			return;
		}
		Object data = model.getValueAt(row, column);
		if (column == 0)
		{
			// Skips a row index that has no matching task in the list.
			if (row < getTasks().size()) {
				AssistantTask task = getTasks().get(row);
				boolean enabled = (Boolean)data;
				// Writes to the task only when the value actually differs from its current flag.
				if (task.isEnabled() != enabled)
				{
					task.setEnabled(enabled);
				}
			}
		}
	}

	public void addTask()
	{
		// Counted before the dialog opens so that the first task added to an empty list can be
		// detected afterwards. For example, 0 tasks before and 1 after turns the assistant on.
		int initialTaskCount = getAssistant().getTasks().size();
		// null is passed in the task position, whereas editTask passes the task being edited.
		AssistantTaskDialog dlg = new AssistantTaskDialog(getRootWindow(), getLibrary(), getAssistant(), null, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			updateTable();
			getAppDefinition().setModified();
			if (initialTaskCount == 0 && !getAssistant().getTasks().isEmpty())
			{
				// enable when first task is added
				getAssistant().setEnabled(true);
			}
		}
	}

	/**
	 * Gets the app library instance
	 *
	 * @return AppLibrary
	 */
	private AppLibrary getLibrary()
	{
		// Casts the app definition, so this throws ClassCastException if that definition is not an
		// AppLibrary.
		return (AppLibrary)getAppDefinition();
	}

	/**
	 * Gets the assistant.
	 *
	 * @return Assistant
	 */
	private Assistant getAssistant()
	{
		return mAssistant;
	}

	/**
	 * Edits the selected task.
	 */
	public void editSelectedTask()
	{
		int row = mTable.getSelectedRow();
		if ((row >= 0) && (getTasks().size() > row))
		{
			AssistantTask task = getTasks().get(row);
			editTask(task);
		}
	}

	private void editTask(AssistantTask task)
	{
		// Copied before the dialog opens because the dialog receives the task object itself.
		// Comparing the task with this copy afterwards marks the definition modified only when
		// something really changed.
		AssistantTask savedTask = new AssistantTask(task);
		AssistantTaskDialog dlg = new AssistantTaskDialog(getRootWindow(), getLibrary(), mAssistant, task, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			updateTable();
			if (!task.equals(savedTask))
			{
				getAppDefinition().setModified();
			}
		}
	}

	/**
	 * Delete the selected task.
	 */
	public void deleteSelectedTask()
	{
		int row = mTable.getSelectedRow();

		if ((row >= 0) && (getTasks().size() > row))
		{
			// Selected tasks are collected first and then removed by object. Removing them by
			// index inside the loop would shift later indexes: deleting rows 1 and 2 would remove
			// original rows 1 and 3.
			AssistantTasks toRemove = new AssistantTasks();

			for (int rowToRemove : mTable.getSelectedRows())
			{
				toRemove.add(getTasks().get(rowToRemove));
			}

			for (AssistantTask task : toRemove)
			{
				getTasks().remove(task);
			}

			getAppDefinition().setModified();

			updateTable();

			// For example, deleting row 4 of 5 leaves 4 rows, and min(4, 3) selects the new last
			// row, 3. Deleting row 1 of 5 selects row 1, which now holds the task that followed
			// it.
			if (mTable.getRowCount() > 0)
			{
				// Select the "next" row after the deleted row.
				row = Math.min(row, mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	/**
	 * Toggle enabled state of currently selected objects.
	 */
	private void toggleSelectedRows()
	{
		int firstSelectedRow = mTable.getSelectedRow();

		if (firstSelectedRow >= 0)
		{
			for (int row : mTable.getSelectedRows())
			{
				AssistantTask task = getTasks().get(row);
				// setValueAt fires a single-cell update, so tableChanged applies the new value to
				// the task and the checkbox and task change together.
				mTable.setValueAt(!task.isEnabled(), row, 0);
			}
		}
	}

	/**
	 * Update the table model.
	 */
	public void updateTable()
	{
		DefaultTableModel model = mModel;
		// Clears all rows so the model is rebuilt from scratch from the task list. Row heights are
		// recomputed after the refill.
		model.setNumRows(0);
		for (AssistantTask task : getTasks())
		{
			Object rowObject[] = new Object[3];
			rowObject[0] = task.isEnabled();
			rowObject[1] = task.getName().getFirstText();
			rowObject[2] = task.getTitle().getFirstText();
			model.addRow(rowObject);
		}
		TableUtils.updateRowHeights(mTable);
	}

	/****************************************************************************
	 * Inner Classes
	 ****************************************************************************/

	private class ReorderableTableModel extends DefaultTableModel implements Reorderable
	{
		ReorderableTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		/**
		 * Moves the task in the assistant's list first, then the matching row vector in the model.
		 */
		@Override
		public void reorder(int from, int to)
		{
			// Reorder the assistant's task list according to new table order
			getTasks().reorder(from, to);

			// Reorder the table model's object
			@SuppressWarnings("rawtypes")
			Vector dataVector = getDataVector();
			@SuppressWarnings("unchecked")
			Object movedRow = dataVector.remove(from);
			if (from < to)
			{
				// Removing the row at from shifts every later row up by one, so a downward target
				// drops by one. For example, moving from 1 to 4 removes index 1 and inserts at 3,
				// which is just before the row that was originally at 4.
				to--;
			}
			dataVector.add(to, movedRow);
			// This event carries column -1, so tableChanged ignores it and the moved tasks' flags
			// stay as they are.
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the checkbox column can be edited. Name and title change only through the task
			// dialog.
			return isEnabledColumn(column);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			if (isEnabledColumn(column))
			{
				// Reporting Boolean makes JTable use its checkbox editor for this column.
				return Boolean.class;
			}
			else
			{
				return String.class;
			}
		}

		private boolean isEnabledColumn(int column)
		{
			return (column == 0);
		}
	}
}
