/*
 * Wizard page shown only for IMAGE menu items, where the user picks an illustration from a combo
 * box. update() loads the app definition into the combo and selects the stored default link as an
 * image filename, with listeners paused. Each later combo action calls savePage(), which stores
 * the filename as the link. When the filename changed, savePage() sets the title to the filename
 * without its extension.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.IllustrationComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;

public class MenuItemLinkToImagePage extends BaseWizardPage {
	private final NavigationMenuItem mMenuItem;
	private final IllustrationComboBox cbxIllustration;
	/**
	 * Set while update() changes the combo selection, so those action events don't save.
	 */
	private boolean mPauseListeners = false;

	public MenuItemLinkToImagePage(Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
		super(settings);
		
		setAppDefinition(app);

		mMenuItem = menuItem;
		
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 80dlu, 30dlu:grow, 6dlu, 70dlu, 20dlu",
				"18dlu, pref, 8dlu, 15dlu, 16dlu, pref, 16dlu, pref, 6dlu, 15dlu");
		setLayout(layout);
		
		ActionListener actionListener = e -> savePage();
		
		JLabel lbl = buildMultiLineLabel(getString("Menu_Item_Link_To_Image_Info"));
		add(lbl, "2, 2, 5, 1");

		cbxIllustration = new IllustrationComboBox();
		add(cbxIllustration, "3, 4, 2, 1");
		// The combo's action events include selections made by update(); savePage() skips them
		// while the pause flag is set.
		cbxIllustration.addActionListener(actionListener);
		
		update();
	}

	@Override
	public String getPageTitle() {
		return getString("Menu_Item_Link_To_Image_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Menu_Item_Link_To_Image_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		savePage();
		
		return true;
	}

	@Override
	public boolean isNextButtonDefault() {
		return true;
	}

	@Override
	public boolean isPageShown() {
		return (mMenuItem.getType() == NavigationMenuItemType.IMAGE);
	}

	public void savePage() {
		
		if (!mPauseListeners) {
			String link = cbxIllustration.getSelectedImageFilename();
			String prevLink = mMenuItem.getLink(Translations.DEFAULT);
			// Only a changed filename rewrites the link and title, so saving again with the same
			// image keeps the current title.
			if (!link.equals(prevLink)) {
				mMenuItem.setLink(link);
	
				// use the image filename without extension as the menu item title
				String title = FileUtils.filenameWithoutExt(link);
				// All title translations are cleared, so the filename-based default is the only
				// title left.
				mMenuItem.getTitle().clear();
				mMenuItem.getTitle().addOrModifyDefault(title);
			}
		}
	}
	
	@Override
	public void update() {

		if (mMenuItem != null) {
			mPauseListeners = true;

			// The app definition is passed in before the stored filename is selected, so the combo
			// has its list of images.
			cbxIllustration.setAppDefinition(getAppDefinition());
			cbxIllustration.setSelectedImageFilename(mMenuItem.getLink(Translations.DEFAULT));
			
			mPauseListeners = false;
		}
	}
}
