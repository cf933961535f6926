/*
 * Shows a dialog that looks up languages on ScriptureEarth by ISO code and lets the user pick one
 * result. The constructor lays out the fields and, when the app already has an ISO code, runs the
 * search at once. Each search asks ScriptureEarthEndpoint for records, turns them into
 * ScriptureEarthSearchResults and hands them to the results table. OK counts as success only when
 * a row is selected, and getLanguageIndex reads that selection after the dialog is hidden.
 */
package org.renvaren.app.builder.common.publish;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ScriptureEarthSearchResultsTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.ScriptureEarthRecords;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Finds the app's language on ScriptureEarth by its ISO 639-3 code and lets the user pick the
 * language page; getLanguageIndex gives the chosen page's index.
 */
public class ScriptureEarthSearchDialog extends BaseDialog {

	private final JTextField txtIsoCode;
	private final ScriptureEarthSearchResultsTablePane mResultsTable;

	public ScriptureEarthSearchDialog(Window owner, AppDefinition app, Settings settings) {
		super(owner, StringManager.INSTANCE.getString("Publish_ScriptureEarth_Search_Title"));
		setSettings(settings);

		JPanel panelMain = new JPanel(new BorderLayout());
		setContentPane(panelMain);
		panelMain.add(buildOkCancelButtonPanel(), BorderLayout.PAGE_END);
		setOkButtonAsDefault(true);

		// Columns are margin, label, gap, text field, gap, search button, growing filler and
		// margin; rows are the info text, the code row and the results table, which grows from
		// 60dlu. A span such as "2, 2, 6, 1" starts at column 2, row 2 and covers six columns (2
		// to 7) and one row.
		JPanel panelFields = new JPanel(new FormLayout("12dlu, 50dlu, 4dlu, 80dlu, 4dlu, pref, 40dlu:grow, 12dlu",
				"12dlu, pref, 8dlu, pref, 8dlu, 60dlu:grow, 12dlu"));
		JLabel lbl = buildMultiLineLabel(getString("Publish_ScriptureEarth_Search_Info"));
		panelFields.add(lbl, "2, 2, 6, 1");
		panelFields.add(buildLabel(getString("Publish_ScriptureEarth_Language_Code")), "2, 4, 1, 1");
		// With no app the field starts empty, so the search below does not run until the user
		// clicks the button.
		txtIsoCode = new JTextField(app != null ? StringUtils.nullToEmpty(app.getIsoCode()) : "");
		panelFields.add(txtIsoCode, "4, 4, 1, 1");
		JButton btnSearch = new JButton(getString("Button_Search"));
		btnSearch.addActionListener(e -> search());
		panelFields.add(btnSearch, "6, 4, 1, 1");
		mResultsTable = new ScriptureEarthSearchResultsTablePane(settings);
		panelFields.add(mResultsTable, "2, 6, 6, 1");
		panelMain.add(panelFields, BorderLayout.CENTER);

		DefaultUnitConverter duc = DefaultUnitConverter.getInstance();
		// The size is given as 360 by 260 dialog units and converted to pixels, so it scales with
		// the dialog font.
		setSize(duc.dialogUnitXAsPixel(360, this), duc.dialogUnitYAsPixel(260, this));
		setLocationRelativeTo(owner);

		// The search runs here in the constructor, before the dialog is shown, and only when the
		// field is not blank.
		if (StringUtils.isNotBlank(txtIsoCode.getText())) {
			search();
		}
	}

	private void search() {
		// When the endpoint gives null records, fromRecords gives null, and that null is what the
		// table receives.
		String isoCode = txtIsoCode.getText().trim();
		ScriptureEarthRecords records = new ScriptureEarthEndpoint().searchByIsoCode(isoCode);
		mResultsTable.setSearchResult(ScriptureEarthSearchResults.fromRecords(records));
		mResultsTable.updateTable();
	}

	@Override
	protected void confirm() {
		// The dialog is only hidden, not disposed, so getLanguageIndex can still read the table's
		// selection afterwards.
		mSuccess = (mResultsTable.getSelectedResult() != null);
		setVisible(false);
	}

	/**
	 * The index of the chosen language page, or 0 when none is chosen.
	 */
	public int getLanguageIndex() {
		ScriptureEarthSearchResult result = mResultsTable.getSelectedResult();
		return (result != null) ? result.LanguageIndex : 0;
	}
}
