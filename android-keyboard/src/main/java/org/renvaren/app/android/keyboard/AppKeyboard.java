/*
 * App-level keyboard class that keeps SystemKeyboard's behaviour with no additions.
 */
package org.renvaren.app.android.keyboard;

import org.renvaren.app.android.common.keyboard.SystemKeyboard;

public class AppKeyboard extends SystemKeyboard {

}
