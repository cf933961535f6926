/*
 * Shows the current app definition's publish properties as Name and Value columns, and only the
 * Value column can be edited in place. Edits are saved as the user types. When editing starts, the
 * cell editor records its text field and row in shared fields, and a document listener calls save,
 * which writes the text under that row's key and marks the definition modified. New properties
 * come from PublishPropertyDialog, and the Delete keys or the popup menu remove the selected rows.
 * Rows follow the iteration order of the properties' entry set, and deletion assumes keyAt returns
 * the key for the same index. update must set the app definition before updateTable can run.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.PublishPropertyDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.PublishProperties;

public class PublishPropertiesTablePane extends BaseScrollPane
{
	public PublishPropertiesTablePane(Settings settings)
	{
		super(settings);
		// The model starts without columns; updateTableColumns supplies them each time updateTable
		// runs.
		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		initTable();
	}

	private final AppBuilderTable mTable;
	private JPopupMenu mPopupMenu;
	private final DefaultTableModel mModel;

	/**
	 * A single listener instance, attached to the editor's text field each time editing starts.
	 */
	private DocumentListener mDocListener;

	/**
	 * Set by the cell editor when editing begins and read by save; the index stays -1 until the
	 * first edit, so save does nothing before then.
	 */
	private JTextField mSelectedTextField;
	private int mSelectedTextIndex = -1;

	private DefaultTableModel buildTableModel()
	{
		DefaultTableModel model = new DefaultTableModel()
		{
			public boolean isCellEditable(int row, int col)
			{
				// Column 0 holds the property key that save looks up, so only column 1 (the value)
				// may be edited.
				if (col == 1)
					return true;
				else
					return false;
			}
		};

		return model;
	}

	private void initTable()
	{
		JTable table = mTable;

		// The cast lets the lambda act as a DocumentListener, so each document change it reports
		// runs save.
		DocumentListener docListener = (SimpleDocumentListener)e -> save();
		mDocListener = docListener;

		mTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me)
			{
				JTable table = (JTable)me.getSource();
				// The menu is rebuilt on every right click so that its items match the selection
				// at that moment.
				if (SwingUtilities.isRightMouseButton(me))
				{
					updatePopupMenu(table);
					showPopupMenu(mPopupMenu, me);
				}
			}
		});

		// These bindings fire whenever the table or a component inside it has focus.
		final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		final ActionMap actionMap = table.getActionMap();

		// addDeleteKeyStrokes registers the keys in the input map and returns the action-map key
		// they point to.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedProperties();
			}
		});
	}

	private void updatePopupMenu(JTable table)
	{
		if (mPopupMenu == null)
			mPopupMenu = new JPopupMenu();
		else
			mPopupMenu.removeAll();

		int row = table.getSelectedRow();
		// With no selection the menu gets no items.
		if (row >= 0)
		{
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedProperties());
		}
	}

	public void addProperty()
	{
		// The dialog gets the live properties object and a null as its third argument; on success
		// the table is rebuilt from those properties and the definition is flagged as modified.
		PublishPropertyDialog dlg = new PublishPropertyDialog(getRootWindow(), getProductProperties(), null, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			updateTable();
			getAppDefinition().setModified(true);
		}
	}

	private void deleteSelectedProperties()
	{
		PublishProperties properties = getProductProperties();

		int row = mTable.getSelectedRow();

		// The size check stops keyAt from being called past the end when the table and the
		// properties fall out of step.
		if (row >= 0 && properties.size() > row)
		{
			// All keys are collected before any is removed, because each removal would shift later
			// indexes: with rows 1 and 2 selected, removing row 1 first would move the old row 2
			// to index 1.
			List<Object> propertiesToRemove = new ArrayList<Object>();
			for (int rowToRemove : mTable.getSelectedRows())
			{
				propertiesToRemove.add(properties.keyAt(rowToRemove));
			}
			for (Object key : propertiesToRemove)
			{
				properties.remove(key);
			}

			getAppDefinition().setModified();

			updateTable();

			// The same index stays selected, clamped to the last row: deleting row 4 of 5 leaves
			// rows 0 to 3, so min(4, 3) selects row 3.
			if (mTable.getRowCount() > 0)
			{
				row = Math.min(row,  mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	private PublishProperties getProductProperties()
	{
		return getAppDefinition().getPublishing().getPublishProperties();
	}

	private void save()
	{
		int row = mSelectedTextIndex;
		if (row >= 0)
		{
			// The key comes from column 0 of the edited row, so editing the value of "x" stores
			// the typed text under "x".
			String stringId = (String)mModel.getValueAt(row, 0);
			String value = mSelectedTextField.getText();

			PublishProperties properties = getProductProperties();
			if (properties != null)
				properties.put(stringId, value);

			getAppDefinition().setModified(true);
		}
	}

	public void update(AppDefinition app)
	{
		setAppDefinition(app);
		updateTable();
	}

	/**
	 * Widths, renderer and editor are applied after the identifiers are set, so they attach to the
	 * columns that result.
	 */
	public void updateTableColumns()
	{
		mModel.setColumnIdentifiers(new String[] {
			getString("Name"),
			getString("Value"),
		});

		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(200));
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(200));

		mTable.getColumnModel().getColumn(1).setCellRenderer(new EditableCellRenderer());
		mTable.getColumnModel().getColumn(1).setCellEditor(new StringTableCellEditor());
	}

	public void updateTable()
	{
		updateTableColumns();

		mModel.setNumRows(0);

		// Clearing the model and then adding one row per entry keeps row i lined up with the i-th
		// entry of the properties.
		Iterator<Map.Entry<String, String>> it = getProductProperties().entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			mModel.addRow(new Object[] { entry.getKey(), entry.getValue() });
		}

		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Draws Value cells as a text field so they look editable. One component is reused for every
	 * cell and reconfigured on each call.
	 */
	private class EditableCellRenderer extends DefaultTableCellRenderer
	{
		JComponent component = new JTextField();

		// This method is called each time a cell in a column
		// using this renderer needs to be rendered.
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex)
		{
			// 'value' is value contained in the cell located at
			// (rowIndex, vColIndex)

			if (isSelected)
			{
				component.setForeground(UIManager.getColor("Table.selectionForeground"));
				component.setBackground(table.getSelectionBackground());
			}
			else
			{
				component.setForeground(UIManager.getColor("Table.foreground"));
				component.setBackground(UIManager.getColor("Table.Background"));
			}

			if (hasFocus)
			{
				component.setBorder(UIManager.getBorder(
					"Table.focusCellHighlightBorder"));
			}
			else
			{
				component.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}

			// Configure the component with the specified value
			if (value != null)
			{
				// The leading space adds a small gap between the cell's left edge and the text.
				String text = " " + value;
				((JTextField)component).setText(text);
			}
			else
				((JTextField)component).setText("");

			// Return the configured component
			return component;
		}
	}

	/**
	 * In-place editor for the Value column. It shares its text field with save through
	 * mSelectedTextField, and the same field is reused for each edit.
	 */
	private class StringTableCellEditor extends AbstractCellEditor implements
		TableCellEditor
	{
		JComponent component = new JTextField();

	// This method is called when editing of a cell starts
	public Component getTableCellEditorComponent(JTable table,
		Object value, boolean isSelected, int rowIndex, int vColIndex)
	{

		mSelectedTextField = ((JTextField)component);
			mSelectedTextIndex = rowIndex;

			// The cell's text is loaded before this call adds the listener.
			mSelectedTextField.setText((String)value);

			mSelectedTextField.getDocument()
				.addDocumentListener(mDocListener);

		return component;
	}

	// This method is called when editing is completed.
	// It must return the new value to be stored in the cell.
	public Object getCellEditorValue()
	{
		// JTable stores the text returned here in the model cell once editing stops.
		return ((JTextField)component).getText();
	}
	}

}
