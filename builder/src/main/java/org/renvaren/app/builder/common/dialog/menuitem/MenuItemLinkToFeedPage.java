/*
 * Wizard page shown only for FEED menu items, where the user picks a feed from a combo box.
 * update() loads the app definition into the combo and selects the stored default link as a feed
 * id, with listeners paused. Each later combo action calls savePage(), which stores the selected
 * feed id as the link. When that id changed, savePage() replaces the item's title with the feed's
 * title.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.FeedComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.feed.Feed;

public class MenuItemLinkToFeedPage extends BaseWizardPage {
	private final NavigationMenuItem mMenuItem;
	private final FeedComboBox cbxFeed;
	/**
	 * Set while update() changes the combo selection, so programmatic action events don't trigger
	 * a save.
	 */
	private boolean mPauseListeners = false;

	public MenuItemLinkToFeedPage(Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
		super(settings);
		
		setAppDefinition(app);

		mMenuItem = menuItem;
		
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 80dlu, 30dlu:grow, 6dlu, 70dlu, 20dlu",
				"18dlu, pref, 8dlu, 15dlu, 16dlu, pref, 16dlu, pref, 6dlu, 15dlu");
		setLayout(layout);
		
		ActionListener actionListener = e -> savePage();
		
		JLabel lbl = buildMultiLineLabel(getString("Menu_Item_Link_To_Feed_Info"));
		add(lbl, "2, 2, 5, 1");

		cbxFeed = new FeedComboBox();
		add(cbxFeed, "3, 4, 2, 1");
		// Fires on every selection change, including the one made in update(); the pause flag
		// filters that one out.
		cbxFeed.addActionListener(actionListener);
		
		update();
	}

	@Override
	public String getPageTitle() {
		return getString("Menu_Item_Link_To_Feed_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Menu_Item_Link_To_Feed_Page_Subtitle");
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
		return (mMenuItem.getType() == NavigationMenuItemType.FEED);
	}

	public void savePage() {
		
		if (!mPauseListeners) {
			String link = cbxFeed.getSelectedFeedId();
			String prevLink = mMenuItem.getLink(Translations.DEFAULT);
			// The link and title are touched only when the feed id changed, so saving again with
			// the same selection leaves a retitled item alone.
			if (!link.equals(prevLink)) {
				mMenuItem.setLink(link);
	
				// update the menu item title to be the feed title
				Feed feed = getAppDefinition().getFeeds().getFromId(link);
				// An id with no matching feed still becomes the link, but the title stays as it
				// was.
				if (feed != null) {
					// Clearing removes all title translations, so only the new feed title remains,
					// as the default entry.
					mMenuItem.getTitle().clear();
					mMenuItem.getTitle().addOrModifyDefault(feed.getTitle());
				}			
			}
		}
	}
	
	@Override
	public void update() {

		if (mMenuItem != null) {
			mPauseListeners = true;

			// The combo needs the app definition before it can select the stored feed id.
			cbxFeed.setAppDefinition(getAppDefinition());
			cbxFeed.setSelectedFeed(mMenuItem.getLink(Translations.DEFAULT));
			
			mPauseListeners = false;
		}
	}
}
