/*
 * Keyboard-app style names, adding nothing beyond CommonStyleName.
 */
package org.renvaren.app.lib.keyboard.config;

import org.renvaren.app.lib.common.config.CommonStyleName;

public class KeyboardStyleName extends CommonStyleName
{
}
