package org.renvaren.app.android.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Prepares the app to show messages sent to it: the notification channel they are posted on.
 */
public class MessagingManager {

    public static final String MESSAGES_CHANNEL_ID = "messages";

    public void initialize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(MESSAGES_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(MESSAGES_CHANNEL_ID, "Messages",
                        NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
        }
    }
}
