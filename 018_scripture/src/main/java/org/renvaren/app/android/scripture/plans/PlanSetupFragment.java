/*
 * Walks the user through a plan's setup questions one at a time, rendering each as HTML in the
 * viewer and reacting to links tapped in that page. onCreate resolves the plan from the "plan-id"
 * argument and moves the plan's PlanSetupQuestions cursor to the first question shown for this
 * plan. handleLinkPressed changes answers or advances that cursor, and displayContent redraws
 * whatever the cursor points at. Once the cursor passes the last question, the answers are saved
 * and, if reminders are on, notification permission is checked before the completion page is
 * shown. The hosting activity must implement PlanFragment.OnPlanListener, which receives the
 * picker requests and the completion event.
 */
package org.renvaren.app.android.scripture.plans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.android.scripture.fragment.BaseViewerFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanSetupAnswer;
import org.renvaren.app.lib.scripture.plans.PlanSetupQuestion;
import org.renvaren.app.lib.scripture.plans.PlanSetupQuestions;

public class PlanSetupFragment extends BaseViewerFragment {
    private Plan mPlan;
    private PlanDisplayWriter mDisplayWriter;
    private PlanSetupQuestions mSetupQuestions;
    private PlanFragment.OnPlanListener mPlanListener;

    public static PlanSetupFragment newInstance(String planId) {
        PlanSetupFragment f = new PlanSetupFragment();
        Bundle args = new Bundle();
        args.putString("plan-id", planId);
        f.setArguments(args);
        return f;
    }

    public PlanSetupFragment() {
    }

    @Override
    public int getPageMode() {
        return 82;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String planId = args.getString("plan-id");
            mPlan = getLibrary().getPlans().getPlan(planId);
        }
        if (!mPlan.isLoaded())
            getReaderDataManager().loadPlan(mPlan);
        mDisplayWriter = new PlanDisplayWriter(getLibrary());
        // The current-question position lives in this object, so moving the cursor here changes
        // the state that getCurrentQuestion and displaySetupQuestion read.
        mSetupQuestions = mPlan.getPlanSetupQuestions();
        // Skip to the first shown question
        PlanSetupQuestion question = getCurrentQuestion();
        // If no question is shown for this plan, the loop ends at null and the first display goes
        // straight to the completion page.
        while(question != null && !question.isQuestionShown(mPlan)) {
            question = moveToNextQuestion();
        }
    }

    @Override
    public void displayContent() {
        displaySetupQuestion();
    }

    @Override
    protected Rect getPaddingDp() {
        return new Rect(0, 0, 0, 0);
    }

    private void displaySetupQuestion() {
        getViewer().enableJavaScript();
        getViewer().disableLongClickTextSelection();
        String html = "";
        PlanSetupQuestion question = getCurrentQuestion();
        if(question!= null) {
            html = mDisplayWriter.getHtmlForPlanSetupQuestion(mPlan, question);
        }
        else {
            // A null current question means every question has been passed, so the completion page
            // for this setup type is shown instead.
            html = mDisplayWriter.getHtmlForPlanSetupCompleted(mPlan, mSetupQuestions.getSetupType());
        }
        getViewer().loadHtml(html);
    }

    @Override
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        PlanSetupQuestion question = getCurrentQuestion();
        if(question != null) {
            // Checkbox links carry the answer index, e.g. "C-2" toggles the third answer; the page
            // is updated through JavaScript rather than reloaded, so scroll position and other
            // answers stay as they are.
            if (linkText.startsWith("C-")) {
                int index = StringUtils.getIntFromString(linkText.substring(2));
                PlanSetupAnswer answer = question.getAnswers().get(index);
                answer.setSelected(!answer.isSelected());
                getViewer().runJavaScript("changeCheckbox(" + index + ", " + answer.isSelected() + ");");
            } else if (linkText.startsWith("R-")) {
                int index = StringUtils.getIntFromString(linkText.substring(2));
                for (PlanSetupAnswer answer : question.getAnswers()) {
                    answer.setSelected(false);
                }
                PlanSetupAnswer answer = question.getAnswers().get(index);
                answer.setSelected(true);
            } else if (linkText.equalsIgnoreCase("PLAN-date")) {
                mPlanListener.onShowPlanStartDatePicker(getPlan());
            } else if (linkText.equalsIgnoreCase("PLAN-time")) {
                // Time id 2 is sent only for the second reminder-time question; any other question
                // edits reminder time 1.
                int timeId = 1;
                if(question.getQuestionStringId().equalsIgnoreCase("Plans_Setup_Question_Reminder_Time_2"))
                    timeId = 2;
                mPlanListener.onShowPlanSetupTimePicker(getPlan(), timeId);
            } else if (linkText.equalsIgnoreCase("PLAN-next")) {
                // Advances past hidden questions too; a null result means setup is finished and
                // the answers must be saved before the completion page.
                moveToNextQuestion();
                if(getCurrentQuestion() != null) {
                    displayContent();
                }
                else {
                    // Save current answers to the planSetup table in the database
                    getPlan().savePlanSetupAnswers();
                    if(checkNotificationsPermission()) {
                        displayContent();
                    }
                    // else: displayContent() will be called by doAfterNotificationsPermissionGranted()
                }
            }
        }
        else { // Finished questions
            // On the completion page only "PLAN-continue" does anything; any other link is
            // ignored.
            if(linkText.equalsIgnoreCase("PLAN-continue")) {
                mPlanListener.onPlanSetupCompleted(getPlan());
            }
        }
    }

    private boolean checkNotificationsPermission() {
        boolean result = true;
        // Permission is only checked when reminders were chosen; otherwise the method returns true
        // and the caller shows the completion page at once.
        if(mSetupQuestions.isPlanReminderEnabled()) {
            CommonNotificationsManager nm = getReaderApplication().getNotificationsManager();
            if(!nm.hasNotificationsPermission()) {
                PermissionManager pm = new PermissionManager(getActivity());
                pm.checkOrRequestPostNotificationsPermission(220);
                result = false; // Return false so the caller knows that additional actions must be
                                // taken in the request callback.
            }
        }
        return result;
    }

    public void doAfterNotificationsPermissionGranted() {
        displayContent();
    }

    public void doAfterNotificationsPermissionDenied() {
        // Reminders are switched off and the answers saved again, so the stored setup does not ask
        // for reminders that cannot be posted.
        mSetupQuestions.disablePlanReminders();
        getPlan().savePlanSetupAnswers();
        displayContent();
    }

    private PlanSetupQuestion getCurrentQuestion() {
        return mSetupQuestions.getCurrentQuestion();
    }

    /**
     * Always advances at least once, then skips questions not shown for this plan; returns null
     * once the end is reached.
     */
    private PlanSetupQuestion moveToNextQuestion() {
        mSetupQuestions.moveToNextQuestion();
        while((getCurrentQuestion() != null) && (!getCurrentQuestion().isQuestionShown(mPlan))) {
            mSetupQuestions.moveToNextQuestion();
        }
        return getCurrentQuestion();
    }

    public Plan getPlan() {
        return mPlan;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is only set when attached to an activity, and a cast failure is rethrown
        // with a message naming that activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mPlanListener = (PlanFragment.OnPlanListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPlanListener");
            }
        }
    }
}
