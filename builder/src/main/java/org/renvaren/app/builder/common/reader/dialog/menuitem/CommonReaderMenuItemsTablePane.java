/*
 * Shows navigation menu items in a table, displaying a contents item's link as the title of the
 * screen it names rather than as the raw screen id.
 */
package org.renvaren.app.builder.common.reader.dialog.menuitem;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.MenuItemsTablePane;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class CommonReaderMenuItemsTablePane extends MenuItemsTablePane {

    public CommonReaderMenuItemsTablePane(Settings settings, boolean isDrawer) {
        super(settings, isDrawer);
    }

    @Override
    protected String getLinkForDisplayInTable(NavigationMenuItem menuItem) {
        // A contents link holds a screen id. That id is looked up among the library's contents
        // screens and replaced by the first string of the screen's title. Blank links, other item
        // types and ids with no matching screen keep the text returned by the base class.
        String link = super.getLinkForDisplayInTable(menuItem);
        if (StringUtils.isNotBlank(link) && (menuItem.getType() == NavigationMenuItemType.CONTENTS)) {
            ContentsScreen screen = getLibrary().getContents().getScreens().getFromId(link);
            if (screen != null)
                link = screen.getTitle().getFirstString();
        }
        return link;
    }

    private AppLibrary getLibrary() {
        // The app definition must be an AppLibrary for this cast to succeed.
        return (AppLibrary)getAppDefinition();
    }
}
