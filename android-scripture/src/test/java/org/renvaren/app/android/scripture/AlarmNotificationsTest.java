package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The sample has the verse of the day and the daily reminder on, on by default
 * (src/test/sample/new-app.txt, as the builder's Notifications pages set them). Started from its
 * launcher the app sets both alarms; after the device restarts its alert receiver sets them again;
 * an alarm that goes off shows its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationsTest {

    @Test
    public void alarmsSetAtStartAndAfterBoot_firedAlarmShowsNotification() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric installs no manifest providers, so the startup initialiser is run by hand.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ((ReaderApplication) app).getLibrary().setDataCompressed(false);
        Robolectric.buildActivity(AppIntroActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // This waits up to 400 rounds; by the time the intro activity hands on, both alarms have
        // been set.
        for (int i = 0; i < 400 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            idle();
        }
        assertNotNull("the intro activity starts the next one", shadowOf(app).peekNextStartedActivity());
        // The actions are sorted, so the order in which the alarms were set does not matter.
        assertEquals("[intent.action.DAILY_REMINDER, intent.action.VERSE_OF_THE_DAY]", actions(alarms).toString());

        // a restart of the device clears the alarms; its boot broadcast reaches the alert receiver
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelled through the alarm manager itself, so its list is empty as after a restart.
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // This waits until both alarms are set again.
        for (int i = 0; i < 400 && actions(alarms).size() < 2; i++) {
            idle();
        }
        assertEquals("[intent.action.DAILY_REMINDER, intent.action.VERSE_OF_THE_DAY]", actions(alarms).toString());

        // A copy is walked, since firing an alarm may change the scheduled list.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 400 && shadowOf(notifications).size() < 2; i++) {
            idle();
        }
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        // Sorting puts "Daily Reminder" before "Verse of the Day".
        Collections.sort(titles);
        assertEquals(titles.toString(), 2, titles.size());
        assertEquals("Daily Reminder", titles.get(0));
        // the day's verse, from the sample's one book
        assertTrue(titles.toString(), titles.get(1).startsWith("Verse of the Day - John "));
    }

    private static List<String> actions(ShadowAlarmManager alarms) {
        List<String> list = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            list.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        Collections.sort(list);
        return list;
    }

    private static void idle() throws InterruptedException {
        // The sleep lets background threads work before the main looper runs what they posted.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
