/*
 * Lists one assistant's AI providers in a table with three columns: an enabled checkbox, the
 * service name and a model description. The user can add, edit, delete, toggle, drag to reorder,
 * copy and paste providers. The table model is only a view: updateTable rebuilds every row from
 * the assistant's provider list, tableChanged writes checkbox edits back, and reorder moves the
 * list in step with the rows, so row index and list index must stay equal. setAssistant has to be
 * called before updateTable or any user action, because getProviders reads the assistant.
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
import org.renvaren.app.lib.common.ai.AIModels;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.AIProviders;
import org.renvaren.app.lib.common.ai.gloo.GlooModelFamily;
import org.renvaren.app.lib.common.ai.gloo.GlooRoutingMethod;
import org.renvaren.app.lib.common.ai.gloo.GlooTradition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AssistantProviderTablePane extends BaseScrollPane implements TableModelListener {

	/**
	 * The model has to exist before the table is built on it, and initTable sizes columns that
	 * come from that model. Rows stay empty until setAssistant and then updateTable are called.
	 */
	public AssistantProviderTablePane(Settings settings) {
		super();

		setSettings(settings);

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		initTable(mTable);
	}

	/*----------------------------------------------------------------------------------------------
	 * Member Variables
	 *--------------------------------------------------------------------------------------------*/

	private final AppBuilderTable mTable;
	/**
	 * Its row data matches getProviders() index for index, so every row-based lookup below indexes
	 * straight into the provider list.
	 */
	private final ReorderableTableModel mModel;
	/**
	 * Stays null until setAssistant is called; getProviders dereferences it without a check.
	 */
	private Assistant mAssistant;
	/**
	 * Created on the first right-click and rebuilt each time it is shown.
	 */
	private JPopupMenu mPopupMenu;
	/**
	 * Static, so providers copied in one pane can be pasted into any other instance of this pane,
	 * such as another assistant's table.
	 */
	private static AIProviders mCopiedProviders = new AIProviders();

	/*----------------------------------------------------------------------------------------------
	 * Private Methods
	 *--------------------------------------------------------------------------------------------*/

	private void initTable(JTable table) {
		// Only the last (model) column absorbs width changes when the pane is resized.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		TableColumnModel colModel = table.getColumnModel();
		// Column 0 holds the enabled checkbox and is held between 30 and 40 dialog units wide.
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));

		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);

				// A left double-click edits the provider under the pointer, which can differ from
				// the current selection.
				if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
					AIProvider provider = getProviders().get(row);
					editProvider(provider);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// if right button is clicked on a row of the table, update and show the context menu
				if (SwingUtilities.isRightMouseButton(e)) {
					int clickedRow = table.rowAtPoint(e.getPoint());
					// if the clicked row is not already one of those that is selected, make it selected
					if (clickedRow >= 0 && !table.isRowSelected(clickedRow)) {
						table.setRowSelectionInterval(clickedRow, clickedRow);
					}
					// The menu is rebuilt on every right-click so its items match the current
					// selection and clipboard.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		table.setDragEnabled(true);
		// Drops land between rows rather than on them.
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new TableRowTransferHandler(table));

		// Enable standard actions for DEL, ENTER and SPACE.
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = table.getActionMap();
		// The key returned by addDeleteKeyStrokes names the delete action in both the input map
		// and the action map.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedProvider();
			}
		});

		// This replaces JTable's default ENTER binding in this map, so ENTER edits instead of
		// moving to the next row.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit"); //$NON-NLS-1$
		actionMap.put("edit", new AbstractAction() { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				editSelectedProvider();
			}
		});

		// SPACE flips each selected row, not just the lead row.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle"); //$NON-NLS-1$
		actionMap.put("toggle", new AbstractAction() { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				toggleSelectedRows();
			}
		});

		// Add non-standard (ie, only on a popup menu) actions for copy and paste.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		// getMenuShortcutKeyMaskEx gives the platform's menu shortcut modifier, which the popup
		// menu's accelerators also use.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), "copyAssistantProviders"); //$NON-NLS-1$
		actionMap.put("copyAssistantProviders", new AbstractAction() { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				copySelectedProviders();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), "pasteAssistantProviders"); //$NON-NLS-1$
		actionMap.put("pasteAssistantProviders", new AbstractAction() { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				pasteProviders();
			}
		});
	}

	/**
	 * Throws NullPointerException if setAssistant has not been called yet.
	 */
	private AIProviders getProviders() {
		return mAssistant.getProviders();
	}

	public void setAssistant(Assistant assistant) {
		mAssistant = assistant;
	}

	/**
	 * Show or hide items on the popup menu as appropriate.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			// define the popup menu for the first time
			mPopupMenu = new JPopupMenu();

		} else {
			// clear out old stuff from the popup menu, ready to redefine it
			mPopupMenu.removeAll();
		}

		// getSelectedRow returns the first selected index, or -1 when nothing is selected, so Edit
		// and Delete appear only when there is a selection.
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			// editing and deleting an existing provider
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(e -> editSelectedProvider());
			Font font = mniEditItem.getFont();
			mniEditItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

			mPopupMenu.addSeparator();

			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedProvider());
		}

		// Copy needs a selection and an assistant, while paste below needs only a non-empty
		// clipboard. A right-click on empty table space can therefore show paste alone, or an
		// empty menu.
		if (row >= 0 && mAssistant != null) {
			// allow providers to be copied
			mPopupMenu.addSeparator();

			JMenuItem mniCopyItem = new JMenuItem(getString("Assistant_Provider_Copy"));
			mniCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			mPopupMenu.add(mniCopyItem);
			mniCopyItem.addActionListener(e -> copySelectedProviders());
		}

		if (mAssistant != null && !mCopiedProviders.isEmpty()) {
			// A separator is added only after earlier items, so the menu never opens with one.
			if (mPopupMenu.getComponentCount() > 0) {
				mPopupMenu.addSeparator();
			}
			// allow providers to be pasted
			JMenuItem mniPasteItem = new JMenuItem(getString("Assistant_Provider_Paste"));
			mniPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			mPopupMenu.add(mniPasteItem);
			mniPasteItem.addActionListener(e -> pasteProviders());
		}
	}

	private ReorderableTableModel buildTableModel() {
		ReorderableTableModel model = new ReorderableTableModel(new String[] {
			getString("Changes_Enabled"), //$NON-NLS-1$
			getString("Assistant_Provider_Service"), //$NON-NLS-1$
			getString("AI_Model"), //$NON-NLS-1$
			}, 0);

		// Registers this pane so checkbox edits reach tableChanged.
		model.addTableModelListener(this);
		return model;
	}

	/*----------------------------------------------------------------------------------------------
	 * Events
	 *--------------------------------------------------------------------------------------------*/

	@Override
	/** Table Model Listener */
	public void tableChanged(TableModelEvent e) {
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();

		// addRow, setNumRows and fireTableDataChanged all fire events whose column is -1
		// (ALL_COLUMNS), so rebuilds and reorders return here. Only single-cell updates get
		// through.
		if (model == null || column < 0 || row < 0) {
			return;
		}

		Object data = model.getValueAt(row, column);
		if (column == 0) {
			// Guards against an event for a row index that has no provider in the list.
			if (row < getProviders().size()) {
				AIProvider provider = getProviders().get(row);
				boolean enabled = (Boolean) data;
				// Modified is set only on a real change, so setting a value it already holds
				// leaves the definition unmodified.
				if (provider.isEnabled() != enabled) {
					provider.setEnabled(enabled);
					getAppDefinition().setModified();
				}
			}
		}
	}

	public void addProvider() {
		getAssistant().getTasks().size();
		// On success the table is rebuilt from the provider list and the definition is marked
		// modified; a cancelled wizard changes nothing in this pane.
		AssistantProviderWizard dlg = new AssistantProviderWizard(getRootWindow(), getLibrary(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			getAppDefinition().setModified();
		}
	}

	private AppLibrary getLibrary() {
		return (AppLibrary) getAppDefinition();
	}

	private Assistant getAssistant() {
		return mAssistant;
	}

	public void editSelectedProvider() {
		int row = mTable.getSelectedRow();
		// With several rows selected, only the first one is edited.
		if (row >= 0 && getProviders().size() > row) {
			final AIProvider provider = getProviders().get(row);
			editProvider(provider);
		}
	}

	private void editProvider(AIProvider provider) {
		// Need to keep hold of the original version in case the user cancels the edit...
		AIProvider savedProvider = new AIProvider(provider);

		// The dialog is handed the live provider, which is why the snapshot is copied back with
		// copyFrom on cancel.
		AssistantProviderDialog dlg = new AssistantProviderDialog(getRootWindow(), getSettings(), provider);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
			// Don't bother setting modified state unless one or more values in the provider have changed!
			if (!provider.equals(savedProvider)) {
				getAppDefinition().setModified();
			}
		} else {
			// Restore the original version of the edited provider!
			provider.copyFrom(savedProvider);
		}
	}

	public void deleteSelectedProvider() {
		int row = mTable.getSelectedRow();
		if (row >= 0 && getProviders().size() > row) {
			AIProviders toRemove = new AIProviders();
			// Providers are gathered first and then removed by object, because removing by index
			// would shift later rows. With rows 1 and 2 selected, removing index 1 first would
			// move the old row 2 to index 1.
			for (int rowToRemove : mTable.getSelectedRows()) {
				toRemove.add(getProviders().get(rowToRemove));
			}
			for (AIProvider provider : toRemove) {
				getProviders().remove(provider);
			}
			getAppDefinition().setModified();
			updateTable();
			if (mTable.getRowCount() > 0) {
				// The selection stays at the first selected index, clamped to the new last row.
				// Deleting row 3 of 4 leaves 3 rows, and min(3, 2) selects row 2.
				row = Math.min(row, mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}
	}

	private void copySelectedProviders() {
		if (mAssistant != null) {
			AIProviders copiedProviders = new AIProviders();
			for (int row : mTable.getSelectedRows()) {
				// Each selected provider is stored as a new AIProvider built from it, not as the
				// object in the live list.
				copiedProviders.add(new AIProvider(getProviders().get(row)));
			}
			// note we only 'discard' the currently-copied providers if we can replace them with at least one copied provider
			if (!copiedProviders.isEmpty()) {
				mCopiedProviders = copiedProviders;
			}
		}
	}

	private void pasteProviders() {
		if (mAssistant != null && !mCopiedProviders.isEmpty()) {
			for (AIProvider copiedProvider : mCopiedProviders) {
				// A new AIProvider is built for each paste, so the same clipboard entries can be
				// pasted again without two rows sharing one object. Pasted providers go after the
				// existing ones.
				getProviders().add(new AIProvider(copiedProvider));
			}
			getAppDefinition().setModified();
			updateTable();
		}
	}

	private void toggleSelectedRows() {
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0) {
			for (int row : mTable.getSelectedRows()) {
				AIProvider provider = getProviders().get(row);
				// Setting the value through the table fires a column-0 cell update, so
				// tableChanged applies it to the provider and marks the definition modified. Each
				// row flips on its own: rows that are true,false become false,true.
				mTable.setValueAt(!provider.isEnabled(), row, 0);
			}
		}
	}

	public void updateTable() {
		DefaultTableModel model = mModel;

		// Empty our table model
		model.setNumRows(0);

		// Add all the providers to the end of the table
		for (final AIProvider provider : getProviders()) {
			Object[] rowObject = new Object[3];
			rowObject[0] = provider.isEnabled();
			// Columns 1 and 2 are display text only; only column 0 is ever written back to a
			// provider.
			rowObject[1] = provider.getProviderService().getDisplayName();
			rowObject[2] = getProviderModelDisplayText(provider);

			model.addRow(rowObject);
		}
		// Row heights are recalculated after the rows are replaced.
		TableUtils.updateRowHeights(mTable);
	}

	private String getProviderModelDisplayText(AIProvider provider) {
		String text;
		// GLOO providers are described by their routing features; every other service shows its
		// model's display name.
		if (provider.getProviderService() == AIProviderService.GLOO) {
			text = getGlooModelDisplayText(provider);
		} else {
			text = getModelDisplayText(provider.getModel());
		}
		return text;
	}

	private String getGlooModelDisplayText(AIProvider provider) {
		GlooRoutingMethod routingMethod = GlooRoutingMethod.fromString(provider.getFeatures().getValue("gloo-routing-mode"));
		if (routingMethod == null) {
			// default to auto-routing method if missing or invalid
			routingMethod = GlooRoutingMethod.AUTO_ROUTING;
		}
		String text;
		switch (routingMethod) {
			case MODEL_FAMILY:
				// Routing by family shows the family text from the "gloo-model-family" feature,
				// which falls back to OPENAI.
				text = StringUtils.format(getString("AI_Provider_Gloo_Routing_Display_Model_Family"), getGlooModelFamilyDisplayText(provider));
				break;
			case MODEL_CHOICE:
				// A blank model goes through getModelDisplayText and then getDetailText, and ends
				// as the not-available message.
				text = StringUtils.format(getString("AI_Provider_Gloo_Routing_Display_Model"), getDetailText(getModelDisplayText(provider.getModel())));
				break;
			case AUTO_ROUTING:
			default:
				text = getString("AI_Provider_Gloo_Routing_Display_Auto");
				break;
		}
		String tradition = getGlooTraditionDisplayText(provider);
		// getGlooTraditionDisplayText returns "" when no tradition resolves, so nothing is
		// appended. Otherwise the tradition text is added in parentheses after the routing text.
		if (StringUtils.isNotBlank(tradition)) {
			text += " (" + tradition + ")";
		}
		return text;
	}

	private String getGlooModelFamilyDisplayText(AIProvider provider) {
		GlooModelFamily modelFamily = GlooModelFamily.fromString(provider.getFeatures().getValue("gloo-model-family"));
		if (modelFamily == null) {
			// default to OpenAI if missing or invalid
			modelFamily = GlooModelFamily.OPENAI;
		}
		return getGlooModelFamilyDisplayText(modelFamily);
	}

	/**
	 * Family names are fixed strings and are not looked up through getString.
	 */
	private String getGlooModelFamilyDisplayText(GlooModelFamily modelFamily) {
		String text;
		switch (modelFamily) {
			case ANTHROPIC:
				text = "Anthropic";
				break;
			case GOOGLE:
				text = "Google";
				break;
			case OPEN_SOURCE:
				text = "Open source";
				break;
			case OPENAI:
			default:
				text = "OpenAI";
				break;
		}
		return text;
	}

	private String getGlooTraditionDisplayText(AIProvider provider) {
		GlooTradition tradition = GlooTradition.fromString(provider.getFeatures().getValue("gloo-tradition"));
		String text = "";
		if (tradition != null) {
			// Any tradition other than the three listed maps to the evangelical text.
			switch (tradition) {
				case CATHOLIC:
					text = getString("AI_Provider_Gloo_Tradition_Catholic");
					break;
				case MAINLINE:
					text = getString("AI_Provider_Gloo_Tradition_Mainline");
					break;
				case GENERAL_CHRISTIAN:
					text = getString("AI_Provider_Gloo_Tradition_General_Christian");
					break;
				default:
					text = getString("AI_Provider_Gloo_Tradition_Evangelical");
					break;
			}
		}
		return text;
	}

	private String getModelDisplayText(String model) {
		String modelName = AIModels.getModelDisplayName(model);
		// Falls back to the raw model id when no display name is known, so an unrecognised id
		// still shows.
		return StringUtils.isNotBlank(modelName) ? modelName : model;
	}

	private String getDetailText(String text) {
		// Used only for the model-choice routing text, so that a blank model shows a message
		// instead of nothing.
		return StringUtils.isNotBlank(text) ? text : getString("AI_Provider_Gloo_Routing_Model_Details_Not_Available");
	}

	/**
	 * Keeps the provider list and the row vector in the same order. Only column 0 is editable.
	 */
	private class ReorderableTableModel extends DefaultTableModel implements Reorderable {

		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}

		@Override
		public void reorder(int from, int to) {
			// The provider list is moved first with the same two indices, and the row vector is
			// then changed to match.
			getProviders().reorder(from, to);
			@SuppressWarnings("rawtypes")
			Vector dataVector = getDataVector();
			@SuppressWarnings("unchecked")
			Object o = dataVector.remove(from);
			// to is an insert-before index in the original order, and removing from shifts later
			// indices down by one. Rows A,B,C,D with from 0 and to 3: removal gives B,C,D, to
			// becomes 2, and the insert gives B,C,A,D.
			if (from < to) {
				to--;
			}
			dataVector.add(to, o);
			// This event has column ALL_COLUMNS, so tableChanged ignores it.
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return (isEnabledColumn(column));
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Reporting Boolean lets JTable edit column 0 as a checkbox, alongside the renderer
			// set in initTable.
			if (isEnabledColumn(column)) {
				return Boolean.class;
			} else {
				return String.class;
			}
		}

		private boolean isEnabledColumn(int column) {
			return (column == 0);
		}
	}
}
