/*
 * Shows the devices from the app's security settings as a read-only table: the name, the user id
 * (under the "Abbreviation" header), and the IMEI, serial and Android ID joined into one cell. A
 * double-click, the Enter key or the popup's Edit item opens DeviceDialog for the selected device,
 * addDevice opens it with null, and the Delete keys remove the selected devices. Every table
 * rebuild and every selection change reports the selected row to the DeviceChangeListener. Row i
 * always corresponds to getDevices().get(i), and the reorderable model moves the same entry in
 * both the settings and the table.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.DeviceDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Device;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SecurityDevicesTablePane extends BaseScrollPane
{
	/**
	 * Receives the selected row index, or -1 when nothing is selected.
	 */
	public interface DeviceChangeListener
	{
		public void onSelectionChanged(int row);
	}

	public SecurityDevicesTablePane(Settings settings, DeviceChangeListener listener)
	{
		super(settings);
		mListener = listener;

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);

		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));

		initTable(mTable);
	}

	private final AppBuilderTable mTable;
	private ReorderableTableModel mModel;
	private JPopupMenu mPopupMenu;
	/**
	 * Called without a null check, so the constructor must receive a listener.
	 */
	private final DeviceChangeListener mListener;

	private void initTable(JTable table)
	{
		table.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
		table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(10));
		table.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(50));

		updatePopupMenu();

		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me)
			{
				// Only a left-button double-click opens the editor.
				if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
				{
					editSelectedDevice();
				}
			};
		});

		final InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		final ActionMap actionMap = mTable.getActionMap();

		// Enter is bound to the same action as a double-click.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editSelectedDevice();
			}
		});

		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedDevices();
			}
		});

		ListSelectionListener selectionListener = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e) {
				// This also fires while updateTable clears and refills the rows, so the listener
				// is told about those changes too.
				updateButtons();
			}
		};
		table.getSelectionModel().addListSelectionListener(selectionListener);
	}

	private void updateButtons()
	{
		mListener.onSelectionChanged(mTable.getSelectedRow());
	}

	public ReorderableTableModel buildTableModel()
	{
		mModel = new ReorderableTableModel(new String[] {
			getString("Name"),
			getString("Abbreviation"),
			getString("App_Security_IMEI_Serial_Android_ID"),
		}, 0);

		return mModel;
	}

	public void updateTable()
	{
		mModel.setNumRows(0);
		for (Device device : getSecurity().getDevices())
		{
			Object[] obj = new Object[] {
				device.getName(),
				device.getUserId(),
				null,
			};

			// Codes present on the device are joined with ", ", and a separator is added only if
			// earlier text exists: with IMEI "111", no serial number and Android ID "abc", the
			// cell shows "111, abc".
			String code = "";
			if (device.hasIMEICode())
				code += device.getImeiCode();
			if (device.hasSerialNumber())
			{
				if (StringUtils.isNotBlank(code))
					code += ", ";
				code += device.getSerialNumber();
			}
			if (device.hasAndroidId())
			{
				if (StringUtils.isNotBlank(code))
					code += ", ";
				code += device.getAndroidId();
			}

			obj[2] = code;

			mModel.addRow(obj);
		}

		TableUtils.updateRowHeights(mTable);
		// The rebuild clears the selection, so the listener is told the current row again.
		updateButtons();
	}

	private void updatePopupMenu()
	{
		if (mPopupMenu == null)
			mPopupMenu = new JPopupMenu();
		else
			mPopupMenu.removeAll();

		int row = mTable.getSelectedRow();
		if (row >= 0)
		{
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(e -> editSelectedDevice());

			mPopupMenu.addSeparator();

			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedDevices());
		}
	}

	public void addDevice()
	{
		editDevice(null);
	}

	public void editSelectedDevice()
	{
		int row = mTable.getSelectedRow();
		if (row >= 0)
		{
			// The row index is used directly against the device list, relying on rows and devices
			// being in the same order.
			Device device = getSecurity().getDevices().get(row);
			editDevice(device);
		}
	}

	private void editDevice(Device device)
	{
		// A null device means a new one is being created; the table is rebuilt only when the
		// dialog reports success.
		DeviceDialog dlg = new DeviceDialog(getRootWindow(), getAppDefinition(), device, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
			updateTable();
	}

	public void deleteSelectedDevices()
	{
		int row = mTable.getSelectedRow();
		if (row >= 0 && getSecurity().getDevices().size() > row)
		{
			// The devices are collected before any is removed, so removing one does not shift the
			// indexes of the others still to be read.
			List<Device> toRemove = new ArrayList<Device>();
			for (int rowToRemove : mTable.getSelectedRows())
			{
				toRemove.add(getSecurity().getDevices().get(rowToRemove));
			}
			for (Device device : toRemove)
			{
				getSecurity().getDevices().remove(device);
			}
			getAppDefinition().setModified(true);
			updateTable();

			// Keeps the same row index selected, clamped to the last row: deleting row 2 of 3
			// leaves 2 rows, so min(2, 1) selects row 1.
			if (mTable.getRowCount() > 0)
			{
				row = Math.min(row,  mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	private Security getSecurity()
	{
		return getAppDefinition().getAppConfig().getSecurity();
	}

	private class ReorderableTableModel extends DefaultTableModel implements Reorderable
	{
		ReorderableTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		@Override
		public void reorder(int from, int to)
		{
			// The settings list is reordered first, then the model's row data is moved to match.
			getSecurity().getDevices().reorder(from, to);

			Vector dataVector = getDataVector();
			Object o = dataVector.remove(from);
			// to counts positions before the removal, so it drops by one when the row moves down:
			// moving A from 0 to 3 in A,B,C,D removes A, inserts at 2, and gives B,C,A,D.
			if (from < to)
				to--;
			dataVector.add(to, o);
			// The row data vector was changed directly, so the table has to be told to repaint all
			// rows.
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}
}
