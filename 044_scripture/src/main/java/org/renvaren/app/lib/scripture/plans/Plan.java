/*
 * Models a reading plan: translated title and description, a category, two stored plan filenames,
 * an image, a list of numbered days with their items, a key-value feature set, and a lifecycle
 * state with the date it was set. savePlanSetupAnswers writes the user's setup answers into the
 * features. The features then drive updatePlanCalendar, which lays the days onto real dates from
 * the start date and the allowed weekdays, and getNextReminderDateTime, which reads that calendar
 * to schedule the next alarm. The calendar is built lazily and cached in mPlanCalendar, and saving
 * answers drops the cache so the next request rebuilds it from the new features.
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
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.TimeOfDay;

public class Plan {
    /**
     * Date-time and date-only patterns used by dateFromString and for writing dates such as the
     * start-date feature value.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Keys into mFeatures. initFeatures gives defaults to assign-dates, days-of-week, start-date
     * and both reminder flags; book-collection and the two reminder times get none there.
     */
    public static final String PLAN_FEATURE_ASSIGN_DATES = "assign-dates";
    public static final String PLAN_FEATURE_START_DATE = "start-date";
    public static final String PLAN_FEATURE_DAYS_OF_WEEK = "days-of-week";
    public static final String PLAN_FEATURE_BOOK_COLLECTION = "book-collection";
    public static final String PLAN_FEATURE_REMINDER_1 = "reminder-1";
    public static final String PLAN_FEATURE_REMINDER_2 = "reminder-2";
    public static final String PLAN_FEATURE_REMINDER_TIME_1 = "reminder-time-1";
    public static final String PLAN_FEATURE_REMINDER_TIME_2 = "reminder-time-2";

    private String mId;
    private final Translations mTitle;
    private final Translations mDescription;
    private String mCategory;
    private String mPlanFilename;
    private String mObfPlanFilename;
    private final Image mImage;
    private final List<PlanDay> mDays;
    private final Features mFeatures;
    /**
     * Whether mDays holds the plan's days. While it is false, getDayCount reports the stored
     * mDayCount instead of the list size.
     */
    private boolean mLoaded = false;
    private int mDayCount; // total number of days in plan when the days are not loaded
    private PlanState mState;
    /**
     * When the state was last set. For a started plan with no start-date feature,
     * getStartDateAsString uses it as the start date.
     */
    private Date mStateDate;
    private PlanSetupQuestions mSetupQuestions;
    /**
     * Cached result of updatePlanCalendar. Null means getPlanCalendar rebuilds it on the next
     * call.
     */
    private PlanCalendar mPlanCalendar;

    /**
     * A new plan starts as AVAILABLE, with an empty day list and the default features from
     * initFeatures.
     */
    public Plan() {
        mDays = new ArrayList<>();
        mState = PlanState.AVAILABLE;
        mTitle = new Translations();
        mDescription = new Translations();
        mFeatures = new Features();
        mImage = new Image();
        initFeatures();
    }

    /**
     * The final containers are created first so copyFrom can fill them. initFeatures is not called
     * because the features come from the source plan.
     */
    public Plan(Plan plan) {
        mDays = new ArrayList<>();
        mTitle = new Translations();
        mDescription = new Translations();
        mFeatures = new Features();
        mImage = new Image();
        copyFrom(plan);
    }

    /**
     * Overwrites this plan with the source's values, rebuilding each day through the PlanDay copy
     * constructor rather than sharing the source's PlanDay objects. The setup questions and the
     * cached calendar are not touched, so this plan keeps its own. A null source leaves the plan
     * unchanged.
     */
    public void copyFrom(Plan plan) {
        if (plan != null) {
            mId = plan.getId();
            mState = plan.getState();
            mStateDate = plan.getStateDate();
            mTitle.copyFrom(plan.getTitle());
            mDescription.copyFrom(plan.getDescription());
            mCategory = plan.getCategory();
            mFeatures.copyFrom(plan.getFeatures());
            mDayCount = plan.getDayCount();
            mLoaded = plan.isLoaded();
            // Clearing first means copying into a plan that already has days replaces them instead
            // of appending to them.
            mDays.clear();
            for (PlanDay planDay : plan.getDays()) {
                PlanDay day = new PlanDay(planDay);
                mDays.add(day);
            }
            mPlanFilename = plan.getPlanFilename();
            // Both stored filenames are carried over; passing true selects the second one.
            mObfPlanFilename = plan.getPlanFilename(true);
            mImage.copyFrom(plan.getImage());
        }
    }

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return StringUtils.isNotBlank(mId);
    }

    public void setId(String id) {
        mId = id;
    }

    public Translations getTitle() {
        return mTitle;
    }

    public boolean hasTitle() {
        return mTitle.hasText();
    }

    public void setTitle(String title) {
        mTitle.addOrModify(Translations.DEFAULT, title);
    }

    public Translations getDescription() {
        return mDescription;
    }

    public boolean hasDescription() {
        return mDescription.hasText();
    }

    public void setDescription(String description) {
        mDescription.addOrModify(Translations.DEFAULT, description);
    }

    public List<PlanDay> getDays() {
        return mDays;
    }

    /**
     * The list size is used once days are loaded. Before that, the count given to setDayCount is
     * reported, so a length is available without the days.
     */
    public int getDayCount() {
        return isLoaded() ? mDays.size() : mDayCount;
    }

    public void setDayCount(int value) {
        mDayCount = value;
    }

    /**
     * The number is not checked against existing days. getDay indexes by list position, so it
     * expects days added in order starting at 1.
     */
    public PlanDay addDay(int dayIndex) {
        PlanDay day = new PlanDay(dayIndex);
        mDays.add(day);
        return day;
    }

    public PlanDay addDay() {
        int lastIndex = mDays.size() - 1;
        // The new day takes the number after the last day's; an empty plan starts at 1.
        int dayIndex = mDays.isEmpty() ? 1 : mDays.get(lastIndex).getDay() + 1;
        return addDay(dayIndex);
    }

    /**
     * Returns null when day is past getDayCount, e.g. day 5 of a four-day plan. The day must be at
     * least 1.
     */
    public PlanDay getDay(int day) {
        // plan day indexes start with 1, whereas days list is a 0-based array
        return day <= getDayCount() ? mDays.get(day-1) : null;
    }

    /**
     * Gets the next uncompleted plan day.
     * @return Next uncompleted plan day, otherwise null if all plan days are completed.
     */
    public PlanDay getNextUncompletedPlanDay() {
        PlanDay result = null;
        // Scans in list order, so the earliest day with any uncompleted item wins. A day with no
        // items counts as completed and is skipped.
        for (PlanDay planDay : getDays()) {
            if (!planDay.isCompleted()) {
                result = planDay;
                break;
            }
        }
        return result;
    }

    /**
     * Check if the plan item is the last uncompleted item in plan.
     * Items are considered uncompleted if their completed flag is false.
     * @param planItem
     * @return True if last uncompleted item, false otherwise.
     */
    public boolean isLastUncompletedItem(PlanItem planItem) {
        // Starts true and turns false once any uncompleted item other than planItem (compared by
        // identity) is found in a day that is not completed. The scan walks the first getDayCount
        // days from the end. If every item is done, or only planItem is left, the result stays
        // true.
        boolean result = true;
        for (int i = getDayCount() - 1; i >= 0; i--) {
            PlanDay planDay = getDays().get(i);
            if (!planDay.isCompleted()) {
                for (PlanItem item : planDay.getItems()) {
                    if (!item.isCompleted() && item != planItem) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sets every item of every day back to not completed, which restarts the plan's progress.
     */
    public void clearCompletedItems() {
        for (PlanDay planDay : getDays()) {
            planDay.clearCompletedItems();
        }
    }

    public Image getImage() {
        return mImage;
    }

    public boolean hasImage() {
        return mImage.hasFilename();
    }

    public String getCategory() {
        return mCategory;
    }

    public boolean hasCategory() {
        return StringUtils.isNotBlank(mCategory);
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getPlanFilename() {
        return mPlanFilename;
    }

    /**
     * The flag picks which of the two stored filenames is returned; the no-argument getter returns
     * the first.
     */
    public String getPlanFilename(boolean obfuscated) {
        return obfuscated ? mObfPlanFilename : mPlanFilename;
    }

    public void setPlanFilename(String planFilename) {
        mPlanFilename = planFilename;
    }

    public void setPlanFilename(String filename, boolean obfuscated) {
        if (obfuscated) {
            mObfPlanFilename = filename;
        } else {
            mPlanFilename = filename;
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean value) {
        mLoaded = value;
    }

    public PlanState getState() {
        return mState;
    }

    public void setState(PlanState state) {
        mState = state;
    }

    public boolean isStarted() {
        return (mState == PlanState.STARTED);
    }

    public Date getStateDate() {
        return mStateDate;
    }

    public void setStateDate(Date date) {
        mStateDate = date;
    }

    /**
     * Parses with dateFromString, so blank text, like unparsable text, leaves the current state
     * date as it was.
     */
    public void setStateDate(String dateStr) {
        Date date = dateFromString(dateStr);
        if (date != null) { // guard against an unparsable date
            setStateDate(date);
        }
    }

    /**
     * Returns null for blank or unparsable text. Text containing a colon is first tried as
     * yyyy-MM-dd HH:mm:ss; if that fails, or there is no colon, it is tried as yyyy-MM-dd.
     * SimpleDateFormat.parse reads from the start of the text and may ignore trailing characters,
     * so a date followed by extra text can still parse.
     */
    public static Date dateFromString(String dateStr) {
        Date date = null;
        if (StringUtils.isNotBlank(dateStr)) {
            if (dateStr.contains(":")) { // hacky way to tell if date or date-time
                try {
                    date = Plan.getDateTimeFormat().parse(dateStr);
                } catch (ParseException e) {
                }
            }
            // Date is null here both when there was no colon and when the date-time parse failed.
            if (date == null) {
                try {
                    date = Plan.getDateFormat().parse(dateStr);
                } catch (ParseException e) {
                }
            }
        }
        return date;
    }

    /**
     * Each call returns a new formatter because SimpleDateFormat keeps internal state and is not
     * thread-safe, so one instance must not be shared across threads.
     */
    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US); // Locale.US = "Universal format"
    }
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US); // Locale.US = "Universal format"
    }
    /**
     * Formats in the default time zone as year-month-day, the form stored in the start-date
     * feature.
     */
    private String getDateAsYYYYMMDD(Date date) {
        return Plan.getDateFormat().format(date);
    }

    public Features getFeatures() {
        return mFeatures;
    }

    /**
     * Days-of-week "1234567" allows every weekday. The empty start date makes getStartDateAsString
     * fall back to the state date or today.
     */
    private void initFeatures() { // some features need defaults setup
        mFeatures.setBooleanValue(PLAN_FEATURE_ASSIGN_DATES, true);
        mFeatures.setValue(PLAN_FEATURE_DAYS_OF_WEEK, "1234567");
        mFeatures.setValue(PLAN_FEATURE_START_DATE, "");
        mFeatures.setBooleanValue(PLAN_FEATURE_REMINDER_1, true);
        mFeatures.setBooleanValue(PLAN_FEATURE_REMINDER_2, false);
    }

    /**
     * Created on first request and then kept, so answers recorded on it stay until
     * savePlanSetupAnswers reads them.
     */
    public PlanSetupQuestions getPlanSetupQuestions() {
        if (mSetupQuestions == null) {
            mSetupQuestions = new PlanSetupQuestions();
        }
        return mSetupQuestions;
    }

    /**
     * Each digit is a Calendar.DAY_OF_WEEK value (1 is Sunday, 7 is Saturday) on which plan days
     * may fall; a dash marks a skipped weekday. A blank value, or one with no digit such as
     * "-------" saved when no weekday was picked, falls back to every day so updatePlanCalendar
     * always finds a match.
     */
    protected String getDaysOfWeekForPlan() {
        String days = mFeatures.getValue(PLAN_FEATURE_DAYS_OF_WEEK);
        if (StringUtils.isBlank(days) || !days.matches(".*[1-7].*")) {
            days = "1234567";
        }
        return days;
    }

    protected String getStartDateAsString() {
        // Start date is the existing setting, otherwise the date started, otherwise today's date.
        String startDate = mFeatures.getValue(Plan.PLAN_FEATURE_START_DATE);
        if (StringUtils.isBlank(startDate)) {
            if (isStarted()) {
                startDate = getDateAsYYYYMMDD(getStateDate());
            } else {
                startDate = getDateAsYYYYMMDD(new Date()); // default start date to today
            }
        }
        return startDate;
    }


    /**
     * Call after the user has answered the setup questions. Each section writes its features only
     * when its question exists, so a missing question leaves the earlier or default value in
     * place.
     */
    public void savePlanSetupAnswers() {
        // Build plan features from setup questions answered by user.
        PlanSetupQuestions questions = getPlanSetupQuestions();
        Features features = mFeatures;

        // Assign dates
        PlanSetupQuestion question = questions.getQuestion("Plans_Setup_Question_Assign_Dates");
        if (question != null) {
            PlanSetupAnswer answer = question.getAnswers().getAnswer("Plans_Setup_Question_Assign_Dates_No");
            if (answer != null) {
                // Dates are assigned unless the No answer is selected; with No selected the
                // feature becomes false.
                features.setBooleanValue(PLAN_FEATURE_ASSIGN_DATES, !answer.isSelected());
            }
        }

        // Start date
        // handle both "Specify" question (specific starting date) and "starting date" question (today, tomorrow)
        question = questions.getQuestion("Plans_Setup_Question_Start_Date_Specify");
        // The specific-date question wins when it is shown for this plan, and its answer text is
        // stored as given for dateFromString to read later. Otherwise the today or tomorrow choice
        // becomes a yyyy-MM-dd string. If neither is selected, the start-date feature keeps its
        // old value.
        if (question != null && question.isQuestionShown(this)) {
            String startDateStr = question.getAnswers().getAnswerText();
            features.setValue(PLAN_FEATURE_START_DATE, startDateStr);
        } else {
            question = questions.getQuestion("Plans_Setup_Question_Start_Date");
            if (question != null) {
                PlanSetupAnswer answer = question.getAnswers().getAnswer("Plans_Setup_Question_Start_Date_Today");
                if (answer != null && answer.isSelected()) {
                    Date date = new Date();
                    String dateStr = getDateAsYYYYMMDD(date);
                    features.setValue(PLAN_FEATURE_START_DATE, dateStr);
                }
                answer = question.getAnswers().getAnswer("Plans_Setup_Question_Start_Date_Tomorrow");
                if (answer != null && answer.isSelected()) {
                    Date date = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Calendar.add rolls over month and year ends, so the last day of a month
                    // becomes the first day of the next.
                    cal.add(Calendar.DATE, 1);
                    String dateStr = getDateAsYYYYMMDD(cal.getTime());
                    features.setValue(PLAN_FEATURE_START_DATE, dateStr);
                }
            }
        }

        // Days of week
        question = questions.getQuestion("Plans_Setup_Question_Days_of_Week");
        // Builds one character per answer, in answer order: the answer's 1-based position if it is
        // selected, else a dash. With seven answers where only the first and last are unselected,
        // the result is "-23456-". These positions are later matched against Calendar.DAY_OF_WEEK
        // values.
        if (question != null) {
            StringBuilder sb = new StringBuilder();
            int index = 1;
            for (PlanSetupAnswer answer : question.getAnswers()) {
                if (answer.isSelected()) {
                    sb.append(index);
                } else {
                    sb.append("-");
                }
                index++;
            }
            String weekdays = sb.toString();
            features.setValue(PLAN_FEATURE_DAYS_OF_WEEK, weekdays);
        }

        // Reminders
        question = questions.getQuestion("Plans_Setup_Question_Reminder");
        if (question != null) {
            PlanSetupAnswer selectedAnswer = question.getSelectedAnswer();
            if (selectedAnswer != null) {
                // Each known answer id sets both reminder flags. The one-reminder case reads its
                // time from the Reminder_Time question, and the two-reminder case reads from
                // Reminder_Time_1 and Reminder_Time_2. Any other id leaves the reminder features
                // unchanged.
                switch (selectedAnswer.getAnswerStringId()) {
                    case "Plans_Setup_Question_Reminder_Yes_1": {
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_1, true);
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_2, false);
                        PlanSetupQuestion timeQuestion = questions.getQuestion("Plans_Setup_Question_Reminder_Time");
                        if (timeQuestion != null) {
                            String timeStr = timeQuestion.getAnswers().getAnswerText();
                            features.setValue(PLAN_FEATURE_REMINDER_TIME_1, timeStr);
                        }
                        break;
                    }
                    case "Plans_Setup_Question_Reminder_Yes_2": {
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_1, true);
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_2, true);
                        PlanSetupQuestion timeQuestion = questions.getQuestion("Plans_Setup_Question_Reminder_Time_1");
                        if (timeQuestion != null) {
                            String timeStr = timeQuestion.getAnswers().getAnswerText();
                            features.setValue(PLAN_FEATURE_REMINDER_TIME_1, timeStr);
                        }
                        timeQuestion = questions.getQuestion("Plans_Setup_Question_Reminder_Time_2");
                        if (timeQuestion != null) {
                            String timeStr = timeQuestion.getAnswers().getAnswerText();
                            features.setValue(PLAN_FEATURE_REMINDER_TIME_2, timeStr);
                        }
                        break;
                    }
                    case "Button_No": {
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_1, false);
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_2, false);
                        break;
                    }
                }
            }
        }
        mPlanCalendar = null; // force create of new calendar next time someones requests it
    }

    public Date getNextReminderDateTime() {
        // This routine determines the next date/time that a reminder alarm should go off.
        // If the plan is dated (assign-dates feature exists), it finds the next date when
        //   an uncompleted plan day is scheduled, and then determines the reminder time.
        // If the plan is not dated (assign-dates feature does not exist), it finds the next time
        //   for a reminder (which is just a time every day).
        Date date = null;
        // Plans that are not started get no reminder, and neither do plans with no first reminder
        // time; both return null.
        if (isStarted()) {
            TimeOfDay timeOfDay1 = null;
            TimeOfDay timeOfDay2 = null;
            if (mFeatures.hasFeature(Plan.PLAN_FEATURE_REMINDER_1)) {
                String timeStr = mFeatures.getValue(Plan.PLAN_FEATURE_REMINDER_TIME_1);
                if (StringUtils.isNotBlank(timeStr)) {
                    timeOfDay1 = new TimeOfDay(timeStr);
                }
            }
            if (mFeatures.hasFeature(Plan.PLAN_FEATURE_REMINDER_2)) {
                String timeStr = mFeatures.getValue(Plan.PLAN_FEATURE_REMINDER_TIME_2);
                if (StringUtils.isNotBlank(timeStr)) {
                    timeOfDay2 = new TimeOfDay(timeStr);
                }
            }
            if (timeOfDay1 != null) { // a reminder needs at least the first time
                Date today = DateUtils.getCurrentDate();
                Date dateForReminder = null;
                if (mFeatures.hasFeature(Plan.PLAN_FEATURE_ASSIGN_DATES)) {
                    PlanCalendar planCalendar = getPlanCalendar();
                    PlanCalendarDay nextUncompletedDay = planCalendar.getNextUncompletedPlanDay();
                    // If every plan day is completed, no date is found and the method returns
                    // null.
                    if (nextUncompletedDay != null) {
                        // Days that are due today or overdue are reminded about today
                        if (nextUncompletedDay.getDate().before(today) || DateUtils.isSameDay(nextUncompletedDay.getDate(), today)) {
                            dateForReminder = today;
                        } else {
                            dateForReminder = nextUncompletedDay.getDate();
                        }
                    }
                } else {
                    dateForReminder = today;
                }
                if (dateForReminder != null) {
                    // use whichever reminder time comes next after the current time
                    TimeOfDay timeOfDayNow = new TimeOfDay();
                    timeOfDayNow.addMinutes(1); // add one minute so that we don't compare against the same minute
                    TimeOfDay timeOfDayForReminder = timeOfDay1;
                    if (timeOfDay2 != null) {
                        // The second time replaces the first only when TimeOfDay.minutesUntil
                        // reports it as closer to now plus one minute.
                        if (timeOfDayNow.minutesUntil(timeOfDay2) < timeOfDayNow.minutesUntil(timeOfDay1)) {
                            timeOfDayForReminder = timeOfDay2;
                        }
                    }
                    // Now that we know the date and the time, create the reminder date/time
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateForReminder);
                    // A reminder dated today whose time isBefore now plus one minute moves to the
                    // same time tomorrow; e.g. a chosen 07:00 checked at 08:30 gives 07:00 the
                    // next day. A future plan date keeps its own day.
                    if (DateUtils.isSameDay(dateForReminder, today) && timeOfDayForReminder.isBefore(timeOfDayNow)) {
                        cal.add(Calendar.DATE, 1);
                    }
                    cal.set(Calendar.HOUR_OF_DAY, timeOfDayForReminder.getHour());
                    cal.set(Calendar.MINUTE, timeOfDayForReminder.getMinute());
                    cal.set(Calendar.SECOND, 0);
                    date = cal.getTime();
                }
            }
        }
        return date;
    }
    /**
     * Builds the calendar on first use and reuses it until savePlanSetupAnswers clears it or
     * updatePlanCalendar runs again. Completing items needs no rebuild because the calendar holds
     * the same PlanDay objects as mDays.
     */
    public PlanCalendar getPlanCalendar() {
        if (mPlanCalendar == null) {
            updatePlanCalendar();
        }
        return mPlanCalendar;
    }
    /**
     * For a started plan with assign-dates, walks one calendar date at a time from the start date.
     * Each allowed weekday gets the next plan day, and each skipped weekday becomes an entry with
     * no plan day, until every day is placed. Example: three days, weekdays "-23456-" and a
     * Saturday start give empty Saturday and Sunday entries, then days 1 to 3 on Monday to
     * Wednesday, five entries in all. Other plans get one undated entry per day.
     */
    public void updatePlanCalendar() {
        PlanCalendar planCalendar = new PlanCalendar();
        if (isStarted() && mFeatures.hasFeature(Plan.PLAN_FEATURE_ASSIGN_DATES)) {
            // Build calendar from start date
            String startDateStr = getStartDateAsString();
            Date d = Plan.dateFromString(startDateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            String weekdays = getDaysOfWeekForPlan();
            int planDayIndex = 1;
            while (planDayIndex <= getDays().size()) {
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                // The weekdays string always holds a digit from 1 to 7, so some date within each
                // week matches and the loop ends.
                if (weekdays.contains(Integer.toString(dayOfWeek))) {
                    planCalendar.addDay(getDay(planDayIndex), cal.getTime());
                    planDayIndex++;
                } else {
                    planCalendar.addDay(null, cal.getTime()); // no plan day
                }
                cal.add(Calendar.DATE, 1);
            }
        } else {
            // add days as they are defined (plans that don't use start date)
            for (PlanDay planDay : getDays()) {
                planCalendar.addDay(planDay, null);
            }
        }
        // The cache is replaced only after the new calendar is fully built.
        mPlanCalendar = planCalendar;
    }
}
