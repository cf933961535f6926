/*
 * Lets the user pick one language from those found in the slideshows' images, and edit the
 * language name and country text kept as wizard variables. The combo box shows localized names
 * built from "Language_" keys, but a selection is mapped back by index into mLanguages, so both
 * must keep the same order. update copies the info into the controls and runs once at
 * construction. onNextButtonClick copies the controls back into the shared info.
 */
package org.renvaren.app.builder.common.reader.dialog.slideshow;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class SlideshowTitlesPage extends BaseWizardPage {
	
	private final JComboBox<String> cbxLanguage;
	private final List<String> mLanguages;
	private final JTextField txtLanguage;
	private final JTextField txtCountry;
	private final SlideshowWizardInfo mInfo;
	
	public SlideshowTitlesPage(Settings settings, SlideshowWizardInfo info) {
		super(settings);
		
		mInfo = info;
		FormLayout layout = new FormLayout("12dlu, 6dlu, 80dlu, 30dlu, 100dlu, 10dlu:grow, 40dlu",
				"20dlu, 15dlu, 12dlu, 15dlu, 4dlu, 15dlu");
		setLayout(layout);
		JLabel lbl = buildLabel(getString("Slideshow_Wizard_Titles_Language"));
		add(lbl, "3, 2, 1, 1");

		cbxLanguage = new JComboBox<String>();
		add(cbxLanguage, "4, 2, 2, 1");
	    // The info keeps this list after its first computation, so the combo box reflects whatever
	    // slideshows existed when the list was first requested.
	    mLanguages = mInfo.getLanguages();
		for (String lang : mLanguages) {
			String item = getString("Language_" + lang);
			cbxLanguage.addItem(item);
		}
		lbl = buildLabel(getString("Slideshow_Wizard_Language"));
		add(lbl, "3, 4, 1, 1");
		txtLanguage = new JTextField();
		add(txtLanguage, "4, 4, 2, 1");
		lbl = buildLabel(getString("Slideshow_Wizard_Country"));
		add(lbl, "3, 6, 1, 1");
		txtCountry = new JTextField();
		add(txtCountry, "4, 6, 2, 1");
		
		update();
	}
	
	@Override
	public String getPageTitle() {
		return getString("Slideshow_Wizard_Titles_Page_Title");
	}
	@Override
	public String getPageSubtitle() {
		return getString("Slideshow_Wizard_Titles_Page_Subtitle");
	}
	@Override
	public void update() {
		String lang = mInfo.getLanguage();
		int index = mLanguages.indexOf(lang);
		// If the stored language is not among those found, for example the default "en" when
		// images only carry "fra", the combo box keeps its current selection, which Swing sets to
		// the first added item.
		if (index >= 0) {
			cbxLanguage.setSelectedIndex(index);
		}
		String languageName = mInfo.getVariables().get(SlideshowWizardInfo.VAR_LANGUAGE_NAME);
		txtLanguage.setText(languageName);
		String country = mInfo.getVariables().get(SlideshowWizardInfo.VAR_COUNTRY);
		txtCountry.setText(country);
	}
	

	@Override
	protected boolean onNextButtonClick() {
		int itemIndex = cbxLanguage.getSelectedIndex();
		// The selected index is used directly as a position in mLanguages, matching the order in
		// which the items were added above.
		String lang = mLanguages.get(itemIndex);
		mInfo.setLanguage(lang);
		String languageName = txtLanguage.getText();
		// Map.replace only changes keys that are already present. The info's constructor seeds
		// both keys, so the edited text is always stored.
		mInfo.getVariables().replace(SlideshowWizardInfo.VAR_LANGUAGE_NAME, languageName);
		String country = txtCountry.getText();
		mInfo.getVariables().replace(SlideshowWizardInfo.VAR_COUNTRY, country);
		return true;
	}

}
