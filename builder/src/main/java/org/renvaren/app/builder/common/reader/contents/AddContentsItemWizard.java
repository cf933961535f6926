/*
 * Collects a new contents item through a sequence of wizard pages and, on finishing, attaches it
 * to the library. One ContentsItem instance is created here and handed to every page, so each page
 * edits the same object. It sits in no list until Next is pressed on the last page, when addItem
 * puts it under the parent item or at the library's top level. Whether a parent was given decides
 * the page set: top-level items get extra type, heading, sub-item, carousel and screen pages,
 * while sub-items get only the shared ones.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddContentsItemWizard extends BaseWizardDialog {
    
    // Constants
    private static final String PANEL_FEED = "Feed";
    private static final String PANEL_IMAGE = "Image";
    private static final String PANEL_TYPE = "Type";
    private static final String PANEL_TARGET = "Target";
    private static final String PANEL_TITLE = "Title";
    private static final String PANEL_LAYOUT = "Layout";
    private static final String PANEL_SCREEN = "Screen";
    private static final String PANEL_SUBITEMS = "SubItems";
    private static final String PANEL_CAROUSEL_SETTINGS = "Carousel-Settings";
    private static final String PANEL_CAROUSEL_HEADING = "Carousel-Heading";
    
    // Data
    private final AppLibrary mLibrary;
    private final ContentsItem mContentsItem;
    private final ContentsScreen mDefaultScreen;
    /**
     * Null for a top-level item; otherwise the item that the new one is added under as a sub-item.
     */
    private final ContentsItem mParentContentsItem;

    public AddContentsItemWizard(Window parent, AppLibrary library, 
            Settings settings, ContentsItem parentItem, ContentsScreen defaultScreen) {
        super(parent, getDialogTitle(), settings);
        setSettings(settings);
        mLibrary = library;
        // A fresh item that the pages fill in; it is not part of the library yet.
        mContentsItem = new ContentsItem("");
        mDefaultScreen = defaultScreen;
        mParentContentsItem = parentItem;
        // Set up dialog size
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // Dialog units scale with the font, so the size follows it, while the max calls keep the
        // dialog at least 600 by 350 pixels.
        int height = Math.max(350, unitConverter.dialogUnitYAsPixel(310, this));
        int width = Math.max(600, unitConverter.dialogUnitXAsPixel(380, this));
        setSize(width, height);
        setLocationRelativeTo(parent);
        // The fields must be assigned before addPages, because every page is built from the
        // library, settings, item and parent held here; showFirstPage then needs the pages in
        // place.
        addPages();
        showFirstPage();
    }
    
    /**
     * Registers pages in the order the wizard steps through them. For top-level items only, the
     * type page comes first and the heading, sub-items, carousel settings and screen pages come
     * last. The target, feed, layout, image and title pages are added for every item.
     */
    protected void addPages() {
        Settings settings = getSettings();
        
        if (isTopLevelItem()) {
            ContentsItemTypeWizardPage pageType =
                new ContentsItemTypeWizardPage(mLibrary, settings, mContentsItem);
            addPage(pageType, PANEL_TYPE);
        }

        ContentsItemTargetWizardPage pageTarget =
            new ContentsItemTargetWizardPage(mLibrary, settings, mContentsItem);
        addPage(pageTarget, PANEL_TARGET);

        ContentsFeedWizardPage pageFeed =
            new ContentsFeedWizardPage(mLibrary, settings, mContentsItem);
        addPage(pageFeed, PANEL_FEED);

        ContentsItemLayoutWizardPage pageLayout =
            new ContentsItemLayoutWizardPage(mLibrary, settings, mParentContentsItem, mContentsItem, null);
        addPage(pageLayout, PANEL_LAYOUT);
        
        ContentsItemImageWizardPage pageImage =
            new ContentsItemImageWizardPage(mLibrary, settings, mContentsItem);
        addPage(pageImage, PANEL_IMAGE);
        
        ContentsItemTitleWizardPage pageTitles =
            new ContentsItemTitleWizardPage(mLibrary, settings, mContentsItem);
        addPage(pageTitles, PANEL_TITLE);
        
        if (isTopLevelItem()) {
            ContentsHeadingWizardPage pageCarouselHeading =
                new ContentsHeadingWizardPage(mLibrary, settings, mContentsItem);
            addPage(pageCarouselHeading, PANEL_CAROUSEL_HEADING);

            ContentsItemSubItemsWizardPage pageSubItems =
                new ContentsItemSubItemsWizardPage(mLibrary, settings, mContentsItem);
            addPage(pageSubItems, PANEL_SUBITEMS);

            ContentsCarouselSettingsWizardPage pageCarouselSettings =
                new ContentsCarouselSettingsWizardPage(mLibrary, settings, mContentsItem);
            addPage(pageCarouselSettings, PANEL_CAROUSEL_SETTINGS);

            ContentsScreenWizardPage pageScreen =
                new ContentsScreenWizardPage(mLibrary, settings, mContentsItem, mDefaultScreen);
            addPage(pageScreen, PANEL_SCREEN);
        }
    }
    
    /**
     * A missing parent is what marks the item as top-level; addPages branches on this, and addItem
     * uses the same null test to pick the destination list.
     */
    private boolean isTopLevelItem() {
        return (mParentContentsItem == null);
    }
    
    @Override
    public void addPage(BaseWizardPage page, String pageName) {
        // Each page is refreshed with the library as soon as it is registered, so every page built
        // in addPages has its data before the first one is shown.
        super.addPage(page, pageName); 
        page.update(mLibrary);
    }
    
    @Override
    protected void goNext() {
        // On the last page the item is attached before success is flagged and the dialog hidden;
        // on any other page the library is not changed.
        if (isFinalPage()) {
			addItem();
			// Last page, so OK out of dialog
			setSuccessful(true);
            this.setVisible(false);
		} else {
            // Display regular next page in wizard
			showNextPage();
		}
    }
    
    /**
     * Appends to the end of either the parent's sub-items or the library's top-level contents
     * list, without checking whether the item is already there; goNext calls it only on the last
     * page, just before hiding the dialog.
     */
    private void addItem() {
        if (mParentContentsItem != null) {
            mParentContentsItem.getSubItems().add(mContentsItem);
        }
        else {
            mLibrary.getContents().getItems().add(mContentsItem);
        }
    }
    
    // Public getters

    public AppLibrary getLibrary() {
        return mLibrary;
    }

    /**
     * Returns the item being built; it is in the library only once the wizard has finished on its
     * last page.
     */
    public ContentsItem getContentsItem() {
        return mContentsItem;
    }
    
    
    // Private static methods
    
    private static String getDialogTitle() {
        // Static because it is evaluated for the super call, before any instance field is set.
        return StringManager.INSTANCE.getString("Contents_Item_Dialog_Title_Add");
    }
}
