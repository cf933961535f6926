/*
 * Provides a wizard page that asks whether to add the contents item to a screen and offers the
 * library's screens in a combo box, preselecting the given default screen. On Next it calls save
 * and then, if the box is checked, looks up the selected screen id and adds the item to that
 * screen through addItemIfNotAlready. A missing selection or unknown id skips the add and still
 * lets the wizard continue.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.components.ContentsScreenComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsScreenWizardPage extends BaseWizardPage {
	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;
	private final ContentsScreenComboBox cbxScreen;
	private final JCheckBox chkAddToScreen;
	
	// Note: library must not be null here
	public ContentsScreenWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem, ContentsScreen defaultScreen) {
		super(settings);
		mLibrary = library;
		mContentsItem = contentsItem;
		
		FormLayout layout = new FormLayout("12dlu, 12dlu, 30dlu, 150dlu, 10dlu:grow, 12dlu, ",
				"12dlu, 12dlu, 6dlu, 15dlu, 8dlu, 15dlu");
		setLayout(layout);
		
		JLabel lbl = buildLabel(getString("Contents_Item_Add_To_Screen_Info"));
		add(lbl, "2, 2, 3, 1");
		
		chkAddToScreen = new JCheckBox(getString("Contents_Item_Add_To_Screen"), true);
		add(chkAddToScreen, "3, 4, 3, 1");

		cbxScreen = new ContentsScreenComboBox();
		// The library is set before selecting an id so the selection is made against the library's
		// screens.
		cbxScreen.setLibrary(mLibrary);
		add(cbxScreen, "4, 6, 1, 1");
		
		// defaultScreen is dereferenced here, so it must not be null either.
		cbxScreen.setSelectedScreenId(defaultScreen.getId());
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
		// The box starts checked, so the item is added unless the user opts out.
		if (chkAddToScreen.isSelected()) {
			String screenId = cbxScreen.getSelectedScreenId();
			if (screenId != null) {
				ContentsScreen screen = mLibrary.getContents().getScreens().getFromId(screenId);
				if (screen != null) {
					// Adding goes through addItemIfNotAlready, so pressing Next again after going
					// back relies on it to avoid adding the item twice.
					screen.addItemIfNotAlready(mContentsItem);
				}
			}
		}
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Screen_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Screen_Page_Subtitle");
	}
}
