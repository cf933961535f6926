/*
 * Edits four default-language texts of an onboarding screen: a title and subtitle above the image
 * and a title and subtitle below it. updatePage copies each text object's first text into its
 * field, and save writes the field contents back under the default key when Next is pressed. Each
 * field's Translations button opens a dialog that edits the screen's own Translations object in
 * place. Cancelling restores a snapshot, and confirming reloads the fields from the model.
 */
package org.renvaren.app.builder.common.dialog.onboarding;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;

/** 
 * Wizard page to edit the text above and below the image for a screen in onboarding contents
 */
public class OnboardingScreenTextWizardPage extends BaseWizardPage {
	
	/**
	 * Must be non-null before initialise, save or any Translations button runs, since all of them
	 * dereference it.
	 */
	private final OnboardingScreen mScreen;
	private JTextField txtTopTitle;
	private JTextField txtTopSubtitle;
	private JTextField txtBottomTitle;
	private JTextField txtBottomSubtitle;

	public OnboardingScreenTextWizardPage(AppDefinition app, Settings settings, OnboardingScreen screen) {
		super(settings);
		setAppDefinition(app);
		mScreen = screen;
		buildPage();
		// With a null screen the fields stay empty until initialise runs.
		if (screen != null)
			updatePage();
	}
	
	private void buildPage() {
		setLayout(new BorderLayout());
		
		JPanel pnlForm = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 35dlu, 40dlu, 50dlu, 6dlu, 30dlu, 10dlu:grow, 6dlu, 70dlu, 16dlu", //$NON-NLS-1$
				"12dlu, 12dlu, 1dlu, 12dlu, 6dlu, 15dlu, 3dlu, 15dlu, 18dlu, 12dlu, 1dlu, 12dlu, 6dlu, 15dlu, 3dlu, 15dlu"); //$NON-NLS-1$
		pnlForm.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Onboarding_Screen_Text_Above_Image"));
        pnlForm.add(lbl, "2, 2, 8, 1"); //$NON-NLS-1$
        lbl = buildLabel(getString("Onboarding_Screen_Text_Above_Image_Info"));
        pnlForm.add(lbl, "2, 4, 8, 1"); //$NON-NLS-1$
        
		lbl = buildLabel(getString("Onboarding_Screen_Text_Title"));
		pnlForm.add(lbl, "3, 6, 1, 1"); //$NON-NLS-1$
		txtTopTitle = new JTextField();
		pnlForm.add(txtTopTitle, "4, 6, 5, 1"); //$NON-NLS-1$
		
		JButton btnTitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnTitleTranslations, "10, 6, 1, 1"); //$NON-NLS-1$
		btnTitleTranslations.addActionListener(e -> showTopTitleTranslations());

		lbl = buildLabel(getString("Onboarding_Screen_Text_Subtitle"));
		pnlForm.add(lbl, "3, 8, 1, 1"); //$NON-NLS-1$
		txtTopSubtitle = new JTextField();
		pnlForm.add(txtTopSubtitle, "4, 8, 5, 1"); //$NON-NLS-1$
		
		JButton btnSubtitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnSubtitleTranslations, "10, 8, 1, 1"); //$NON-NLS-1$
		btnSubtitleTranslations.addActionListener(e -> showTopSubtitleTranslations());

		lbl = buildBoldLabel(getString("Onboarding_Screen_Text_Below_Image"));
        pnlForm.add(lbl, "2, 10, 8, 1"); //$NON-NLS-1$
        lbl = buildLabel(getString("Onboarding_Screen_Text_Below_Image_Info"));
        pnlForm.add(lbl, "2, 12, 8, 1"); //$NON-NLS-1$

		lbl = buildLabel(getString("Onboarding_Screen_Text_Title"));
		pnlForm.add(lbl, "3, 14, 1, 1"); //$NON-NLS-1$
		txtBottomTitle = new JTextField();
		pnlForm.add(txtBottomTitle, "4, 14, 5, 1"); //$NON-NLS-1$
		
		JButton btnBottomTitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnBottomTitleTranslations, "10, 14, 1, 1"); //$NON-NLS-1$
		btnBottomTitleTranslations.addActionListener(e -> showBottomTitleTranslations());
		
		lbl = buildLabel(getString("Onboarding_Screen_Text_Subtitle"));
		pnlForm.add(lbl, "3, 16, 1, 1"); //$NON-NLS-1$
		txtBottomSubtitle = new JTextField();
		pnlForm.add(txtBottomSubtitle, "4, 16, 5, 1"); //$NON-NLS-1$
		
		JButton btnBottomSubtitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnBottomSubtitleTranslations, "10, 16, 1, 1"); //$NON-NLS-1$
		btnBottomSubtitleTranslations.addActionListener(e -> showBottomSubtitleTranslations());

		add(pnlForm, BorderLayout.PAGE_START);
	}
	
	private void showTopTitleTranslations() {
		// Top and bottom titles share the "Contents_Item_Title" prefix, and both subtitles share
		// "Contents_Item_Subtitle".
		showTranslations(mScreen.getTopTitle(), "Contents_Item_Title");
	}

	private void showTopSubtitleTranslations() {
		showTranslations(mScreen.getTopSubtitle(), "Contents_Item_Subtitle");
	}

	private void showBottomTitleTranslations() {
		showTranslations(mScreen.getBottomTitle(), "Contents_Item_Title");
	}

	private void showBottomSubtitleTranslations() {
		showTranslations(mScreen.getBottomSubtitle(), "Contents_Item_Subtitle");
	}
	
	private void showTranslations(Translations translations, String stringIdPrefix) {
		// The dialog changes the given object directly, so a copy is taken first and copied back
		// if the dialog is not successful.
		Translations saved = new Translations(translations);
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations, stringIdPrefix, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// updatePage reloads all four fields from the model, so text typed into any field but
			// not yet saved is replaced.
			updatePage();
		} 
		else {
			translations.copyFrom(saved);
		}
	}
	
	private void enableDisableControls() {
	}
	
	@Override
	public void initialise() {
		updatePage();
	}
	
	private void updatePage() {
		// Fields show each object's first text, while save writes under Translations.DEFAULT; the
		// two are not necessarily the same entry.
		txtTopTitle.setText(mScreen.getTopTitle().getFirstText());
		txtTopSubtitle.setText(mScreen.getTopSubtitle().getFirstText());
		txtBottomTitle.setText(mScreen.getBottomTitle().getFirstText());
		txtBottomSubtitle.setText(mScreen.getBottomSubtitle().getFirstText());
	}

	/** When the user clicks on the next button */
	@Override
	protected boolean onNextButtonClick() {
		// Next always proceeds after saving, because there is no validation.
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Onboarding_Screen_Text_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Onboarding_Screen_Text_Page_Subtitle");
	}

	/**
	 * Overrides the base decision so this page is shown in every case.
	 */
	@Override
	public boolean isPageShown() {
		// Always show this page.
		return true;
	}
	
	/** Saves the entered texts to the onboarding screen. */
	@Override
	public void save() {
		// Each field's text, empty string included, is added or replaces the default-language
		// entry; other languages are left as they are.
		mScreen.getTopTitle().addOrModify(Translations.DEFAULT, txtTopTitle.getText());
		mScreen.getTopSubtitle().addOrModify(Translations.DEFAULT, txtTopSubtitle.getText());
		mScreen.getBottomTitle().addOrModify(Translations.DEFAULT, txtBottomTitle.getText());
		mScreen.getBottomSubtitle().addOrModify(Translations.DEFAULT, txtBottomSubtitle.getText());
	}
}
