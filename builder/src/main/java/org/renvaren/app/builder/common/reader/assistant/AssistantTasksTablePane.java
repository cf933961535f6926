/*
 * Shows an assistant's tasks in a three-column table (enabled check box, name, title) and lets the
 * user add, edit, delete, reorder and toggle them. Table rows match the assistant's task list
 * index for index: updateTable() rebuilds every row from the list, tableChanged() copies check box
 * edits back to the task, and the model's reorder() moves an entry in both the list and the row
 * data. setAssistant() must be called before updateTable() or any action, because getTasks()
 * dereferences the assistant. Changes to tasks mark the app definition as modified.
 */
package org.renvaren.app.builder.common.reader.assistant;

import java.awt.Color;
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

public class AssistantTasksTablePane extends BaseScrollPane implements TableModelListener {
	
	//region Constructor
	
	public AssistantTasksTablePane(Settings settings) {
		setSettings(settings);
		
		// The model is built before the table, and this pane registers itself as the model's
		// listener.
		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));
	    
	    initTable(mTable);
	}
	
	private void initTable(JTable table) {
		// The last (title) column takes any extra width.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		
		TableColumnModel colModel = table.getColumnModel();
		// The check box column is kept narrow, between 30 and 40 dialog units wide.
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));
		table.addMouseListener (new MouseAdapter () {
            public void mousePressed (MouseEvent me) {
                JTable table =(JTable) me.getSource ();
                Point p = me.getPoint ();
                int row = table.rowAtPoint (p);
                // rowAtPoint returns -1 when the press is below the last row.
                if (row >= 0) {
                	// double-click
                	if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                        // The row index is used directly in the task list because rows follow the
                        // list order.
                        AssistantTask task = getTasks().get(row);
                        editTask(task);
                	}
                }
            }
            public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// The menu is rebuilt on each right-click so that its items match the current
					// selection.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
            }
        });
		
        // initialize drag and drop
		table.setDragEnabled(true);
		// Drops land between rows rather than on them.
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new TableRowTransferHandler(table));
		
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        // The delete keys registered by SwingUtils are mapped to deleting the selection; the
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map applies while the table or one of its children
        // has focus.
        Object actionKey = SwingUtils.addDeleteKeyStrokes(inputMap);
        actionMap.put(actionKey, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedTask();
            }
        });
        // hit the enter key to edit
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	editSelectedTask();
            }
        });
        // hit the spacebar to toggle enabled
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        actionMap.put("toggle", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	toggleSelectedRows();
            }
        });
	}
	
	//endregion
	
	//region Member Variables

    private final AppBuilderTable mTable;
	private final ReorderableTableModel mModel;
	private Assistant mAssistant;
	private JPopupMenu mPopupMenu;

	//endregion
	
	//region Getters/Setters
	
	private AssistantTasks getTasks() {
        return mAssistant.getTasks();
    }
	
	public void setAssistant(Assistant assistant) {
		mAssistant = assistant;
	}
	
	//endregion
	
	//region Event Handlers
	
	private void updatePopupMenu() {
		// The menu is reused and emptied each time; with no row selected it is left empty.
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(e -> {
				editSelectedTask();
			});
			Font font = mniEditItem.getFont();
			mniEditItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
			
			mPopupMenu.addSeparator();
			
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> {
				deleteSelectedTask();
			});
		}
	}
	
	private ReorderableTableModel buildTableModel() {
		String[] columnNames = { 
				getString("Changes_Enabled"),
				getString("Assistant_Task_Name"),
				getString("Assistant_Task_Title") };
		// Starts with zero rows; updateTable() fills it.
		ReorderableTableModel model = new ReorderableTableModel(columnNames, 0);
		model.addTableModelListener(this);
		return model;
	}
    
    @Override
	public void tableChanged(TableModelEvent e) {
    	int row = e.getFirstRow();
    	int column = e.getColumn();
    	TableModel model = mTable.getModel();
    	// Whole-table changes and row inserts report column -1, so only single-cell updates get
    	// past this check.
    	if (model != null && column >= 0 && row >= 0) {
    		Object data = model.getValueAt(row, column);

        	// Only column 0 is editable, and the bounds check guards against rows the task list
        	// lacks.
        	if (column == 0 && row < getTasks().size()) {
        		AssistantTask task = getTasks().get(row);
        		boolean enabled = (Boolean) data;
        		// The app is marked modified only when the value really changes.
        		if (task.isEnabled() != enabled) {
        			task.setEnabled(enabled);
        			getAppDefinition().setModified();
        		}
        	}
    	} 
	}

    //endregion
    
    //region private methods
    
	private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
		
		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}
		
		@Override
		public void reorder(int from, int to) {
			// The task list is reordered first, and then the row data is moved the same way, so
			// indexes stay matched.
			getTasks().reorder(from, to);
			
			@SuppressWarnings("rawtypes")
			Vector dataVector = getDataVector();
			Object o = dataVector.remove(from);
			// Removing the row shifts later rows up by one. For example, from 1 to 4: after the
			// removal, the original row 4 sits at index 3, so the row is inserted at 3, just ahead
			// of it.
			if (from < to) {
				to--;
			}
			dataVector.add(to, o);
			fireTableDataChanged();
		}
	
		@Override
		public boolean isCellEditable(int row, int column) {
			return isEnabledColumn(column);
		}
		
		@Override
		public Class<?> getColumnClass(int column) {
			if (isEnabledColumn(column)) {
				// Reporting Boolean lets the table render and edit this column as a check box.
				return Boolean.class;
			}
			return String.class;
		}
		
		private boolean isEnabledColumn(int column) {
			return (column == 0);
		}
	}
	
    public void addTask() {
    	// The count taken before the dialog opens lets the code detect that the first task was
    	// added.
    	int initialTaskCount = getAssistant().getTasks().size();
    	
    	// Passes null as the task, whereas editTask passes the existing one.
    	AssistantTaskDialog dlg = new AssistantTaskDialog(getRootWindow(), getLibrary(), getAssistant(), null, getSettings());
    	dlg.setVisible(true);
    	if (dlg.isSuccessful()) {
    		updateTable();
    		getAppDefinition().setModified();

        	// Enables the assistant only when the list goes from empty to non-empty.
        	if (initialTaskCount == 0 && !getAssistant().getTasks().isEmpty()) {
        		// if we just added the first task, enable the assistant
        		getAssistant().setEnabled(true);
        	}
    	}
    }

    private AppLibrary getLibrary() {
    	return (AppLibrary) getAppDefinition();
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
		// The copy is compared with the task after the dialog closes, so the app is marked
		// modified only if the task actually changed.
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
    		// Tasks are collected first and removed afterwards, because removing by index while
    		// looping would shift the later indexes.
    		AssistantTasks toRemove = new AssistantTasks();
    		for (int rowToRemove : mTable.getSelectedRows()) {
    			toRemove.add(getTasks().get(rowToRemove));
    		}
    		for (AssistantTask task : toRemove) {
    			getTasks().remove(task);
    		}
    		getAppDefinition().setModified();
    		updateTable();
    		
    		// select a new row after deleting at end of list
    		if (mTable.getRowCount() > 0) {
    			// Keeps the selection at the same index, clamped to the new last row; for example,
    			// deleting row 4 of 5 leaves 4 rows and selects row 3.
    			row = Math.min(row, mTable.getRowCount() - 1); 
    			mTable.setRowSelectionInterval(row, row);
    		}
    	}
    }
    
    private void toggleSelectedRows() {
    	int firstSelectedRow = mTable.getSelectedRow();
    	if (firstSelectedRow >= 0) {
    		for (int row : mTable.getSelectedRows()) {
    			AssistantTask task = getTasks().get(row);
    			// Setting the value through the table fires a cell update, so tableChanged()
    			// updates the task and marks the app modified.
    			mTable.setValueAt(!task.isEnabled(), row, 0);
    		}
    	}
    }
    
    public void updateTable() {
    	// add each row of data to the table
		DefaultTableModel model = mModel;

		// Clearing and re-adding rows fire events with column -1, which tableChanged() ignores.
		model.setNumRows(0);
		for (AssistantTask task : getTasks()) {
			Object[] rowObject = new Object[3];
			rowObject[0] = task.isEnabled();
			rowObject[1] = task.getName().getFirstText();
			rowObject[2] = task.getTitle().getFirstText();
			model.addRow(rowObject);
		}
		
		// Row heights are recomputed after the rows are rebuilt.
		TableUtils.updateRowHeights(mTable);
    }
    
    //endregion
}
