/*
 * Wizard page that collects a font family name and keeps it in the shared FontDetails. Each edit
 * of the text field writes the trimmed name straight into FontDetails, onNextButtonClick saves
 * once more before the wizard moves on, and update refills the field from FontDetails.
 */
package org.renvaren.app.builder.common.dialog.fonts;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;

public class AddFontFamilyNamePage extends BaseWizardPage {
	private final JTextField txtFamilyName;
	private final FontDetails mFontDetails;
	
	/**
	 * Create the panel.
	 */
	public AddFontFamilyNamePage(AppDefinition app, Settings settings, FontDetails fonts) {
		super(settings);
		mFontDetails = fonts;

		FormLayout formLayout = new FormLayout(
				"12dlu, 6dlu, 60dlu, 100dlu, 10dlu:grow, 20dlu",
				"20dlu, pref, 6dlu, 15dlu, 15dlu, pref");
		setLayout(formLayout);

		// Saving on every edit keeps FontDetails in step with the field, not only when Next is
		// pressed.
		SimpleDocumentListener listener = e -> saveNameInfo();

		JLabel lblInfo1;
		lblInfo1 = buildMultiLineLabel(getString("Fonts_Add_Font_Family_Name_Info"));
		this.add(lblInfo1, "2, 2, 4, 1");

		JLabel lblAppName = buildLabel(getString("Fonts_Add_Font_Family_Name_Short"));
		this.add(lblAppName, "3, 4, 1, 1");
		
		txtFamilyName = new JTextField();
		this.add(txtFamilyName, "4, 4, 1, 1");
		txtFamilyName.getDocument().addDocumentListener(listener);
		
		JLabel lbl = buildMultiLineLabel(getString("Fonts_Add_Font_Family_Name_Tips"));
		this.add(lbl, "2, 6, 4, 1");
	}

	@Override
	public String getPageTitle() {
		return getString("Fonts_Add_Font_Family_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Fonts_Add_Font_Family_Page_Subtitle");
	}
	
	@Override
	protected boolean onNextButtonClick() {
		// store the entered font family name
		saveNameInfo();
		
		return true;
	}

	@Override
	public boolean isNextButtonDefault() {
		return true;
	}
	
	public void saveNameInfo() {
		String name = txtFamilyName.getText();
		// Surrounding spaces are removed, so "  Roboto " is stored as "Roboto".
		mFontDetails.setFamilyName(name.trim());
	}

	@Override
	public void update() {
		// Setting the text fires the document listener, so the loaded name is written straight
		// back to FontDetails in trimmed form.
		txtFamilyName.setText(mFontDetails.getFamilyName());
	}
	
	public void focusTextField() {
		txtFamilyName.requestFocus();
	}
}
