package org.renvaren.app.android.common.components;

/***
 * Interface defining code to call when security check is done
 */
public interface OnCheckSecurityListener {
    /**
     * doQuit tells the caller whether the app should exit.
     */
    void onSecurityChecked(boolean doQuit);
}
