/*
 * Adds the reader-specific contents-screen page and book page to the menu item wizard, under the
 * keys "page-contents" and "page-book". Unlike the edit dialog, this class adds both pages without
 * first checking isPageShown.
 */
package org.renvaren.app.builder.common.reader.dialog.menuitem;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.menuitem.MenuItemWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;

public class CommonReaderMenuItemWizardDialog extends MenuItemWizardDialog {

    public CommonReaderMenuItemWizardDialog(Window owner, Settings settings, AppDefinition app, boolean drawer) {
        super(owner, settings, app, drawer);
    }

    @Override
    protected void addAdditionalPages(Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
        // Both pages are given the same menuItem, and each writes its choice into that item's
        // link.
        MenuItemContentsMenuPage pageContents = new MenuItemContentsMenuPage(getSettings(), app, menuItem);
        addPage(pageContents, "page-contents");
        MenuItemBookPage pageBook = new MenuItemBookPage(getSettings(), app, menuItem);
        addPage(pageBook, "page-book");
    }
}
