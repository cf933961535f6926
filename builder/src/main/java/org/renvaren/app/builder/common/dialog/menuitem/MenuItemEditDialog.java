/*
 * Edits one navigation menu item in a tabbed dialog whose pages all work on the same item object.
 * The constructor snapshots the item before any page is built, so cancel can restore it with
 * copyFrom. Confirm sets the success flag and has the title page and each shown link page write
 * their fields back. The title and image tabs are always added. The link, document, feed and
 * image-link tabs appear only when their page reports it should be shown, and subclasses can
 * insert extra tabs before the image tab.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;

public class MenuItemEditDialog extends BaseDialog {

    private final AppDefinition mApp;
    private final NavigationMenuItem mMenuItem;
    /**
     * Copy taken at construction; it is what cancel uses to undo every change.
     */
    private final NavigationMenuItem mSavedMenuItem;

    private final JTabbedPane mTabs;

    private MenuItemTitlePage mPageTitle;
    private MenuItemLinkPage mPageLink;
    private MenuItemLinkToFeedPage mPageLinkToFeed;
    private MenuItemLinkToDocumentPage mPageLinkToDocument;
    private MenuItemLinkToImagePage mPageLinkToImage;
    private final boolean mDrawer;

    public MenuItemEditDialog(Window window, AppDefinition app, Settings settings,
            NavigationMenuItem menuItem, boolean drawer) {
        super(window, getString(drawer ? "Menu_Item_Edit_Dialog_Title"
                : "Bottom_Navigation_Edit_Button_Dialog_Title"));
        this.setSettings(settings);
        mApp = app;
        mMenuItem = menuItem;
        mSavedMenuItem = new NavigationMenuItem(menuItem);
        mDrawer = drawer;
        // The dialog takes the larger of this per-OS minimum and the pixel size of 380 by 290
        // dialog units. A small font therefore cannot shrink it below the minimum.
        Dimension min = (OsUtils.isWindows() ? new Dimension(600, 400) : new Dimension(700, 350));
        // we want to use a default dialog size here; we get this from a FormLayout class
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // get the layout size in pixels
        int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(290, this));
        int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(380, this));
        setSize(width, height);
        setLocationRelativeTo(window);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
        setContentPane(mainPanel);

        mTabs = new JTabbedPane();
        buildTabs();
        mainPanel.add(mTabs, BorderLayout.CENTER);

        JPanel buttonPanel = buildOkCancelButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
    }

    private void buildTabs() {
        mPageTitle = new MenuItemTitlePage(getSettings(), mApp, mMenuItem, mDrawer);
        mTabs.addTab(mPageTitle.getPageTitle(), mPageTitle);

        mPageLink = new MenuItemLinkPage(getSettings(), mApp, mMenuItem);
        if (mPageLink.isPageShown()) {
            mTabs.addTab(mPageLink.getPageTitle(), mPageLink);
        }

        mPageLinkToDocument = new MenuItemLinkToDocumentPage(getSettings(), mApp, mMenuItem);
        if (mPageLinkToDocument.isPageShown()) {
            mTabs.addTab(mPageLinkToDocument.getPageTitle(), mPageLinkToDocument);
        }

        mPageLinkToFeed = new MenuItemLinkToFeedPage(getSettings(), mApp, mMenuItem);
        if (mPageLinkToFeed.isPageShown()) {
            mTabs.addTab(mPageLinkToFeed.getPageTitle(), mPageLinkToFeed);
        }

        mPageLinkToImage = new MenuItemLinkToImagePage(getSettings(), mApp, mMenuItem);
        if (mPageLinkToImage.isPageShown()) {
            mTabs.addTab(mPageLinkToImage.getPageTitle(), mPageLinkToImage);
        }

        // Hook called after the built-in link pages and before the image page, so subclass tabs
        // sit between them.
        addAdditionalPages(mTabs, getSettings(), mApp, mMenuItem);

        // Not kept in a field and not saved in confirm. Its gallery choice changes the item's
        // image list directly, and cancel reverts that through the snapshot.
        MenuItemImagePage pageImage = new MenuItemImagePage(getSettings(), mApp, mMenuItem, mDrawer);
        mTabs.addTab(pageImage.getPageTitle(), pageImage);
    }

    protected void addAdditionalPages(JTabbedPane tabs, Settings settings, AppDefinition app,
            NavigationMenuItem menuItem) {
        // default doesn't do anything
    }

    @Override
    protected void cancel() {
        // Restores every field from the snapshot before closing, which undoes the changes pages
        // made to the shared item.
        mMenuItem.copyFrom(mSavedMenuItem);
        super.cancel();
    }

    @Override
    protected void confirm() {
        // Success is recorded before the pages save. Each page writes into the same item, and
        // hidden pages are skipped so they leave the item untouched.
        mSuccess = true;
        mPageTitle.savePage();
        if (mPageLink != null) {
            if (mPageLink.isPageShown()) {
                mPageLink.savePage();
            }
        }
        if (mPageLinkToDocument != null) {
            if (mPageLinkToDocument.isPageShown()) {
                mPageLinkToDocument.savePage();
            }
        }
        if (mPageLinkToFeed != null) {
            if (mPageLinkToFeed.isPageShown()) {
                mPageLinkToFeed.savePage();
            }
        }
        if (mPageLinkToImage != null) {
            if (mPageLinkToImage.isPageShown()) {
                mPageLinkToImage.savePage();
            }
        }
        // Closes by hiding the window once every shown page has saved.
        this.setVisible(false);
    }
}
