/*
 * Builds the side navigation drawer for a keyboard app on phones. It always adds a home item and a
 * keyboard setup item. It then adds share and settings items when the app's config and definition
 * allow them, followed by a text appearance entry and the shared menu and about entries. Each item
 * gets a group number, an icon, a label and an action identifier.
 */
package org.renvaren.app.builder.keyboard.writer.phone;

import org.renvaren.app.builder.common.writer.phone.PhoneAppIcons;
import org.renvaren.app.builder.common.writer.phone.PhoneNavigationDrawerHtml;
import org.renvaren.app.builder.common.writer.phone.PhoneShareAppHtml;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

public class PhoneKeyboardDrawerItems {

  private PhoneKeyboardDrawerItems() {}

  /**
   * Items are added in call order, and each item is tagged with its section's group constant.
   */
  public static PhoneNavigationDrawerHtml build(KeyboardAppDefinition app) {
    PhoneNavigationDrawerHtml drawer = new PhoneNavigationDrawerHtml(app);
    AppConfig config = app.getAppConfig();


    drawer.addItem(GROUP_MAIN, "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAQAAAD9CzEMAAAAvUlEQVRYw+3TsRWCQBBFUQjINKUB7YAatAgtgzroQpugBu2ABojJCHhGehSB/SyLiXPjOX+iF0XG/BQxBQXxWvMJVwAuJGvMbyl5KtmEnk+58+5GGnJ+T0VfxS7UfEbNkJosxPyRhjENh6XzZ1qmtJyWzOd0uHTk/lGp5sf3iko1L76PqFR6fF9RqbT4BqNSueMbjUo1Hd9kVKrx+JxRqYbjk6JSueLz3dU7sAc+D3xu7IE9sAf2YMkDY/7MA0xlrqSp0zCjAAAAAElFTkSuQmCC", drawer.getAppString("Menu_Home", "Home"),
      "KAB-back");
    drawer.addItem(GROUP_MAIN, ICON_KEYBOARD_PNG,
      drawer.getAppString("Keyboard_Setup_Title", "Set Up Keyboard"),
      "KAB-setup-keyboard");

    //Sharing section
    if (PhoneShareAppHtml.isShareAppShown(config, false))
    {
      drawer.addItem(GROUP_SHARE, PhoneAppIcons.SHARE, drawer.getAppString(
        "Menu_Share_App", "Share App"), "DRAWER-SHARE-APP");
    }

    //Settings section
    if (app.hasUserPreferenceSettings()) {
      drawer.addItem(GROUP_SETTINGS, PhoneAppIcons.SETTINGS, drawer.getAppString(
        "Menu_Settings", "Settings"), "DRAWER-SETTINGS");
    }
    // This is added whether or not the settings item above was added.
    drawer.addTextAppearanceItem(GROUP_SETTINGS);

    drawer.addMenuItemsAndAbout(GROUP_MORE, null, null);

    return drawer;
  }


  ///////////////////////////////////////////////////////////////////
  //Drawer groups
  ///////////////////////////////////////////////////////////////////
  private static final int GROUP_MAIN = 1;
  private static final int GROUP_SHARE = 3;
  private static final int GROUP_SETTINGS = 5;
  private static final int GROUP_MORE = 6;

  ///////////////////////////////////////////////////////////////////////
  //Icons
  ///////////////////////////////////////////////////////////////////////
  private static final String ICON_KEYBOARD_PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAkklEQVR4Ae2TgQWAUBRFG6EBQiO0aQM0QIAGaIgQAjRACB8Qfhcg4CXp0jkceOAevAIAAAAMqWQnZ5k/dpKtLO+M32Q2c41G9DKb2kYCduOAKRKQzf1vwIW37wQQYBBgIAH8AAEEGEoAAW4BTyGAALeAZPzASyRgNA7oIgGNPAzH77KSIhYxymQyfJC1BAAAACtOBc1toqJqTVEAAAAASUVORK5CYII=";


}
