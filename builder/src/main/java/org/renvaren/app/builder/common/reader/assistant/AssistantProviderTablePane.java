package org.renvaren.app.builder.common.reader.assistant;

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

/**
 * This is the scrollable pane that contains a table of AI providers.
 */
@SuppressWarnings("serial")
public class AssistantProviderTablePane extends BaseScrollPane
		implements TableModelListener {
	
	private final AppBuilderTable mTable;
	private final ReorderableTableModel mModel;
	private Assistant mAssistant;
	private JPopupMenu mPopupMenu;

	
	/**
	 * Constructor
	 * 
	 * @param settings - Application settings.
	 */
	public AssistantProviderTablePane(Settings settings) {
		setSettings(settings);
		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		initTable(mTable);
	}
	
	/**
	 * This initialises and configures AI provider table
	 * @param table - AI provider table
	 */
	private void initTable(final JTable table) {
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		TableColumnModel colModel = table.getColumnModel();
		
		// Column indexes 0, 1 and 2 must match the order of columnNames in buildTableModel and of
		// rowObject in updateTable.
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));	// Enabled
		colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));	// Enabled
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));	// Enabled
		colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));	// Service column
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));	// Model column
		
		table.addMouseListener(new MouseAdapter() {
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
			 */
			public void mousePressed(MouseEvent me) {
			JTable table =(JTable) me.getSource();
			Point p = me.getPoint();
			int row = table.rowAtPoint(p);
			
			if (row >= 0) {
				if (me.getClickCount() == 2) {
					if (me.getButton() == MouseEvent.BUTTON1) {
						// Row indexes are used directly as provider indexes; this relies on
						// updateTable adding rows in provider order with no sorting or filtering.
						AIProvider provider = getProviders().get(row);
						editProvider(provider);
					}
				}
			}
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new TableRowTransferHandler(table));
		
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = table.getActionMap();
		
		// Set up action to delete the selected AI providers when Del or Backspace key pressed
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {

			/* (non-Javadoc)
			 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedProvider();
			}
		});

		// Set up action to edit the selected AI provider when Enter key pressed
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
		
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedProvider();
			}
		});
		
		// Set up action to toggle enabled for selected rows when user presses SPACE key
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		actionMap.put("toggle", new AbstractAction() {
		
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleSelectedRows();
			}
		});
	}

	/**
	 * Get the AI providers for the currently-loaded app.
	 * @return AI providers
	 */
	private AIProviders getProviders() {
		return mAssistant.getProviders();
	}
	
	/**
	 * Set the AI assistant definition for the currently-loaded app.
	 * @param assistant - An AI assistant definition.
	 */
	public void setAssistant(Assistant assistant) {
		mAssistant = assistant;
	}
	
	/**
	 * This updates the right-click popup menu for the table.
	 */
	private void updatePopupMenu() {
		JMenuItem mniItem;
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		// Edit and Delete are offered only when a row is selected; otherwise the menu is shown
		// empty.
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			final JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);

			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(e -> {
				editSelectedProvider();
			});
			Font font = mniEditItem.getFont();
			mniEditItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
			
			mPopupMenu.addSeparator();
			
			mniItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniItem);
			mniItem.addActionListener(e -> {
				deleteSelectedProvider();
			});
		}
	}

	/**
	 * This builds the table model for the AI providers.
	 * 
	 * We use a custom table model that will respond to drag-and-drop requests
	 * on the table for reordering.
	 * 
	 * @return ReorderableTableModel
	 */
	private ReorderableTableModel buildTableModel() {
		String[] columnNames = new String[] {
						getString("Changes_Enabled"),
						getString("Assistant_Provider_Service"),
						getString("AI_Model") };

		ReorderableTableModel model = new ReorderableTableModel(columnNames, 0);
		model.addTableModelListener(this);

		return model;
	}
	
	/**
	 * When the enabled checkbox in a row of the table changes, update the
	 * enabled state of the matching AI provider.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		// Only single cell edits in column 0 are acted on; structural events such as setNumRows or
		// fireTableDataChanged report column -1 and are ignored.
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		if (model != null) {
			if ((column >= 0) && (row >= 0)) {
				Object data = model.getValueAt(row, column);
				// Bounds check because updateTable adds rows one by one while the providers list
				// is already complete, and after deletes the sizes can briefly differ.
				if ((column == 0) && (row < getProviders().size())) {
					// Enabled for changes
					AIProvider provider = getProviders().get(row);
					boolean enabled = ((Boolean)data).booleanValue();
					// Only writes when the value differs, so rebuilding the table does not touch
					// providers that are unchanged.
					if (provider.isEnabled() != enabled) {
						provider.setEnabled(enabled);

						// Indicate app definition was modified
						getAppDefinition().setModified();
					}
				}			
			}
		}
	}
	
	/**
	 * Add a new provider to the user's app.
	 */
	public void addProvider() {
		int cntOriginal = getAssistant().getTasks().size();
		
		AssistantProviderWizard dlg = new AssistantProviderWizard(getRootWindow(), getLibrary(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();

			// Indicate app definition was modified
			getAppDefinition().setModified();
		}
	}
	
	/**
	 * Get the current app definition.
	 * @return AppLibrary
	 */
	private AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}
	
	/**
	 * Get the AI assistant for the currently-loaded app.
	 * @return Assistant
	 */
	private Assistant getAssistant() {
		return mAssistant;
	}

	/**
	 * Open edit dialog for the selected provider, so that the
	 * user can adjust the configuration.
	 */
	public void editSelectedProvider() {
		int row = mTable.getSelectedRow();
		if ((row >= 0) && (getProviders().size() > row)) {
			AIProvider provider = getProviders().get(row);
			editProvider(provider);
		}
	}

	/**
	 * Handle the edit dialog for the given AI provider
	 * @param provider - A AI provider.
	 */
	private void editProvider(AIProvider provider) {

		// A copy taken before the dialog lets a cancel undo edits made directly on the shared
		// provider object, and lets a successful edit be tested for real change.
		AIProvider savedProvider = new AIProvider(provider);
		
		AssistantProviderDialog dlg = new AssistantProviderDialog(getRootWindow(), getSettings(), provider);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();

			if (!provider.equals(savedProvider)) {
				// Indicate app definition was modified
				getAppDefinition().setModified();
			}
		} else {
			// Restore initial/saved state if not successful
			provider.copyFrom(savedProvider);
		}
	}
	
	/**
	 * Delete the currently-selected AI provider from the table.
	 */
	public void deleteSelectedProvider() {
		int row = mTable.getSelectedRow();
		if ((row >= 0) && (getProviders().size() > row)) {
			// Providers are collected first and removed afterwards, because removing by index in
			// the loop would shift later selected rows onto the wrong providers.
			AIProviders toRemove = new AIProviders();
			for (int rowToRemove : mTable.getSelectedRows()) {
				toRemove.add(getProviders().get(rowToRemove));
			}

			for (AIProvider provider : toRemove) {
				getProviders().remove(provider);
			}
			
			// Indicate app definition was modified
			getAppDefinition().setModified();

			updateTable();

			// Set focus to next row, if possible
			if (mTable.getRowCount() > 0) {
				// Keeps the selection near where it was; for example deleting the last of 3 rows
				// (row 2) selects the new last row 1.
				row = Math.min(row, mTable.getRowCount() - 1);
				mTable.setRowSelectionInterval(row, row);
			}
		}		
	}
	
	/**
	 * Toggle the enabled state of each selected row.
	 */
	private void toggleSelectedRows() {
		int firstSelectedRow = mTable.getSelectedRow();

		if (firstSelectedRow >= 0) {
			for (int row : mTable.getSelectedRows()) {
				AIProvider provider = getProviders().get(row);
				// Goes through the table model so that tableChanged updates the provider and the
				// checkbox repaints together.
				mTable.setValueAt(!provider.isEnabled(), row, 0);
			}
		}
	}

	/**
	 * Update the data in the table to match the current set of
	 * AI providers for this app.
	 */
	public void updateTable() {
		
		DefaultTableModel model = mModel;
		model.setNumRows(0);
		// One array is reused for every row; this works because DefaultTableModel.addRow copies
		// the values into a new row vector.
		Object[] rowObject = new Object[3];
		
		// For each AI provider, add basic information to a table row
		for (AIProvider provider : getProviders()) {
			rowObject[0] = provider.isEnabled();
			rowObject[1] = provider.getProviderService().getDisplayName();
			rowObject[2] = getProviderModelDisplayText(provider);
			model.addRow(rowObject);
		}
		
		// Adjust row heights to fit their contents
		TableUtils.updateRowHeights(mTable);
	}
	
	/**
	 * Get a more user-friendly display version of the AI model that's
	 * being used.
	 * 
	 * @param provider - AI provider
	 * @return Display value for the AI model's name.  If a more-friendly
	 * 		version of the model's name is known, then return that; otherwise,
	 *      just return the model's name.
	 */
	private String getProviderModelDisplayText(AIProvider provider) {
		String text;
		
		if (provider.getProviderService() == AIProviderService.GLOO) {
			text = getGlooModelDisplayText(provider);
		} else {
			text = getModelDisplayText(provider.getModel());
		}
		return text;
	}
	
	/**
	 * For the table's AI model column, if we are using the Gloo AI service,
	 * we show the routing method (and the model family or model, where
	 * relevant), followed by the theological tradition, if any.
	 * 
	 * @param provider - AI provider (for Gloo AI service)
	 * @return Text that is user-friendly to display in the table's AI model column,
	 *      and which will differentiate between different Gloo choices (e.g., a
	 *      specific model, a model family, or auto-choose).
	 */
	private String getGlooModelDisplayText(AIProvider provider) {
		String text;
		GlooRoutingMethod routingMethod = GlooRoutingMethod.fromString(provider
				.getFeatures().getValue("gloo-routing-mode"));
		// A missing or unknown routing value is shown as auto routing.
		if (routingMethod == null) {
			routingMethod = GlooRoutingMethod.AUTO_ROUTING;
		}
		switch (routingMethod) {
		case MODEL_FAMILY:
			text = String
					.format(
							getString(
									"AI_Provider_Gloo_Routing_Display_Model_Family"),
							getGlooModelFamilyDisplayText(provider));
			break;
		case MODEL_CHOICE:
			text = String.format(getString("AI_Provider_Gloo_Routing_Display_Model"),
					getDetailText(getModelDisplayText(provider.getModel())));
			break;
		case AUTO_ROUTING:
		default:
			text = getString("AI_Provider_Gloo_Routing_Display_Auto");
			break;
		}
		
		// Gloo theological tradition
		String tradition = getGlooTraditionDisplayText(provider);
		if (StringUtils.isNotBlank(tradition)) {
			// For example "Auto" with a tradition becomes "Auto (Evangelical)" in the display.
			text = text + " (" + tradition + ")";
		}
		
		return text;		
	}
	
	/**
	 * Get a more user-friendly display version of the Gloo AI model family
	 * that's being used.
	 * 
	 * @param provider - AI provider (for Gloo AI service)
	 * @return Display  value for the Gloo model family.
	 */
	private String getGlooModelFamilyDisplayText(AIProvider provider) {
		GlooModelFamily modelFamily = GlooModelFamily.fromString(provider
				.getFeatures().getValue("gloo-model-family"));
		// A missing or unknown model family is shown as OpenAI.
		if (modelFamily == null) {
			modelFamily = GlooModelFamily.OPENAI;
		}
		return getGlooModelFamilyDisplayText(modelFamily);
	}
	
	/**
	 * Get a more user-friendly display version of the Gloo AI model family
	 * that's being used.
	 * 
	 * @param modelFamily - Gloo AI model family
	 * @return Display  value for the Gloo model family.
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
	
	/**
	 * Get a more user-friendly display version of the Gloo AI model's
	 * assigned theological tradition.
	 * 
	 * @param provider - AI provider (for Gloo AI service)
	 * @return Display  value for the Gloo model's tradition.
	 */
	private String getGlooTraditionDisplayText(AIProvider provider) {
		GlooTradition tradition = GlooTradition.fromString(provider
				.getFeatures().getValue("gloo-tradition"));
		String text = "";
		// No tradition setting gives an empty string, so nothing is appended to the display text.
		if (tradition != null) {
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
			case EVANGELICAL:
			default:
				text = getString("AI_Provider_Gloo_Tradition_Evangelical");
				break;
			}	
		}
		return text;
	}
	
	/**
	 * Get a more user-friendly display of an API model's name, if
	 * possible, to display to the user.
	 * 
	 * @param model - Model's name within an already-set-up AI provider.
	 * @return More user-friendly display version of a model name
	 * 		or <code>model</code> if no user-friendly version is available.
	 */
	private String getModelDisplayText(String model) {
		String modelName = AIModels.getModelDisplayName(model);
		// Falls back to the raw model name when no friendly name is known; this may still be blank
		// or null.
		return StringUtils.isNotBlank(modelName) ? modelName : model;
	}
	
	/**
	 * Return the given details text, or a message to the user that
	 * details are not available if the text is blank.
	 * @param text - Details text, if available.
	 * @return Returns the details text (if available) or a message to the
	 *      user that details are not available.
	 */
	private String getDetailText(String text) {
		return StringUtils.isNotBlank(text) ? text : getString("AI_Provider_Gloo_Routing_Model_Details_Not_Available");
	}
	
	/**
	 * This is a custom model that allows drag and drop in the table.
	 */
	private class ReorderableTableModel extends DefaultTableModel
	implements Reorderable {

		ReorderableTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}
		
		/**
		 * Implement the reorder() method of the reorderable interface:
		 * reorder the AI providers to shift rows.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void reorder(int from, int to) {
			
			// The providers list is reordered with the original indexes before the row data is
			// moved, so the two stay in step.
			getProviders().reorder(from, to);

			// Reorder the appropriate data entries
			Vector dataVector = getDataVector();
			
			Object o = dataVector.remove(from);
			
			// Adjust for fact that when we inserted the item, the indexes shifted so that
			// when we drop onto a row above the one we started with, the dragged item will
			// end up inserted one too many rows below the drop target.  This check ensures
			// we have consistent results so that dropping onto row N will place a dragged row
			// immediately below that row N, whether the target row is above or below where
			// we started from.
			if (from < to) {
				// For example dragging row 1 onto row 4: after removing row 1, the old row 4 is at
				// index 3, so inserting at 3 keeps the dragged row in the intended place.
				to--;
			}
			
			dataVector.add(to, o);
			
			// A full data-changed event reports column -1, so tableChanged ignores it and no
			// enabled flags are rewritten.
			fireTableDataChanged();
		}
		
		/**
		 * Ensures whether or not a particular cell is editable in the list.
		 * Based on column:
		 * 	Column 0: Enabled - checkbox
		 * 	Column 1: Provider Service - read-only
		 * 	Column 2: AI Model - read-only
		 * 
		 * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the enabled checkbox can be edited in place; the other columns change only
			// through the edit dialog.
			return isEnabledColumn(column);
		}
		
		/**
		 * The table widget will ensure proper user controls for editing
		 * the different column types of cells in the table if we make sure we
		 * return the correct class type value for the column.
		 * 
		 * @see javax.swing.table.DefaultTableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int column) {
			if (isEnabledColumn(column)) {
				return Boolean.class;
			} else {
				return String.class;
			}
		}
		
		/**
		 * Is this the column where we manage whether an AI provider
		 * is enabled?
		 * 
		 * @param column -  A table column number.
		 * @return <code>true</code> if the specified column number
		 *       is the column for the table's enabled state/checkbox;
		 *       otherwise, <code>false</code> if the column holds something
		 *       else (e.g., the AI model or display name).
		 */
		private boolean isEnabledColumn(int column) {
			return column == 0;
		}
	}
}
