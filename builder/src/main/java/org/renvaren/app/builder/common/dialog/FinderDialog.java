/*
 * Search dialog that filters a table of finder items as the user types and hands the chosen item
 * back to the caller. Every edit of the find field refilters the table. The down arrow moves focus
 * from the field into the table, and picking an item in the table confirms the dialog; after it
 * closes, the caller reads the selection with getSelectedComponent.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.FinderTablePane;
import org.renvaren.app.builder.common.utils.FinderItem;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FinderDialog extends BaseDialog {

	public FinderDialog(Window parent, Settings settings, FinderItems finderItems)
	{
		// The title comes from a static method because it must exist before the superclass
		// constructor runs.
		super(parent, getDialogTitle());
		setSettings(settings);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.setContentPane(mainPanel);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel inputPanel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 50dlu, 60dlu, 90dlu, 40dlu:grow, 12dlu",
			"16dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu:grow, 6dlu");
		inputPanel.setLayout(layout);
		DefaultUnitConverter duc = DefaultUnitConverter.getInstance();
		int width = duc.dialogUnitXAsPixel(460, this);
		int height = duc.dialogUnitYAsPixel(240, this) + duc.dialogUnitYAsPixel(50, this);
		this.setSize(width, height);
		this.setLocationRelativeTo(parent);

		// Fires on every insert, remove or change in the find field, so the table is refiltered on
		// each keystroke.
		final SimpleDocumentListener dl = (DocumentEvent e) -> {
			onFindChanged();
		};

		JLabel lbl = buildMultiLineLabel(getString("Finder_Info"));
		inputPanel.add(lbl, "2, 2, 4, 1");

		lbl = buildMultiLineLabel(getString("Finder_Find"));
		inputPanel.add(lbl, "2, 4, 1, 1");
		txtFind = new JTextField();
		inputPanel.add(txtFind, "3, 4, 3, 1");
		txtFind.getDocument().addDocumentListener(dl);

		// Any item reported by the table confirms the dialog; the item itself is read later
		// through getSelectedItem.
		FinderTablePane.FinderListener fl = (FinderItem item) -> {			
			confirm();
		};

		// Binds the down arrow in the find field to move focus into the table and select its first
		// row; with an empty table only the focus moves.
		@SuppressWarnings("serial")
		InputMap inputMap = txtFind.getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
		ActionMap actionMap = txtFind.getActionMap();
		inputMap.put(KeyStroke.getKeyStroke("DOWN"), "downArrow");
		actionMap.put("downArrow", new AbstractAction() {
			  @Override
			  public void actionPerformed(ActionEvent e) {
				  // mTable is assigned further down in the constructor, but this action only runs
				  // on a key press after construction, when the field is set.
				  JTable table = mTable.getTable();
			      table.requestFocusInWindow();
			      if(table.getRowCount() > 0)
			      {
			          table.setRowSelectionInterval(0, 0);
			          table.scrollRectToVisible(table.getCellRect(0 ,0, true));
			      }
			  }
			} );

		mTable = new FinderTablePane(getSettings(), finderItems, fl);
		inputPanel.add(mTable, "2, 6, 4, 1");
		// Fills the table once before any filter text is typed.
		mTable.updateTable();
		mainPanel.add(inputPanel, BorderLayout.CENTER);
	}
	
	private void onFindChanged()
	{
		String find = txtFind.getText();
		// Input that is only whitespace becomes an empty filter; any other text is passed on as
		// typed, surrounding spaces included.
		if(StringUtils.isBlank(find))
			find = "";
		mTable.filterTable(find);
	}

	private final JTextField txtFind;	
	private final FinderTablePane mTable;

	private static String getDialogTitle()
	{
		return StringManager.INSTANCE.getString("Finder_Title");
	}

	@Override
	protected void confirm()
	{
		// Sets the inherited success flag before hiding the dialog.
		mSuccess = true;
		setVisible(false);
	}

	/**
	 * Returns whatever row the table currently has selected, whether or not the dialog was
	 * confirmed.
	 */
	public FinderItem getSelectedComponent()
	{
		return mTable.getSelectedItem();
	}
}
