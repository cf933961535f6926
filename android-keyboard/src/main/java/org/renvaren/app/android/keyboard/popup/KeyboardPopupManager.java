/*
 * Popup manager for the keyboard app. It inherits all behaviour from CommonPopupManager and only
 * supplies popup_fontsize as the text popup layout.
 */
package org.renvaren.app.android.keyboard.popup;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.popup.CommonPopupManager;
import org.renvaren.app.android.keyboard.R;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

public class KeyboardPopupManager extends CommonPopupManager
{
    protected int getTextPopupLayoutResourceId() { return R.layout.popup_fontsize; }

    public KeyboardPopupManager(CommonBaseActivity activity, KeyboardAppDefinition app)
    {
        super(activity, app);
    }
}
