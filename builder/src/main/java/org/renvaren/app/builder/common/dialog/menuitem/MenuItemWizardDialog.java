/*
 * Dialog that runs a wizard to create one new navigation item for either the drawer menu or the
 * bottom navigation. One NavigationMenuItem, starting as a WEBSITE item, is created here and
 * passed to every page, and the pages edit it in place. Pages are registered under the string keys
 * below in a fixed order. Subclasses can add pages after the type page by overriding
 * addAdditionalPages. The item is appended to the matching list only when Next is pressed on the
 * final page, which then marks the dialog successful and hides it.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.utils.StringManager;

public class MenuItemWizardDialog extends BaseWizardDialog implements WizardPageChangeListener
{
	public MenuItemWizardDialog(Window parent, Settings settings, AppDefinition app, boolean drawer)
	{
		// The title helper is static because it is called while the superclass constructor is
		// still being invoked, before any instance fields exist.
		super(parent, getDialogTitle(drawer), settings);
		mApp = app;
		mMenuItem = new NavigationMenuItem();
		mMenuItem.setType(NavigationMenuItemType.WEBSITE);
		mDrawer = drawer;
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size is 290×320 dialog units converted to pixels, but never below 400 pixels high or
		// 600 pixels wide.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
		setSize(width, height);
		setLocationRelativeTo(parent);
		// Pages must exist before the first one can be shown.
		addPages();
		showFirstPage();
	}

	private static String getDialogTitle(boolean drawer)
	{
		return StringManager.INSTANCE.getString(drawer ? "Menu_Item_Wizard" :
			"Bottom_Navigation_Add_Button_Wizard_Title");

	}

	//<editor-fold desc="BaseWizardDialog members">

	protected void addPages()
	{
		// pick the kind of item
		MenuItemTypePage typePage = new MenuItemTypePage(getSettings(), mApp, mMenuItem, mDrawer);
		addPage(typePage, PAGE_ITEM_TYPE);

		// add any pages overridden in derived class
		addAdditionalPages(getSettings(), mApp, mMenuItem);

		// pick document to link to
		MenuItemLinkToDocumentPage documentPage = new MenuItemLinkToDocumentPage(getSettings(), mApp, mMenuItem);
		addPage(documentPage, PAGE_LINK_TO_DOCUMENT);

		// pick feed to link to
		MenuItemLinkToFeedPage feedPage = new MenuItemLinkToFeedPage(getSettings(), mApp, mMenuItem);
		addPage(feedPage, PAGE_LINK_TO_FEED);

		// pick image to link to
		MenuItemLinkToImagePage linkToImagePage = new MenuItemLinkToImagePage(getSettings(), mApp, mMenuItem);
		addPage(linkToImagePage, PAGE_LINK_TO_IMAGE);

		// enter the title
		MenuItemTitlePage titlePage = new MenuItemTitlePage(getSettings(), mApp, mMenuItem, mDrawer);
		addPage(titlePage, PAGE_TITLE);

		// enter link to use
		MenuItemLinkPage linkPage = new MenuItemLinkPage(getSettings(), mApp, mMenuItem);
		addPage(linkPage, PAGE_LINK);

		// pick image to use in menu
		MenuItemImagePage imagePage = new MenuItemImagePage(getSettings(), mApp, mMenuItem,  mDrawer);
		imagePage.setAppDefinition(mApp);
		addPage(imagePage, PAGE_IMAGE);
	}

	/**
	 * Empty hook; pages added here are registered after the type page and before the document
	 * page.
	 */
	protected void addAdditionalPages(Settings settings, AppDefinition app, NavigationMenuItem menuItem)
	{
	}

	//</editor-fold>

	@Override
	protected void goNext()
	{
		// Next on the last page finishes the wizard instead of moving on.
		if (isFinalPage())
		{
			addMenuItem();

			setSuccessful(true);
			setVisible(false);
		}
		else
			showNextPage();
	}

	//<editor-fold desc="utility methods">

	/**
	 * Add the new item to the menu items.
	 */
	private void addMenuItem()
	{
		// This is the only place the list is changed, so closing the wizard before the final page
		// leaves it as it was.
		getMenuItems().add(mMenuItem);
	}

	/**
	 * Get the menu items.
	 */
	private NavigationMenuItems getMenuItems()
	{
		AppConfig config = mApp.getAppConfig();
		return mDrawer ? config.getMenuItems() : config.getBottomNavigationItems();
	}

	//</editor-fold>

	//<editor-fold desc="data members">

	private final AppDefinition mApp;
	private final NavigationMenuItem mMenuItem;
	private final boolean mDrawer;
	//</editor-fold>

	//<editor-fold desc="Constants">

	private static final String PAGE_ITEM_TYPE = "page-item-type";
	private static final String PAGE_TITLE = "page-title";
	private static final String PAGE_LINK = "page-link";
	private static final String PAGE_LINK_TO_DOCUMENT = "page-link-document";
	private static final String PAGE_LINK_TO_FEED = "page-link-feed";
	private static final String PAGE_LINK_TO_IMAGE = "page-link-image";
	private static final String PAGE_IMAGE = "page-image";
	//</editor-fold>
}
