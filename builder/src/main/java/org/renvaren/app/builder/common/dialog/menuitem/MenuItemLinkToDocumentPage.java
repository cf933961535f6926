/*
 * Wizard page shown only for DOCUMENT menu items, where the user picks a document from a combo
 * box. update() gives the combo the app definition and selects the stored default link while
 * listeners are paused. Each later combo action calls savePage(), which stores the chosen filename
 * as the link. When the choice differs from before, savePage() also replaces the item's title with
 * that document's title.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.DocumentComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.media.Document;

public class MenuItemLinkToDocumentPage extends BaseWizardPage {
	private final NavigationMenuItem mMenuItem;
	private final DocumentComboBox cbxDocument;
	/**
	 * Set while update() changes the combo selection programmatically, so those action events
	 * don't save.
	 */
	private boolean mPauseListeners = false;

	public MenuItemLinkToDocumentPage(Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
		super(settings);
		
		setAppDefinition(app);

		mMenuItem = menuItem;
		
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 80dlu, 30dlu:grow, 6dlu, 70dlu, 20dlu",
				"18dlu, pref, 8dlu, 15dlu, 16dlu, pref, 16dlu, pref, 6dlu, 15dlu");
		setLayout(layout);
		
		ActionListener actionListener = e -> savePage();
		
		JLabel lbl = buildMultiLineLabel(getString("Menu_Item_Link_To_Document_Info"));
		add(lbl, "2, 2, 5, 1");

		cbxDocument = new DocumentComboBox();
		add(cbxDocument, "3, 4, 4, 1");
		// The action fires on any selection change, including the one update() makes, which is why
		// savePage() checks the pause flag.
		cbxDocument.addActionListener(actionListener);
		
		update();
	}

	@Override
	public String getPageTitle() {
		return getString("Menu_Item_Link_To_Document_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Menu_Item_Link_To_Document_Page_Subtitle");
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
		return (mMenuItem.getType() == NavigationMenuItemType.DOCUMENT);
	}

	public void savePage() {
		
		if (!mPauseListeners) {
			String link = cbxDocument.getSelectedDocumentFilename();
			String prevLink = mMenuItem.getLink(Translations.DEFAULT);
			
			// Acts only when the selection really changed, so saving again (for example on Next)
			// keeps whatever title the item has.
			if (!link.equals(prevLink)) {
				mMenuItem.setLink(link);
				
				// update the menu item title to be the document title
				Document document = getAppDefinition().getDocuments().getFromFilename(link);
				// If no document matches the filename, the link is still stored but the title is
				// kept.
				if (document != null) {
					// Clearing first drops every translated title, so no translation of the old
					// document's title survives next to the new default.
					mMenuItem.getTitle().clear();
					mMenuItem.getTitle().addOrModifyDefault(document.getTitle());
				}
			}
		}
	}
	
	@Override
	public void update() {

		if (mMenuItem != null) {
			mPauseListeners = true;

			// The combo gets the app definition before the selection is applied, so it can find
			// the stored filename.
			cbxDocument.setAppDefinition(getAppDefinition());
			cbxDocument.setSelectedDocumentFilename(mMenuItem.getLink(Translations.DEFAULT));
			
			mPauseListeners = false;
		}
	}
}
