/*
 * Asks whether to place a contents menu item for the new station on a contents screen, and on
 * which one. The constructor makes sure a home screen exists, then fills the combo box with each
 * screen's first title text in list order, so a combo index is also an index into getScreens.
 * save, run from Next, stores the chosen screen in the shared RadioStationInfo, or null when the
 * box is unticked. RadioStationAddWizard reads that value to decide whether to create the item.
 */
package org.renvaren.app.builder.common.reader.radio;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;

public class RadioStationContentsMenuPage extends BaseWizardPage {

	private final RadioStationInfo mRadioInfo;
	private final JComboBox<String> cbxScreen;
	private final JCheckBox chkAddToScreen;

	/**
	 * Panel for the radio station contents menu wizard page
	 * @param settings the Settings object
	 * @param radioInfo the RadioInfo object
	 */
	public RadioStationContentsMenuPage(Settings settings, RadioStationInfo radioInfo) {
		super(settings);
		mRadioInfo = radioInfo;
		
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 30dlu, 150dlu, 10dlu:grow, 12dlu, ",
				"12dlu, 12dlu, 6dlu, 15dlu, 8dlu, 15dlu");
		setLayout(layout);
		JLabel lbl = buildLabel(getString("Contents_Item_Add_To_Screen_Info"));
		add(lbl, "2, 2, 3, 1");
		
		// Ticked by default, so a menu item is added unless the user opts out.
		chkAddToScreen = new JCheckBox(getString("Contents_Item_Add_To_Screen"), true);
		add(chkAddToScreen, "3, 4, 3, 1");
		cbxScreen = new JComboBox<String>();
		add(cbxScreen, "4, 6, 1, 1");
		Contents contents = mRadioInfo.getLibrary().getContents();
		contents.addHomeScreenIfNotAlready();
		for (ContentsScreen screen : contents.getScreens()) {
			cbxScreen.addItem(screen.getTitle().getFirstText());
		}
		if (cbxScreen.getItemCount() > 0) {
			cbxScreen.setSelectedIndex(0);
		}
	}

	@Override
	public void initialise() {
		updatePage();
	}
	
	private void updatePage() {
	}
	
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Radio_Station_Wizard_Contents_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Radio_Station_Wizard_Contents_Page_Subtitle");
	}

	@Override
	public void save() {
		if (chkAddToScreen.isSelected()) {
			int index = cbxScreen.getSelectedIndex();
			// An index beyond the screen list leaves whatever screen was set before.
			if (index < mRadioInfo.getLibrary().getContents().getScreens().size()) {
				ContentsScreen screen = mRadioInfo.getLibrary().getContents().getScreens().get(index);
				mRadioInfo.setContentsScreen(screen);
			}
		} else {
			mRadioInfo.setContentsScreen(null);
		}
	}

}
