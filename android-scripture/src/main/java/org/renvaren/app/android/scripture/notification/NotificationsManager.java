/*
 * Schedules and shows the reader app's notifications on top of the common notifications base:
 * verse of the day, daily reminder and reading-plan reminders, plus notices for saved images or
 * videos and download progress. startAlarms cancels the three timed alarms and sets again each one
 * whose feature is on. Each alarm is a broadcast PendingIntent to the alert receiver class, with
 * its own action and request code. Each show method for a timed notice loads the library if
 * needed, builds the notification and then sets the next alarm. For plans, getNextReminderDateTime
 * saves the chosen plan id under "plan-for-notification" in shared preferences, and
 * showPlansNotification reads it back later.
 */
package org.renvaren.app.android.scripture.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.android.common.notification.NotificationInfo;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.plans.PlansManager;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.NotificationStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.TimeOfDay;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class NotificationsManager extends CommonNotificationsManager {

    /**
     * Actions set on the alarm broadcast intents in startAlarm, one for each kind of timed
     * notification.
     */
    public static final String INTENT_ACTION_VERSE = "intent.action.VERSE_OF_THE_DAY";
    public static final String INTENT_ACTION_REMINDER = "intent.action.DAILY_REMINDER";
    public static final String INTENT_ACTION_PLANS = "intent.action.PLANS";

    /**
     * Keys used in intent argument maps; the reference value is built as the book collection id, a
     * slash and the reference string.
     */
    public static final String NOTIFICATION_REFERENCE = "notification-reference";
    public static final String NOTIFICATION_PLAN = "notification-plan";

    /**
     * Channel ids; each channel is created in createNotificationChannels only when its feature or
     * trait is on, and each NotificationInfo names one of them.
     */
    private static final String NOTIFICATION_CHANNEL_VERSE = "channel-verse";
    private static final String NOTIFICATION_CHANNEL_REMINDER = "channel-reminder";
    private static final String NOTIFICATION_CHANNEL_IMAGE = "channel-image";
    private static final String NOTIFICATION_CHANNEL_PLANS = "channel-plans";
    private static final String NOTIFICATION_CHANNEL_DOWNLOAD = "channel-download";

    /**
     * Notification ids passed to showNotification; the verse, reminder and plans ids are also used
     * as PendingIntent request codes for their alarms, both when setting and when cancelling.
     */
    private static final int NOTIFICATION_VERSE = 10;
    private static final int NOTIFICATION_REMINDER = 20;
    private static final int NOTIFICATION_IMAGE_SAVED = 30;
    private static final int NOTIFICATION_PLANS = 40;
    private static final int NOTIFICATION_DOWNLOAD = 50;

    /**
     * Value placed under "notification-action" in the download notice's Cancel button arguments.
     */
    public static final String NOTIFICATION_ACTION_CANCEL_DOWNLOAD = "notification-action-cancel-download";

    /**
     * Readable names for the startTomorrow flag: TODAY lets the alarm fire later today if its time
     * has not yet passed.
     */
    private static final boolean TODAY = false;
    private static final boolean TOMORROW = true;

    public NotificationsManager(Context context, AppDefinition library) {
        super(context, library);
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    @Override
    protected void createNotificationChannels() {
        // The base class creates its own channels first; the channels below are only added to
        // them.
        super.createNotificationChannels();

        if (supportsNotificationChannels()) {
            // Create the NotificationChannels, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                // One set of audio attributes is shared by every channel here that plays the
                // default sound.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // The channel depends on the settings feature, not on whether the verse of the day
                // is currently enabled, so the channel exists even while the user has the notice
                // turned off.
                if (hasVerseOfTheDayFeature()) {
                    String name = getChannelName("Notification_Channel_Name_Verse_Of_The_Day", "Verse of the Day");
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_VERSE, name, getNotificationChannelPriority(NOTIFICATION_CHANNEL_VERSE));
                    channel.setDescription(name);
                    channel.setSound(getDefaultSoundUri(), audioAttributes);
                    notificationManager.createNotificationChannel(channel);
                }

                if (hasDailyReminderFeature()) {
                    String name = getChannelName("Notification_Channel_Name_Daily_Reminder", "Daily Reminder");
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_REMINDER, name, getNotificationChannelPriority(NOTIFICATION_CHANNEL_REMINDER));
                    channel.setDescription(name);
                    channel.setSound(getDefaultSoundUri(), audioAttributes);
                    notificationManager.createNotificationChannel(channel);
                }

                if (getFeatures().hasFeature("text-on-image")) {
                    String name = getChannelName("Notification_Channel_Name_Images", "Images");
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_IMAGE, name, getNotificationChannelPriority(NOTIFICATION_CHANNEL_IMAGE));
                    channel.setDescription(name);
                    // Image notices are silent: no sound and no audio attributes.
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                }

                if (getLibrary().hasPlan()) {
                    String name = getChannelName("Notification_Channel_Name_Plans", "Plans");
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_PLANS, name, getNotificationChannelPriority(NOTIFICATION_CHANNEL_PLANS));
                    channel.setDescription(name);
                    channel.setSound(getDefaultSoundUri(), audioAttributes);
                    notificationManager.createNotificationChannel(channel);
                }

                // The download channel is gated by a config trait rather than a feature flag.
                if (getLibrary().getConfig().hasTrait("has-downloadable-audio")) {
                    String name = getChannelName("Notification_Channel_Name_Download", "Downloads");
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD, name, getNotificationChannelPriority(NOTIFICATION_CHANNEL_DOWNLOAD));
                    channel.setDescription(name);
                    channel.setSound(getDefaultSoundUri(), audioAttributes);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    @Override
    protected int getNotificationChannelPriority(String channelId) {
        // Stays 0 when channels are not supported; downloads get a fixed value of 2 and every
        // other channel takes the base class's value.
        int priority = 0;
        if (supportsNotificationChannels()) {
            if (channelId.equals(NOTIFICATION_CHANNEL_DOWNLOAD)) {
                priority = 2; // = Notification.PRIORITY_MAX;
            } else {
                priority = super.getNotificationChannelPriority(channelId);
            }
        }
        return priority;
    }


    /* Alarms */
    @Override
    public void startAlarms() {
        // The library must be loaded before the feature and time lookups below, because they read
        // its config.
        loadAppDefinitionIfNotAlready();

        Log.i("AB-Notifications", "Setting alarms...");

        // All three alarms are cancelled first; each start call below sets its alarm again only if
        // the feature is on and, for the timed ones, a time is configured.
        cancelAlarms();
        startVerseOfTheDayAlarm();
        startDailyReminderAlarm();
        startPlansAlarm();
    }

    public void cancelAlarms() {
        cancelVerseOfTheDayAlarm();
        cancelDailyReminderAlarm();
        cancelPlansAlarm();
    }

    public void startVerseOfTheDayAlarm() {
        startVerseOfTheDayAlarm(TODAY);
    }

    /**
     * Without a configured time no alarm is set. When startTomorrow is true the alarm always goes
     * to the next day; otherwise it fires today if the time is still ahead.
     */
    public void startVerseOfTheDayAlarm(boolean startTomorrow) {
        if (isVerseOfTheDayEnabled()) {
            TimeOfDay time = getVerseOfTheDayTime();
            if (time != null) {
                Calendar cal = getCalendarTimeForAlarm(time, startTomorrow);
                startAlarm(cal, INTENT_ACTION_VERSE, NOTIFICATION_VERSE, "Verse of the Day");
            }
        }
    }

    public void startDailyReminderAlarm() {
        startDailyReminderAlarm(TODAY);
    }

    public void startDailyReminderAlarm(boolean startTomorrow) {
        if (isDailyReminderEnabled()) {
            TimeOfDay time = getDailyReminderTime();
            if (time != null) {
                Calendar cal = getCalendarTimeForAlarm(time, startTomorrow);
                startAlarm(cal, INTENT_ACTION_REMINDER, NOTIFICATION_REMINDER, "Daily Reminder");
            }
        }
    }

    /**
     * The plans are read from the local database first so that each plan's next reminder date is
     * known before the earliest one is picked.
     */
    public void startPlansAlarm() {
        if (getLibrary().hasPlan()) {
            // Load plans data incase it hasn't been loaded yet.
            PlansManager plansManager = new PlansManager(getContext(), getLibrary());
            plansManager.readPlansFromLocalDatabase();

            // Get the next reminder date & start the alarm.
            Date date = getNextReminderDateTime();
            if (date != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                startAlarm(cal, INTENT_ACTION_PLANS, NOTIFICATION_PLANS, "Plans");
            }
        }
    }

    /**
     * Scans every plan and keeps the earliest non-null reminder. Because before() is strict, the
     * first plan found wins a tie. Returns null when no plan has a reminder, and in that case the
     * stored plan id is left as it was.
     */
    private Date getNextReminderDateTime() {
        // Get the reminder date & time for all plans and return one that is the soonest.
        Date date = null;
        Plan planForDate = null;
        for (Plan plan: getLibrary().getPlans()) {
            Date planReminderDate = plan.getNextReminderDateTime();
            if (planReminderDate != null && (date == null || planReminderDate.before(date))) {
                date = planReminderDate;
                planForDate = plan;
            }
        }

        if (date != null) {
            // We found a plan for the soonest notification date/time. Store it in shared preferences to use when starting the notification.
            SharedPreferences prefs = getSharedPrefrences();
            SharedPreferences.Editor editor = prefs.edit();
            // The id saved here is read by showPlansNotification when the alarm fires, so the
            // notice describes the same plan that set the alarm.
            editor.putString("plan-for-notification", planForDate.getId());
            editor.apply();
        }

        return date;
    }

    /**
     * Returns null when there is no application object; callers that read the value check for
     * this.
     */
    private SharedPreferences getSharedPrefrences() {
        CommonBaseApplication appl = getAppApplication();
        return (appl != null ? appl.getPreferences() : null);
    }

    @NonNull
    private Calendar getCalendarTimeForAlarm(TimeOfDay time, boolean startTomorrow) {
        Calendar dateNow = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, time.getHour());
        cal.set(Calendar.MINUTE, time.getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (startTomorrow) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else if (cal.before(dateNow)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal;
    }

    /**
     * Does nothing when there is no alarm manager or no receiver class. The request code keeps the
     * verse, reminder and plans intents apart.
     */
    private void startAlarm(Calendar cal, String action, int requestCode, String name) {
        AlarmManager alarmManager = getAlarmManager();
        if (alarmManager != null && hasAlertReceiverClass()) {
            Intent intent = new Intent(getContext(), getAlertReceiverClass());
            intent.setAction(action);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, getPendingIntentFlags());
            Log.i("AB-Notifications", "Setting alarm for " + name + " at " + cal.getTime());
            setAlarm(cal, alarmManager, pendingIntent);
        }
    }

    /**
     * RTC_WAKEUP uses wall-clock time and wakes the device. From API 31, exact alarms need
     * permission, so when they are not allowed the alarm may fire anywhere in a 10-minute window.
     * From API 23 to 30 an exact alarm that also fires in idle mode is used, and before that plain
     * setExact.
     */
    @SuppressLint({"MissingPermission", "ObsoleteSdkInt"})
    private void setAlarm(Calendar cal, AlarmManager alarmManager, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                // Exact alarms not allowed: let the alarm fire within a 10 minute window
                long support_code_R_windowLengthMillis = 10 * DateUtils.MINUTE_IN_MILLIS; // 10 * 60 * 1000 is 10 minutes
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), support_code_R_windowLengthMillis, pendingIntent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    public void cancelVerseOfTheDayAlarm()
    {
        cancelAlarmIntent(NOTIFICATION_VERSE);
    }

    public void cancelDailyReminderAlarm()
    {
        cancelAlarmIntent(NOTIFICATION_REMINDER);
    }

    public void cancelPlansAlarm()
    {
        cancelAlarmIntent(NOTIFICATION_PLANS);
    }

    /**
     * Builds an intent to the same receiver class with the same request code used in startAlarm,
     * then asks the alarm manager to cancel the matching PendingIntent.
     */
    private void cancelAlarmIntent(int requestCode)  {
        AlarmManager alarmManager = getAlarmManager();
        if (alarmManager != null && hasAlertReceiverClass()) {
            Intent intent = new Intent(getContext(), getAlertReceiverClass());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, getPendingIntentFlags());
            alarmManager.cancel(pendingIntent);
        }
    }


    /* Show Notifications */

    public void showVerseOfTheDayNotification() {
        // Loads the library and user preferences when the app was started only to show this
        // notification.
        loadAppDefinitionIfNotAlready();

        if (isVerseOfTheDayEnabled()) {
            // Gets the reference for today's date. When it is blank, or the book or chapter is
            // missing, nothing is shown, but the alarm for tomorrow is still set below.
            YearMonthDay date = YearMonthDay.today();
            String refStr = getDataManager().getVerseOfTheDayReference(date);
            if (StringUtils.isNotBlank(refStr)) {
                Log.i("AB-Notifications", "Preparing to show Verse of the Day: " + refStr);
                Reference ref = new Reference(refStr);

                BookCollection bc = getBookCollectionForVerseOfTheDay();
                Book book = bc.getBook(ref.getBookId());
                getDataManager().loadBookIfNotAlready(bc, book);

                Chapter chapter = (book != null ? book.getChapter(ref.getChapterNumber()) : null);
                if (chapter != null) {
                    getDataManager().loadChapterIfNotAlready(bc, book, chapter, false);

                    // Timings are loaded before the hasAudioTimings check further down, so the
                    // Listen button appears whenever a timings file could be loaded.
                    loadAudioTimings(book, chapter);

                    // With a non-blank title string the result reads "<title> - <reference>";
                    // otherwise it is only the reference display string.
                    String title = getString("Notification_Verse_Of_The_Day_Title");
                    if (StringUtils.isNotBlank(title)) {
                        title += " - ";
                    }
                    title += getLibrary().getReferenceDisplayString(bc, ref);
                    DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.APP);
                    String text = writer.getNotificationVerseText(bc, ref);
                    // No notification is shown when the display writer produces blank verse text.
                    if (StringUtils.isNotBlank(text)) {
                        String verseReference = bc.getId() + "/" + refStr;

                        Map<String, String> intentArgs = new HashMap<>();
                        intentArgs.put(NOTIFICATION_REFERENCE, verseReference);
                        NotificationInfo notificationInfo = new NotificationInfo(NOTIFICATION_CHANNEL_VERSE, title, text);
                        notificationInfo.setIntentArgs(intentArgs);

                        // The style comes from the "verse-of-the-day-style" feature; only CUSTOM
                        // also gets a merged style with font and direction.
                        String styleStr = getFeatures().getValue("verse-of-the-day-style");
                        NotificationStyle style = NotificationStyle.fromString(styleStr);
                        notificationInfo.setStyle(style);
                        if (style == NotificationStyle.CUSTOM) {
                            // Add styling:
                            Style customStyle = getCustomStyle(bc, book);
                            notificationInfo.setCustomStyle(customStyle);
                        }

                        // Each action gets a new map, so each button carries its own action value
                        // together with the same reference.
                        intentArgs = new HashMap<>();
                        intentArgs.put("notification-action", "notification-action-read");
                        intentArgs.put(NOTIFICATION_REFERENCE, verseReference);
                        notificationInfo.addAction(getString("Button_Read"), intentArgs);

                        if (chapter.hasAudioTimings()) {
                            intentArgs = new HashMap<>();
                            intentArgs.put("notification-action", "notification-action-listen");
                            intentArgs.put(NOTIFICATION_REFERENCE, verseReference);
                            notificationInfo.addAction(getString("Button_Listen"), intentArgs);
                        }

                        // The Create Image button needs the app-level feature and the book
                        // collection's own permission.
                        if (getLibrary().getConfig().hasFeature("text-on-image") &&
                                bc.getFeatures().hasFeature("bc-allow-text-on-image")) {
                            // Add "Create Image" button:
                            intentArgs = new HashMap<>();
                            intentArgs.put("notification-action", "notification-action-image");
                            intentArgs.put(NOTIFICATION_REFERENCE, verseReference);
                            notificationInfo.addAction(getString("Button_Create_Image"), intentArgs);
                        }

                        Notification notification = buildNotification(notificationInfo);
                        showNotification(NOTIFICATION_VERSE, notification);
                    }
                }
            }

            // Set again for tomorrow on every run while the feature is enabled, whether or not a
            // notification was shown.
            startVerseOfTheDayAlarm(TOMORROW);
        }
    }

    /**
     * Only loads a timings file when the chapter has none yet; with no media file manager the
     * chapter is left without timings.
     */
    private void loadAudioTimings(Book book, Chapter chapter) {
        if (!chapter.hasAudioTimings()) {
            MediaFileManager audioFileManager = getAudioFileManager();
            if (audioFileManager != null) {
                audioFileManager.loadTimingsFile(book, chapter);
            }
        }
    }

    /**
     * Starts from the merged "ui.verse-notification" style for this collection and book. It fills
     * in font-family and direction from the collection's styles info only when the merged style
     * leaves them blank, so values set in the config take priority.
     */
    private Style getCustomStyle(BookCollection bc, Book book) {
        StylesInfo stylesInfo = bc.getStylesInfo(book);

        Style customStyle = getLibrary().getConfig().getMergedStyle("ui.verse-notification", bc, book);

        // Add font for the current book collection & book:
        String fontFamily = customStyle.getPropertyValue("font-family");
        if (StringUtils.isBlank(fontFamily)) {
            fontFamily = stylesInfo.getTextFontFamily();
            customStyle.addOrModifyDeclaration("font-family", fontFamily);
        }

        // Add direction for the current book collection & book:
        String direction = customStyle.getPropertyValue("direction");
        if (StringUtils.isBlank(direction)) {
            direction = stylesInfo.getTextDirection().getText();
            customStyle.addOrModifyDeclaration("direction", direction);
        }
        return customStyle;
    }

    /**
     * The library is loaded only once, but user preferences are read again on every call.
     */
    private void loadAppDefinitionIfNotAlready() {
        if (!getLibrary().isLoaded()) {
            Log.i("AB-Notifications", "Loading app definition for " + getAppApplication().getPackageName());
            getDataManager().loadLibrary();
        }
        getDataManager().readUserPreferences();
    }

    /**
     * Shows fixed title and message strings, then sets the alarm for the next day; when the
     * feature is off, nothing is shown and no alarm is set.
     */
    public void showDailyReminderNotification() {
        loadAppDefinitionIfNotAlready();

        if (isDailyReminderEnabled()) {
            String title = getString("Notification_Daily_Reminder_Title");
            String text = getString("Notification_Daily_Reminder_Message");
            NotificationInfo notificationInfo = new NotificationInfo(NOTIFICATION_CHANNEL_REMINDER, title, text);
            Notification notification = buildNotification(notificationInfo);
            showNotification(NOTIFICATION_REMINDER, notification);

            startDailyReminderAlarm(TOMORROW);
        }
    }

    /**
     * Uses the plan id saved when the alarm was set, or else the first started plan. If no plan is
     * found or it has no uncompleted day, nothing is shown and the plans alarm is not set again
     * here.
     */
    public void showPlansNotification() {
        AppLibrary library = getLibrary();

        loadAppDefinitionIfNotAlready();

        // Ensure plans are loaded.
        PlansManager plansManager = new PlansManager(getContext(), library);
        plansManager.readPlansFromLocalDatabase();

        // Get the plan that had a notification set. (Otherwise get the first started plan.)
        String planId = null;
        SharedPreferences prefs = getSharedPrefrences();
        if (prefs != null) {
            planId = prefs.getString("plan-for-notification", "");
        }

        Plan plan;
        if (StringUtils.isNotBlank(planId)) {
            plan = library.getPlans().getPlan(planId);
        } else {
            plan = library.getPlans().getFirstStarted();
            planId = (plan != null ? plan.getId() : null);
        }

        // Get the next uncompleted plan day.
        PlanDay planDay = (plan != null ? plan.getNextUncompletedPlanDay() : null);
        if (plan != null && planDay != null) {
            // Information about the plan will be in the notification
            String langCode = library.getConfig().getCurrentInterfaceLanguage().getCode();
            // The title is taken in the current interface language, falling back to the default
            // language or the first one available.
            String title = plan.getTitle().getStringForLanguageOrDefaultOrFirst(langCode);

            // Display strings of the uncompleted items that have references are joined with "; ",
            // for example "A; B" for two items. Items without a reference are skipped.
            StringBuilder sbRefs = new StringBuilder();
            List<PlanItem> planItems = planDay.getUncompletedItems();
            for (PlanItem planItem: planItems) {
                if (planItem.hasReference()) {
                    if (sbRefs.length() > 0) {
                        // Add a separator between references.
                        sbRefs.append("; ");
                    }
                    String refStr = library.getReferenceDisplayString(library.getCurrentBookCollection(), planItem.getReference(), false);
                    sbRefs.append(refStr);
                }
            }
            // The message string and a space come before the reference list; with no references
            // the text is just the message and the space.
            String message = getString("Plans_Reminder_Notification_Message") + " ";
            String text = message + sbRefs;

            NotificationInfo notificationInfo = new NotificationInfo(NOTIFICATION_CHANNEL_PLANS, title, text);

            Map<String, String> intentArgs = new HashMap<>();
            // The plan id is put in the intent arguments; in the fallback case it is the id of the
            // first started plan.
            intentArgs.put(NOTIFICATION_PLAN, planId);
            notificationInfo.setIntentArgs(intentArgs);

            Notification notification = buildNotification(notificationInfo);
            showNotification(NOTIFICATION_PLANS, notification);

            // Now that this notification has been shown, get the next notification to show.
            startPlansAlarm();
        }
    }

    /**
     * Uses the picture style with the saved image. Image and video notices share one channel and
     * one notification id.
     */
    public void showImageSavedNotification(String filename, Uri uri) {
        String title = getString("Text_On_Image_Saved");
        String text = StringUtils.filenameWithoutPath(filename);
        NotificationInfo notificationInfo = new NotificationInfo(NOTIFICATION_CHANNEL_IMAGE, title, text);
        notificationInfo.setStyle(NotificationStyle.PICTURE);
        notificationInfo.setImageFilename(filename);
        notificationInfo.setImageUri(uri);

        Notification notification = buildNotification(notificationInfo);
        showNotification(NOTIFICATION_IMAGE_SAVED, notification);
    }

    /**
     * The image filename gives the picture shown, while the media filename and URI point to the
     * saved video.
     */
    public void showVideoSavedNotification(String filename, Uri videoUri, String imageFilename) {
        String title = getString("Text_On_Image_Video_Saved");
        String text = StringUtils.filenameWithoutPath(filename);
        NotificationInfo notificationInfo = new NotificationInfo(NOTIFICATION_CHANNEL_IMAGE, title, text);
        notificationInfo.setStyle(NotificationStyle.PICTURE);
        notificationInfo.setImageFilename(imageFilename);
        notificationInfo.setMediaFilename(filename);
        notificationInfo.setMediaUri(videoUri);

        Notification notification = buildNotification(notificationInfo);
        showNotification(NOTIFICATION_IMAGE_SAVED, notification);
    }

    /**
     * The Cancel button is added only while progress is below 100, so a finished download shows no
     * Cancel action.
     */
    public void showDownloadProgressNotification(String title, String text, int progressPercent) {
        NotificationInfo notificationInfo = new NotificationInfo(NOTIFICATION_CHANNEL_DOWNLOAD, title, text);
        notificationInfo.setStyle(NotificationStyle.PROGRESS);
        notificationInfo.setProgressPercent(progressPercent);

        if (progressPercent < 100) {
            // Add Cancel button:
            Map<String, String> intentArgs = new HashMap<>();
            intentArgs.put("notification-action", NOTIFICATION_ACTION_CANCEL_DOWNLOAD);
            notificationInfo.addAction(getString("Button_Cancel"), intentArgs);
        }

        Notification notification = buildNotification(notificationInfo);
        showNotification(NOTIFICATION_DOWNLOAD, notification);
    }

    /**
     * Uses the collection named by the "verse-of-the-day-book-collection" feature. It falls back
     * to the first collection when that value is blank or names no known collection.
     */
    private BookCollection getBookCollectionForVerseOfTheDay() {
        BookCollection bc = null;
        String bcId = getFeatures().getValue("verse-of-the-day-book-collection");
        if (StringUtils.isNotBlank(bcId)) {
            bc = getLibrary().getBookCollectionFromId(bcId);
        }
        if (bc == null) {
            bc = getLibrary().getFirstBookCollection();
        }
        return bc;
    }

    /**
     * Expects the application context to be a ReaderApplication; the cast fails for any other
     * application class.
     */
    private DataManager getDataManager() {
        return ((ReaderApplication)(getContext().getApplicationContext())).getReaderDataManager();
    }

    /**
     * The app definition held by the base class is cast to this app's library type.
     */
    private AppLibrary getLibrary() {
        return (AppLibrary)getAppDefinition();
    }

    private Features getFeatures() {
        return getLibrary().getConfig().getFeatures();
    }

    /**
     * The "settings-…" features only decide whether channels are created. The plain
     * "verse-of-the-day" and "daily-reminder" features below decide whether alarms are set and
     * notices shown.
     */
    private boolean hasDailyReminderFeature() {
        return getLibrary().getConfig().hasFeature("settings-daily-reminder");
    }

    private boolean hasVerseOfTheDayFeature() {
        return getLibrary().getConfig().hasFeature("settings-verse-of-the-day");
    }

    private boolean isVerseOfTheDayEnabled() {
        return getLibrary().getConfig().hasFeature("verse-of-the-day");
    }

    private boolean isDailyReminderEnabled() {
        return getLibrary().getConfig().hasFeature("daily-reminder");
    }

    /**
     * Returns null when no time is configured, and in that case no verse alarm is set.
     */
    private TimeOfDay getVerseOfTheDayTime() {
        return getFeatures().getTime("verse-of-the-day-time");
    }

    private TimeOfDay getDailyReminderTime() {
        return getFeatures().getTime("daily-reminder-time");
    }

    /**
     * Returns null when the data manager is null, and loadAudioTimings then skips loading.
     */
    private MediaFileManager getAudioFileManager() {
        DataManager dataManager = getDataManager();
        return (dataManager != null ? dataManager.getMediaFileManager() : null);
    }
}
