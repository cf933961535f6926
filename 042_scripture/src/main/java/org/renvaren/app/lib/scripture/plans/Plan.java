/*
 * Holds one reading plan: its translated title and description, category, images, ordered list of
 * PlanDay entries, a Features map of setup settings, and its state with the date that state was
 * set. savePlanSetupAnswers turns the answers held in PlanSetupQuestions into feature values and
 * drops the cached PlanCalendar. getPlanCalendar then rebuilds it through updatePlanCalendar,
 * which spreads the days over dates from the start date, but only for a started plan with dates
 * assigned. getNextReminderDateTime reads the reminder features and that calendar to find the next
 * reminder moment. Dates travel as strings in yyyy-MM-dd or yyyy-MM-dd HH:mm:ss form under the US
 * locale.
 */
package org.renvaren.app.lib.scripture.plans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.TimeOfDay;

public class Plan {
    private String mId;
    private final Translations mTitle;
    private final Translations mDescription;
    private String mCategory;
    private String mPlanFilename;
    /**
     * Second filename, read by getPlanFilename(true) and written by setPlanFilename(filename,
     * true); it is kept apart from mPlanFilename.
     */
    private String mObfPlanFilename;
    private final Images mImages;
    private final List<PlanDay> mDays;
    private final Features mFeatures;
    /**
     * Marks that the day content has been filled in; while false, getDayCount reports mDayCount
     * instead of the size of mDays.
     */
    private boolean mLoaded = false;

    /**
     * Day count known without the days in memory; only consulted while mLoaded is false.
     */
    private int mDayCount;

    private PlanState mState;
    /**
     * For a started plan with no start-date feature, this date becomes the first calendar date in
     * getStartDateAsString.
     */
    private Date mStateDate;
    private PlanSetupQuestions mSetupQuestions;

    /**
     * Cache for getPlanCalendar; null means the next call rebuilds it, and savePlanSetupAnswers
     * sets it back to null.
     */
    private PlanCalendar mPlanCalendar;

    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String PLAN_FEATURE_ASSIGN_DATES = "assign-dates";
    public static final String PLAN_FEATURE_START_DATE = "start-date";
    /**
     * The days-of-week value holds Calendar.DAY_OF_WEEK digits (1 = Sunday through 7 = Saturday)
     * with '-' for an unselected day, so "1234567" is every day and "-23456-" is Monday to Friday.
     */
    public static final String PLAN_FEATURE_DAYS_OF_WEEK = "days-of-week";
    public static final String PLAN_FEATURE_BOOK_COLLECTION = "book-collection";

    public static final String PLAN_FEATURE_REMINDER_1 = "reminder-1";
    public static final String PLAN_FEATURE_REMINDER_2 = "reminder-2";
    public static final String PLAN_FEATURE_REMINDER_TIME_1 = "reminder-time-1";
    public static final String PLAN_FEATURE_REMINDER_TIME_2 = "reminder-time-2";

    /**
     * A new plan starts AVAILABLE with one empty image entry at index 0 and the defaults from
     * initFeatures.
     */
    public Plan() {
        mDays = new ArrayList<>();
        mState = PlanState.AVAILABLE;

        mTitle = new Translations();
        mDescription = new Translations();
        mFeatures = new Features();

        mImages = new Images();
        mImages.add(new Image());

        initFeatures();
    }

    /**
     * Builds fresh containers and lets copyFrom fill them; unlike the default constructor, no
     * empty image entry is added, and a null plan leaves the state null.
     */
    public Plan(Plan plan) {
        mDays = new ArrayList<>();
        mTitle = new Translations();
        mDescription = new Translations();
        mFeatures = new Features();
        mImages = new Images();

        copyFrom(plan);
    }

    /**
     * Overwrites every field from plan except mPlanCalendar and mSetupQuestions, which keep their
     * current values; a null plan changes nothing.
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
            // Clearing first and rebuilding from new PlanDay objects means repeated copies never
            // pile up days from earlier calls.
            mDays.clear();
            for (PlanDay planDay : plan.getDays()) {
                PlanDay day = new PlanDay(planDay);
                mDays.add(day);
            }
            mPlanFilename = plan.getPlanFilename();
            mObfPlanFilename = plan.getPlanFilename(true);
            mImages.copyFrom(plan.getImages());
        }
    }

    public String getId() {
        return mId;
    }

    public boolean hasId() { return StringUtils.isNotBlank(mId); }

    public void setId(String id) {
        mId = id;
    }

    public Translations getTitle() {
        return mTitle;
    }

    public boolean hasTitle() {
        return mTitle.hasText();
    }

    /**
     * Changes only the Translations.DEFAULT entry; entries for other languages stay as they are.
     */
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

    public int getDayCount() {
        return isLoaded() ? mDays.size() : mDayCount;
    }

    public void setDayCount(int value) {
        mDayCount = value;
    }

    /**
     * Appends with no check of order or duplicates; the number is stored on the day and is not a
     * list position.
     */
    public PlanDay addDay(int dayIndex) {
        PlanDay day = new PlanDay(dayIndex);
        mDays.add(day);
        return day;
    }

    /**
     * Numbers the new day one past the last day's number, or 1 for an empty list; after days 1, 2
     * and 5 the next day is 6.
     */
    public PlanDay addDay() {
        int lastIndex = mDays.size() - 1;
        int dayIndex = mDays.isEmpty() ? 1 : mDays.get(lastIndex).getDay() + 1;
        return addDay(dayIndex);
    }

    /**
     * Takes a 1-based day number and reads list position day - 1, so day 3 reads mDays.get(2); a
     * number above getDayCount gives null.
     */
    public PlanDay getDay(int day) {
        return day <= getDayCount() ? mDays.get(day - 1) : null;
    }

    /**
     * Returns the first day in list order that is not completed, or null when every day is
     * completed or there are none.
     */
    public PlanDay getNextUncompletedPlanDay() {
        PlanDay result = null;

        for (PlanDay planDay : getDays()) {
            if (!planDay.isCompleted()) {
                result = planDay;
                break;
            }
        }

        return result;
    }

    /**
     * Return whether this is the last uncompleted item in the plan.
     */
    public boolean isLastUncompletedItem(PlanItem planItem) {
        // Starts true and scans every day from last to first; any uncompleted item in an
        // uncompleted day that is not the same object as planItem makes it false, so a plan with
        // nothing left uncompleted also gives true.
        boolean result = true;

        for (int i = getDayCount() - 1; i >= 0; i--) {
            PlanDay planDay = getDays().get(i);
            if (!planDay.isCompleted()) {
                for (PlanItem item : planDay.getItems()) {
                    if (!item.isCompleted()) {
                        if (item != planItem) {
                            result = false;
                        }
                    }
                }
            }

        }

        return result;
    }

    public void clearCompletedItems() {
        for (PlanDay planDay : getDays()) {
            planDay.clearCompletedItems();
        }
    }


    /**
     * Returns the first entry whenever any entry has a filename, even if that first entry has
     * none.
     */
    public Image getImage() {
        return hasImage() ? mImages.get(0) : null;
    }

    public Images getImages() { return mImages; }

    public boolean hasImage() {
        boolean result = false;
        for (Image image : mImages) {
            if (image.hasFilename()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Compares languages with equals, so the match is exact and case-sensitive; entries without a
     * language are skipped.
     */
    public Image getImage(String language) {
        Image result = null;
        for (Image image : mImages) {
            if (image.hasLanguage() && image.getLanguage().equals(language)) {
                result = image;
                break;
            }
        }

        return result;
    }

    /**
     * Falls back to getImage() when the language entry is missing or has no filename, and that can
     * still be null.
     */
    public Image getImageOrDefault(String language) {
        Image langImage = getImage(language);
        Image result = (langImage != null && langImage.hasFilename()) ? langImage : getImage();
        return result;
    }

    /**
     * A blank language maps to the first entry, created if the list is empty; any other language
     * is found or appended, so repeated calls for one language reuse one entry.
     */
    public Image getOrAddImage(String language) {
        Image result;

        if (StringUtils.isBlank(language)) {
            if (mImages.isEmpty()) {
                mImages.add(new Image());
            }
            result = mImages.get(0);
        } else {
            result = getImage(language);
            if (result == null) {
                result = new Image();
                result.setLanguage(language);
                mImages.add(result);
            }
        }

        return result;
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

	public boolean isLoaded() { return mLoaded; }
	public void setLoaded(boolean value) { mLoaded = value; }
	
    public PlanState getState() { return mState; }
    public void setState(PlanState state) { mState = state; }
    public boolean isStarted() { return mState == PlanState.STARTED; }

    public Date getStateDate() { return mStateDate; }
    public void setStateDate(Date date) {
        mStateDate = date;
    }
    /**
     * Blank or unparseable text leaves the current state date in place instead of clearing it.
     */
    public void setStateDate(String dateStr) {
        Date date = dateFromString(dateStr);
        if (date != null) {
            setStateDate(date);
        }
    }

    /**
     * Tries the date-time pattern only when the text contains ':', then falls back to the
     * date-only pattern, which gives midnight of that day in the default time zone; blank text or
     * a failure of both patterns gives null.
     */
    public static Date dateFromString(String dateStr) {
        Date date = null;
        if (StringUtils.isNotBlank(dateStr)) {
            if (dateStr.contains(":")) {
                try {
                    date = getDateTimeFormat().parse(dateStr);
                } catch (ParseException pe) {
                    // try again below
                }
            }

            if (date == null) {
                try {
                    date = getDateFormat().parse(dateStr);
                } catch (ParseException pe2) {
                }
            }
        }
        return date;
    }
    /**
     * A new formatter on every call means callers never share SimpleDateFormat's mutable parsing
     * state; the US locale keeps the format independent of the device locale.
     */
    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
    }
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }
    private String getDateAsYYYYMMDD(Date date) {
        return getDateFormat().format(date);
    }

    public Features getFeatures() {
        return mFeatures;
    }

    /**
     * Defaults are dates assigned, every weekday, a blank start date to be resolved by
     * getStartDateAsString, reminder 1 on and reminder 2 off; no reminder time is set here.
     */
    private void initFeatures() {
        mFeatures.setBooleanValue(PLAN_FEATURE_ASSIGN_DATES, true);
        mFeatures.setValue(PLAN_FEATURE_DAYS_OF_WEEK, "1234567");
        mFeatures.setValue(PLAN_FEATURE_START_DATE, "");

        mFeatures.setBooleanValue(PLAN_FEATURE_REMINDER_1, true);
        mFeatures.setBooleanValue(PLAN_FEATURE_REMINDER_2, false);
    }


    public PlanSetupQuestions getPlanSetupQuestions() {
        if (mSetupQuestions == null) {
            mSetupQuestions = new PlanSetupQuestions();
        }
        return mSetupQuestions;
    }

    /**
     * A blank value counts as every day of the week.
     */
    protected String getDaysOfWeekForPlan() {
        String days = mFeatures.getValue(PLAN_FEATURE_DAYS_OF_WEEK);
        if (StringUtils.isBlank(days)) {
            days = "1234567";
        }
        return days;
    }

    /**
     * An explicit start-date feature wins; otherwise a started plan uses its state date and any
     * other plan uses today, formatted as yyyy-MM-dd.
     */
    protected String getStartDateAsString() {
        String startDate = mFeatures.getValue(PLAN_FEATURE_START_DATE);
        if (StringUtils.isBlank(startDate)) {
            if (isStarted()) {
                startDate = getDateAsYYYYMMDD(getStateDate());
            } else {
                startDate = getDateAsYYYYMMDD(new Date());
            }
        }
        return startDate;
    }

    /**
     * Finds known setup questions and answers by string id and writes their choices into
     * mFeatures; a question or answer that is absent leaves its feature unchanged.
     */
    public void savePlanSetupAnswers() {
        PlanSetupQuestions questions = getPlanSetupQuestions();

        Features features = mFeatures;

        PlanSetupQuestion question = questions.getQuestion("Plans_Setup_Question_Assign_Dates");
        if (question != null) {
            PlanSetupAnswer answer = question.getAnswers().getAnswer("Plans_Setup_Question_Assign_Dates_No");
            if (answer != null) {
                // Assign-dates is stored as the opposite of whether the "No" answer is selected.
                features.setBooleanValue(PLAN_FEATURE_ASSIGN_DATES, !answer.isSelected());
            }
        }

        question = questions.getQuestion("Plans_Setup_Question_Start_Date_Specify");
        // When the specify-date question is shown, its text is stored as the start date exactly as
        // typed; otherwise Today or Tomorrow is stored as yyyy-MM-dd, and with neither selected
        // the start date is left as it was.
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
                    // Calendar.add carries over month and year ends, so tomorrow from the last day
                    // of a month is the first of the next.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    String dateStr = getDateAsYYYYMMDD(cal.getTime());
                    features.setValue(PLAN_FEATURE_START_DATE, dateStr);
                }
            }
        }

        question = questions.getQuestion("Plans_Setup_Question_Days_of_Week");
        if (question != null) {
            // Writes one character per answer in order: its 1-based position if selected, '-' if
            // not. Seven answers with the first and last unselected give "-23456-", matched later
            // against Calendar.DAY_OF_WEEK digits in updatePlanCalendar.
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

        question = questions.getQuestion("Plans_Setup_Question_Reminder");
        if (question != null) {
            PlanSetupAnswer selectedAnswer = question.getSelectedAnswer();
            if (selectedAnswer != null) {
                // Answer ids other than these three cases leave the reminder features unchanged.
                switch (selectedAnswer.getAnswerStringId()) {
                    case "Button_No":
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_1, false);
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_2, false);
                        break;
                    case "Plans_Setup_Question_Reminder_Yes_1":
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_1, true);
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_2, false);
                        // One reminder takes its time from the Reminder_Time question, while two
                        // reminders take Reminder_Time_1 and Reminder_Time_2.
                        PlanSetupQuestion timeQuestion = questions.getQuestion("Plans_Setup_Question_Reminder_Time");
                        if (timeQuestion != null) {
                            String timeStr = timeQuestion.getAnswers().getAnswerText();
                            features.setValue(PLAN_FEATURE_REMINDER_TIME_1, timeStr);
                        }
                        break;
                    case "Plans_Setup_Question_Reminder_Yes_2":
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_1, true);
                        features.setBooleanValue(PLAN_FEATURE_REMINDER_2, true);

                        PlanSetupQuestion timeQuestion1 = questions.getQuestion("Plans_Setup_Question_Reminder_Time_1");
                        if (timeQuestion1 != null) {
                            String timeStr = timeQuestion1.getAnswers().getAnswerText();
                            features.setValue(PLAN_FEATURE_REMINDER_TIME_1, timeStr);
                        }

                        PlanSetupQuestion timeQuestion2 = questions.getQuestion("Plans_Setup_Question_Reminder_Time_2");
                        if (timeQuestion2 != null) {
                            String timeStr = timeQuestion2.getAnswers().getAnswerText();
                            features.setValue(PLAN_FEATURE_REMINDER_TIME_2, timeStr);
                        }
                        break;
                }
            }
        }

        // Reset this so the plan calendar is rebuilt with the new setting answers.
        mPlanCalendar = null;
    }


    /**
     * Returns null unless the plan is started and reminder time 1 is set. The reminder day is
     * today when dates are not assigned, or when the next uncompleted calendar day is today or
     * earlier. A later uncompleted day is used as it is, and having no uncompleted day gives null.
     */
    public Date getNextReminderDateTime() {
        Date date = null;

        if (isStarted()) {
            TimeOfDay timeOfDay1 = null;
            TimeOfDay timeOfDay2 = null;

            if (mFeatures.hasFeature(PLAN_FEATURE_REMINDER_1)) {
                String timeStr = mFeatures.getValue(PLAN_FEATURE_REMINDER_TIME_1);
                if (StringUtils.isNotBlank(timeStr)) {
                    timeOfDay1 = new TimeOfDay(timeStr);
                }
            }

            if (mFeatures.hasFeature(PLAN_FEATURE_REMINDER_2)) {
                String timeStr = mFeatures.getValue(PLAN_FEATURE_REMINDER_TIME_2);
                if (StringUtils.isNotBlank(timeStr)) {
                    timeOfDay2 = new TimeOfDay(timeStr);
                }
            }

            // A second time on its own gives no reminder; time 2 is only weighed against time 1.
            if (timeOfDay1 != null) {
                Date today = DateUtils.getCurrentDate();
                Date dateForReminder = null;
                if (mFeatures.hasFeature(PLAN_FEATURE_ASSIGN_DATES)) {
                    PlanCalendar planCalendar = getPlanCalendar();
                    PlanCalendarDay nextUncompletedDay = planCalendar.getNextUncompletedPlanDay();
                    if (nextUncompletedDay != null) {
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
                    TimeOfDay timeOfDayNow = new TimeOfDay();
                    // A reminder due within the current minute counts as already passed.
                    timeOfDayNow.addMinutes(1);

                    TimeOfDay timeOfDayForReminder;
                    boolean reminderToday = DateUtils.isSameDay(dateForReminder, today);

                    if (timeOfDay2 != null) {
                        // Today, picks whichever of the two reminder times comes next after one
                        // minute from now. On a later day, picks the earlier of the two times.
                        if (reminderToday ? timeOfDayNow.minutesUntil(timeOfDay2) < timeOfDayNow.minutesUntil(timeOfDay1) : timeOfDay2.isBefore(timeOfDay1)) {
                            timeOfDayForReminder = timeOfDay2;
                        } else {
                            timeOfDayForReminder = timeOfDay1;
                        }
                    } else {
                        timeOfDayForReminder = timeOfDay1;
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateForReminder);
                    // A chosen time for today that is earlier than one minute from now moves to
                    // the next day; at 20:00 with only 07:00 set, the result is 07:00 tomorrow.
                    if (reminderToday && timeOfDayForReminder.isBefore(timeOfDayNow)) {
                        cal.add(Calendar.DAY_OF_MONTH, 1);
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
     * Builds the calendar on first use or after savePlanSetupAnswers cleared it.
     */
    public PlanCalendar getPlanCalendar() {
        if (mPlanCalendar == null) {
            updatePlanCalendar();
        }
        return mPlanCalendar;
    }

    /**
     * For a started plan with dates assigned, walks forward one date at a time from the start
     * date, giving each listed weekday the next plan day and recording skipped weekdays as entries
     * with no plan day. Any other plan gets one entry per day with no date.
     */
    public void updatePlanCalendar() {
        PlanCalendar planCalendar = new PlanCalendar();

        if (isStarted() && mFeatures.hasFeature(PLAN_FEATURE_ASSIGN_DATES)) {
            String startDateStr = getStartDateAsString();
            Date d = dateFromString(startDateStr);

            int planDayIndex = 1;
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            String weekdays = getDaysOfWeekForPlan();
            if (!weekdays.matches(".*[1-7].*")) {
                weekdays = "1234567";
            }

            while (planDayIndex <= getDays().size()) {

                // With "-23456-" and a Saturday start, Saturday and Sunday become empty entries
                // and plan day 1 lands on Monday.
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                // Matches by digit, so "-" characters never match. A weekday string with no digit
                // is treated as every day above, so this loop always ends.
                if (weekdays.contains(Integer.toString(dayOfWeek))) {
                    // getDay reads list position planDayIndex - 1, so plan days are placed in list
                    // order.
                    planCalendar.addDay(getDay(planDayIndex), cal.getTime());
                    planDayIndex++;
                } else {
                    planCalendar.addDay(null, cal.getTime());
                }

                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            for (PlanDay planDay : getDays()) {
                planCalendar.addDay(planDay, null);
            }
        }

        mPlanCalendar = planCalendar;
    }

}
