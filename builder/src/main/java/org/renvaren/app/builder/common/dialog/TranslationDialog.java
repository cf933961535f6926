/*
 * Lets the user add a translation to a Translations set or edit an existing Translation. A
 * translation is a language code plus text, entered in either a single-line field or a scrolling
 * text area. Each edit in either input re-checks whether both are non-blank, which enables or
 * disables OK. confirm either creates the entry through Translations.add or overwrites the
 * existing one, then hides the dialog, with mSuccess recording the outcome.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.TextFieldFilter;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class TranslationDialog extends BaseDialog
{
	private JTextField txtLanguage;
	private JTextField txtName;
	private JTextArea txtNameArea;
	/**
	 * Null while adding; confirm then stores here the entry created by Translations.add.
	 */
	private Translation mTranslation;
	private Translations mTranslations;


	public TranslationDialog(Window inWindow, Translations translations, Translation tr, String stringIdPrefix,
		boolean useTextArea)
	{
		super(inWindow, getTitle(tr));
		buildDialog(inWindow, translations, tr, stringIdPrefix, useTextArea);
	}

	private void buildDialog(Window inWindow, Translations translations, Translation tr, String stringIdPrefix,
		boolean useTextArea)
	{
		mTranslation = tr;
		mTranslations = translations;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		this.setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		if (useTextArea)
		{
			FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 40dlu, 80dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 3dlu, 15dlu, 15dlu, pref, 6dlu, 15dlu, 15dlu, 15dlu, 8dlu");
			formPanel.setLayout(layout);
		}
		else
		{
			FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 40dlu, 80dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 3dlu, 15dlu, 15dlu, pref, 3dlu, 15dlu, 8dlu");
			formPanel.setLayout(layout);
		}

		SimpleDocumentListener listener = (e) -> {
			updateButtons();
		};

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Height is 160 dialog units, plus 30 when the text area takes three rows; width is at
		// least 400 pixels.
		int usedHeight = unitConverter.dialogUnitYAsPixel(110, this) +
			unitConverter.dialogUnitYAsPixel(50, this);
		if (useTextArea)
			usedHeight += unitConverter.dialogUnitYAsPixel(30, this);
		int usedWidth = Math.max(400, unitConverter.dialogUnitXAsPixel(320, this));

		this.setSize(usedWidth, usedHeight);
		this.setLocationRelativeTo(inWindow);

		JLabel lbl = buildMultiLineLabel(getString("Translations_Language_Code_Info"));
		formPanel.add(lbl, "2, 2, 5, 1");

		lbl = buildLabel(getString("Language_Code"));
		formPanel.add(lbl, "3, 4, 1, 1");
		txtLanguage = new JTextField();
		formPanel.add(txtLanguage, "4, 4, 1, 1");
		TextFieldFilter jtff = new TextFieldFilter("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-");
		txtLanguage.setDocument(jtff);
		// The filter document replaces the field's original one, so the listener has to be added
		// after setDocument or it would stay on the discarded document.
		txtLanguage.getDocument().addDocumentListener(listener);

		// Info and heading texts come from string ids built on stringIdPrefix, so each caller
		// supplies its own wording.
		lbl = buildMultiLineLabel(getString(stringIdPrefix + "_Translation_Info"));
		formPanel.add(lbl, "2, 6, 5, 1");

		lbl = buildLabel(getString(stringIdPrefix + "_Column_Heading"));
		formPanel.add(lbl, "3, 8, 1, 1");
		if (useTextArea)
		{
			txtNameArea = buildTextArea(null);
			JScrollPane scrollPane = new JScrollPane(txtNameArea);
			// The text area spans rows 8 to 10, which is why its layout has two extra 15dlu rows.
			formPanel.add(scrollPane, "4, 8, 3, 3");
			txtNameArea.getDocument().addDocumentListener(listener);
		}
		else
		{
			txtName = new JTextField();
			formPanel.add(txtName, "4, 8, 3, 1");
			txtName.getDocument().addDocumentListener(listener);
		}

		mainPanel.add(formPanel, BorderLayout.CENTER);

		if (mTranslation != null)
		{
			txtLanguage.setText(mTranslation.getLanguage());
			// The language of the default entry cannot be changed, only its text.
			txtLanguage.setEnabled(!mTranslation.getLanguage().equals("default"));
			if (txtNameArea != null)
				setTextInTextArea(txtNameArea, mTranslation.getText());
			else
				txtName.setText(mTranslation.getText());
		}
		updateButtons();
	}

	/**
	 * Runs on every edit of either input: OK is enabled only when both the code and the text are
	 * non-blank.
	 */
	protected void updateButtons()
	{
		String lang = txtLanguage.getText().trim();
		String name = getTranslationText();
		getOkButton().setEnabled(StringUtils.isNotBlank(lang) && StringUtils.isNotBlank(name));
	}

	private String getTranslationText()
	{
		String result;
		if (txtNameArea != null)
			result = SwingUtils.getTextFromTextArea(txtNameArea, true);
		else
			result = txtName.getText().trim();
		return result;
	}

	private static String getTitle(Translation tr)
	{
		String stringId = (tr == null) ? "Translations_Dialog_Title_Add" : "Translations_Dialog_Title_Edit";
		return StringManager.INSTANCE.getString(stringId);
	}

	@Override
	protected void confirm()
	{
		String lang = txtLanguage.getText().trim();
		String name = getTranslationText();
		if (StringUtils.isNotBlank(lang) && StringUtils.isNotBlank(name))
		{
			// Nothing is added to the translations before this point, so a dialog that is not
			// confirmed leaves the set unchanged.
			if (mTranslation == null)
				mTranslation = mTranslations.add(lang, name);
			else
			{
				mTranslation.setLanguage(lang);
				mTranslation.setText(name);
			}
			mSuccess = true;
		}
		else
			mSuccess = false;
		this.setVisible(false);
	}
}
