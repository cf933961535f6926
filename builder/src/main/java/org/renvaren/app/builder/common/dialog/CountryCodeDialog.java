/*
 * Lets the user pick a country from a table that can be filtered by text. The table pane is filled
 * once in the constructor through updateTable. Every change to the find field's document then
 * calls onFindChanged, which passes the trimmed search text to the pane's filter. Confirm sets the
 * success flag and hides the dialog, and getSelectedCountry afterwards reads whatever row the
 * table pane has selected.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.CountryCodesTablePane;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.country.Country;
import org.renvaren.app.lib.common.utils.StringManager;

public class CountryCodeDialog extends BaseDialog {
	private final JTextField txtFind;
	private final CountryCodesTablePane mCountryTable;
	
	public CountryCodeDialog(Window window, Settings settings) {
		super(window, getDialogTitle());
		
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
    	setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 50dlu, 60dlu, 90dlu, 40dlu:grow, 12dlu",
				"20dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu:grow, 20dlu");
		formPanel.setLayout(layout);

		// The JGoodies converter turns dialog units into pixels using this window's font, so the
		// window scales with the font. Here it is 300 units wide and 280 plus 50 units high.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedWidth = unitConverter.dialogUnitXAsPixel(300, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(280, this) + unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);

		// One listener instance is shared so that any edit to the find text, typed or deleted,
		// refilters the table at once.
		SimpleDocumentListener listener = (DocumentEvent e) -> {
			onFindChanged();
		};
		
		JLabel lbl = buildMultiLineLabel(getString("Select_Country_Code_Info"));
		formPanel.add(lbl, "2, 2, 4, 1");
		
		lbl = buildMultiLineLabel(getString("Select_Country_Code_Find"));
		formPanel.add(lbl, "2, 4, 1, 1");

		txtFind = new JTextField();
		formPanel.add(txtFind, "3, 4, 3, 1");
		txtFind.getDocument().addDocumentListener(listener);
		
		ListSelectionListener listListener = (ListSelectionEvent e) -> {
			onListSelectionChange();
		};
		// The table pane takes the selection listener at construction. Its rows appear only after
		// the updateTable call below.
		mCountryTable = new CountryCodesTablePane(getSettings(), listListener);
		formPanel.add(mCountryTable, "2, 6, 4, 1");
		mCountryTable.updateTable();
		
		mainPanel.add(formPanel, BorderLayout.CENTER);
	}
	
	private void onFindChanged() {
		// Leading and trailing spaces do not affect matching. An empty field passes "" to
		// filterTable.
		String find = txtFind.getText().trim();
		mCountryTable.filterTable(find);
	}
	
	private void onListSelectionChange() {
		;
	}
	
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Select_Country_Code_Title");
	}
	
	@Override
	protected void confirm() {
		mSuccess = true;
		setVisible(false);
	}
	
	public Country getSelectedCountry() {
		return mCountryTable.getSelectedCountry();
	}
}
