/*
 * Models one plan: its translated title and description, category, two stored filenames,
 * per-language images, an ordered list of days, and a Features key/value store that holds the
 * plan's setup choices. savePlanSetupAnswers turns the answers of the lazily created setup
 * questions into feature values and then drops the cached calendar. getPlanCalendar rebuilds that
 * calendar on demand from the start date, the weekday set and the days. getNextReminderDateTime
 * reads the reminder features and, when dates are assigned, the calendar's next uncompleted day to
 * choose the next reminder moment. The state and its date decide whether dates are assigned at
 * all, and supply the start date when none is stored.
 */
package org.renvaren.app.lib.scripture.plans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.TimeOfDay;

public class Plan
{
    /**
     * A blank value counts as no id for hasId.
     */
    private String mId;
    private final Translations mTitle;
    private final Translations mDescription;
    private String mCategory;
    private String mPlanFilename;
    private String mObfPlanFilename;
    private final Images mImages;
    private final List<PlanDay> mDays;
    private final Features mFeatures;
    /**
     * Decides where getDayCount reads from: the size of mDays when true, the stored mDayCount when
     * false.
     */
    private boolean mLoaded = false;
    /**
     * A day count kept for a plan whose days are not in mDays; it is read only while mLoaded is
     * false.
     */
    private int mDayCount;
    /**
     * Only STARTED turns on dated calendars and reminders; the default constructor begins at
     * AVAILABLE.
     */
    private PlanState mState;
    /**
     * Serves as the start date for a started plan that has no stored start-date feature.
     */
    private Date mStateDate;
    private PlanSetupQuestions mSetupQuestions;
    /**
     * Cached calendar; null means getPlanCalendar rebuilds it on its next call.
     */
    private PlanCalendar mPlanCalendar;

    /**
     * Tried first by dateFromString, and only for strings that contain a colon.
     */
    public final static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The form written for every start date this class stores itself.
     */
    public final static String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Keys into mFeatures; the setup answers write them, and the calendar and reminder code read
     * them back.
     */
    public final static String PLAN_FEATURE_ASSIGN_DATES = "assign-dates";
    public final static String PLAN_FEATURE_START_DATE = "start-date";
    public final static String PLAN_FEATURE_DAYS_OF_WEEK = "days-of-week";
    public final static String PLAN_FEATURE_BOOK_COLLECTION = "book-collection";
    public final static String PLAN_FEATURE_REMINDER_1 = "reminder-1";
    public final static String PLAN_FEATURE_REMINDER_2 = "reminder-2";
    public final static String PLAN_FEATURE_REMINDER_TIME_1 = "reminder-time-1";
    public final static String PLAN_FEATURE_REMINDER_TIME_2 = "reminder-time-2";

    /**
     * Starts with the feature defaults and a single image at index 0 that has no language, which
     * getImage() and getOrAddImage rely on.
     */
    public Plan()
    {
        mDays = new ArrayList<PlanDay>();
        mState = PlanState.AVAILABLE;
        mTitle = new Translations();
        mDescription = new Translations();
        mFeatures = new Features();
        mImages = new Images();
        mImages.add(new Image()); // default image with no language
        initFeatures();
    }

    /**
     * Skips initFeatures and the default image, so features and images come only from the source
     * plan through copyFrom.
     */
    public Plan(Plan plan)
    {
        mDays = new ArrayList<PlanDay>();
        mTitle = new Translations();
        mDescription = new Translations();
        mFeatures = new Features();
        mImages = new Images();
        copyFrom(plan);
    }

    /**
     * Fills this plan from another. Title, description, features and images go through their own
     * copyFrom. Each day becomes a new PlanDay built from the source day. Setup questions and the
     * cached calendar are left as they were. A null argument changes nothing.
     */
    public void copyFrom(Plan plan)
    {
        if (plan != null)
        {
            mId = plan.getId();
            mState = plan.getState();
            mStateDate = plan.getStateDate();
            mTitle.copyFrom(plan.getTitle());
            mDescription.copyFrom(plan.getDescription());
            mCategory = plan.getCategory();
            mFeatures.copyFrom(plan.getFeatures());
            mDayCount = plan.getDayCount();
            mLoaded = plan.isLoaded();
            // Clearing first keeps repeated copies from piling days onto earlier ones.
            mDays.clear();

            for (PlanDay d: plan.getDays())
            {
                PlanDay nd = new PlanDay(d);
                mDays.add(nd);
            }

            mPlanFilename = plan.getPlanFilename();
            // The second filename is read through the boolean overload, because the one-argument
            // getter only returns the first.
            mObfPlanFilename = plan.getPlanFilename(true);
            mImages.copyFrom(plan.getImages());
        }
    }

    public String getId()
    {
        return mId;
    }

    public boolean hasId()
    {
        return StringUtils.isNotBlank(mId);
    }

    public void setId(String value)
    {
        mId = value;
    }

    public Translations getTitle()
    {
        return mTitle;
    }

    public boolean hasTitle()
    {
        return mTitle.hasText();
    }

    /**
     * Writes under the Translations.DEFAULT key; entries for other languages stay untouched.
     */
    public void setTitle(String value)
    {
        mTitle.addOrModify(Translations.DEFAULT, value);
    }

    public Translations getDescription()
    {
        return mDescription;
    }

    public boolean hasDescription()
    {
        return mDescription.hasText();
    }

    public void setDescription(String value)
    {
        mDescription.addOrModify(Translations.DEFAULT, value);
    }

    public List<PlanDay> getDays()
    {
        return mDays;
    }

    /**
     * Example: an unloaded plan with mDayCount 30 and no days in the list reports 30; once loaded
     * with 28 days, it reports 28.
     */
    public int getDayCount()
    {
        return isLoaded() ? mDays.size() : mDayCount;
    }

    public void setDayCount(int value)
    {
        mDayCount = value;
    }

    /**
     * Appends without checking order or duplicate numbers. getDay looks days up by list position,
     * so numbers are expected to match positions.
     */
    public PlanDay addDay(int dayNumber)
    {
        PlanDay d = new PlanDay(dayNumber);
        mDays.add(d);
        return d;
    }

    public PlanDay addDay()
    {
        // When the list is empty, i is -1, but it is only read when the list has days.
        int i = mDays.size() - 1;
        // The new day takes the number after the last day's, or 1 when there are no days.
        int dayNumber = (mDays.isEmpty()) ? 1 : mDays.get(i).getDay() + 1;
        return addDay(dayNumber);
    }

    /**
     * Needs a dayNumber of 1 or more that lies within the loaded list, because the lookup is by
     * position: dayNumber 3 returns mDays.get(2). Numbers above getDayCount give null.
     */
    public PlanDay getDay(int dayNumber)
    {
        return (dayNumber <= getDayCount()) ? mDays.get(dayNumber-1) : null;
    }

    /**
     * Returns the first day in list order that is not completed, or null when the list is empty or
     * every day is completed.
     */
    public PlanDay getNextUncompletedPlanDay()
    {
        PlanDay result = null;
        for (PlanDay pDay : getDays())
        {
            if (!pDay.isCompleted())
            {
                result = pDay;
                break;
            }
        }
        return result;
    }

    /**
     * Walks the days from last to first and looks only at days not marked completed. The result
     * turns false on any uncompleted item other than planItem, compared by reference. The break
     * leaves only the inner loop; the result cannot turn back to true. With no such items, or no
     * days, it stays true.
     */
    public boolean isLastUncompletedItem(PlanItem planItem)
    {
        boolean result = true;

        for (int i = getDayCount() - 1; i >= 0; i--)
        {
            PlanDay day = getDays().get(i);
            if (!day.isCompleted())
            {
                for (PlanItem item : day.getItems())
                {
                    if (!item.isCompleted() && item != planItem)
                    {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Delegates to each day; the list of days itself is not changed.
     */
    public void clearCompletedItems()
    {
        for (PlanDay day : getDays())
        {
            day.clearCompletedItems();
        }
    }

    /**
     * Returns null when no image in the list has a filename; otherwise the entry at index 0, which
     * the constructor sets up as the image without a language.
     */
    public Image getImage()
    {
        // get the image for the default language (has no language specified)
        return (hasImage()) ? mImages.get(0) : null;
    }

    public Images getImages()
    {
        return mImages;
    }

    public boolean hasImage()
    {
        boolean result = false;
        // Stops at the first image with a filename, whatever its language.
        for (Image img : mImages)
        {
            if (img.hasFilename())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Matches only images that have a language set, by exact string equality; returns null when
     * none matches.
     */
    public Image getImage(String language)
    {
        Image image = null;
        for (Image img : mImages)
        {
            if (img.hasLanguage() && img.getLanguage().equals(language))
            {
                image = img;
                break;
            }
        }

        return image;
    }

    /**
     * Falls back when the language has no image or its image has no filename; the fallback can
     * itself be null.
     */
    public Image getImageOrDefault(String language)
    {
        Image image = getImage(language);
        if (image == null || !image.hasFilename()) {
            // get the image that has no language specified
            image = getImage();
        }

        return image;
    }

    /**
     * Never returns null: a blank language yields index 0, created if the list is empty, and any
     * other language gets a new entry appended when it has none.
     */
    public Image getOrAddImage(String language)
    {
        Image image;
        if (StringUtils.isBlank(language)) {
            // get the image that has no language specified
            if (mImages.isEmpty()) {
                mImages.add(new Image());
            }
            image = mImages.get(0);
        } else {
            // get or add the image for the specified language
            image = getImage(language);
            if (image == null) {
                image = new Image();
                image.setLanguage(language);
                mImages.add(image);
            }
        }
        return image;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public boolean hasCategory()
    {
        return StringUtils.isNotBlank(mCategory);
    }

    public void setCategory(String value)
    {
        mCategory = value;
    }

    public String  getPlanFilename()
    {
        return mPlanFilename;
    }

    /**
     * The flag chooses between the two stored filenames; false gives the same value as the
     * one-argument getter.
     */
    public String  getPlanFilename(boolean obfuscated)
    {
        return (obfuscated) ? mObfPlanFilename : mPlanFilename;
    }

    public void setPlanFilename(String filename)
    {
        mPlanFilename = filename;
    }

    /**
     * The one-argument form only ever sets the first filename; this overload is the only way to
     * set the second.
     */
    public void setPlanFilename(String filename, boolean obfuscated)
    {
        if (obfuscated)
        {
            mObfPlanFilename = filename;
        }
        else
        {
            mPlanFilename = filename;
        }
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    /**
     * Flipping this switches getDayCount between the list size and the stored count.
     */
    public void setLoaded(boolean value)
    {
        mLoaded = value;
    }

    public PlanState getState()
    {
        return mState;
    }

    public void setState(PlanState state)
    {
        mState = state;
    }

    /**
     * Gates both date assignment in updatePlanCalendar and the whole of getNextReminderDateTime.
     */
    public boolean isStarted()
    {
        return (mState == PlanState.STARTED);
    }

    public Date getStateDate()
    {
        return mStateDate;
    }

    public void setStateDate(Date dt)
    {
        mStateDate = dt;
    }

    /**
     * Blank or unparseable text leaves the current state date unchanged instead of clearing it.
     */
    public void setStateDate(String dateStr)
    {
        Date dt = dateFromString(dateStr);

        if (dt != null)
        {
            setStateDate(dt);
        }
    }

    /**
     * Accepts either the date-time form or the date-only form. A string with a colon gets the
     * date-time form first and, if that fails, falls back to the date-only form.
     * SimpleDateFormat.parse reads from the start of the string, so trailing text after a valid
     * date may be ignored. Returns null for blank input or when both forms fail.
     */
    public static Date dateFromString(String dateStr)
    {
        Date dt = null;
        if (StringUtils.isNotBlank(dateStr))
        {
            if (dateStr.contains(":"))
            {
                // Try parsing date expecting time of day also included
                try
                {
                    dt = getDateTimeFormat().parse(dateStr);
                }
                catch (ParseException e)
                {
                    // NOT A DATETIME FORMAT
                }
            }

            if (dt == null)
            {
                // Try parsing date expecting time of day not included
                try
                {
                    dt = getDateFormat().parse(dateStr);
                }
                catch (ParseException e)
                {
                    // NOT A DATE FORMAT
                }
            }
        }
        return dt;
    }

    /**
     * A new instance on each call means callers never share a SimpleDateFormat, which is not
     * thread-safe. Locale.US fixes the digits and month handling whatever the device locale.
     */
    public static SimpleDateFormat getDateTimeFormat()
    {
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
    }

    public static SimpleDateFormat getDateFormat()
    {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    /**
     * Dates written with this are in the date-only form that dateFromString reads back.
     */
    private String getDateAsYYYYMMDD(Date date)
    {
        SimpleDateFormat sdf = getDateFormat();
        return sdf.format(date);
    }

    public Features getFeatures()
    {
        return mFeatures;
    }

    /**
     * Defaults: dates are assigned on all seven weekdays, the first reminder is on and the second
     * off. A blank start date makes getStartDateAsString derive one later.
     */
    private void initFeatures()
    {
        mFeatures.setBooleanValue(PLAN_FEATURE_ASSIGN_DATES, true);
        mFeatures.setValue(PLAN_FEATURE_DAYS_OF_WEEK, "1234567");
        mFeatures.setValue(PLAN_FEATURE_START_DATE, "");
        mFeatures.setBooleanValue(PLAN_FEATURE_REMINDER_1, true);
        mFeatures.setBooleanValue(PLAN_FEATURE_REMINDER_2, false);
    }

    /**
     * Created on first use and kept for the life of the plan; savePlanSetupAnswers reads its
     * answers from here.
     */
    public PlanSetupQuestions getPlanSetupQuestions()
    {
        if (mSetupQuestions == null)
        {
            mSetupQuestions = new PlanSetupQuestions();
        }

        return mSetupQuestions;
    }

    /**
     * Returns the stored weekday digits, such as "1-3-5--" from savePlanSetupAnswers. Example:
     * "-------" has no digit from 1 to 7, so it becomes "1234567".
     */
    protected String getDaysOfWeekForPlan()
    {
        String days = mFeatures.getValue(PLAN_FEATURE_DAYS_OF_WEEK);
        // A blank value, or one with no weekday digit, means every day of the week.
        if (StringUtils.isBlank(days) || !days.matches(".*[1-7].*"))
        {
            days = "1234567";
        }
        return days;
    }

    /**
     * A stored start date is returned as is, without validation. Without one, the state date of a
     * started plan or else today is used, formatted as yyyy-MM-dd.
     */
    protected String getStartDateAsString()
    {
        String s = mFeatures.getValue(Plan.PLAN_FEATURE_START_DATE);
        if (StringUtils.isBlank(s))
        {
            // Start Date is not defined, so
            // check if the plan is started and if so, use the state date,
            // otherwise use Today's date
            if (isStarted())
            {
                s = getDateAsYYYYMMDD(getStateDate());
            }
            else
            {
                s = getDateAsYYYYMMDD(new Date());
            }
        }
        return s;
    }

    /**
     * Turns the setup answers into feature values. Each question is looked up by its string id and
     * skipped when absent, so features without an answer keep their earlier values. At the end the
     * cached calendar is cleared, so the next getPlanCalendar reflects the new setup.
     */
    public void savePlanSetupAnswers()
    {
        PlanSetupQuestions psQuestions = getPlanSetupQuestions();
        Features planFeatures = mFeatures;

        // Save the answer to questions for setting up the plan
        PlanSetupQuestion psQuestion = psQuestions.getQuestion("Plans_Setup_Question_Assign_Dates");
        if (psQuestion != null)
        {
            PlanSetupAnswer psAnswer = psQuestion.getAnswers().getAnswer("Plans_Setup_Question_Assign_Dates_No");
            if (psAnswer != null)
            {
                // Dates are assigned unless the No answer is selected; if that answer does not
                // exist, the feature is left alone.
                planFeatures.setBooleanValue(PLAN_FEATURE_ASSIGN_DATES, !psAnswer.isSelected());
            }
        }

        psQuestion = psQuestions.getQuestion("Plans_Setup_Question_Start_Date_Specify");
        // When the specify question is shown, its text is stored verbatim, and the Today and
        // Tomorrow answers are not consulted. updatePlanCalendar later parses this text with
        // dateFromString.
        if (psQuestion != null && psQuestion.isQuestionShown(this))
        {
            String startDateStr = psQuestion.getAnswers().getAnswerText();
            planFeatures.setValue(Plan.PLAN_FEATURE_START_DATE, startDateStr);
        }
        else
        {
            psQuestion = psQuestions.getQuestion("Plans_Setup_Question_Start_Date");
            if (psQuestion != null)
            {
                PlanSetupAnswer psAnswer = psQuestion.getAnswers().getAnswer("Plans_Setup_Question_Start_Date_Today");
                if (psAnswer != null && psAnswer.isSelected())
                {
                    Date date = new Date();
                    String dateStr = getDateAsYYYYMMDD(date);
                    planFeatures.setValue(Plan.PLAN_FEATURE_START_DATE, dateStr);
                }

                // Both answers are checked in turn; if both were selected, Tomorrow wins because
                // it is written last. If neither is selected, the stored start date stays.
                psAnswer = psQuestion.getAnswers().getAnswer("Plans_Setup_Question_Start_Date_Tomorrow");
                if (psAnswer != null && psAnswer.isSelected())
                {
                    Date date = new Date();
                    // Calendar.add rolls over month and year ends, so the day after the last of a
                    // month comes out right.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DATE, 1); // add 1 day
                    String dateStr = getDateAsYYYYMMDD(cal.getTime());
                    planFeatures.setValue(Plan.PLAN_FEATURE_START_DATE, dateStr);
                }
            }
        }

        psQuestion = psQuestions.getQuestion("Plans_Setup_Question_Days_of_Week");
        if (psQuestion != null)
        {
            StringBuilder sb = new StringBuilder();
            // The counter advances for unselected answers too, so each digit equals the answer's
            // position. Example: seven answers with the 1st, 3rd and 5th selected give "1-3-5--".
            // Positions are matched against Calendar.DAY_OF_WEEK, where 1 is Sunday.
            int i = 1;
            for (PlanSetupAnswer a : psQuestion.getAnswers())
            {
                if (a.isSelected())
                {
                    sb.append(i);
                }
                else
                {
                    sb.append("-");
                }
                i++;
            }

            String saveStr = sb.toString();

            planFeatures.setValue(PLAN_FEATURE_DAYS_OF_WEEK, saveStr);
        }

        psQuestion = psQuestions.getQuestion("Plans_Setup_Question_Reminder");
        if (psQuestion != null)
        {
            PlanSetupAnswer a = psQuestion.getSelectedAnswer();
            if (a != null)
            {
                // An answer id matching none of the cases leaves all reminder features unchanged.
                switch (a.getAnswerStringId())
                {
                    // One reminder takes its time from the Reminder_Time question. Reminder 2 is
                    // switched off and its time is left in place.
                    case "Plans_Setup_Question_Reminder_Yes_1":
                    {
                        planFeatures.setBooleanValue(Plan.PLAN_FEATURE_REMINDER_1, true);
                        planFeatures.setBooleanValue(Plan.PLAN_FEATURE_REMINDER_2, false);

                        PlanSetupQuestion psQ
                                = psQuestions.getQuestion("Plans_Setup_Question_Reminder_Time");
                        if (psQ != null)
                        {
                            String timeStr = psQ.getAnswers().getAnswerText();
                            planFeatures.setValue(Plan.PLAN_FEATURE_REMINDER_TIME_1, timeStr);
                        }
                    }
                    break;

                    // Two reminders take their times from the Time_1 and Time_2 questions; either
                    // time is kept if its question is absent.
                    case "Plans_Setup_Question_Reminder_Yes_2":
                    {
                        planFeatures.setBooleanValue(Plan.PLAN_FEATURE_REMINDER_1, true);
                        planFeatures.setBooleanValue(Plan.PLAN_FEATURE_REMINDER_2, true);

                        PlanSetupQuestion psQ
                                = psQuestions.getQuestion("Plans_Setup_Question_Reminder_Time_1");
                        if (psQ != null)
                        {
                            String timeStr = psQ.getAnswers().getAnswerText();
                            planFeatures.setValue(Plan.PLAN_FEATURE_REMINDER_TIME_1, timeStr);
                        }

                        psQ = psQuestions.getQuestion("Plans_Setup_Question_Reminder_Time_2");
                        if (psQ != null)
                        {
                            String timeStr = psQ.getAnswers().getAnswerText();
                            planFeatures.setValue(Plan.PLAN_FEATURE_REMINDER_TIME_2, timeStr);
                        }
                    }
                    break;

                    // Both reminders are switched off; the stored times remain and become active
                    // again if a reminder is re-enabled.
                    case "Button_No":
                    {
                        planFeatures.setBooleanValue(Plan.PLAN_FEATURE_REMINDER_1, false);
                        planFeatures.setBooleanValue(Plan.PLAN_FEATURE_REMINDER_2, false);
                    }
                    break;
                }
            }
        }

        // Clear the calendar, so it will be regenerated based on the new setup
        mPlanCalendar = null;
    }

    /**
     * Returns null when the plan is not started, when the first reminder time is missing, or when
     * dates are assigned but no uncompleted calendar day exists. Otherwise it returns a moment
     * with seconds set to zero.
     */
    public Date getNextReminderDateTime()
    {
        Date date = null;

        if (isStarted())
        {
            TimeOfDay timeOfDay1 = null;
            TimeOfDay timeOfDay2 = null;

            if (mFeatures.hasFeature(PLAN_FEATURE_REMINDER_1))
            {
                String timeStr = mFeatures.getValue(PLAN_FEATURE_REMINDER_TIME_1);
                if (StringUtils.isNotBlank(timeStr))
                {
                    timeOfDay1 = new TimeOfDay(timeStr);
                }
            }

            // The second time is read only when its feature is present; without it, the first
            // reminder is always used.
            if (mFeatures.hasFeature(PLAN_FEATURE_REMINDER_2))
            {
                String timeStr = mFeatures.getValue(PLAN_FEATURE_REMINDER_TIME_2);
                if (StringUtils.isNotBlank(timeStr))
                {
                    timeOfDay2 = new TimeOfDay(timeStr);
                }
            }

            if (timeOfDay1 != null)
            {
                Date today = DateUtils.getCurrentDate();
                Date dateForReminder = null;
                // With assigned dates, reminders wait for the next uncompleted calendar day; a day
                // that is overdue or due today means today.
                if (mFeatures.hasFeature(Plan.PLAN_FEATURE_ASSIGN_DATES) )
                {
                    PlanCalendar planCalendar = getPlanCalendar();

                    PlanCalendarDay planCalendarDay = planCalendar.getNextUncompletedPlanDay();
                    if (planCalendarDay != null)
                    {
                        if (planCalendarDay.getDate().before(today) ||
                            DateUtils.isSameDay(planCalendarDay.getDate(), today))
                        {
                            // The next uncompleted day is today or earlier, so use the current date
                            dateForReminder = today;
                        }
                        else
                        {
                            // Use the date of the next uncompleted day
                            dateForReminder = planCalendarDay.getDate();
                        }
                    }
                } else {
                    // Dates are not assigned, so use the current date
                    dateForReminder = today;
                }

                if (dateForReminder != null)
                {
                    TimeOfDay timeOfDay = null;
                    TimeOfDay timeOfDayNow = new TimeOfDay();
                    // The one-minute margin means a reminder time in the current minute counts as
                    // already passed in the checks below.
                    timeOfDayNow.addMinutes(1);  // add 1 minute

                    boolean reminderToday = DateUtils.isSameDay(dateForReminder, today);
                    // Today, picks whichever reminder time comes sooner after one minute from now;
                    // on a later day, the earlier of the two. On a tie, or with no second time,
                    // the first reminder wins.
                    if (timeOfDay2 == null || (reminderToday
                            ? timeOfDayNow.minutesUntil(timeOfDay2) >= timeOfDayNow.minutesUntil(timeOfDay1)
                            : !timeOfDay2.isBefore(timeOfDay1)))
                    {
                        timeOfDay = timeOfDay1;
                    } else {
                        timeOfDay = timeOfDay2;
                    }

                    // Example: for today, with only a first time of 07:30 and the clock at 09:00,
                    // the margin gives 09:01. Since 07:30 is before that, the result is tomorrow
                    // at 07:30:00.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateForReminder);

                    // A time already past moves the reminder a day ahead only when it is for today;
                    // a future plan day keeps its own date.
                    if (reminderToday && timeOfDay.isBefore(timeOfDayNow))
                    {
                        // Reminder time is before the current time so move the reminder to the next day
                        cal.add(Calendar.DATE, 1);
                    }

                    cal.set(Calendar.HOUR_OF_DAY, timeOfDay.getHour());
                    cal.set(Calendar.MINUTE, timeOfDay.getMinute());
                    cal.set(Calendar.SECOND, 0);

                    date = cal.getTime();
                }
            }
        }

        return date;
    }

    /**
     * The cached calendar is not invalidated when days, state or features change through other
     * setters; call updatePlanCalendar after such changes.
     */
    public PlanCalendar getPlanCalendar()
    {
        if (mPlanCalendar == null)
        {
            updatePlanCalendar();
        }

        return mPlanCalendar;
    }

    /**
     * Rebuilds and replaces the cached calendar. Days receive real dates only when the plan is
     * started and assign-dates is set; otherwise every day is added with a null date.
     */
    public void updatePlanCalendar()
    {
        // Regenerate the calendar from the start date and the days of the week
        PlanCalendar planCalendar = new PlanCalendar();
        if (isStarted() && mFeatures.hasFeature(Plan.PLAN_FEATURE_ASSIGN_DATES)) {

            String startDateStr = getStartDateAsString();

            // The start date may be date-only or date-time, as dateFromString accepts both; the
            // time of day is carried into every calendar date.
            Date d = Plan.dateFromString(startDateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            String weekdays = getDaysOfWeekForPlan();

            int planDayIndex = 1;
            // The loop runs until every plan day has a date; the weekday set always holds a digit,
            // so it ends. Days-of-week digits are matched against Calendar.DAY_OF_WEEK, where 1 is Sunday
            // and 7 is Saturday. Example: start on a Saturday (7) with "1-3-5--" gives Sat
            // skipped, Sun day 1, Mon skipped, Tue day 2.
            while (planDayIndex <= getDays().size())
            {
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (weekdays.contains(Integer.toString(dayOfWeek)))
                {
                    planCalendar.addDay(getDay(planDayIndex), cal.getTime());
                    planDayIndex++;
                }
                else
                {
                    // Non-matching dates are still added with a null plan day, so the calendar
                    // holds one entry per elapsed date, gaps included.
                    planCalendar.addDay(null, cal.getTime());
                }
                // Calendar.add handles month and year ends as the loop walks forward one date at a
                // time.
                cal.add(Calendar.DATE, 1);
            }
        } else {
            // The plan days have no specified date, so just add the days to the plan calendar
            for (PlanDay day : getDays())
            {
                planCalendar.addDay(day, null);
            }
        }

        mPlanCalendar = planCalendar;
    }
}
