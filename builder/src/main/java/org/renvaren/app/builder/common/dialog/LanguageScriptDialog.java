/*
 * Lets the user pick a language script from a table that narrows as text is typed into the find
 * box. The table is built from the builder settings and filled when the dialog opens. Confirm only
 * marks success and hides the dialog; the caller then reads the choice through
 * getSelectedLanguageScript().
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionListener;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.LanguageScriptsTablePane;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.langcodes.LangScript;
import org.renvaren.app.lib.common.utils.StringManager;

public class LanguageScriptDialog extends BaseDialog {
	/***********************************************************************************************
	 * Initialize the dialog.
	 * 
	 * @param settings - Builder settings
	 **********************************************************************************************/
	public LanguageScriptDialog(Window owner, Settings settings) {
		super(owner, getDialogTitle());
		// Settings must be set before the table is built, because the table receives
		// getSettings().
		setSettings(settings);

		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BorderLayout());
		setContentPane(panelMain);

		JPanel panelButtons = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		panelMain.add(panelButtons, BorderLayout.PAGE_END);

		JPanel panelFields = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 50dlu, 60dlu, 90dlu, 40dlu:grow, 12dlu", //$NON-NLS-1$
				"20dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu:grow, 20dlu"); //$NON-NLS-1$
		panelFields.setLayout(layout);

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Uses a fixed size of 300 by 330 dialog units (280 plus 50), not the layout's preferred
		// size.
		int cx = unitConverter.dialogUnitXAsPixel(300, this);
		int cy = unitConverter.dialogUnitYAsPixel(280, this) + unitConverter.dialogUnitYAsPixel(50, this);
		setSize(cx, cy);
		setLocationRelativeTo(owner);

		// Each change to the find text refilters the script table.
		SimpleDocumentListener listener = e -> onFindChanged();

		JLabel lbl = buildMultiLineLabel(getString("Select_Language_Script_Info")); //$NON-NLS-1$
		panelFields.add(lbl, "2, 2, 4, 1"); //$NON-NLS-1$

		lbl = buildMultiLineLabel(getString("Select_Language_Script_Find")); //$NON-NLS-1$
		panelFields.add(lbl, "2, 4, 1, 1"); //$NON-NLS-1$
		txtFind = new JTextField();
		panelFields.add(txtFind, "3, 4, 3, 1"); //$NON-NLS-1$
		txtFind.getDocument().addDocumentListener(listener);

		ListSelectionListener listListener = e -> onListSelectionChange();
		mLangScriptTable = new LanguageScriptsTablePane(getSettings(), listListener);
		panelFields.add(mLangScriptTable, "2, 6, 4, 1"); //$NON-NLS-1$
		// Fills the table with every script before any filter text is entered.
		mLangScriptTable.updateTable();

		panelMain.add(panelFields, BorderLayout.CENTER);
	}

	/***********************************************************************************************
	 * Handle changes in the list selection.
	 **********************************************************************************************/
	private void onListSelectionChange() {
	}

	/***********************************************************************************************
	 * Handle changes in the find text box by updating the table.
	 **********************************************************************************************/
	private void onFindChanged() {
		// Surrounding spaces are removed, so a find text of only spaces filters with "".
		String find = txtFind.getText().trim();

		mLangScriptTable.filterTable(find);
	}

	/***********************************************************************************************
	 * Return the dialog title.
	 **********************************************************************************************/
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Select_Language_Script_Title"); //$NON-NLS-1$
	}

	/***********************************************************************************************
	 * Accept the selection and close the dialog.
	 **********************************************************************************************/
	@Override
	protected void confirm() {
		// Closes without checking for a selection; the caller reads the table afterwards.
		mSuccess = true;
		setVisible(false);
	}

	/***********************************************************************************************
	 * Return the selected language script.
	 * 
	 * @return LangScript of selected language script
	 **********************************************************************************************/
	public LangScript getSelectedLanguageScript() {
		// Returns whatever the table has selected when called, typically after a successful
		// confirm.
		return mLangScriptTable.getSelectedLanguageScript();
	}

	// Private data members
	private final LanguageScriptsTablePane mLangScriptTable;
	private final JTextField txtFind;

}
