package org.renvaren.app.android.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.renvaren.app.android.common.notification.CommonNotificationsManager;

/**
 * Prepares the app, when it starts, to show the messages sent to it: the message notification
 * channel exists from then on (the notifications manager later gives it its translated name).
 */
public class MessagingManager {

    public void initialize(Context context) {
        // Notification channels exist only from Android 8; older systems show messages without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = CommonNotificationsManager.NOTIFICATION_CHANNEL_MESSAGE;
            // Created only when missing, because creating it again would reset the translated name
            // given later to "Messages".
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, "Messages",
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        }
    }
}
