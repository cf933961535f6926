/*
 * Shows a checklist of feature settings, one row per SettingFeature in the list given by
 * setSettingFeatures, with an enabled checkbox, a name and a description. Rows whose feature name
 * is blank act as headings: they are bold and shaded, have no checkbox and cannot be edited.
 * updateTable copies each feature's enabled state from the app config into the rows; when a box
 * changes, by mouse or by the space key, tableChanged writes it back to both the SettingFeature
 * and the app config, or puts it back with a message for a feature that cannot be disabled.
 * setSettingFeatures must be called before updateTable, since rows, renderers and edits look
 * features up in that list by row index.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.SettingFeature;
import org.renvaren.app.lib.common.config.SettingFeatures;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SettingFeaturesTablePane extends BaseScrollPane implements TableModelListener
{
	private final AppBuilderTable mTable;
	private final SettingsTableModel mModel;

	/**
	 * Row i of the model is built from element i, and the renderers, isCellEditable and
	 * tableChanged look features up by that index.
	 */
	private SettingFeatures mSettingFeatures;

	/** flag to pause listening while a value is reset in the table **/
	private boolean mPauseListeners = false;

	public SettingFeaturesTablePane(Settings settings)
	{
		super(settings);

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));

		initTable(mTable);
	}

	private void initTable(JTable table)
	{
		TableColumnModel colModel = table.getColumnModel();

		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(30));
		// Capping the width keeps the checkbox column narrow when the table is resized.
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(30));
		TableColumn col = colModel.getColumn(0);
		// Column 0 gets its own checkbox renderer; the default renderer set below covers the other
		// columns, which hold strings.
		col.setCellRenderer(new CheckboxCellRenderer());

		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(75));
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));

		table.setDefaultRenderer(Object.class, new SettingsTableCellRenderer());

		// Add a keyboard shortcut for toggling selected items
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = table.getActionMap();
		// Space toggles every selected row, not only the focused one.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		actionMap.put("toggle", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				toggleSelectedRows();
			}
		});
	}

	private SettingsTableModel buildTableModel()
	{
		final int colCount = 3;
		String[] columnNames = new String[colCount];
		int i = 0;
		columnNames[i++] = getString("Features_Setting_Show");
		columnNames[i++] = getString("Features_Setting_Setting");
		columnNames[i] = getString("Features_Setting_Description");

		SettingsTableModel model = new SettingsTableModel(columnNames, 0);
		// The pane listens to its own model so that checkbox changes reach the feature list and
		// the app config.
		model.addTableModelListener(this);
		return model;
	}

	/** handle settings changing **/
	@Override
	public void tableChanged(TableModelEvent e)
	{
		if (!mPauseListeners)
		{
			int row = e.getFirstRow();
			int column = e.getColumn();

			TableModel model = mTable.getModel();
			// Events from setNumRows and addRow carry column -1 (TableModelEvent.ALL_COLUMNS) and
			// are ignored here, so rebuilding the table writes nothing back.
			if (model != null && column >= 0 && row >= 0)
			{
				Object data = model.getValueAt(row, column);

				// Only the checkbox column carries state, and the row check skips rows past the
				// end of the feature list.
				if (column == 0 && row < getSettingFeatures().size())
				{
					SettingFeature sf = getSettingFeatures().get(row);

					boolean isEnabled = (Boolean)data;
					// A feature that cannot be disabled has its box set back to true instead of
					// having the change saved.
					if (!isEnabled && !sf.canDisable())
					{
						// Pausing stops the reset from re-entering this method as a fresh change.
						mPauseListeners = true;
						mTable.setValueAt(true,  row, 0);
						mPauseListeners = false;

						String msg = getString("Features_Settings_Cannot_Disable");
						JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(),
								JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						// The new state goes to both the SettingFeature and the app config's
						// features, keyed by feature name, so the two agree.
						sf.setEnabled(isEnabled);
						getAppDefinition().getAppConfig().getFeatures().setBooleanValue(
								sf.getFeatureName(), isEnabled);
					}
				}
			}
		}
	}

	public void updateTable()
	{
		final int colCount = 3;
		DefaultTableModel model = mModel;

		// Update the table's data
		model.setNumRows(0);

		for (SettingFeature sf : getSettingFeatures())
		{
			Object[] rowObject = new Object[colCount];

			// The app config's value wins: each rebuild overwrites the SettingFeature's own flag
			// with it.
			boolean isEnabled = getAppDefinition().getAppConfig().getFeatures().getBooleanValue(sf.getFeatureName());
			sf.setEnabled(isEnabled);

			rowObject[0] = sf.isEnabled();
			rowObject[1] = getString(sf.getNameStringId());
			rowObject[2] = getString(sf.getDescriptionStringId());

			model.addRow(rowObject);
		}

		TableUtils.updateRowHeights(mTable);
	}

	private void toggleSelectedRows()
	{
		int firstSelectedRow = mTable.getSelectedRow();
		// Does nothing when no row is selected.
		if (firstSelectedRow >= 0)
		{
			for (int row : mTable.getSelectedRows())
			{
				SettingFeature sf = getSettingFeatures().get(row);
				// Setting the value through the table fires tableChanged, which saves or refuses
				// it, so toggling follows the same rules as clicking; an enabled feature is sent
				// false, a disabled one true.
				mTable.setValueAt(!sf.isEnabled(), row,  0);
			}
		}
	}

	private SettingFeatures getSettingFeatures()
	{
		return mSettingFeatures;
	}

	public void setSettingFeatures(SettingFeatures features)
	{
		mSettingFeatures = features;
	}

	private class SettingsTableModel extends DefaultTableModel
	{
		SettingsTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			boolean editable = false;
			// Only the checkbox column is editable, and only for rows with a feature name, so
			// heading rows stay read-only.
			if (isEnabledColumn(column))
			{
				SettingFeature sf = mSettingFeatures.get(row);
				editable = StringUtils.isNotBlank(sf.getFeatureName());
			}

			return editable;
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// Reporting Boolean lets JTable use its checkbox editor for column 0.
			if (isEnabledColumn(column))
				return Boolean.class;

			return String.class;
		}

		private boolean isEnabledColumn(int column)
		{
			return column == 0;
		}
	}

	private class CheckboxCellRenderer extends JPanel implements TableCellRenderer
	{
		/**
		 * Used when the cell lacks focus, so an unfocused cell still has a border in place of the
		 * focus highlight border.
		 */
		private final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
		private final JCheckBox mCheckBox;

		CheckboxCellRenderer()
		{
			// A centered flow layout with no gaps puts the checkbox in the middle of the cell.
			super(new FlowLayout(FlowLayout.CENTER, 0, 0));
			setOpaque(false);
			mCheckBox = new JCheckBox();
			mCheckBox.setOpaque(false);
			// The transparent checkbox lets the panel's or the table's background show through.
			mCheckBox.setContentAreaFilled(false);
			mCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
			add(mCheckBox);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			SettingFeature sf = mSettingFeatures.get(row);
			boolean hasCheckbox = StringUtils.isNotBlank(sf.getFeatureName());

			mCheckBox.setVisible(hasCheckbox);
			mCheckBox.setSelected(value instanceof Boolean && (Boolean)value);
			// Opaque only when selected or on a heading, so those cells paint their own
			// background; plain rows stay transparent and show the table's.
			setOpaque(isSelected || !hasCheckbox);

			if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				setForeground(table.getForeground());
				// Heading rows get a shade derived from the table background by
				// ColorStringUtils.headingColor.
				setBackground(hasCheckbox ? table.getBackground()
						: ColorStringUtils.headingColor(table.getBackground()));
			}

			if (hasFocus)
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			else
				setBorder(NO_FOCUS_BORDER);

			return this;
		}
	}

	private class SettingsTableCellRenderer extends JLabel implements TableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel cellSpacingLabel = this;

			SettingFeature sf = mSettingFeatures.get(row);

			if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
				// Reset on each call because this one label renders every cell, and the padding
				// below wraps the current border.
				setBorder(null);
			}
			else
			{
				setForeground(table.getForeground());
				setBackground(table.getBackground());
				setBorder(null);
			}

			// Wraps the just-cleared border in 3, 4, 1 and 4 pixels of padding; since it was set
			// to null first, the padding does not pile up on each call.
			cellSpacingLabel.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 4, 1, 4)),
					cellSpacingLabel.getBorder()));

			// Columns 1 and 2 hold strings from getString, so the cast holds for the rows this
			// pane adds.
			String text = (String)value;
			if (StringUtils.isBlank(sf.getFeatureName()))
			{
				// Heading text is bold; on a selected heading the selection colours are kept
				// instead of the heading shade.
				setFont(getFont().deriveFont(Font.BOLD));
				if (!isSelected)
					setBackground(ColorStringUtils.headingColor(table.getBackground()));
			}
			else
				setFont(getFont().deriveFont(Font.PLAIN));

			// A JLabel is transparent by default, so it must be opaque for the background colours
			// set above to paint.
			setOpaque(true);

			setText(text);

			return this;
		}
	}
}
