/*
 * Date picker dialog for a plan's start-date setup question, with the plan identified by an id in
 * its arguments. onCreateDialog seeds the picker from the question's current answer text, or from
 * the current date when the question is not found. onDateSet writes the chosen date back as
 * year-month-day text and notifies the hosting activity, which onAttach requires to implement
 * PlanFragment.OnPlanListener.
 */
package org.renvaren.app.android.scripture.plans;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.fragment.CommonDialogFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanSetupQuestion;

public class PlanDatePickerFragment extends CommonDialogFragment implements DatePickerDialog.OnDateSetListener {

    private PlanFragment.OnPlanListener mPlanListener;

    public static PlanDatePickerFragment newInstance(String planId) {
        PlanDatePickerFragment fragment = new PlanDatePickerFragment();

        Bundle args = new Bundle();
        args.putString("plan-id", planId);
        fragment.setArguments(args);

        return fragment;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar;
        PlanSetupQuestion question = getPlanSetupQuestion();
        // The stored answer text is parsed by PlanDisplayWriter.convertStringToDate and turned
        // into year, month and day for the picker.
        if (question != null) {
            String dateStr = question.getAnswers().getAnswerText();
            calendar = createCalendarFromDate(dateStr);
        } else {
            calendar = Calendar.getInstance();
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(requireContext(), this, year, month, day);
    }

    private static Calendar createCalendarFromDate(String dateString) {
        // Builds a calendar at the current time and then replaces its time with the parsed date.
        Date date = PlanDisplayWriter.convertStringToDate(dateString);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, so 1 is added. Example: month 0 and day 5 give
        // "-01-05", with both parts padded to two digits.
        String dateStr = year + "-" + StringUtils.padWithInitialZeros(month + 1, 2) + "-" + StringUtils.padWithInitialZeros(day, 2);
        PlanSetupQuestion question = getPlanSetupQuestion();
        if (question != null) {
            question.getAnswers().setAnswerText(dateStr);
        }
        // The listener is notified even when no question was found to store the date in.
        mPlanListener.onPlanSetupDatePicked();
    }

    private PlanSetupQuestion getPlanSetupQuestion() {
        // The plan is looked up again from the arguments on each call, and the question is found
        // by its key.
        Plan plan = getPlan();
        return plan.getPlanSetupQuestions().getQuestion("Plans_Setup_Question_Start_Date_Specify");
    }

    private Plan getPlan() {
        // Returns null when the fragment has no arguments.
        Plan plan = null;
        Bundle args = getArguments();
        if (args != null) {
            String planId = args.getString("plan-id");
            plan = getLibrary().getPlans().getPlan(planId);
        }

        return plan;
    }

    private AppLibrary getLibrary() {
        return (AppLibrary) getAppDefinition();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mPlanListener = (PlanFragment.OnPlanListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity
                        + " must implement OnPlanListener");
            }
        }
    }
}
