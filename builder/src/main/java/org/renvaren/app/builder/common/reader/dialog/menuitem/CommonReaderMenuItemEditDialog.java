/*
 * Adds reader-specific tabs to the menu item edit dialog: one choosing a contents screen and one
 * choosing a book. Each tab is added only when its page reports that it applies to the item being
 * edited, and construction is passed straight to MenuItemEditDialog.
 */
package org.renvaren.app.builder.common.reader.dialog.menuitem;

import java.awt.Window;

import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.dialog.menuitem.MenuItemEditDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;

public class CommonReaderMenuItemEditDialog extends MenuItemEditDialog {

    public CommonReaderMenuItemEditDialog(Window owner, AppDefinition app, Settings settings,
            NavigationMenuItem menuItem, boolean drawer) {
        super(owner, app, settings, menuItem, drawer);
    }

    @Override
    protected void addAdditionalPages(JTabbedPane tabs, Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
        // The contents page applies only to CONTENTS items with more than one screen, and the book
        // page applies only to BOOK items. At most one of the two tabs is therefore added for a
        // given item.
        MenuItemContentsMenuPage pageContents = new MenuItemContentsMenuPage(getSettings(), app, menuItem);
        if (pageContents.isPageShown())
            tabs.addTab(pageContents.getPageTitle(), pageContents);
        MenuItemBookPage pageBook = new MenuItemBookPage(getSettings(), app, menuItem);
        if (pageBook.isPageShown())
            tabs.addTab(pageBook.getPageTitle(), pageBook);
    }
}
