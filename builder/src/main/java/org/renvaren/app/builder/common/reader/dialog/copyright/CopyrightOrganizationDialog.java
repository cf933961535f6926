/*
 * Shows a table of organizations that is filtered as the user types in the find box. The caller
 * shows the dialog, checks isSuccessful, and then reads getSelectedOrganization. Only confirm sets
 * the success flag, and it also hides the dialog. Selection changes are not acted on; the chosen
 * organization is read from the table only when the caller asks.
 */
package org.renvaren.app.builder.common.reader.dialog.copyright;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionListener;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.OrganizationsTablePane;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringManager;

public class CopyrightOrganizationDialog extends BaseDialog {
	private final JTextField txtFind;
	private final OrganizationsTablePane mOrgTable;

	public CopyrightOrganizationDialog(Window window, Settings settings) {
		super(window, getDialogTitle());
		setSettings(settings);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		final FormLayout layout = new FormLayout(
				"12dlu, 50dlu, 60dlu, 90dlu, 40dlu:grow, 12dlu",
				"20dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu:grow, 20dlu");
		formPanel.setLayout(layout);

		final DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size is given in dialog units, 300 wide and 280 plus 50 high, and converted to
		// pixels so the dialog scales with the font.
		final int usedWidth = unitConverter.dialogUnitXAsPixel(300, this);
		final int usedHeight = unitConverter.dialogUnitYAsPixel(280, this) +
				unitConverter.dialogUnitYAsPixel(50, this);

		setSize(usedWidth, usedHeight);
		// The dialog is centred on the parent window only after its size is set, so the centring
		// uses the final size.
		setLocationRelativeTo(window);

		SimpleDocumentListener listener = e -> onFindChanged();

		JLabel lbl = buildMultiLineLabel(getString("Copyright_Organization_Info"));
		formPanel.add(lbl, "2, 2, 4, 1");
		lbl = buildMultiLineLabel(getString("Copyright_Organization_Find"));
		formPanel.add(lbl, "2, 4, 1, 1");
		txtFind = new JTextField();
		// The find field spans columns 3 to 5, to the right of its label.
		formPanel.add(txtFind, "3, 4, 3, 1");
		txtFind.getDocument().addDocumentListener(listener);

		ListSelectionListener listListener = e -> onListSelectionChange();

		mOrgTable = new OrganizationsTablePane(getSettings(), listListener);
		formPanel.add(mOrgTable, "2, 6, 4, 1");
		mOrgTable.updateTable();

		mainPanel.add(formPanel, BorderLayout.CENTER);
	}

	/**
	 * Each edit re-filters the table with the trimmed text, so leading and trailing spaces do not
	 * change the match.
	 */
	private void onFindChanged() {
		String find = txtFind.getText().trim();
		mOrgTable.filterTable(find);
	}

	private void onListSelectionChange() {
		// ignore
	}
	/**
	 * This is static because it is evaluated as an argument to super, before the dialog instance
	 * exists.
	 */
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Copyright_Organization_Title");
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		setVisible(false);
	}

	public String getSelectedOrganization() {
		return mOrgTable.getSelectedOrganization();
	}
}
