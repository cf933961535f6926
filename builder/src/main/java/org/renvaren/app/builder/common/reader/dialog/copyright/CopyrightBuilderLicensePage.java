package org.renvaren.app.builder.common.reader.dialog.copyright;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionListener;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.LicenseTablePane;
import org.renvaren.app.lib.common.config.License;

public class CopyrightBuilderLicensePage extends BaseWizardPage {
	private final CopyrightBuilderInfo mCopyrightBuilderInfo;
	private final JTextArea txtPreview;
	private final LicenseTablePane mLicenseTable;
	private boolean mPauseListeners = false;

	public CopyrightBuilderLicensePage(Settings settings, CopyrightBuilderInfo info) {
		super(settings);
		mCopyrightBuilderInfo = info; // this object holds all the information for creating the copyright statement

		final FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 60dlu, 50dlu:grow, 6dlu, 50dlu, 24dlu, 180dlu, 12dlu", //$NON-NLS-1$
				"20dlu, pref, 3dlu, 15dlu, 16dlu, pref, 3dlu, 15dlu, " + //$NON-NLS-1$
				"16dlu, pref, 3dlu, 15dlu, 10dlu:grow, 12dlu"); //$NON-NLS-1$
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Copyright_Wizard_License_Page_Info"));
		add(lbl, "2, 2, 5, 1"); //$NON-NLS-1$

		// Every selection change updates the info and the preview.
		ListSelectionListener listener = e -> onLicenseSelectionChange();

		mLicenseTable = new LicenseTablePane(getSettings(), listener);
		add(mLicenseTable, "2, 4, 5, 10"); //$NON-NLS-1$
		// The table is filled once, at construction.
		mLicenseTable.updateTable();

		lbl = buildLabel(getString("Copyright_Wizard_Copyright_Page_Preview"));
		add(lbl, "8, 2, 1, 1"); //$NON-NLS-1$
		txtPreview = buildTextArea(null);
		txtPreview.setEditable(false);
		final JScrollPane scrollPane = new JScrollPane(txtPreview);
		add(scrollPane, "8, 4, 1, 10"); //$NON-NLS-1$
	}

	private void onLicenseSelectionChange() {
		final License license = mLicenseTable.getSelectedLicense();
		// With no selection the license becomes an empty string. getCopyrightStatement treats it
		// as blank, so the license line drops out of the statement.
		mCopyrightBuilderInfo.setLicense(license != null ? license.getText() : "");
		updatePreview();
	}

	@Override
	public void initialise() {
		updatePreview();
	}

	private void updatePreview() {
		if (!mPauseListeners) {
			String copyrightStatement = mCopyrightBuilderInfo.getCopyrightStatement();
			setTextInTextArea(txtPreview, copyrightStatement);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Copyright_Wizard_License_Page_Title"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("Copyright_Wizard_License_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		return true;
	}

	@Override
	public boolean canNext() {
		return true;
	}

	@Override
	public String getNextCaption() {
		return getString("Button_Finish");
	}

	@Override
	public void save() {
	}

	@Override
	public void update() {
		if (getAppDefinition() != null) {
			mPauseListeners = true;
			updatePreview();
			mPauseListeners = false;
		}
	}
}
