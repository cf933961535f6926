/*
 * Holds the string identifiers of the keyboards and screens panels.
 */
package org.renvaren.app.builder.keyboard.settings;

public class KeyboardPageIds
{
   public static final String PANEL_KEYBOARDS = "Keyboard";
   public static final String PANEL_SCREENS = "Screens";
}
