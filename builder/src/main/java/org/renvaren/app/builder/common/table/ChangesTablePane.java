/*
 * Shows a list of find/replace Change objects in a Swing table inside a scroll pane, laid out in
 * one of three ways picked by a table-type code. Data flows one way for display: updateTable
 * rebuilds every row from getChanges(). Edits flow the other way: dialogs, delete, paste and drag
 * reordering change the Changes list first and then refresh the rows, while checkbox clicks come
 * back through tableChanged. Each edit marks the app definition modified, clears the default flag
 * on Changes and calls the optional AppChangeListener. Copied changes sit in a static list, so a
 * copy made in one pane can be pasted into any other pane.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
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
import javax.swing.SwingUtilities;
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

public class ChangesTablePane extends BaseScrollPane implements TableModelListener {

	/**
	 * Table-type codes. MAIN and GALLERY tables get a checkbox column and a name column, and SYNC
	 * gets neither. GALLERY tables refuse edit, delete, paste and drag reordering, though their
	 * checkboxes stay editable.
	 */
	public static final int MAIN_CHANGES_TABLE = 1;
	public static final int SYNC_CHANGES_TABLE = 2;
	public static final int GALLERY_CHANGES_TABLE = 3;

	private final AppBuilderTable mTable;
	private final ReorderableTableModel mModel;
	private final int mTableType;
	/**
	 * Optional override list. When it is null, getChanges falls back to the app config's changes,
	 * and every row index in this class refers to whichever list is current.
	 */
	private Changes mChanges;

	private AppChangeListener mAppChangeListener = null;
	private JPopupMenu mPopupMenu;

	/**
	 * Shared by every pane and replaced only by a non-empty copy, so an empty selection leaves the
	 * previous clipboard in place. It holds Change objects built with the copy constructor, not
	 * the table's own instances.
	 */
	private static List<Change> mCopiedChanges = new ArrayList<Change>(); // copy and paste across all tables

	public ChangesTablePane(Settings settings, int tableType) {
		super(settings);

		// This must be assigned before buildTableModel, which reads it through hasEnabledField and
		// hasNameField to choose the columns.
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
		// i is the first column after the optional checkbox. With the checkbox, name/find/replace
		// are columns 1 to 3; without it, find/character/replace are columns 0 to 2.
		int i = 0;
		if (hasEnabledField()) {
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
				JTable table =(JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				if (row >= 0) {
					if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
						// The row index is used directly as the list index. This holds because
						// updateTable adds one row per change in list order and no sorter is
						// installed.
						Change change = getChanges().get(row);
						editChange(change);
					}
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// The popup is rebuilt on every right click, so its items match the current
				// selection and clipboard.
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		// Drag-and-drop reordering is only offered in editable tables, and drops land between
		// rows.
		if (canEditChanges()) {
			table.setDragEnabled(true);
			table.setDropMode(DropMode.INSERT_ROWS);
			table.setTransferHandler(new TableRowTransferHandler(table));
		}

		// Bindings are registered under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys also work
		// while focus is on a component inside the table.
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = table.getActionMap();

		// The helper registers the delete keystrokes in inputMap, and its return value serves as
		// their action key.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedChange();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedChange();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		actionMap.put("toggle", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleSelectedRows();
			}
		});
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(); // accel key (ctrl or command)
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), "copyChanges");
		actionMap.put("copyChanges", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copySelectedChanges();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), "pasteChanges");
		actionMap.put("pasteChanges", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pasteChanges();
			}
		});
	}

	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		// Edit, copy and delete need a selected row, and paste needs a non-empty clipboard. In a
		// gallery table no items are added at all.
		int row = mTable.getSelectedRow();
		if (canEditChanges()) {
			if (row >= 0) {
				JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
				mPopupMenu.add(mniEditItem);
				makeMenuItemBold(mniEditItem);
				mniEditItem.addActionListener(e -> editSelectedChange());

				mPopupMenu.addSeparator();
				JMenuItem mniCopyItem = new JMenuItem(getString("Changes_Copy_Changes"));
				mniCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
				mPopupMenu.add(mniCopyItem);
				mniCopyItem.addActionListener(e -> copySelectedChanges());

				mPopupMenu.addSeparator();
				JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
				mPopupMenu.add(mniDeleteItem);
				mniDeleteItem.addActionListener(e -> deleteSelectedChange());
			}

			if (!mCopiedChanges.isEmpty()) {
				// A separator is added only when items come before it, so a menu with paste alone
				// starts without one.
				if (mPopupMenu.getComponentCount() > 0) {
					mPopupMenu.addSeparator();
				}
				JMenuItem mniPasteItem = new JMenuItem(getString("Changes_Paste_Changes"));
				mniPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
				mPopupMenu.add(mniPasteItem);
				mniPasteItem.addActionListener(e -> pasteChanges());
			}
		}
	}

	public ReorderableTableModel buildTableModel() {
		// The column count and names follow the same layout as initTable and updateTable. The
		// checkbox header uses the Changes_Enabled text for the main table and Changes_Selected
		// for the gallery table.
		int colCount = hasEnabledField() ? 4 : 3;
		String[] columnNames = new String[colCount];
		int i = 0;
		if (hasEnabledField()) {
			columnNames[i++] = (mTableType == MAIN_CHANGES_TABLE ? getString("Changes_Enabled") : getString("Changes_Selected"));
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
	public void tableChanged(final TableModelEvent e) {
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		// Row inserts and deletes from updateTable, and the full refresh from reorder, fire events
		// whose column is ALL_COLUMNS (-1). Rebuilding the rows therefore never reaches the
		// checkbox logic; only single-cell updates do.
		if (model != null && column >= 0 && row >= 0) {
			Object data = model.getValueAt(row, column);
			if (column == 0) {
				if (row < getChanges().size()) {
					Change change = getChanges().get(row);
					boolean enabled = (boolean) data;
					// Only a real flip notifies the listener. Setting true on a change that is
					// already enabled does nothing.
					if (!(change.isEnabled() == enabled)) {
						change.setEnabled(enabled);
						callChangeListener();
					}
				}
			}
		}
	}

	public void addChange() {
		// The dialog gets the Changes list and a null change. On success the table is rebuilt from
		// the list, so whatever the dialog added shows up.
		ChangeDialog dlg = new ChangeDialog(getRootWindow(), getChanges(), null, getSettings(), hasNameField());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			getAppDefinition().setModified(true);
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
		ChangeGalleryDialog dlg = new ChangeGalleryDialog(getRootWindow(), getChanges(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			getAppDefinition().setModified(true);
			getChanges().setDefault(false);
			callChangeListener();
		}
	}

	private boolean canEditChanges() {
		return (mTableType != GALLERY_CHANGES_TABLE);
	}

	private boolean hasEnabledField() {
		return (mTableType == MAIN_CHANGES_TABLE || mTableType == GALLERY_CHANGES_TABLE);
	}

	private boolean hasNameField() {
		return (mTableType == MAIN_CHANGES_TABLE || mTableType == GALLERY_CHANGES_TABLE);
	}

	public void editSelectedChange() {
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			if (getChanges().size() > row) {
				Change change = getChanges().get(row);
				editChange(change);
			}
		}
	}

	private void editChange(Change change) {
		if (canEditChanges()) {
			// A snapshot taken before the dialog opens means the modified and default flags change
			// only if the dialog altered the Change. The listener is still called after any
			// successful close.
			Change savedChange = new Change(change);
			ChangeDialog dlg = new ChangeDialog(getRootWindow(), getChanges(), change, getSettings(), hasNameField());
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				updateTable();
				if (!change.equals(savedChange)) {
					getAppDefinition().setModified(true);
					getChanges().setDefault(false);
				}
				callChangeListener();
			}
		}
	}

	public void deleteSelectedChange() {
		int row = mTable.getSelectedRow();
		if (row >= 0 && getChanges().size() > row) {
			if (canEditChanges()) {
				// Selected changes are collected as objects before any removal. Removing by index
				// inside the loop would shift later rows: with rows 1 and 3 selected, the second
				// removal would hit the original row 4.
				List<Change> changesToRemove = new ArrayList<Change>();
				for (int rowToRemove: mTable.getSelectedRows()) {
					changesToRemove.add(getChanges().get(rowToRemove));
				}
				for (Change change: changesToRemove) {
					getChanges().remove(change);
				}
				getAppDefinition().setModified();
				getChanges().setDefault(false);
				callChangeListener();
				updateTable();
				if (mTable.getRowCount() > 0) {
					// The same index is reselected, clamped to the new last row. For example,
					// deleting rows 3 and 4 of 5 leaves 3 rows, so row min(3, 2) = 2 is selected.
					row = Math.min(row, mTable.getRowCount() - 1);
					mTable.setRowSelectionInterval(row, row);
				}
			}
		}
	}

	private void copySelectedChanges() {
		// Copying has no canEditChanges check, so the keyboard shortcut works in gallery tables
		// too. The popup menu only offers Copy in editable tables.
		List<Change> copiedChanges = new ArrayList<Change>();
		for (int row: mTable.getSelectedRows()) {
			Change change = getChanges().get(row);
			copiedChanges.add(new Change(change));
		}
		if (!copiedChanges.isEmpty()) {
			mCopiedChanges = copiedChanges;
		}
	}

	private void pasteChanges() {
		if (canEditChanges() && !mCopiedChanges.isEmpty()) {
			// Each paste builds new Change objects from the clipboard, so pasting twice adds
			// separate instances. They are appended at the end of the list, whatever the
			// selection.
			for (Change copiedChange: mCopiedChanges) {
				getChanges().add(new Change(copiedChange));
			}
			getAppDefinition().setModified();
			getChanges().setDefault(false);
			callChangeListener();
			updateTable();
		}
	}

	private void toggleSelectedRows() {
		int firstSelectedRow = mTable.getSelectedRow();
		// column 0 only holds the enabled flag when the table has that field
		if (firstSelectedRow >= 0 && hasEnabledField()) {
			for (int row: mTable.getSelectedRows()) {
				Change change = getChanges().get(row);
				// Writing through setValueAt fires a single-cell event, and tableChanged then
				// updates the Change and calls the listener.
				mTable.setValueAt(!change.isEnabled(), row, 0);
			}
		}
	}

	public void updateTable() {
		int colCount = hasEnabledField() ? 4 : 3;
		DefaultTableModel model = mModel;
		// Every row is cleared and rebuilt. Any code that changes the list must call this method
		// to keep row indexes aligned with list indexes.
		model.setNumRows(0);
		for (Change change : getChanges()) {
			Object[] rowObject = new Object[colCount];
			int i = 0;
			if (hasEnabledField()) {
				rowObject[i++] = change.isEnabled();
			}
			if (hasNameField()) {
				// The name is looked up in the current translation language.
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

	private String getFindCharName(Change change) {
		String find = change.getFind();
		// Char codes in the find text are converted first, then the escaped asterisk is turned
		// into a plain one. A name is returned only for a single UTF-16 unit: "A" gives LATIN
		// CAPITAL LETTER A. Multi-character text and supplementary characters, which have length
		// 2, give an empty string.
		find = StringUtils.convertCharCodesToString(find);
		if (find.equals("\\*")) {
			find = "*";
		}
		String charName;
		if (find.length() == 1) {
			int codePoint = find.codePointAt(0);
			String name = Character.getName(codePoint);
			charName = StringUtils.isNotBlank(name) ? name : "";
		} else {
			charName = "";
		}
		return charName;
	}

	public void setAppChangeListener(AppChangeListener listener) {
		mAppChangeListener = listener;
	}

	public Changes getChanges() {
		return mChanges != null ? mChanges : getAppDefinition().getAppConfig().getChanges();
	}

	public void setChanges(Changes changes) {
		mChanges = changes;
	}

	private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}

		@Override
		public void reorder(int from, int to) {
			// The list is moved by Changes.reorder and the row vector is moved here. to is an
			// insert position counted before the removal, so moving down lowers it by one: from 1
			// to 4 removes row 1 and reinserts at index 3.
			getChanges().reorder(from, to);

			Vector dataVector = getDataVector();
			Object o = dataVector.remove(from);
			if (from < to) {
				to--;
			}
			dataVector.add(to, o);
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the checkbox column can be edited in place. Text columns change only through
			// the dialog.
			return isEnabledColumn(column);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			if (isEnabledColumn(column)) {
				// Reporting Boolean makes JTable use its checkbox renderer and editor for this
				// column.
				return Boolean.class;
			} else {
				return String.class;
			}
		}

		private boolean isEnabledColumn(int column) {
			return (hasEnabledField() && column == 0);
		}
	}

	private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
		TableCheckBoxCellRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setBorder(null);
			} else {
				setBackground(table.getBackground());
				setBorder(null);
			}
			// The displayed component comes from the table's default renderer for the column's
			// class, which for the Boolean column is the checkbox renderer.
			return table.getDefaultRenderer(table.getColumnClass(column)).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
}
