/*
 * Routes broadcast actions to the notifications manager. A device boot restarts the scheduled
 * alarms, and each of three custom actions shows one kind of notification. Intents with a null or
 * unrecognized action fall through and do nothing. The manager is looked up from the
 * ReaderApplication on each broadcast rather than stored in the receiver.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.content.Intent;

import org.renvaren.app.android.common.CommonAlertReceiver;
import org.renvaren.app.android.scripture.notification.NotificationsManager;

/**
 * Handles displaying "Daily Reminder" and "Verse of the Day" notifications based on user's settings.
 */
public class AlertReceiver extends CommonAlertReceiver {

    @Override
    protected void processIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case(Intent.ACTION_BOOT_COMPLETED):
                // The quick-boot action is handled the same way as a normal boot, so alarms are
                // rescheduled after either kind of restart.
                case("android.intent.action.QUICKBOOT_POWERON"):
                    NotificationsManager notificationsManager = getNotificationsManager(context);
                    notificationsManager.startAlarms();
                    break;
                case("intent.action.VERSE_OF_THE_DAY"):
                    notificationsManager = getNotificationsManager(context);
                    notificationsManager.showVerseOfTheDayNotification();
                    break;
                case("intent.action.DAILY_REMINDER"):
                    notificationsManager = getNotificationsManager(context);
                    notificationsManager.showDailyReminderNotification();
                    break;
                case("intent.action.PLANS"):
                    notificationsManager = getNotificationsManager(context);
                    notificationsManager.showPlansNotification();
                    break;
            }
        }
    }

    private NotificationsManager getNotificationsManager(Context context) {
        // The cast holds because ReaderApplication builds its notifications manager as a
        // NotificationsManager.
        return (NotificationsManager)getReaderApplication(context).getNotificationsManager();
    }

    private ReaderApplication getReaderApplication(Context context) {
        // This cast requires the app's application class to extend ReaderApplication.
        return (ReaderApplication)context.getApplicationContext();
    }
}
