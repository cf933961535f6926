/*
 * Lists the user detail fields of the current app definition's security config in a four-column
 * table of title, field code, input type name and required yes or no, and lets the user add, edit,
 * delete and drag-reorder them. The pane holds no list of its own: every read goes through
 * getUserDetails to the app definition, and updateTable must run for the rows to reflect changes
 * to that list. Edits are made in SecurityUserDetailDialog, while deletions and reorders act
 * directly on the list and then refresh or move the rows. Selection changes are passed on to the
 * UserDetailChangeListener.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.security.SecurityUserDetailDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailFields;

public class SecurityUserDetailsTablePane extends BaseScrollPane
{
	/** Listener to deterrmine selected rows changing. **/
	public interface UserDetailChangeListener
	{
		void onSelectionChanged(int selectedRow);
	}

	private AppBuilderTable mTable;
	/**
	 * Row i shows getUserDetails().get(i); reorder and updateTable keep that true.
	 */
	private ReorderableTableModel mModel; // mTable's model

	/**
	 * Rebuilt by updatePopupMenu to match the current selection.
	 */
	private JPopupMenu mPopupMenu;

	// Track selected rows listener.
	private UserDetailChangeListener mListener;

	public SecurityUserDetailsTablePane(Settings settings, UserDetailChangeListener listener)
	{
		super(settings);

		mListener = listener;

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));

		// mTable must be set before initTable, since initTable and updatePopupMenu read the field.
		initTable(mTable);
	}

	private void initTable(JTable table)
	{
		table.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
		table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(30));
		table.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(30));
		table.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(20));

		// With no rows yet nothing is selected at this point, so this call creates the menu empty.
		updatePopupMenu();
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// Left-button double click opens the selected field in the edit dialog.
				if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
					editSelectedDetail();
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
				editSelectedDetail();
			}
		});

		// The value returned by addDeleteKeyStrokes is the action key for the delete strokes.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedDetails();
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
		// Passes -1 when no row is selected.
		mListener.onSelectionChanged(mTable.getSelectedRow());
	}

	public ReorderableTableModel buildTableModel()
	{
		String[] columnNames = { getString("App_Security_User_Detail_Title"),
			getString("App_Security_User_Detail_Field_Code"),
			getString("App_Security_User_Detail_Input_Type"),
			getString("App_Security_User_Detail_Required_Title") };
		mModel = new ReorderableTableModel(columnNames, 0);
		return mModel;
	}

	public void updateTable()
	{
		// Rows are rebuilt from the security config on each call, so any change to the list shows
		// only after this runs.
		mModel.setNumRows(0);

		for (UserDetailField detail : getUserDetails())
		{
			Object[] obj = new Object[4];

			obj[0] = detail.getTitle().getFirstText();
			obj[1] = detail.getFieldCode();
			// The input type's text is joined to "Input_Type_" to form the string id looked up for
			// its display name.
			obj[2] = getString("Input_Type_" + detail.getInputType().getText());
			obj[3] = detail.isRequired() ? getString("Yes") : getString("No");

			mModel.addRow(obj);
		}

		TableUtils.updateRowHeights(mTable);
		updateButtons();
	}

	private void updatePopupMenu()
	{
		// The same menu object is reused; its items are cleared and recreated on each call.
		if (mPopupMenu == null)
			mPopupMenu = new JPopupMenu();
		else
			mPopupMenu.removeAll();

		int row = mTable.getSelectedRow();
		// Edit and Delete items are added only when a row is selected; otherwise the menu stays
		// empty.
		if (row >= 0)
		{
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					editSelectedDetail();
				}
			});

			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					deleteSelectedDetails();
				}
			});
		}
	}

	public void addDetail()
	{
		// Passes no existing field; what the dialog stores is up to SecurityUserDetailDialog, and
		// this pane only refreshes on success.
		editDetail(null);
	}

	public void editSelectedDetail()
	{
		int row = mTable.getSelectedRow();
		if (row >= 0)
		{
			UserDetailField detail = getUserDetails().get(row);
			editDetail(detail);
		}
	}

	private void editDetail(UserDetailField detail)
	{
		SecurityUserDetailDialog dlg = new SecurityUserDetailDialog(getRootWindow(), getAppDefinition(), detail,
			getSettings());
		dlg.setVisible(true);
		// The list is not touched here; the dialog receives the app definition, and its changes
		// show once the rows are rebuilt.
		if (dlg.isSuccessful())
			updateTable();
	}

	public void deleteSelectedDetails()
	{
		int row = mTable.getSelectedRow();
		// Lowest selected index, checked against the current list so it cannot index past its end.
		if (row >= 0 && getUserDetails().size() > row)
		{
			// Fields are collected first and removed in one call, because removing by index one by
			// one would shift the later indices.
			UserDetailFields toRemove = new UserDetailFields();
			for (int rowToRemove : mTable.getSelectedRows())
				toRemove.add(getUserDetails().get(rowToRemove));

			getUserDetails().removeAll(toRemove);
			getAppDefinition().setModified(true);
			updateTable();

			if (mTable.getRowCount() > 0)
			{
				// Reselects the same position, or the new last row if it fell off the end:
				// deleting the last two of five rows gives min(3, 2) = 2.
				row = Math.min(row, mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	private UserDetailFields getUserDetails()
	{
		// Looked up on every call rather than cached, so the pane always works on the app
		// definition's current list.
		return getSecurity().getUserDetails();
	}

	private Security getSecurity()
	{
		return getAppDefinition().getAppConfig().getSecurity();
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
			// Puts the security list in the new order before the row itself moves, keeping both
			// aligned.
			getUserDetails().reorder(from, to);

			Vector dataVector = getDataVector();
			Object temp = dataVector.remove(from);
			// The drop index is counted before removal; moving row 1 down to insertion point 4
			// removes it and inserts at 3, just before the row that was at 4.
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
