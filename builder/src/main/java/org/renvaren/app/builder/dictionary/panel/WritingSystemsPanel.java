/*
 * Shows the lexicon's writing systems in a four-column table (enabled flag, name, code, type) on a
 * single tab, with an add-language button above it that update() shows only when
 * LexiconEditManager allows adding languages. Table rows mirror getLexicon().getWritingSystems()
 * by index, so each handler maps a row number straight to that list, and every change must keep
 * the two in the same order. Double-click, Enter and the popup's Edit item report the chosen
 * writing system to the registered WritingSystemChangeListener. Add, remove and drag reorder
 * change the lexicon first, then refresh or shift the table rows, then notify the listener.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.components.TableRowTransferHandler;
import org.renvaren.app.builder.common.dialog.LanguageCodeDialog;
import org.renvaren.app.builder.common.table.ColumnTableCellRenderer;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class WritingSystemsPanel extends BaseDabPanel implements TableModelListener
{
	/**
	 * Assigned inside buildTable during construction; every handler and update method reads it, so
	 * none may run before the constructor finishes.
	 */
	private JTable mTable;
	/**
	 * Rows are rebuilt wholesale by updateTable and moved in place by
	 * ReorderableTableModel.reorder.
	 */
	private final DefaultTableModel mModel;
	/**
	 * May be null for add, remove and reorder, which check it, but the selection paths
	 * (double-click, Enter, Edit item) call it unchecked, so it must be set before the user can
	 * pick a row.
	 */
	private WritingSystemChangeListener mWritingSystemChangeListener;
	/**
	 * Created on the first right-click and reused afterwards; updatePopupMenu empties and refills
	 * it each time.
	 */
	private JPopupMenu mPopupMenu;
	/**
	 * Kept as a field so update() can toggle its visibility.
	 */
	private final JPanel mAddLanguagePanel;


	public WritingSystemsPanel(DabSettings settings)
	{
		super(settings);
		setLayout(new BorderLayout());

		// Create panel with info and table
		final JPanel tab1 = new JPanel();
		tab1.setLayout(new BorderLayout());
		final JPanel topPanel = new JPanel(new BorderLayout());
		final JPanel infoPanel = new JPanel();
		// Columns are a 6dlu margin, two fixed columns, a growing column and a 12dlu margin; rows
		// are a 12dlu top gap, a label, a 3dlu gap and a label. The constraint "2, 2, 3, 1" places
		// a label at column 2, row 2, spanning three columns and one row.
		final FormLayout layout = new FormLayout(
				"6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 3dlu, pref, 0dlu");
		infoPanel.setLayout(layout);
		JLabel lblInfo = buildMultiLineLabel(getString("Writing_Systems_Info_1"));
		infoPanel.add(lblInfo, "2, 2, 3, 1");
		lblInfo = buildMultiLineLabel(getString("Writing_Systems_Info_2"));
		infoPanel.add(lblInfo, "2, 4, 3, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);

		final JButton btnAddLanguage = new JButton(getString("Writing_Systems_Add_Language"));
		btnAddLanguage.setToolTipText(getString("Writing_Systems_Add_Language_Tip"));
		btnAddLanguage.addActionListener((e) -> {
			addLanguage();
		});
		mAddLanguagePanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		mAddLanguagePanel.setBorder(new EmptyBorder(6, 6, 0, 6));

		mAddLanguagePanel.add(btnAddLanguage);
		topPanel.add(mAddLanguagePanel, BorderLayout.PAGE_END);
		tab1.add(topPanel, BorderLayout.PAGE_START);

		final JTabbedPane mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		mTabs.addTab(getString("Languages"), tab1);
		add(mTabs, BorderLayout.CENTER);

		// Build the table model and the table, and add to panel
		mModel = buildTableModel();
		final JScrollPane tableScrollPane = buildTable(mModel);
		tab1.add(tableScrollPane, BorderLayout.CENTER);
	}

	private JScrollPane buildTable(DefaultTableModel model)
	{
		mTable = new JTable(model);
		JScrollPane scrollPane = new JScrollPane(mTable);
		scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(
				dialogUnitYToPixels(4), dialogUnitXToPixels(3),
				dialogUnitYToPixels(1), dialogUnitXToPixels(3),
				Color.LIGHT_GRAY));
		mTable.setFillsViewportHeight(true);
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		mTable.setGridColor(Color.LIGHT_GRAY);
		mTable.setDefaultRenderer(Object.class, new ColumnTableCellRenderer());
		mTable.setRowHeight(24);
		mTable.setDragEnabled(true);
		mTable.setDropMode(DropMode.INSERT_ROWS);
		// With INSERT_ROWS the drop row is an insertion index between rows; the handler's
		// canImport rejects drops that isAllowedToMove forbids.
		mTable.setTransferHandler(new WsTableRowTransferHandler(mTable));
		mTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table =(JTable) me.getSource();
				Point p = me.getPoint();
				// rowAtPoint returns -1 for the empty area below the last row, which
				// fillsViewportHeight makes part of the table, so the row >= 0 check ignores
				// clicks there.
				int row = table.rowAtPoint(p);
				if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1 && row >= 0) {
					WritingSystem ws = getLexicon().getWritingSystems().get(row);
					mWritingSystemChangeListener.onWritingSystemSelected(ws);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				int row = mTable.rowAtPoint(e.getPoint());
				// The clicked row is selected before the menu is built because updatePopupMenu
				// reads the current selection to decide its items.
				if (SwingUtilities.isRightMouseButton(e) && row >= 0)
				{
					mTable.setRowSelectionInterval(row, row);
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}

		});
		
		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		// Enter in this input map is bound to "edit", so it opens the selected writing system
		// instead of running the table's usual Enter action.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				JTable table =(JTable) e.getSource();
				int row = table.getSelectedRow();
				if (row >= 0)
				{
					WritingSystem ws = getLexicon().getWritingSystems().get(row);
					mWritingSystemChangeListener.onWritingSystemSelected(ws);
				}
			}
		});
		return scrollPane;
	}

	private void updatePopupMenu()
	{
		// Rebuilt on every show because the items depend on the selected writing system and
		// whether it may be removed.
		if (mPopupMenu == null)
			mPopupMenu = new JPopupMenu();
		else
			mPopupMenu.removeAll();
		
		final WritingSystem ws = getSelectedWritingSystem();
		if (ws != null)
		{
			final JMenuItem mniEdit = new JMenuItem(getString("Edit"));
			makeMenuItemBold(mniEdit);
			mniEdit.addActionListener(e -> {
				mWritingSystemChangeListener.onWritingSystemSelected(ws);
			});
			mPopupMenu.add(mniEdit);

			// Remove is offered only when LexiconEditManager allows it for this writing system and
			// program.
			if (LexiconEditManager.canRemoveLanguage(getLexicon(), ws, getSettings().getProgramName()))
			{
				mPopupMenu.addSeparator();
				final JMenuItem mniRemove = new JMenuItem(getString("Writing_Systems_Remove_Language"));
				mniRemove.addActionListener(e -> {
					removeLanguage();
				});
				mPopupMenu.add(mniRemove);
			}
		}
	}
	
	public DefaultTableModel buildTableModel()
	{
		DefaultTableModel model = new ReorderableTableModel(getColumnNames(), 0)
		{
			@Override
			public boolean isCellEditable(int row, int column) {
				// This override replaces ReorderableTableModel's always-false rule: only the
				// enabled checkbox is editable, and never on row 0, so the first writing system
				// cannot be disabled; row 2 column 0 is editable, row 2 column 1 is not.
				return column == 0 && row > 0;
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// Declaring column 0 as Boolean lets the table use its Boolean checkbox renderer
				// and editor there instead of ColumnTableCellRenderer.
				return column == 0 ? Boolean.class : String.class;
			}
		};
		// The panel listens to its own model so checkbox edits reach tableChanged and update the
		// writing system.
		model.addTableModelListener(this);
		return model;
	}

	@Override
	public void update()
	{
		// Columns are reset before rows are loaded because setColumnIdentifiers also resets the
		// column widths.
		updateTableColumns();
		updateTable();
		mAddLanguagePanel.setVisible(LexiconEditManager.canAddLanguages(getLexicon(), getSettings().getProgramName()));
	}
	
	private WritingSystem getSelectedWritingSystem()
	{
		final int row = mTable.getSelectedRow();
		// Bounds are checked against the lexicon list, so no selection (-1) or a stale row gives
		// null.
		final boolean isValid = row >= 0 && row < getLexicon().getWritingSystems().size();
		return (isValid ? getLexicon().getWritingSystems().get(row) : null);		
	}
	
	private void removeLanguage()
	{
		final WritingSystem ws = getSelectedWritingSystem();
		final String programName = getSettings().getProgramName();
		if (LexiconEditManager.canRemoveLanguage(getLexicon(), ws, programName))
		{
			final String language = ws.getFirstNameAndCode();
			final boolean hasUnsavedChanges = LexiconEditorFrame.hasUnsavedChanges(getLexicon());
			// Entries are counted only when there are no unsaved changes; the 0 placeholder is
			// never read because the unsaved branch is tested first. The branches then go:
			// negative count means the lookup failed, positive means the language still has text,
			// and zero leads to the confirmation.
			final int entryCount = (hasUnsavedChanges ? 0 : LexiconEditManager.countEntriesWithLanguage(getLexicon(), ws.getCode()));
			if (hasUnsavedChanges)
			{
				// Show message that unsaved changes need to be saved or cancelled.
				JOptionPane.showMessageDialog(this, getString("Writing_Systems_Remove_Language_Unsaved"), programName, JOptionPane.INFORMATION_MESSAGE);
			}
			else if (entryCount < 0)
			{
				// Error occurred; show message.
				final String msg = getStringFormat("Lexicon_Editor_Error", DabFileManager.getFullLexiconDbFilename(getLexicon()));
				JOptionPane.showMessageDialog(this, msg, programName, JOptionPane.ERROR_MESSAGE);
			}
			else if (entryCount > 0)
			{
				// Show message that language has text.
				final String msg = getStringFormat("Writing_Systems_Remove_Language_Has_Text", language, entryCount);
				JOptionPane.showMessageDialog(this, msg, programName, JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				// Ask if user wants to remove language.
				final String msg = getStringFormat("Writing_Systems_Remove_Language_Query", language);
				final int answer = JOptionPane.showConfirmDialog(this, msg, programName, JOptionPane.YES_NO_OPTION);
				// JOptionPane.OK_OPTION and YES_OPTION share the same value, so a Yes answer
				// passes this test.
				if (answer == JOptionPane.OK_OPTION)
				{
					LexiconEditManager.removeGlossLanguage(getLexicon(), ws);
					// The table is refreshed before the listener is told, so the listener sees
					// rows that already match the lexicon.
					updateTable();
					if (mWritingSystemChangeListener != null)
						mWritingSystemChangeListener.onWritingSystemRemoved(ws, getLexicon());				
				}
			}
		}		
	}

	private void addLanguage()
	{
		// Display the Language Code dialog.
		LanguageCodeDialog dlg = new LanguageCodeDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			// Add a new gloss writing system for the selected language if it isn't already present.
			final LangCodeInfo codeInfo = dlg.getSelectedLanguageCode();
			// A null result means the code is already in the lexicon, which the else branch
			// reports.
			final WritingSystem ws = LexiconEditManager.addGlossLanguage(getLexicon(), codeInfo.getLangCode(), codeInfo.getLangName());
			if (ws != null)
			{
				// Add a font for the new language.
				DabFileManager.addFontForNewLanguage(getLexicon(), getSettings(), ws);
				updateTable();
				if (mWritingSystemChangeListener != null)
					mWritingSystemChangeListener.onWritingSystemAdded(ws, getLexicon());
			}
			else
			{
				final String msg = getStringFormat("Writing_Systems_Language_Exists", codeInfo.getLangCode());
				JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.INFORMATION_MESSAGE);				
			}
		}
	}

	private void updateTableColumns()
	{
		final String[] columnNames = getColumnNames();
		// Resetting identifiers rebuilds the table columns, so the widths below must be applied
		// again each time; column 0 is capped at 40 dlu and AUTO_RESIZE_LAST_COLUMN gives spare
		// width to column 3.
		mModel.setColumnIdentifiers(columnNames);
		// Set reasonable column widths.
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
		mTable.getColumnModel().getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
		mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(25));
		mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(25));
	}

	/** Returns the column names of the table. */
	private String[] getColumnNames()
	{
		final String[] columnNames = new String[4];
		columnNames[0] = getString("Enabled");
		columnNames[1] = getString("Language_Name");
		columnNames[2] = getString("Writing_Systems_Code");
		columnNames[3] = getString("Writing_Systems_Type");
		return columnNames;
	}

	/**
	 * Updates the contents of the table.
	 */
	public void updateTable()
	{
		// Clearing and re-adding in lexicon order keeps row index equal to list index. The type
		// cell joins the localized vernacular and gloss labels with ", ", giving both labels when
		// both flags are set and an empty string when neither is.
		mModel.setNumRows(0);
		for (WritingSystem ws : getLexicon().getWritingSystems())
		{
			final Object [] obj = new Object[4];
			obj[0] = ws.isEnabled();
			obj[1] = ws.getNames().getFirstText();
			obj[2] = ws.getCode();
			final List<String> types = new ArrayList<String>();
			if (ws.isVernacular())
				types.add(getString("Writing_Systems_Type_Vernacular"));
			if (ws.isGloss())
				types.add(getString("Writing_Systems_Type_Gloss"));
			obj[3] = String.join(", ", types);
			mModel.addRow(obj);
		}
		// Row heights are recomputed after the rows change.
		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Updates the enabled state of a writing system when the user changes the
	 * enabled column of the table.
	 * @param e TableModelEvent
	 */
	@Override
	public void tableChanged(TableModelEvent e)
	{
		final int row = e.getFirstRow();
		final int column = e.getColumn();
		final TableModel model = mTable.getModel();
		// Row adds, clears and fireTableDataChanged all report column -1, so this test ignores
		// them and only single-cell edits pass.
		if (model != null && column >= 0 && row >= 0)
		{
			Object data = model.getValueAt(row, column);
			if (column == 0 && row < getLexicon().getWritingSystems().size()) {
				final WritingSystem ws = getLexicon().getWritingSystems().get(row);
				// The cast relies on getColumnClass declaring column 0 as Boolean.
				ws.setEnabled((Boolean)data);
			}
		}
	}
	
	public void setWritingSystemChangeListener(WritingSystemChangeListener listener)
	{
		mWritingSystemChangeListener = listener;
	}

	/**
	 * Lets the drag handler move rows; getLexicon() and isAllowedToMove come from the enclosing
	 * panel.
	 */
	private class ReorderableTableModel extends DefaultTableModel implements Reorderable
	{
		/**
		 * The only reason for this small and relatively useless class is to implement the 
		 * Reorderable interface.
		 * @param columnNames
		 * @param rows
		 */
		ReorderableTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		@Override
		public void reorder(int from, int to)
		{
			final WritingSystem ws = getLexicon().getWritingSystems().get(from);
			// The rule is checked again here, so a refused move changes neither the lexicon nor
			// the table.
			final boolean allowMove = isAllowedToMove(from, to);
			if (allowMove)
			{
				getLexicon().getWritingSystems().reorder(from, to);
				@SuppressWarnings("unchecked")
				Vector<Object> rowData = (Vector<Object>) getDataVector().remove(from);
				// The target is an insertion index counted before the removal. Example: with five
				// rows, moving 1 to 4 removes index 1, shifting the later rows up, so the row is
				// inserted at 3 and lands last.
				if (from < to)
					--to;
				getDataVector().add(to, rowData);
				// Only after the lexicon and row vector agree is the change fired and the listener
				// told; the lexicon is then marked modified.
				fireTableDataChanged();
				if (mWritingSystemChangeListener != null)
					mWritingSystemChangeListener.onWritingSystemReordered(ws, getLexicon());
				getLexicon().setModified(true);
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
		
	}
	/**
	 * Here `to` is the insertion index. Example with rows [Vernacular, Gloss, Gloss]: moving 0 to
	 * 2 is refused because row 1 is not Vernacular; moving the Gloss at 2 to 0 is refused, but to
	 * 1 is allowed.
	 */
	private boolean isAllowedToMove(int from, int to)
	{
		/*
		 * A Vernacular writing system may move anywhere, except that the first
		 * one may only move down if the second is also Vernacular. A Gloss
		 * writing system may not move to the top.
		 */
		final WritingSystem ws = getLexicon().getWritingSystems().get(from);
		boolean allowMove;
		if (ws.isVernacular())
		{
			if (to < from)
			{
			allowMove = true;
			}
			else if (from > 0)
			{
				allowMove = true;
			}
			else
			{
				// The user dropped a Vernacular at top or below the first.
				// The only real worry is moving the first Vernacular to below
				// the second.
				final WritingSystem secondWs = (getLexicon().getWritingSystems().size() > 1 ? 
						getLexicon().getWritingSystems().get(1) : null);
				allowMove = (secondWs != null && secondWs.isVernacular());
			}
		}
		else	// !ws.isVernacular()
		{
			allowMove = (to > 0);
		}
		return allowMove;		
	}

	public class WsTableRowTransferHandler extends TableRowTransferHandler
	{
		public WsTableRowTransferHandler(JTable table) {
			super(table);
		}
		
		@Override
		public boolean canImport(TransferHandler.TransferSupport info)
		{
			// The source row comes from the transferable's local object flavor; returning false
			// marks the location as not accepting the drop.
			boolean allowed = super.canImport(info);
			if (allowed)
			{
				JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
				int rowFrom;
				try
				{
					rowFrom = (Integer) info.getTransferable().getTransferData(this.getLocalObjectFlavor());
				}
				catch (UnsupportedFlavorException | IOException e)
				{
					// If the row cannot be read, the rules are checked as if row 0 were being
					// dragged.
					rowFrom = 0;
				}
				final int row = dl.getRow();
				// Row -1 means there is no insertion point.
				if (row == -1 || !isAllowedToMove(rowFrom, row))
					return false;
			}
			return allowed;
		}

		@Override
		protected void exportDone(JComponent c, Transferable t, int act)
		{
			// Runs when a drag ends, whether or not it was dropped, restoring row heights and the
			// normal cursor.
			TableUtils.updateRowHeights(mTable);
			mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	}	// end of WsTableRowTransferHandler.
}
