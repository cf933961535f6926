/*
 * Receives the label of a button pressed on the media notification.
 */
package org.renvaren.app.android.common.audio;

public interface MediaNotificationListener {
    void onButtonPressed(String button);
}
