/*
 * Receives the action string of a button pressed on the media notification.
 */
package org.renvaren.app.android.common.media;

public interface MediaNotificationListener
{
    void onButtonPressed(String action);
}
