package org.renvaren.app.builder.common.reader.dialog.copyright;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;

public class CopyrightBuilderCopyrightPage extends BaseWizardPage {
	private final JTextField txtTitle;
	private final JTextField txtRightsHolder;
	private final JTextField txtYear;
	private final JTextArea txtPreview;
	private final CopyrightBuilderInfo mCopyrightBuilderInfo;
	/**
	 * When true, updatePreview and save return without doing anything. It is set only around
	 * setText calls made by the page itself.
	 */
	private boolean mPauseListeners = false;

	public CopyrightBuilderCopyrightPage(Settings settings, CopyrightBuilderInfo info) {
		super(settings);

		mCopyrightBuilderInfo = info; // this object holds all the information for creating the copyright statement

		final FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 60dlu, 50dlu:grow, 6dlu, 70dlu, 24dlu, 180dlu, 12dlu", //$NON-NLS-1$
				"20dlu, pref, 3dlu, 15dlu, 16dlu, pref, 3dlu, 15dlu, " + //$NON-NLS-1$
				"16dlu, pref, 3dlu, 15dlu, 10dlu:grow, 12dlu"); //$NON-NLS-1$
		setLayout(layout);

		// One listener is shared by all three fields, so an edit in any of them saves all three
		// values and rebuilds the preview.
		SimpleDocumentListener listener = e -> updatePreview();

		JLabel lbl = buildMultiLineLabel(getProgramSpecificString("Copyright_Wizard_Copyright_Page_Title_Info"));
		add(lbl, "2, 2, 5, 1"); //$NON-NLS-1$
		txtTitle = new JTextField();
		add(txtTitle, "2, 4, 5, 1"); //$NON-NLS-1$
		txtTitle.getDocument().addDocumentListener(listener);

		String rightsHolderInfo = getProgramSpecificString("Copyright_Wizard_Copyright_Page_Rights_Holder_Info");
		String orgsFilename = getSettings().getOrganizationsFilename();
		// The Select button appears only when the organizations file exists. Its presence also
		// decides the extra label text and how wide the rights holder field is.
		boolean hasSelectButton = FileUtils.fileExists(orgsFilename);
		if (hasSelectButton) {
			rightsHolderInfo += " " + getString("Copyright_Wizard_Copyright_Page_Rights_Holder_Info_Select");
		}
		lbl = buildMultiLineLabel(rightsHolderInfo);
		add(lbl, "2, 6, 5, 1"); //$NON-NLS-1$
		txtRightsHolder = new JTextField();
		// With a button, span 3 covers columns 2 to 4 and leaves the 6dlu gap in column 5 and
		// column 6 for the button. Without one, span 5 reaches through column 6.
		int columnSpan = hasSelectButton ? 3 : 5;
		add(txtRightsHolder, "2, 8, " + columnSpan + ", 1"); //$NON-NLS-1$
		txtRightsHolder.getDocument().addDocumentListener(listener);
		if (hasSelectButton) {
			final JButton btnSelect = new JButton(getString("Copyright_Wizard_Copyright_Page_Select"));
			add(btnSelect, "6, 8, 1, 1");
			btnSelect.addActionListener(e -> selectRightsHolder());
		}
		lbl = buildMultiLineLabel(
				getString("Copyright_Wizard_Copyright_Page_Year_Info"));
		add(lbl, "2, 10, 5, 1"); //$NON-NLS-1$
		txtYear = new JTextField();
		add(txtYear, "2, 12, 2, 1"); //$NON-NLS-1$
		txtYear.getDocument().addDocumentListener(listener);
		lbl = buildLabel(getString("Copyright_Wizard_Copyright_Page_Preview"));
		add(lbl, "8, 2, 1, 1"); //$NON-NLS-1$
		txtPreview = buildTextArea(null);
		txtPreview.setEditable(false);
		final JScrollPane scrollPane = new JScrollPane(txtPreview);
		// The preview sits in column 8 and spans rows 4 to 13, so it runs beside all three inputs.
		add(scrollPane, "8, 4, 1, 10"); //$NON-NLS-1$
	}

	private void selectRightsHolder() {
		final CopyrightOrganizationDialog dlg = new CopyrightOrganizationDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			final String rightsHolder = dlg.getSelectedOrganization();
			mCopyrightBuilderInfo.setRightsHolder(rightsHolder);
			// The chosen name is already in the info, so listeners are paused during setText.
			// Otherwise its remove and insert events would save a half-changed field. The single
			// updatePreview afterwards saves the final text and redraws once.
			mPauseListeners = true;
			txtRightsHolder.setText(rightsHolder);
			mPauseListeners = false;
			updatePreview();
		}
	}

	private void updatePreview() {
		if (!mPauseListeners) {
			// This runs only when not paused. A programmatic setText therefore never copies a
			// stale value from another field into the info.
			save(); // copy the current field values into the info before building the preview
			String copyrightStatement = mCopyrightBuilderInfo.getCopyrightStatement();
			setTextInTextArea(txtPreview, copyrightStatement);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Copyright_Wizard_Copyright_Page_Title"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("Copyright_Wizard_Copyright_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		// The fields are saved before the wizard moves on. The Next button is never blocked.
		save();
		return true;
	}

	@Override
	public boolean canNext() {
		return true;
	}

	@Override
	public void save() {
		final AppDefinition app = getAppDefinition();
		if (app != null) {
			if (!mPauseListeners) {
				String title = this.txtTitle.getText().trim();
				String rightsHolder = this.txtRightsHolder.getText().trim();
				String year = this.txtYear.getText().trim();
				mCopyrightBuilderInfo.setTitle(title);
				mCopyrightBuilderInfo.setRightsHolder(rightsHolder);
				mCopyrightBuilderInfo.setYear(year);
			}
		}
	}

	@Override
	public void update() {
		if (getAppDefinition() != null) {
			// Without the pause, setting the title would fire save while the rights holder and
			// year fields still hold old text, and that text would overwrite the info's values
			// before they are loaded.
			mPauseListeners = true;
			this.txtTitle.setText(mCopyrightBuilderInfo.getTitle());
			this.txtRightsHolder.setText(mCopyrightBuilderInfo.getRightsHolder());
			this.txtYear.setText(mCopyrightBuilderInfo.getYear());
			mPauseListeners = false;
		}
		// This runs even without an app definition. In that case save stores nothing and the
		// preview shows the info as it stands.
		updatePreview();
	}
}
