/*
 * Shows a list of find-and-replace Change entries in an editable Swing table and keeps the rows in
 * step with the Changes list. The table type passed to the constructor picks the layout. Main and
 * gallery tables get a checkbox column plus name, find and replace. The sync table shows find, the
 * Unicode name of the find character, and replace. Double-click, the popup menu, Enter, Delete,
 * Space and drag-and-drop all change the list through dialogs or model edits, and updateTable
 * rebuilds the rows from it. Add, delete and edits that alter an entry mark the app definition
 * modified, and these and checkbox toggles notify the AppChangeListener.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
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
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.ChangeDialog;
import org.renvaren.app.builder.common.dialog.ChangeGalleryDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ChangesTablePane extends BaseScrollPane implements
		TableModelListener {
	/**
	 * Table model whose row order and checkbox column follow the Changes list; as an inner class
	 * its cell rules read the owning pane's table type.
	 */
	private class ReorderableTableModel extends DefaultTableModel implements
			Reorderable {
		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}

		@Override
		public void reorder(int from, int to) {
			// The Change is moved in the backing list first and the row vector second, so a list
			// index and a row index keep naming the same entry.
			getChanges().reorder(from, to);
			// move the existing data row rather than rebuilding the table
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Vector dataVector = getDataVector();

			// remove the row data from the old position
			Object o = dataVector.remove(from);

			// adjust row to insert for removal of row we're moving.
			// only when moving a row down in the table do we adjust.
			if (from < to) { // or the new location will be off by 1
				// Example with from 1 and to 4: the row is removed at 1, later rows shift up, so
				// to drops to 3 and the row is re-inserted just above the one that was at 4.
				to--;
			}
			// insert the row data in the new position
			dataVector.add(to, o);

			// notify about the changes
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the checkbox column of main and gallery tables is editable; text columns change
			// only through ChangeDialog.
			return isEnabledColumn(column);
		}

		// return the correct class (used to add the checkbox to the first
		// column)
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Class getColumnClass(int column) {
			// Boolean makes JTable pick its default checkbox renderer and editor; sync tables have
			// no such column and report String for every column.
			if (isEnabledColumn(column)) {
				return Boolean.class;
			}
			return String.class;
		}

		private boolean isEnabledColumn(int column) {
			return hasEnabledField() && column == 0;
		}

	}

	/**
	 * Shares its name with the nested renderer in BaseScrollPane, and being declared here it is
	 * the one initTable uses. It sets its own background and clears its border, then returns the
	 * component of the table's default renderer for the column class, so a Boolean cell is drawn
	 * as a checkbox.
	 */
	private static class TableCheckBoxCellRenderer extends
			DefaultTableCellRenderer {
		TableCheckBoxCellRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setBorder(null);
			} else {
				setBackground(table.getBackground());
				setBorder(null);
			}

			return table.getDefaultRenderer(table.getColumnClass(column))
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);
		}
	}

	private final AppBuilderTable mTable;
	private final ReorderableTableModel mModel;
	/**
	 * One of the three *_CHANGES_TABLE constants, fixed for the pane's life and read by the
	 * column, editing and drag checks.
	 */
	private final int mTableType;

	public static final int MAIN_CHANGES_TABLE = 1;
	public static final int SYNC_CHANGES_TABLE = 2;
	public static final int GALLERY_CHANGES_TABLE = 3;
	/**
	 * Optional list set by setChanges; while null, getChanges falls back to the app definition's
	 * config.
	 */
	private Changes mChanges;
	private AppChangeListener mAppChangeListener = null;
	/**
	 * Created on the first right-click and emptied and refilled on each later one.
	 */
	private JPopupMenu mPopupMenu;

	/**
	 * mTableType must be assigned before buildTableModel and initTable, because both choose
	 * columns from it. The border set here replaces the default one from the superclass
	 * constructor and uses raw pixel padding instead of dialog units.
	 */
	public ChangesTablePane(Settings settings, int tableType) {
		super(settings);
		mTableType = tableType;
		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));
		initTable(mTable);
	}

	private void initTable(JTable table) {
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		TableColumnModel colModel = table.getColumnModel();
		int i = 0;
		if (hasEnabledField()) {
			// The checkbox column is held between 30 and 40 dialog units, converted to pixels for
			// the current font.
			colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
			colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
			colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
			colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
			i++;
		}
		if (hasNameField()) {
			colModel.getColumn(i++).setPreferredWidth(dialogUnitXToPixels(150));
			colModel.getColumn(i++).setPreferredWidth(dialogUnitXToPixels(75));
			colModel.getColumn(i).setPreferredWidth(dialogUnitXToPixels(75));
		} else {
			colModel.getColumn(i++).setPreferredWidth(dialogUnitXToPixels(15));
			colModel.getColumn(i++).setPreferredWidth(dialogUnitXToPixels(100));
			colModel.getColumn(i).setPreferredWidth(dialogUnitXToPixels(25));
		}

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				// The view row is used directly as the index into getChanges(), which matches
				// because updateTable adds rows in list order.
				int row = table.rowAtPoint(p);
				if (row >= 0 && me.getClickCount() == 2
						&& me.getButton() == MouseEvent.BUTTON1) { // double
																	// left
																	// click
					Change change = getChanges().get(row);
					editChange(change);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) { // right-click shows pop-up
														// menu
				if (isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		// enable drag and drop
		if (canEditChanges()) {
			// Drag-and-drop reordering is offered on main and sync tables only;
			// TableRowTransferHandler calls the model's reorder, which moves both the list entry
			// and the row.
			table.setDragEnabled(true);
			table.setDropMode(DropMode.INSERT_ROWS);
			table.setTransferHandler(new TableRowTransferHandler(table));
		}

		// enable key bindings
		ActionMap actionMap;
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps these keys active while focus is anywhere
		// inside the table, such as in an open cell editor.
		InputMap inputMap = table
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		actionMap = table.getActionMap();

		// Delete
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap),
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						deleteSelectedChange();
					}
				});

		// Edit (Enter)
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedChange();
			}
		});
		// Toggle (Space)
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		actionMap.put("toggle", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleSelectedRows();
			}
		});
	}

	/**
	 * Rebuilt on each right-click from the current selection. With no selected row, or on the
	 * gallery table, the menu is left empty. Edit is shown bold and runs the same action as a
	 * double-click.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}

		// add Edit and Delete menu options conditionally
		int row = mTable.getSelectedRow();
		if (row >= 0 && canEditChanges()) {
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(e -> {
				editSelectedChange();
			});

			mPopupMenu.addSeparator();

			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> {
				deleteSelectedChange();
			});
		}
	}

	/**
	 * Column titles follow the table type: the checkbox column reads Enabled on the main table and
	 * Selected on the gallery table. The model starts with zero rows and registers this pane as
	 * its listener, so checkbox edits reach the Change objects.
	 */
	public ReorderableTableModel buildTableModel() {
		int colCount = hasEnabledField() ? 4 : 3;
		String[] columnNames = new String[colCount];
		int i = 0;
		if (hasEnabledField()) {
			columnNames[i++] = (mTableType == MAIN_CHANGES_TABLE) ? getString("Changes_Enabled")
					: getString("Changes_Selected");
		}
		if (hasNameField()) {
			columnNames[i++] = getString("Changes_Name");
			columnNames[i++] = getString("Changes_Find");
			columnNames[i] = getString("Changes_Replace");
		} else {
			columnNames[i++] = getString("Changes_Find");
			columnNames[i++] = getString("Changes_Character");
			columnNames[i] = getString("Changes_Replace");
		}
		ReorderableTableModel model = new ReorderableTableModel(columnNames, 0);
		model.addTableModelListener(this);
		return model;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Single-cell updates, from the checkbox editor or from setValueAt in toggleSelectedRows,
		// carry a real row and column. Events from addRow, setNumRows or fireTableDataChanged
		// carry column -1 (all columns) and are ignored. The size check skips rows that are not in
		// the list, and comparing before setting avoids a listener call when the value did not
		// change.
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		if (model != null && column >= 0 && row >= 0) {
			Object data = model.getValueAt(row, column);
			if (column == 0 && row < getChanges().size()) { // enabled value
				// change
				Change change = getChanges().get(row);
				boolean enabled = (boolean) data;
				if (change.isEnabled() != enabled) {
					change.setEnabled(enabled);
					callChangeListener();
				}
			}
		}
	}

	public void addChange() {
		// The dialog gets the Changes list and no existing Change. On success the rows are
		// rebuilt, the app is marked modified, the list stops being the default set and the
		// listener is told; on cancel nothing changes.
		ChangeDialog dlg = new ChangeDialog(getRootWindow(), getChanges(), null, getSettings(), hasNameField());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			getAppDefinition().setModified(true);   // ok for already modified flag
			getChanges().setDefault(false);
			callChangeListener();
		}
	}

	private void callChangeListener() {
		if (mAppChangeListener != null) {
			mAppChangeListener.onChangesEdited(getAppDefinition());
		}
	}

	public void addChangeFromGallery() {
		// Same follow-up as addChange, but entries are picked in ChangeGalleryDialog.
		ChangeGalleryDialog dlg = new ChangeGalleryDialog(getRootWindow(), getChanges(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			getAppDefinition().setModified(true);   // ok for already modified flag
			getChanges().setDefault(false);
			callChangeListener();
		}
	}

	private boolean canEditChanges() {
		// The gallery table refuses edit, delete and drag; only its checkbox column can still
		// change.
		return mTableType != GALLERY_CHANGES_TABLE;
	}
	
	private boolean hasEnabledField() {
		// hasEnabledField and hasNameField give the same answer for each type: true for main and
		// gallery, false for sync.
		return mTableType == ChangesTablePane.MAIN_CHANGES_TABLE
				|| mTableType == ChangesTablePane.GALLERY_CHANGES_TABLE;
	}

	private boolean hasNameField() {
		return mTableType == ChangesTablePane.MAIN_CHANGES_TABLE
				|| mTableType == ChangesTablePane.GALLERY_CHANGES_TABLE;
	}

	public void editSelectedChange() {
		// getSelectedRow gives the lowest selected index, so with several rows selected only the
		// first is edited.
		int row = mTable.getSelectedRow();
		if (row >= 0 && getChanges().size() > row) {
			Change change = getChanges().get(row);
			editChange(change);
		}
	}

	private void editChange(Change change) {
		if (canEditChanges()) {
			// savedChange is built from change before the dialog runs and compared afterwards. The
			// modified and default flags then move only when the entry really differs, while the
			// listener is called after any successful close.
			Change savedChange = new Change(change);
			ChangeDialog dlg = new ChangeDialog(getRootWindow(), getChanges(), change, getSettings(), hasNameField());
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				updateTable();
				if (!change.equals(savedChange)) {
					getAppDefinition().setModified(true);   // ok for already modified flag
					getChanges().setDefault(false);
				}
				callChangeListener();
			}
		}
	}

	public void deleteSelectedChange() {
		int row = mTable.getSelectedRow();
		if (row >= 0 && getChanges().size() > row && canEditChanges()) {
			// The Change objects of all selected rows are collected before any is removed, because
			// removing by index would shift the rows after it. Afterwards the selection returns to
			// the first deleted index, clamped to the new last row. Example: deleting rows 3 and 4
			// of five leaves three rows, so row 2 is selected. Nothing happens with no selection
			// or on the gallery table.
			List<Change> changesToRemove = new ArrayList<Change>();
			for (int rowToRemove : mTable.getSelectedRows()) {
				changesToRemove.add(getChanges().get(rowToRemove));
			}
			for (Change change : changesToRemove) {		// use "change" rather than "row" since ordering of selected items may change
				getChanges().remove(change);
			}
			getAppDefinition().setModified(); // don't disturb already modified
												// flag unnecessarily
			getChanges().setDefault(false);
			callChangeListener();
			updateTable();
			if (mTable.getRowCount() > 0) {
				row = Math.min(row, mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	/**
	 * Each selected row gets the negation of its Change's enabled value through setValueAt. That
	 * fires a cell update which tableChanged turns into setEnabled plus one listener call per row.
	 * Sync tables are skipped because they have no checkbox column.
	 */
	private void toggleSelectedRows() {
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0 && hasEnabledField()) {
			for (int row : mTable.getSelectedRows()) {
				Change change = getChanges().get(row);
				mTable.setValueAt(!change.isEnabled(), row, 0);
			}
		}
	}

	public void updateTable() {
		// Clears every row and adds one per Change in list order, so row index equals list index
		// afterwards. The events from clearing and adding carry no single column and are ignored
		// by tableChanged. Names use the language from the settings' translation mappings, and row
		// heights are recalculated for the new content.
		int colCount = hasEnabledField() ? 4 : 3;
		DefaultTableModel model = mModel;
		model.setNumRows(0);
		for (Change change : getChanges()) {
			Object[] rowObject = new Object[colCount];
			int i = 0;
			if (hasEnabledField()) {
				rowObject[i++] = change.isEnabled();
			}
			if (hasNameField()) {
				rowObject[i++] = change.getName(getSettings().getTranslationMappings().getLanguage());
				rowObject[i++] = change.getFind();
				rowObject[i] = change.getReplace();
			} else {
				String charName = getFindCharName(change);
				rowObject[i++] = change.getFind();
				rowObject[i++] = charName;
				rowObject[i] = change.getReplace();
			}
			model.addRow(rowObject);
		}
		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Turns char codes in the find text into characters and maps a backslash-escaped asterisk to a
	 * plain one. It returns the Unicode name only when exactly one char remains; for example, a
	 * lone space gives SPACE. Longer text, characters stored as two chars (outside the Basic
	 * Multilingual Plane) and blank names give an empty string.
	 */
	private String getFindCharName(Change change) {
		String charName;
		String find = change.getFind();
		find = StringUtils.convertCharCodesToString(find);
		if (find.equals("\\*")) {
			find = "*";
		}
		if (find.length() == 1) { // else can't be a single special character
			int codePoint = find.codePointAt(0);
			String name = Character.getName(codePoint);
			charName = (StringUtils.isNotBlank(name)) ? name : "";
		} else {
			charName = "";
		}
		return charName;
	}

	public void setAppChangeListener(AppChangeListener listener) {
		mAppChangeListener = listener;
	}

	public Changes getChanges() {
		// Without a list from setChanges this reads the app definition, so setAppDefinition must
		// have been called first.
		return (mChanges != null) ? mChanges : getAppDefinition().getAppConfig()
				.getChanges();
	}

	public void setChanges(Changes changes) {
		// Does not touch the rows; updateTable shows the new list.
		mChanges = changes;
	}

}
