/*
 * Plans keeps a list of Plan objects and offers linear lookups over it, plus a flag telling
 * callers whether the list still has to be loaded from the database. initPlanSetupQuestions clears
 * a plan's setup questions and then fills them with date questions, reminder questions or both.
 * Each question after the first carries a listener that decides visibility by finding earlier
 * questions and answers through their string ids. Reminder questions fall back to default times
 * held in this collection's own Features, which the constructor seeds. The weekday and month
 * helpers prefer a string from StringManager for the current language and otherwise format the
 * Calendar with the given locale, or with Locale.US when none is given.
 */
package org.renvaren.app.lib.scripture.plans;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Because the collection extends ArrayList, iteration follows insertion order, and every lookup
 * below is a linear scan that stops at the first match.
 */
public class Plans extends ArrayList<Plan>
{
    /**
     * Collection-level settings that are separate from each Plan's own Features; the reminder
     * questions read default times from here when a plan has no saved time.
     */
    private final Features mFeatures;
    /**
     * Starts true, so a new collection reports that it must be loaded; only
     * setNeedToReadFromDatabase changes it, and adding or removing plans leaves it untouched.
     */
    private boolean mNeedToReadFromDatabase = true;

    public Plans()
    {
        mFeatures = new Features();
        mFeatures.setValue(PLANS_DEFAULT_REMINDER_TIME_1, "07:30");
        mFeatures.setValue(PLANS_DEFAULT_REMINDER_TIME_2, "20:00");
    }

    /**
     * No duplicate check is made, so adding an id twice gives two entries, and getPlan then
     * returns the earlier one.
     */
    public Plan add(String id)
    {
        Plan plan = new Plan();
        plan.setId(id);
        add(plan);
        return plan;
    }

    public Features getFeatures()
    {
        return mFeatures;
    }
    /**
     * Gets the plan with the given id. If no plan found, returns null.
     * @param id Id of the plan to be found.
     * @return the plan found; if no plan found, returns null.
     */
    public Plan getPlan(String id)
    {
        Plan planFound = null;
        // A null or blank id skips the scan and yields null; plans without an id are passed over,
        // and the match is a case-sensitive equals.
        if (StringUtils.isNotBlank(id))
        {
            for (Plan plan : this)
            {
                if (plan.hasId() && plan.getId().equals(id))
                {
                    planFound = plan;
                    break;
                }
            }
        }
        return planFound;
    }

    /**
     * Indicates whether there are any plans that have the given state.
     * @param state state to be found.
     * @return true if there are plans with the state; otherwise false.
     */
    public boolean hasPlansWithState(PlanState state)
    {
        boolean hasPlansWithState = false;
        for (Plan plan : this)
        {
            // PlanState is an enum (it is used with EnumSet), so identity comparison is enough.
            if (plan.getState() == state)
            {
                hasPlansWithState = true;
                break;
            }
        }
        return hasPlansWithState;
    }

    /**
     * Gets the subcollection of plans that have one of the given states.
     * @param states States the plans may have.
     * @return All plans that have one of the given states.
     */
    public Plans getPlansWithState(EnumSet<PlanState> states)
    {
        // The result is a new Plans with its own freshly seeded Features and a read flag of true;
        // the Plan objects themselves are shared with this collection, not copied. An empty set
        // yields an empty collection.
        Plans plansWithState = new Plans();
        for (Plan plan : this)
        {
            if (states.contains(plan.getState()))
            {
                plansWithState.add(plan);
            }
        }
        return plansWithState;
    }

    /**
     * Indicates whether the objects in this collection need to be read
     * from the database before use.
     * @return true if this collection needs to be read; otherwise
     * false.
     */
    public boolean isNeedToReadFromDatabase()
    {
        return mNeedToReadFromDatabase;
    }

    public void setNeedToReadFromDatabase(boolean needToReadFromDatabase)
    {
        mNeedToReadFromDatabase = needToReadFromDatabase;
    }

    /**
     * Gets the first plan that is started (current)
     * @return the first plan that is started or null if no plan is started.
     */
    public Plan getFirstStarted()
    {
        // Returns the earliest started plan in list order, even when several plans are started.
        Plan plan = null;
        for (Plan p : this)
        {
            if (p.isStarted())
            {
                plan = p;
                break;
            }
        }

        return plan;
    }

    public void initPlanSetupQuestions(Plan plan, Locale locale,
        PlanSetupType setupType)
    {
        // Clearing first means repeated calls replace the questions rather than append to them;
        // for START the date questions are added before the reminder questions, which fixes their
        // order in the list. Any other setup type leaves an empty question list with only the type
        // set.
        plan.getPlanSetupQuestions().clear();
        plan.getPlanSetupQuestions().setSetupType(setupType);

        switch (setupType)
        {
            case START:
                addDateQuestions(plan, locale);
                addReminderQuestions(plan);
                break;
            case DATES:
                addDateQuestions(plan, locale);
                break;
            case REMINDERS:
                addReminderQuestions(plan);
                break;
            default:
                break;
        }
    }

    private void addDateQuestions(Plan plan, Locale locale)
    {
        Features features = plan.getFeatures();
        PlanSetupQuestions allQuestions = plan.getPlanSetupQuestions();

        PlanSetupQuestion question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Assign_Dates");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.RADIO_BUTTONS);
        // The stored "assign-dates" flag selects exactly one of the Yes and No answers, so the
        // radio group always starts with one choice made.
        boolean isTrue = features.getBooleanValue(
            "assign-dates");
        // The Yes text is formatted with the plan's day count, so the visibility listeners cannot
        // look it up by a fixed id; they instead check that the No answer, whose text stays the
        // plain id, is not selected.
        String answerText = getStringFormat(
            "Plans_Setup_Question_Assign_Dates_Yes", plan.getDayCount());
        question.getAnswers().add(answerText, isTrue);
        question.getAnswers().add("Plans_Setup_Question_Assign_Dates_No",
            !isTrue);

        // The following question is shown only if the user decided to assign
        // dates in the previous question. It never shows for plans that have
        // already started.
        question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Start_Date");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.RADIO_BUTTONS);
        // Today starts selected, so for a plan that is not yet started the date-specify question
        // stays hidden until the user picks Other.
        question.getAnswers().add("Plans_Setup_Question_Start_Date_Today",
            true);
        question.getAnswers().add(
            "Plans_Setup_Question_Start_Date_Tomorrow");
        question.getAnswers().add(
            "Plans_Setup_Question_Start_Date_Other");
        question.setListener(new PlanSetupQuestionListener()
        {
            @Override
            public boolean isQuestionShown(Plan plan)
            {
                // Once the plan has started, this question is hidden. Otherwise it stays visible
                // when the assign-dates question is absent; when that question is present, it is
                // visible only if its No answer exists and is unselected. A missing No answer
                // therefore hides the question.
                boolean shown = !plan.isStarted();
                if (shown)
                {
                    PlanSetupQuestion question =
                        plan.getPlanSetupQuestions().getQuestion(
                            "Plans_Setup_Question_Assign_Dates");
                    if (question != null)
                    {
                        PlanSetupAnswer answer = question.getAnswers().
                            getAnswer(
                                "Plans_Setup_Question_Assign_Dates_No");
                        shown = ((answer != null) && !answer.isSelected());
                    }
                }
                return shown;
            }
        });

        // The following question is shown only if dates are assigned. For
        // plans not yet started, the start date question must also have been
        // answered with "Other".
        question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Start_Date_Specify");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.DATE);
        // Prefilled with the plan's current start date as text, so editing starts from the saved
        // value.
        String dateAsStr = plan.getStartDateAsString();
        question.getAnswers().setAnswerText(dateAsStr);
        question.setListener(new PlanSetupQuestionListener()
        {
            @Override
            public boolean isQuestionShown(Plan plan)
            {
                // Both conditions must pass. For example, on a plan not yet started with dates
                // assigned and Today chosen, the question is hidden; choosing Other shows it. On a
                // started plan it is shown whenever dates are assigned, because the start-date
                // question is not consulted.
                boolean shown = true;
                PlanSetupQuestion questionAssignDates =
                    plan.getPlanSetupQuestions().getQuestion(
                        "Plans_Setup_Question_Assign_Dates");
                if (questionAssignDates != null)
                {
                    PlanSetupAnswer answerAssignDates =
                        questionAssignDates.getAnswers().getAnswer(
                            "Plans_Setup_Question_Assign_Dates_No");
                    shown = ((answerAssignDates != null) &&
                        !answerAssignDates.isSelected());
                }

                if (shown)
                {
                    if (!plan.isStarted())
                    {
                        PlanSetupQuestion questionStartDate =
                            plan.getPlanSetupQuestions().getQuestion(
                                "Plans_Setup_Question_Start_Date");
                        // If the start-date question cannot be found, shown keeps its value from
                        // the assign-dates check.
                        if (questionStartDate != null)
                        {
                            PlanSetupAnswer answer =
                                questionStartDate.getAnswers().getAnswer(
                            "Plans_Setup_Question_Start_Date_Other");
                            shown = ((answer != null) && answer.isSelected());
                        }
                    }
                }
                return shown;
            }
        });

        // This question is only shown if dates are assigned.
        question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Days_of_Week");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.CHECKBOXES);
        // getWeekdayNames always returns seven names, Sunday first, so the position in the loop
        // lines up with the Calendar day number held in iDay.
        List<String> weekdayNames = getWeekdayNames(locale);
        String planDaysOfWeek = plan.getDaysOfWeekForPlan();
        int iDay = 1; // Java uses Sunday==1
        for (String weekdayName: weekdayNames)
        {
            // A day is checked when its digit appears anywhere in the plan's days-of-week string;
            // for example, with "246", Monday (2), Wednesday (4) and Friday (6) are checked.
            isTrue = planDaysOfWeek.contains(Integer.toString(iDay));
            question.getAnswers().add(weekdayName, isTrue);
            iDay++;
        }
        question.setListener(new PlanSetupQuestionListener()
        {
            @Override
            public boolean isQuestionShown(Plan plan)
            {
                // Uses the same assign-dates rule as the start-date question but ignores whether
                // the plan has started, so the weekday choice stays editable on started plans.
                boolean shown = true;
                PlanSetupQuestion question =
                    plan.getPlanSetupQuestions().getQuestion(
                        "Plans_Setup_Question_Assign_Dates");
                if (question != null)
                {
                    PlanSetupAnswer answer =
                        question.getAnswers().getAnswer(
                            "Plans_Setup_Question_Assign_Dates_No");
                    shown = ((answer != null) && !answer.isSelected());
                }
                return shown;
            }
        });
    }

    private List<String> getWeekdayNames(Locale locale)
    {
        // For each of the seven days, the localized string is used when the current language has
        // one; otherwise the locale's long weekday name is used. A single list may therefore mix
        // both sources.
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        // The longWeekdays array's first element is blank, at
        // array index zero.
        // Outside of this method, code below goes by Java convention, where
        // Sunday is 1, and Saturday is 7.
        String[] longWeekdays = symbols.getWeekdays();
        List<String> weekdays = new ArrayList<String>();
        for (int i=0; i < DAY_IDS.length; i++)
        {
            if (hasStringForCurrentLanguage(DAY_IDS[i]))
            {
                String weekdayName = getString(DAY_IDS[i]);
                weekdays.add(weekdayName);
            }
            else
            {
                // For example, i = 0 (Sunday) reads longWeekdays[1], which is where
                // Calendar.SUNDAY (1) places Sunday.
                weekdays.add(longWeekdays[i+1]); // +1 to adjust convention
            }
        }
        return weekdays;
    }

    public String getWeekdayName(Locale locale, Calendar calendar)
    {
        String weekdayName = "";
        int iDayOfWeek = getDayOfWeek(calendar);
        // DAY_OF_WEEK runs from 1 to 7, so Wednesday (4) maps to DAY_IDS[3], "Day_Wednesday".
        String id = DAY_IDS[iDayOfWeek - 1]; // -1 to adjust convention
        if (hasStringForCurrentLanguage(id))
        {
            weekdayName = getString(id);
        }
        else
        {
            if (locale == null)
            {
                locale = Locale.US;
            }
            // The "EEEE" pattern gives the full weekday name in the chosen locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEEE", locale);
            weekdayName = dateFormat.format(calendar.getTime());
        }
        return weekdayName;
    }

    public String getWeekdayShortName(Locale locale, Calendar calendar)
    {
        String weekdayName = "";
        int iDayOfWeek = getDayOfWeek(calendar);
        // DAY_SHORT_IDS uses the same Sunday-first order as DAY_IDS, so the same offset of one
        // applies.
        String id = DAY_SHORT_IDS[iDayOfWeek - 1]; // -1 to adjust convention
        if (hasStringForCurrentLanguage(id))
        {
            weekdayName = getString(id);
        }
        else
        {
            if (locale == null)
            {
                locale = Locale.US;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE", locale);
            weekdayName = dateFormat.format(calendar.getTime());
            // The "EEE" abbreviation may end in punctuation in some locales, so it passes through
            // StringUtils.removeEndPunctuation; localized strings from StringManager are returned
            // as they are.
            weekdayName = StringUtils.removeEndPunctuation(weekdayName);
        }
        return weekdayName;
    }

    public static int getDayOfWeek(Calendar calendar)
    {
        // Returns a value from 1 to 7, with Calendar.SUNDAY equal to 1; the weekday helpers depend
        // on this range when they subtract one.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public String getMonthName(Locale locale, Calendar calendar)
    {
        String monthName = "";
        // Calendar.MONTH is zero-based, so it indexes MONTH_IDS directly; for example, March is 2,
        // which gives "Month_March".
        int iMonth = calendar.get(Calendar.MONTH);
        String id = MONTH_IDS[iMonth];
        if (hasStringForCurrentLanguage(id))
        {
            monthName = getString(id);
        }
        else
        {
            if (locale == null)
            {
                locale = Locale.US;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MMMM", locale);
            monthName = dateFormat.format(calendar.getTime());
        }
        return monthName;
    }

    public String getMonthShortName(Locale locale, Calendar calendar)
    {
        String monthName = "";
        int iMonth = calendar.get(Calendar.MONTH);
        String id = MONTH_SHORT_IDS[iMonth];
        if (hasStringForCurrentLanguage(id))
        {
            monthName = getString(id);
        }
        else
        {
            if (locale == null)
            {
                locale = Locale.US;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MMM", locale);
            monthName = dateFormat.format(calendar.getTime());
            // As with short weekday names, only the locale-formatted fallback has its trailing
            // punctuation stripped.
            monthName = StringUtils.removeEndPunctuation(monthName);
        }
        return monthName;
    }

    private void addReminderQuestions(Plan plan)
    {
        Features features = plan.getFeatures();
        PlanSetupQuestions allQuestions = plan.getPlanSetupQuestions();

        PlanSetupQuestion question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Reminder");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.RADIO_BUTTONS);
        // The presence of the two reminder features chooses the selected answer: reminder-1 alone
        // selects once daily, both select twice daily, and neither selects No. reminder-2 without
        // reminder-1 leaves no answer selected.
        boolean hasReminder1 = features.hasFeature(
            "reminder-1");
        boolean hasReminder2 = features.hasFeature(
            "reminder-2");
        boolean isTrue = hasReminder1 && !hasReminder2; // Once daily
        String answerText = "Plans_Setup_Question_Reminder_Yes_1";
        question.getAnswers().add(answerText, isTrue);
        isTrue = hasReminder1 && hasReminder2; // Twice daily
        answerText = "Plans_Setup_Question_Reminder_Yes_2";
        question.getAnswers().add(answerText, isTrue);
        isTrue = !hasReminder1 && !hasReminder2; // None
        question.getAnswers().add("Button_No", isTrue);

        // The following question is only shown if once daily reminders are
        // wanted.
        question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Reminder_Time");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.TIME);
        // The stored first reminder time is used when it is set; when it is blank, this
        // collection's default applies, which is "07:30" unless it has been changed through
        // getFeatures.
        String time = features.getValue(
            "reminder-time-1");
        if (StringUtils.isBlank(time))
        {
            // Use default if none saved in the plan
            time = getFeatures().getValue(PLANS_DEFAULT_REMINDER_TIME_1);
        }
        question.getAnswers().setAnswerText(time);
        question.setListener(new PlanSetupQuestionListener()
        {
            @Override
            public boolean isQuestionShown(Plan plan)
            {
                // Stays visible if the reminder question is missing; otherwise it is visible only
                // while the once-daily answer is selected.
                boolean shown = true;
                PlanSetupQuestion question =
                    plan.getPlanSetupQuestions().getQuestion(
                        "Plans_Setup_Question_Reminder");
                if (question != null)
                {
                    PlanSetupAnswer answer =
                        question.getAnswers().getAnswer(
                        "Plans_Setup_Question_Reminder_Yes_1");
                    shown = ((answer != null) && answer.isSelected());
                }
                return shown;
            }
        });

        // The following question is only shown if 2x daily reminders are
        // wanted.
        question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Reminder_Time_1");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.TIME);
        // The once-daily time and the first of the twice-daily times both read "reminder-time-1",
        // so both start from the same value.
        time = features.getValue(
            "reminder-time-1");
        if (StringUtils.isBlank(time))
        {
            // Use default if none saved in the plan
            time = getFeatures().getValue(PLANS_DEFAULT_REMINDER_TIME_1);
        }
        question.getAnswers().setAnswerText(time);
        question.setListener(new PlanSetupQuestionListener()
        {
            @Override
            public boolean isQuestionShown(Plan plan)
            {
                boolean shown = true;
                PlanSetupQuestion question =
                    plan.getPlanSetupQuestions().getQuestion(
                        "Plans_Setup_Question_Reminder");
                if (question != null)
                {
                    PlanSetupAnswer answer =
                        question.getAnswers().getAnswer(
                        "Plans_Setup_Question_Reminder_Yes_2");
                    // Both twice-daily time questions use this rule, so they appear and disappear
                    // together.
                    shown = ((answer != null) && answer.isSelected());
                }
                return shown;
            }
        });

        // The following question is only shown if 2x daily reminders are
        // wanted.
        question = allQuestions.add();
        question.setQuestion("Plans_Setup_Question_Reminder_Time_2");
        question.getAnswers().setAnswerType(PlanSetupAnswerType.TIME);
        // The second reminder reads its own feature and falls back to the second default, "20:00"
        // as seeded by the constructor.
        time = features.getValue(
            "reminder-time-2");
        if (StringUtils.isBlank(time))
        {
            // Use default if none saved in the plan
            time = getFeatures().getValue(PLANS_DEFAULT_REMINDER_TIME_2);
        }
        question.getAnswers().setAnswerText(time);
        question.setListener(new PlanSetupQuestionListener()
        {
            @Override
            public boolean isQuestionShown(Plan plan)
            {
                boolean shown = true;
                PlanSetupQuestion question =
                    plan.getPlanSetupQuestions().getQuestion(
                        "Plans_Setup_Question_Reminder");
                if (question != null)
                {
                    PlanSetupAnswer answer =
                        question.getAnswers().getAnswer(
                        "Plans_Setup_Question_Reminder_Yes_2");
                    shown = ((answer != null) && answer.isSelected());
                }
                return shown;
            }
        });
    }

    /**
     * All three string helpers go through the shared StringManager.INSTANCE, so the language they
     * use is global state rather than the locale passed to the name methods.
     */
    private String getString(String id)
    {
        return StringManager.INSTANCE.getString(id);
    }

    private String getStringFormat(String id, Object... args)
    {
        return StringManager.INSTANCE.getStringFormat(id, args);
    }

    private boolean hasStringForCurrentLanguage(String id)
    {
        return StringManager.INSTANCE.hasStringForCurrentLanguage(id);
    }

    // Java uses Sunday as day 1, so the arrays start with Sunday.
    private static final String[] DAY_IDS = { "Day_Sunday", "Day_Monday",
        "Day_Tuesday", "Day_Wednesday", "Day_Thursday", "Day_Friday",
        "Day_Saturday" };
    /**
     * Sunday-first like DAY_IDS, and read with the index DAY_OF_WEEK minus one.
     */
    private static final String[] DAY_SHORT_IDS = {
        "Day_Sunday_Short", "Day_Monday_Short",
        "Day_Tuesday_Short", "Day_Wednesday_Short", "Day_Thursday_Short",
        "Day_Friday_Short", "Day_Saturday_Short" };

    /**
     * Twelve ids in calendar order, indexed directly by the zero-based Calendar.MONTH value.
     */
    private static final String[] MONTH_IDS = { "Month_January", "Month_February",
        "Month_March", "Month_April", "Month_May", "Month_June", "Month_July",
        "Month_August", "Month_September", "Month_October", "Month_November",
        "Month_December" };
    /**
     * Same order as MONTH_IDS, so the same zero-based month index picks the short id.
     */
    private static final String[] MONTH_SHORT_IDS = {
        "Month_January_Short", "Month_February_Short",
        "Month_March_Short", "Month_April_Short", "Month_May_Short",
        "Month_June_Short", "Month_July_Short", "Month_August_Short",
        "Month_September_Short", "Month_October_Short",
        "Month_November_Short", "Month_December_Short" };

    /**
     * Keys into this collection's Features, not into a plan's; the constructor stores the default
     * times under them.
     */
    public static final String PLANS_DEFAULT_REMINDER_TIME_1 = "default-reminder-time-1";
    public static final String PLANS_DEFAULT_REMINDER_TIME_2 = "default-reminder-time-2";

}
