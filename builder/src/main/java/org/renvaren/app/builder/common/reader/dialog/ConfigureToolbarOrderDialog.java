/*
 * Lets the user reorder the selected-text toolbar buttons in a one-column table, by dragging rows
 * or with Move Up and Move Down, and reset them to a supplied default order. The table model holds
 * the enum values themselves, and a custom renderer draws each as a localized label with a tinted
 * icon. Every change goes through the model, so getOrderedButtons reads the final order straight
 * from the rows. The move buttons are enabled or disabled from the current selection whenever it
 * settles.
 */
package org.renvaren.app.builder.common.reader.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.components.TableRowTransferHandler;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.IconUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.SelectedTextToolbarButton;

/** This class displays a dialog for changing the order of the selected text toolbar buttons.
 *
 */
public class ConfigureToolbarOrderDialog extends BaseDialog {

	/**
	 * Created at field initialization so it exists before the constructor builds the table around
	 * it; each row holds one SelectedTextToolbarButton in column 0.
	 */
	private final ReorderableTableModel mTableModel = new ReorderableTableModel();

	private final AppBuilderTable mTable;
	/**
	 * Kept by reference and loaded into the table again each time Reset is pressed.
	 */
	private final List<SelectedTextToolbarButton> mDefaultOrder;

	private JButton btnMoveUp;
	private JButton btnMoveDown;

	public ConfigureToolbarOrderDialog(Window window, Settings settings,
									   List<SelectedTextToolbarButton> currentOrder,
									   List<SelectedTextToolbarButton> defaultOrder) {
		// Setup the dialog.
		super(window, getDialogTitle());
		setSettings(settings);
		mDefaultOrder = defaultOrder;

		var mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JLabel lbl = buildMultiLineLabel(this.getString("Features_Annotations_Toolbar_Order_Info"));
		lbl.setBorder(new EmptyBorder(dialogUnitYToPixels(12), dialogUnitXToPixels(12),
			dialogUnitYToPixels(8), dialogUnitXToPixels(12)));
		mainPanel.add(lbl, BorderLayout.PAGE_START);

		// The table shares mTableModel, so rows added or reordered through the model show here
		// directly.
		mTable = new AppBuilderTable(mTableModel, settings);
		mTable.setTableHeader(null);
		mTable.setShowGrid(false);
		mTable.setIntercellSpacing(new Dimension(0, 0));
		// Single selection gives moveSelectedItem and updateMoveButtonState exactly one index to
		// act on.
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.getColumnModel().getColumn(0).setCellRenderer(new ButtonTableCellRenderer());
		mTable.getSelectionModel().addListSelectionListener((listSelectionEvent) -> {
			// Intermediate events during a selection gesture are skipped, so button states update
			// once the selection settles.
			if (!listSelectionEvent.getValueIsAdjusting()) {
				updateMoveButtonState();
			}
		});
		int rowHeight = dialogUnitYToPixels(20);
		mTable.setRowHeight(rowHeight);
		// Height is one row per SelectedTextToolbarButton value, so a list holding every value
		// fits without scrolling.
		mTable.setPreferredScrollableViewportSize(new Dimension(dialogUnitXToPixels(140), rowHeight * SelectedTextToolbarButton.values().length));

		mTable.setDragEnabled(true);
		// Drop positions are shown between rows rather than on them.
		mTable.setDropMode(DropMode.INSERT_ROWS);
		mTable.setTransferHandler(new TableRowTransferHandler(mTable));

		var scrollPane = new JScrollPane(mTable);
		scrollPane.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));

		var sideButtonsPanel = new JPanel(new BorderLayout());
		sideButtonsPanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), 0, 0));

		var moveButtonsPanel = new JPanel(new GridLayout(2, 1, 0, dialogUnitYToPixels(3)));

		btnMoveUp = new JButton(this.getString("Contents_Screens_Popup_Menu_Move_Up"));
		// -1 moves toward the top and 1 toward the bottom; moveSelectedItem turns these into
		// reorder arguments.
		btnMoveUp.addActionListener(e -> moveSelectedItem(-1));
		moveButtonsPanel.add(btnMoveUp);

		btnMoveDown = new JButton(this.getString("Contents_Screens_Popup_Menu_Move_Down"));
		btnMoveDown.addActionListener(e -> moveSelectedItem(1));
		moveButtonsPanel.add(btnMoveDown);

		sideButtonsPanel.add(moveButtonsPanel, BorderLayout.PAGE_START);

		JButton btnReset = new JButton(this.getString("Features_Annotations_Toolbar_Order_Reset"));
		btnReset.addActionListener(e -> resetToDefault());

		JPanel resetPanel = new JPanel(new BorderLayout());
		resetPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(12), 0,
			0, 0));
		resetPanel.add(btnReset, BorderLayout.PAGE_START);
		sideButtonsPanel.add(resetPanel, BorderLayout.CENTER);

		var contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(12), dialogUnitYToPixels(12), dialogUnitXToPixels(12)));
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		contentPanel.add(sideButtonsPanel, BorderLayout.LINE_END);
		mainPanel.add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		// Must run after both move buttons exist: selecting the first row fires the selection
		// listener, which calls updateMoveButtonState on them.
		setButtonOrder(currentOrder);
		// Also called directly, because an empty currentOrder selects nothing and so fires no
		// selection event.
		updateMoveButtonState();

		pack();
		setLocationRelativeTo(window);
	}

	/**
	 * Replaces all rows with the given order, then selects and scrolls to the first row so the
	 * move buttons have a target; an empty list leaves the table empty and unselected.
	 */
	private void setButtonOrder(List<SelectedTextToolbarButton> order) {
		mTableModel.setRowCount(0);
		for (var button : order) {
			mTableModel.addRow(new Object[]{button});
		}

		if (mTableModel.getRowCount() > 0) {
			mTable.setRowSelectionInterval(0, 0);
			mTable.scrollRectToVisible(mTable.getCellRect(0, 0, true));
		}
	}

	private void moveSelectedItem(int direction) {
		int index = mTable.getSelectedRow();
		int newIndex = index + direction;
		// Does nothing with no selection or when the step would leave the table, such as Move Up
		// on row 0.
		if (index >= 0 && newIndex >= 0 && newIndex < mTableModel.getRowCount()) {
			// reorder treats to as an insertion point counted before removal, so moving down needs
			// index + 2: with rows A, B, C and A selected, to is 2, removing A leaves B, C, to
			// drops to 1, and A lands between B and C. Moving up uses newIndex directly: B at 1
			// with to 0 gives B, A, C.
			int to = (direction > 0) ? index + 2 : newIndex;
			mTableModel.reorder(index, to);
			// Reselects the row at its new position so repeated clicks keep moving the same
			// button.
			mTable.setRowSelectionInterval(newIndex, newIndex);
		}
	}

	private void resetToDefault() {
		setButtonOrder(mDefaultOrder);
	}

	private void updateMoveButtonState() {
		int index = mTable.getSelectedRow();
		// Up needs a selected row that is not the first; -1 for no selection also disables it.
		btnMoveUp.setEnabled(index > 0);
		// Down is disabled on the last row: with three rows, index 2 gives 2 < 2, which is false.
		btnMoveDown.setEnabled(index >= 0 && index < mTableModel.getRowCount() - 1);
	}

	public List<SelectedTextToolbarButton> getOrderedButtons() {
		// Copies the rows top to bottom into a new list, so the result does not change with later
		// table edits.
		List<SelectedTextToolbarButton> result = new ArrayList<>();
		for (int i = 0; i < mTableModel.getRowCount(); i++) {
			result.add((SelectedTextToolbarButton) mTableModel.getValueAt(i, 0));
		}

		return result;
	}

	private String getButtonLabel(SelectedTextToolbarButton button) {
		// Values without a case fall back to the enum's own getText.
		return switch (button) {
			case PLAY_AUDIO -> this.getString("Features_Annotations_Toolbar_Preview_Play");
			case REPEAT_AUDIO -> this.getString("Features_Annotations_Toolbar_Preview_Repeat_Audio");
			case IMAGE -> this.getString("Features_Annotations_Toolbar_Preview_Image");
			case SHARE -> this.getString("Features_Annotations_Toolbar_Preview_Share");
			case HIGHLIGHT -> this.getString("Features_Annotations_Toolbar_Preview_Highlight");
			case NOTE -> this.getString("Features_Annotations_Toolbar_Preview_Note");
			case BOOKMARK -> this.getString("Features_Annotations_Toolbar_Preview_Bookmark");
			case COPY -> this.getString("Features_Annotations_Toolbar_Preview_Copy");
			case COMPARE_VERSIONS -> this.getString("Features_Annotations_Toolbar_Preview_Compare_Versions");
			case ASK_ASSISTANT -> this.getString("Features_Annotations_Toolbar_Preview_Ask_Assistant");
			default -> button.getText();
		};
	}

	private String getButtonIconName(SelectedTextToolbarButton button) {
		// Values without a case get null, and the renderer then draws no icon.
		return switch (button) {
			case PLAY_AUDIO -> "ic_play_arrow_black_24px.png";
			case REPEAT_AUDIO -> "ic_play_repeat_black_36px.png";
			case IMAGE -> "ic_image_black_24";
			case SHARE -> "ic_share_black_24";
			case HIGHLIGHT -> "ic_border_color_black_24dp.png";
			case NOTE -> "ic_message_black_24";
			case BOOKMARK -> "ic_bookmark_border_black_24";
			case COPY -> "ic_content_copy_black_24";
			case COMPARE_VERSIONS -> "ic_compare_versions_black_24";
			case ASK_ASSISTANT -> "ic_wand_shine_black_24";
			default -> null;
		};
	}

	private static class ReorderableTableModel extends DefaultTableModel implements Reorderable {

		ReorderableTableModel() {
			super(new String[]{""}, 0);
		}

		@Override
		public void reorder(int from, int to) {
			// Edits the model's backing vector directly, then fires one data-changed event so the
			// table redraws every row.
			Vector dataVector = getDataVector();
			var row = dataVector.remove(from);
			// to is an index counted before the removal; once the row at from is gone every later
			// index shifts down by one, so a forward move subtracts one.
			if (from < to) {
				to --;
			}
			dataVector.add(to, row);
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Rows are read-only, so double-clicking a row does not open an editor.
			return false;
		}
	}

	/**
	 * Non-static so it can use the dialog's label, icon-name and DLU helpers.
	 */
	private class ButtonTableCellRenderer extends DefaultTableCellRenderer {

		private static final int ICON_SIZE = 18;

		private final Color mIconColor = new Color(90, 90, 90);

		ButtonTableCellRenderer() {
			setIconTextGap(dialogUnitXToPixels(4));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The default renderer first sets the colors for the selection state; its text is then
			// replaced with the localized label.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (value instanceof SelectedTextToolbarButton) {
				final SelectedTextToolbarButton button = (SelectedTextToolbarButton) value;
				setText(getButtonLabel(button));
				var iconName = getButtonIconName(button);
				// Selected rows get a white icon, others a dark gray one.
				var iconColor = isSelected ? Color.WHITE : mIconColor;
				var icon = (iconName != null)
					? IconUtils.createIcon(iconName, ICON_SIZE, iconColor)
					: null;
				// One renderer component paints every row, so setting null here clears an icon
				// left over from the previous row.
				setIcon(icon);
			}

			return this;
		}
	}

	/** Get the title for the dialog.
	 *
	 */
	private static String getDialogTitle() {
		// Static because it is evaluated as an argument to super, before the instance exists.
		return StringManager.INSTANCE.getString("Features_Annotations_Toolbar_Order_Dialog_Title");
	}

	/** Confirm and close the dialog.
	 *
	 */
	@Override
	protected void confirm() {
		// Hiding keeps the rows in the model, so getOrderedButtons still returns the chosen order
		// afterwards.
		mSuccess = true;
		if (mSuccess) {
			setVisible(false);
		}
	}
}
