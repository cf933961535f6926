/*
 * Shows an assistant's tasks in a three-column table (enabled flag, name, title) and lets the user
 * edit, delete, reorder, enable or disable, copy and paste them. Table rows are rebuilt from the
 * assistant's task list by updateTable, so a row index is used directly as a task index everywhere
 * else. Edits to the enabled checkbox reach the task through tableChanged, while dialogs and key
 * or menu actions change the task list first and then call updateTable. setAssistant must be
 * called before anything that reads the tasks. Copied tasks go into a static list shared by every
 * pane.
 */
package org.renvaren.app.builder.common.reader.assistant;

import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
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

public class AssistantTaskTablePane extends BaseScrollPane implements TableModelListener {

	private final AppBuilderTable mTable;
	private final ReorderableTableModel mModel;
	/**
	 * Source of all task data. It is null until setAssistant is called, and the copy, paste and
	 * popup code checks for that.
	 */
	private Assistant mAssistant;
	/**
	 * Created on the first right-click, then emptied and refilled on each later one.
	 */
	private JPopupMenu mPopupMenu;

	private static AssistantTasks mCopiedTasks = new AssistantTasks(); // static so it is shared by all instances.
	
	public AssistantTaskTablePane(Settings settings) {
		setSettings(settings);
		mModel = buildTableModel();

		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		initTable(mTable);
	}

	/**
	 * Column widths are given in dialog units and converted to pixels. Column 0 is capped at 40
	 * units, and AUTO_RESIZE_LAST_COLUMN gives extra width to the title column.
	 */
	private void initTable(final JTable table) {
		table.setAutoResizeMode(AppBuilderTable.AUTO_RESIZE_LAST_COLUMN);

		TableColumnModel colModel = table.getColumnModel();
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));

		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent me) {
				JTable t = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = t.rowAtPoint(p);
				// A double-click is caught on the second press, and only with the left button over
				// a real row. Clicks below the last row give -1 and are ignored.
				if ((row >= 0) && (me.getClickCount() == 2) && (me.getButton() == MouseEvent.BUTTON1)) {
					AssistantTask task = getTasks().get(row);
					editTask(task);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					int clickedRow = table.rowAtPoint(e.getPoint());
					// Right-clicking inside an existing multi-row selection keeps that selection,
					// so the menu acts on all of those rows. Right-clicking outside it selects
					// just the clicked row.
					if (clickedRow >= 0 && !table.isRowSelected(clickedRow)) {
						table.setRowSelectionInterval(clickedRow, clickedRow);
					}
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});


		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new TableRowTransferHandler(table));


		// These bindings are active while the table or a component inside it has focus. The value
		// returned by addDeleteKeyStrokes is used as the delete action's key.
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = table.getActionMap();
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedTask();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedTask();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		actionMap.put("toggle", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleSelectedRows();
			}
		});
		// This is the platform's menu shortcut modifier, so copy and paste follow the usual
		// platform keys.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), "copyAssistantTasks");
		actionMap.put("copyAssistantTasks", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copySelectedTasks();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), "pasteAssistantTasks");
		actionMap.put("pasteAssistantTasks", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pasteTasks();
			}
		});
	}

	private AssistantTasks getTasks() {
		return mAssistant.getTasks();
	}

	public void setAssistant(Assistant assistant) {
		mAssistant = assistant;
	}

	/**
	 * Edit and delete appear only with a selected row, and copy also needs an assistant. Paste
	 * appears whenever the shared copy list has tasks. A separator is added before paste only if
	 * other items sit above it.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		final int row = mTable.getSelectedRow();
		if (row >= 0) {
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(e -> editSelectedTask());
			Font font = mniEditItem.getFont();
			mniEditItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
			mPopupMenu.addSeparator();
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedTask());
		}
		if (row >= 0 && mAssistant != null) {
			mPopupMenu.addSeparator();
			JMenuItem mniCopyItem = new JMenuItem(getString("Assistant_Task_Copy"));
			mniCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			mPopupMenu.add(mniCopyItem);
			mniCopyItem.addActionListener(e -> {
				copySelectedTasks();
			});
		}
		if (mAssistant != null && ! mCopiedTasks.isEmpty()) {
			if (mPopupMenu.getComponentCount() > 0) {
				mPopupMenu.addSeparator();
			}
			JMenuItem mniPasteItem = new JMenuItem(getString("Assistant_Task_Paste"));
			mniPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			mPopupMenu.add(mniPasteItem);
			mniPasteItem.addActionListener(e -> pasteTasks());
		}
	}

	private ReorderableTableModel buildTableModel() {
		String[] columnNames = new String[] {
			getString("Changes_Enabled"),
			getString("Assistant_Task_Name"),
			getString("Assistant_Task_Title")
		};

		ReorderableTableModel model = new ReorderableTableModel(columnNames, 0);
		model.addTableModelListener(this);
		return model;
	}

	/**
	 * Events from setNumRows, addRow and fireTableDataChanged carry a column of -1 and are
	 * skipped. Only single-cell updates to column 0, from the checkbox or toggleSelectedRows, are
	 * written back to the task.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		if (model != null && column >= 0 && row >= 0) {
			Object data = model.getValueAt(row, column);

			if (column == 0 && row < getTasks().size()) {
				AssistantTask task = getTasks().get(row);
				boolean enabled = (boolean)data;
				if (task.isEnabled() != enabled) {
					task.setEnabled(enabled);
				}
			}
		}
	}

	/**
	 * The dialog gets null as the task. If the assistant had no tasks before and has some after a
	 * successful dialog, the assistant is switched on.
	 */
	public void addTask() {
		int initialTaskCount = getAssistant().getTasks().size();
		AssistantTaskDialog dlg = new AssistantTaskDialog(getRootWindow(), getLibrary(), getAssistant(), null, getSettings());

		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			getAppDefinition().setModified();
			if (initialTaskCount == 0 && ! getAssistant().getTasks().isEmpty()) {
				getAssistant().setEnabled(true);
			}
		}
	}

	private AppLibrary getLibrary() {
		// Assumes the app definition is an AppLibrary. Any other type makes this cast throw.
		return (AppLibrary)getAppDefinition();
	}

	private Assistant getAssistant() {
		return mAssistant;
	}

	public void editSelectedTask() {
		int row = mTable.getSelectedRow();
		if (row >= 0 && getTasks().size() > row) {
			AssistantTask task = getTasks().get(row);
			editTask(task);
		}
	}

	private void editTask(AssistantTask task) {
		// A snapshot taken before the dialog opens. Comparing it with equals afterwards means the
		// definition is marked modified only when the dialog really changed the task.
		AssistantTask savedTask = new AssistantTask(task);
		AssistantTaskDialog dlg = new AssistantTaskDialog(getRootWindow(), getLibrary(), mAssistant, task, getSettings());

		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			if (!task.equals(savedTask)) {
				getAppDefinition().setModified();
			}
		}
	}

	public void deleteSelectedTask() {
		int row = mTable.getSelectedRow();
		if (row >= 0 && getTasks().size() > row) {
			// Gather list of tasks to remove.
			AssistantTasks toRemove = new AssistantTasks();
			for (int rowToRemove : mTable.getSelectedRows()) {
				toRemove.add(getTasks().get(rowToRemove));
			}

			// go through the tasks to remove and actually remove them
			for (AssistantTask task : toRemove) {
				getTasks().remove(task);
			}
			getAppDefinition().setModified();
			updateTable();
			
			// select some row afterwards
			if (mTable.getRowCount() > 0) {
				// Keeps the selection near the deleted rows. For example, if row 5 was the first
				// selected and 3 rows remain, row 2 is selected.
				row = Math.min(row, mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	private void copySelectedTasks() {
		if (mAssistant != null) {
			AssistantTasks copiedTasks = new AssistantTasks();
			for (int row : mTable.getSelectedRows()) {
				copiedTasks.add(copyTask(getTasks().get(row)));
			}
			// Copying with no selected rows leaves the previously copied tasks in place.
			if (! copiedTasks.isEmpty()) {
				mCopiedTasks = copiedTasks;
			}
		}
	}
	
	private void pasteTasks() {
		if (mAssistant != null && ! mCopiedTasks.isEmpty()) {
			int initialTaskCount = getTasks().size();
			// Each paste makes fresh copies, so pasting twice gives independent tasks appended at
			// the end of the list.
			for (AssistantTask copiedTask : mCopiedTasks) {
				getTasks().add(copyTask(copiedTask));
			}
			getAppDefinition().setModified();
			if (initialTaskCount == 0) {
				mAssistant.setEnabled(true);
			}
			updateTable();
		}
	}
	
	/**
	 * The result is given a clone of the source's contexts, so it does not hold the same contexts
	 * object as the source.
	 */
	private AssistantTask copyTask(AssistantTask task) {
		AssistantTask result = new AssistantTask(task);
		result.setContexts(task.getContexts().clone());
		return result;
	}

	private void toggleSelectedRows() {
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0) {
			for (int row : mTable.getSelectedRows()) {
				AssistantTask task = getTasks().get(row);
				// Writing through the table fires a single-cell update, and tableChanged then
				// applies the new flag to the task.
				mTable.setValueAt(!task.isEnabled(), row, 0);
			}
		}
	}

	public void updateTable() {
		DefaultTableModel model = mModel;
		// Clearing all rows and adding one per task in list order keeps row i matched to task i.
		model.setNumRows(0);

		for (AssistantTask task : getTasks()) {
			Object[] rowObject = new Object[3];
			rowObject[0] = task.isEnabled();
			rowObject[1] = task.getName().getFirstText();
			rowObject[2] = task.getTitle().getFirstText();
			model.addRow(rowObject);
		}
		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Keeps the drag-and-drop row order and the task order in step. Both the task list and the row
	 * vector are moved together.
	 */
	private class ReorderableTableModel extends DefaultTableModel implements Reorderable {

		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}

		@Override
		public void reorder(int from, int to) {
			getTasks().reorder(from, to);
			Vector dataVector = getDataVector();
			Object o = dataVector.remove(from);
			// With insert-mode drops, `to` is a gap index counted before the removal. Moving row 1
			// to gap 4 removes row 1 first, which shifts rows up, so the row goes in at index 3.
			// Moving upward needs no adjustment.
			if (from < to) {
				to--;
			}
			dataVector.add(to, o);
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// only allow the enabled flag to be edited
			return isEnabledColumn(column);
		}

		/**
		 * Reporting Boolean for column 0 lets JTable use a checkbox editor for it. The renderer is
		 * set separately in initTable.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (isEnabledColumn(columnIndex)) {
				return Boolean.class;
			}
			return String.class;
		}

		private boolean isEnabledColumn(int column) {
			return column == 0;
		}
	}
}
