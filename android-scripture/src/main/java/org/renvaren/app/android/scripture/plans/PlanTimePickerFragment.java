/*
 * Shows a time picker dialog for one reminder time in a plan's setup and stores the chosen time as
 * the answer text of the matching setup question. The plan and the time index are read back from
 * the fragment arguments on each use, and the question is looked up by string id from the plan's
 * setup questions. The dialog opens at the stored time, or 07:30 when none is stored. After a time
 * is set, the activity's OnPlanListener is told so the setup page can be refreshed.
 */
package org.renvaren.app.android.scripture.plans;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.fragment.CommonDialogFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.TimeOfDay;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanSetupQuestion;
import org.renvaren.app.lib.scripture.plans.PlanSetupQuestions;

public class PlanTimePickerFragment extends CommonDialogFragment implements TimePickerDialog.OnTimeSetListener {
    private PlanFragment.OnPlanListener mPlanListener;

    public static PlanTimePickerFragment newInstance(String planId, int timeIndex) {
        PlanTimePickerFragment f = new PlanTimePickerFragment();

        Bundle args = new Bundle();
        args.putString("plan-id", planId);
        args.putInt("time-index", timeIndex);
        f.setArguments(args);

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String timeValue = null;

        PlanSetupQuestion question = getPlanSetupQuestion();

        if (question != null) {
            // The answer text holds the time in "HH:mm" form, as written by onTimeSet.
            timeValue = question.getAnswers().getAnswerText();
        }

        if (StringUtils.isBlank(timeValue)) {
            timeValue = "07:30";
        }

        // A missing or blank answer falls back to 07:30, so TimeOfDay always gets a value to
        // parse.
        TimeOfDay time = new TimeOfDay(timeValue);

        // Only the dialog's display follows the device's 12 or 24 hour setting; the stored value
        // is always 24-hour.
        return new TimePickerDialog(getActivity(),
                this, time.getHour(), time.getMinute(), DateFormat.is24HourFormat(getActivity()));
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Pads both parts to two digits, so hour 7 and minute 5 become "07:05".
        String timeStr = StringUtils.padWithInitialZeros(hourOfDay, 2) + ":" +
                StringUtils.padWithInitialZeros(minute, 2);

        PlanSetupQuestion question = getPlanSetupQuestion();
        if (question != null) {
            question.getAnswers().setAnswerText(timeStr);
        }

        // The listener is told even when no matching question was found.
        mPlanListener.onPlanSetupTimePicked();
    }

    private PlanSetupQuestion getPlanSetupQuestion() {
        PlanSetupQuestion result = null;
        PlanSetupQuestions questions = getPlan().getPlanSetupQuestions();

        // Index 2 maps directly to the second reminder time question. Any other index chooses one
        // of the two first-time questions depending on whether answer
        // Plans_Setup_Question_Reminder_Yes_2 of Plans_Setup_Question_Reminder is selected.
        if (getTimeIndex() == 2) {
            result = questions.getQuestion("Plans_Setup_Question_Reminder_Time_2");

        } else {
            PlanSetupQuestion yesNoQuestion = questions.getQuestion("Plans_Setup_Question_Reminder");
            boolean reminder1 = yesNoQuestion.getAnswers().getAnswer("Plans_Setup_Question_Reminder_Yes_2").isSelected();
            if (reminder1) {
                result = questions.getQuestion("Plans_Setup_Question_Reminder_Time_1");
            } else {
                result = questions.getQuestion("Plans_Setup_Question_Reminder_Time");
            }
        }

        return result;
    }

    private Plan getPlan() {
        Plan result = null;

        Bundle args = getArguments();
        if (args != null) {
            String planId = args.getString("plan-id");

            result = getLibrary().getPlans().getPlan(planId);
        }

        return result;
    }

    private int getTimeIndex() {
        // Returns 1 when there are no arguments. If the arguments lack "time-index", getInt
        // returns 0, and getPlanSetupQuestion treats that like 1.
        int result = 1;

        Bundle args = getArguments();
        if (args != null) {
            result = args.getInt("time-index");
        }

        return result;
    }

    private AppLibrary getLibrary() {
        return (AppLibrary) getAppDefinition();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mPlanListener = (PlanFragment.OnPlanListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPlanListener");
            }
        }
    }
}
