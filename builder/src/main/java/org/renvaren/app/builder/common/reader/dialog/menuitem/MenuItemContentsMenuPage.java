/*
 * Points a CONTENTS menu item at one contents screen by storing that screen's id as the item's
 * link. The page is shown only when the library has more than one screen to choose from. update()
 * loads the screens and selects the one in the current link with listeners paused, and every combo
 * action and every Next click saves the choice.
 */
package org.renvaren.app.builder.common.reader.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.components.ContentsScreenComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class MenuItemContentsMenuPage extends BaseWizardPage {

    private final NavigationMenuItem mMenuItem;

    private final ContentsScreenComboBox cbxScreen;

    private boolean mPauseListeners = false;

    public MenuItemContentsMenuPage(Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
        super(settings);
        setAppDefinition(app);
        mMenuItem = menuItem;

        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu",
                "18dlu, pref, 8dlu, 15dlu");
        setLayout(layout);

        ActionListener actionListener = e -> savePage();

        JLabel lbl = buildMultiLineLabel(getString("Bottom_Navigation_Button_Contents_Info"));
        add(lbl, "2, 2, 5, 1");

        cbxScreen = new ContentsScreenComboBox();
        add(cbxScreen, "3, 4, 2, 1");
        cbxScreen.addActionListener(actionListener);

        update();
    }

    private AppLibrary getLibrary() {
        return (AppLibrary)getAppDefinition();
    }

    @Override
    public String getPageTitle() {
        return getString("Bottom_Navigation_Button_Contents_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Bottom_Navigation_Button_Contents_Page_Subitle");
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
        // With one screen or none there is nothing to choose, so the page is hidden.
        return (mMenuItem.getType() == NavigationMenuItemType.CONTENTS) && (getLibrary().getContents().getScreens().size() > 1);
    }

    public void savePage() {
        if (!mPauseListeners) {
            // The combo's selected index is used directly as an index into the library's screen
            // list, which relies on the combo listing the screens in the library's order.
            int index = cbxScreen.getSelectedIndex();
            ContentsScreen screen = getLibrary().getContents().getScreens().get(index);
            if (screen != null)
                mMenuItem.setLink(screen.getId());
        }
    }

    @Override
    public void update() {
        if (mMenuItem != null) {
            // Listeners are paused so that filling the combo and selecting the stored screen do
            // not save back into the link.
            mPauseListeners = true;
            cbxScreen.setLibrary(getLibrary());
            // The stored screen id is read from the link's default-translation entry.
            cbxScreen.setSelectedScreenId(mMenuItem.getLink(Translations.DEFAULT));
            mPauseListeners = false;
        }
    }
}
