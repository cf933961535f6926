/*
 * Adds a new interface language or edits an existing one; a null WritingSystem means "add" and
 * also picks the title. The name, code, font, relative text size and text direction are shown in a
 * form, prefilled from the existing language. The OK button stays enabled only while name, code
 * and size are non-blank. On confirm, the fields are written back into the app configuration,
 * creating the language if needed and keeping translation mappings in step with the code and name.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.FontFamilyComboBox;
import org.renvaren.app.builder.common.components.TextDirectionComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class InterfaceLanguageDialog extends BaseDialog {
	public InterfaceLanguageDialog(Window owner, AppDefinition app, WritingSystem lang, Settings settings) {
		super(owner, getTitle(lang));

		mApp = app;
		mLanguage = lang;
		setSettings(settings);

		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BorderLayout());
		setContentPane(panelMain);

		JPanel panelButtons = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		panelMain.add(panelButtons, BorderLayout.PAGE_END);

		// now populate the center of the dialog with settings related to the
		// interface language.
		JPanel panelFields = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 70dlu, 40dlu, 60dlu, 24dlu", //$NON-NLS-1$
				"20dlu, 15dlu, 3dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 8dlu,"); //$NON-NLS-1$
		// The column specs total 206 dialog units and the row specs 124; after conversion to
		// pixels they size the window, with 50 extra dialog units of height.
		int cx = sumColumnWidths(layout);
		int cy = sumRowHeights(layout);
		panelFields.setLayout(layout);

		// Every edit to the name or code re-evaluates whether OK can be enabled.
		SimpleDocumentListener docListener = e -> enableDisableButtons();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		cx = unitConverter.dialogUnitXAsPixel(cx, this);
		cy = unitConverter.dialogUnitYAsPixel(cy, this) + unitConverter.dialogUnitYAsPixel(50, this);
		setSize(cx, cy);
		setLocationRelativeTo(owner);

		JLabel lbl = buildLabel(getString("Language_Name")); //$NON-NLS-1$
		panelFields.add(lbl, "2, 2, 1, 1"); //$NON-NLS-1$
		edtName = new JTextField();
		panelFields.add(edtName, "3, 2, 2, 1"); //$NON-NLS-1$
		edtName.getDocument().addDocumentListener(docListener);

		lbl = buildLabel(getString("Language_Code")); //$NON-NLS-1$
		panelFields.add(lbl, "2, 4, 1, 1"); //$NON-NLS-1$
		edtCode = new JTextField();
		panelFields.add(edtCode, "3, 4, 1, 1"); //$NON-NLS-1$
		edtCode.getDocument().addDocumentListener(docListener);

		lbl = buildLabel(getString("Text_Font")); //$NON-NLS-1$
		panelFields.add(lbl, "2, 6, 1, 1"); //$NON-NLS-1$
		cbxTextFont = new FontFamilyComboBox();
		cbxTextFont.setIncludeSystemFont(true);
		cbxTextFont.setAppDefinition(app);
		panelFields.add(cbxTextFont, "3, 6, 2, 1"); //$NON-NLS-1$

		lbl = buildLabel(getString("Text_Size")); //$NON-NLS-1$
		panelFields.add(lbl, "2, 8, 1, 1"); //$NON-NLS-1$
		cbxTextSize = new JComboBox<String>();
		// Editable so that sizes not in the preset list can be typed; confirm strips the "%"
		// before parsing.
		cbxTextSize.setEditable(true);
		cbxTextSize.addItem("90%"); //$NON-NLS-1$
		cbxTextSize.addItem("95%"); //$NON-NLS-1$
		cbxTextSize.addItem("100%"); //$NON-NLS-1$
		cbxTextSize.addItem("105%"); //$NON-NLS-1$
		cbxTextSize.addItem("110%"); //$NON-NLS-1$
		cbxTextSize.addItem("115%"); //$NON-NLS-1$
		cbxTextSize.addItem("120%"); //$NON-NLS-1$
		panelFields.add(cbxTextSize, "3, 8, 2, 1"); //$NON-NLS-1$
		cbxTextSize.addActionListener(e -> enableDisableButtons());

		lbl = buildLabel(getString("Text_Direction")); //$NON-NLS-1$
		panelFields.add(lbl, "2, 10, 1, 1"); //$NON-NLS-1$
		cbxTextDirection = new TextDirectionComboBox();
		panelFields.add(cbxTextDirection, "3, 10, 2, 1"); //$NON-NLS-1$

		panelMain.add(panelFields, BorderLayout.CENTER);

		if (mLanguage != null) {
			edtName.setText(mLanguage.getNames().getFirstText());
			edtCode.setText(mLanguage.getCode());
			cbxTextFont.setSelectedFontFamily(mLanguage.getFontFamily());
			cbxTextDirection.setSelectedTextDirection(mLanguage.getTextDirection());
			// A stored relative size of 100 becomes "100%", matching a preset entry. Because the
			// combo is editable, other values such as "103%" are still shown.
			String textSize = mLanguage.getFontRelativeSize() + "%"; //$NON-NLS-1$
			cbxTextSize.setSelectedItem(textSize);
		}

		// Sets the initial OK state from the prefilled fields, so a new language starts with OK
		// disabled.
		enableDisableButtons();
	}

	/***********************************************************************************************
	 * Get the title for the dialog.
	 **********************************************************************************************/
	private static String getTitle(WritingSystem lang) {
		String stringId = "Interface_Language_Dialog_Title"; //$NON-NLS-1$
		// A null language selects the "_Add" title string; any other value selects the "_Edit"
		// one.
		if (lang == null)
			stringId += "_Add"; //$NON-NLS-1$
		else
			stringId += "_Edit"; //$NON-NLS-1$
		return StringManager.INSTANCE.getString(stringId);
	}

	/***********************************************************************************************
	 * Make sure we have the minimum necessary data for saving a new or edited
	 * Interface Language.
	 **********************************************************************************************/
	private boolean hasInterface() {
		String name = edtName.getText().trim();
		String code = edtCode.getText().trim();
		// The text-size combo only holds Strings, so its selection can be cast directly.
		String size = (String) cbxTextSize.getSelectedItem();

		return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(code) && StringUtils.isNotBlank(size);
	}

	/***********************************************************************************************
	 * Enable and disable controls based on the state of other controls.
	 **********************************************************************************************/
	private void enableDisableButtons() {
		getOkButton().setEnabled(hasInterface());
	}

	/***********************************************************************************************
	 * Save the edited information into the Interface Language object.
	 **********************************************************************************************/
	@Override
	protected void confirm() {
		String s;
		String langCode = edtCode.getText().trim();
		// The old code is captured before setCode overwrites it. For a new language it equals the
		// typed code, so no mappings are renamed.
		String prevCode = mLanguage != null ? mLanguage.getCode() : langCode;

		// The new language is created under the typed code and then filled in by the steps below.
		if (mLanguage == null)
			mLanguage = mApp.getAppConfig().addInterfaceLanguage(langCode);

		mLanguage.setCode(langCode);

		// If the language code has changed, make sure to update the
		// translations.
		if (!langCode.equals(prevCode))
			mApp.getAppConfig().getTranslationMappings().changeLanguageCode(prevCode, langCode);

		String langName = edtName.getText().trim();
		// Any other names are dropped: only an "en" name remains, and it is also stored as the
		// "Language_<code>" translation.
		mLanguage.getNames().clear();
		mLanguage.getNames().addOrModify("en", langName); //$NON-NLS-1$
		mApp.getAppConfig().getTranslationMappings().addOrModifyTranslation("en", "Language_" + langCode, langName); //$NON-NLS-1$ //$NON-NLS-2$

		mLanguage.setFontFamily(cbxTextFont.getSelectedFontFamily());
		mLanguage.setTextDirection(cbxTextDirection.getSelectedTextDirection());
		s = (String) cbxTextSize.getSelectedItem();
		if (s != null) {
			// "110%" becomes "110" and then 110. If the parsed value is not positive, the earlier
			// relative size is kept.
			s = s.replace("%", ""); //$NON-NLS-1$ //$NON-NLS-2$
			int size = StringUtils.getIntFromString(s);
			if (size > 0)
				mLanguage.setFontRelativeSize(size);
		}

		mSuccess = true;
		setVisible(false);
	}

	// Private data members
	private final AppDefinition mApp;
	/**
	 * Not final, because confirm assigns the newly created language when adding.
	 */
	private WritingSystem mLanguage;
	private final JTextField edtName;
	private final JTextField edtCode;
	private final JComboBox<String> cbxTextSize;
	private final FontFamilyComboBox cbxTextFont;
	private final TextDirectionComboBox cbxTextDirection;
}
