/*
 * Two-column checkbox table (selected, name) of the gallery tasks supplied by
 * CommonReaderSettings. A checkbox change reaches tableChanged, which sets the enabled flag on the
 * matching task in mTasks, and AssistantTaskGalleryDialog reads those flags from the same list.
 * Each settled selection change passes the selected task to the TaskSelectedListener. The table
 * stays empty until updateTable is called.
 */
package org.renvaren.app.builder.common.reader.assistant;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTasks;

public class AssistantTaskGalleryTablePane extends BaseScrollPane implements TableModelListener
{
	private final AppBuilderTable mTable;
	private final TaskGalleryTableModel mModel;
	private final AssistantTaskGalleryDialog.TaskSelectedListener mListener;
	private final AssistantTasks mTasks;

	public AssistantTaskGalleryTablePane(Settings settings, AssistantTaskGalleryDialog.TaskSelectedListener listener)
	{
		setSettings(settings);
		// The cast requires the settings to be a CommonReaderSettings. Any other Settings object
		// throws ClassCastException here.
		CommonReaderSettings readerSettings = (CommonReaderSettings)settings;
		// The list is fetched once. getTasks returns this same object, so the dialog and this pane
		// share one list.
		mTasks = readerSettings.getTasksForGallery();
		mListener = listener;

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);

		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));

		initTable(mTable);
	}

	private void initTable(JTable table)
	{
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		TableColumnModel colModel = table.getColumnModel();
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setCellRenderer(new BaseScrollPane.TableCheckBoxCellRenderer());
		// Column 1 is also the last column, so AUTO_RESIZE_LAST_COLUMN lets it take any spare
		// width beyond this preferred size.
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(80));

		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = table.getActionMap();

		// Space bar to toggle

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		actionMap.put("toggle", new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				toggleSelectedRows();
			}
		});

		ListSelectionModel selectionModel = table.getSelectionModel();
		selectionModel.addListSelectionListener((event) ->
		{
			// Skips intermediate events while a selection is still being dragged, so the listener
			// is notified once the selection settles.
			if (event.getValueIsAdjusting())
			{
				return;
			}
			int viewRow = table.getSelectedRow();
			if (viewRow >= 0)
			{
				// Converts the view row to a model row, which then serves as the task index
				// because updateTable adds rows in list order.
				int modelRow = table.convertRowIndexToModel(viewRow);
				mListener.taskSelected(getTasks().get(modelRow));
			}
		});
	}

	private TaskGalleryTableModel buildTableModel()
	{
		TaskGalleryTableModel model = new TaskGalleryTableModel(new String[] { getString("Selected"),
			getString("Assistant_Task_Name") }, 0);
		model.addTableModelListener(this);
		return model;
	}


	@Override
	public void tableChanged(TableModelEvent e)
	{
		// Only single-cell updates pass the check below. Row inserts and the full clear in
		// updateTable carry column -1 and are ignored.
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
			if (row < getTasks().size()) {
				AssistantTask task = getTasks().get(row);
				boolean enabled = (Boolean)data;
				if (task.isEnabled() != enabled)
				{
					task.setEnabled(enabled);
				}
			}
		}
	}

	/****************************************************************************
	 * Public Methods
	 ****************************************************************************/

	public AssistantTasks getTasks()
	{
		return mTasks;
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
				// setValueAt fires a cell update, which tableChanged turns into the task's new
				// enabled flag.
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
		model.setNumRows(0);
		for (AssistantTask task : getTasks())
		{
			Object rowObject[] = new Object[2];
			rowObject[0] = task.isEnabled();
			// The name is shown in the interface language, matching the text the dialog's viewer
			// displays.
			rowObject[1] = task.getName().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
			model.addRow(rowObject);
		}
		TableUtils.updateRowHeights(mTable);
	}

	/****************************************************************************
	 * Inner Classes
	 ****************************************************************************/

	private static class TaskGalleryTableModel extends DefaultTableModel
	{

		TaskGalleryTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the checkbox column can be edited.
			return isEnabledColumn(column);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			if (isEnabledColumn(column))
			{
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
