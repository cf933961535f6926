/*
 * Walks the user through a plan's setup questions one at a time, showing each as HTML in the
 * viewer and reacting to links pressed on that page. The plan's PlanSetupQuestions object holds
 * the current question and its position, and questions whose isQuestionShown returns false for
 * this plan are skipped both at creation and on each advance. Link presses select answers, open
 * the date or time picker through the activity's OnPlanListener, or move on to the next question.
 * Once no question remains, the answers are saved, the notifications permission is checked when
 * reminders are on, and a completion page is shown whose continue link hands control back to the
 * listener.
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

    /**
     * Holds both the questions and the position of the current one; getCurrentQuestion and
     * moveToNextQuestion read and move that shared position.
     */
    private PlanSetupQuestions mSetupQuestions;
    private Plan mPlan;
    private PlanDisplayWriter mDisplayWriter;
    private PlanFragment.OnPlanListener mPlanListener;

    public static PlanSetupFragment newInstance(String planId) {
        PlanSetupFragment f = new PlanSetupFragment();

        Bundle args = new Bundle();
        args.putString("plan-id", planId);
        f.setArguments(args);

        return f;
    }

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

        // The plan is loaded on demand here because its setup questions are read from it a few
        // lines below.
        if (!mPlan.isLoaded()) {
            getReaderDataManager().loadPlan(mPlan);
        }

        mDisplayWriter = getReaderDataManager().getPlanDisplayWriter();

        mSetupQuestions = mPlan.getPlanSetupQuestions();

        // Skips any hidden questions at the start so the first page shows a visible one; if every
        // question is hidden, the current question ends as null and displaySetupQuestion shows the
        // completion page straight away.
        PlanSetupQuestion question = getCurrentQuestion();
        while ((question != null) && !question.isQuestionShown(mPlan)) {
            question = moveToNextQuestion();
        }
    }

    public void displayContent() {
        displaySetupQuestion();
    }

    protected Rect getPaddingDp() {
        return new Rect(0, 0, 0, 0);
    }

    private void displaySetupQuestion() {
        // JavaScript is needed because handleLinkPressed calls the page's changeCheckbox function
        // to update checkboxes.
        getViewer().enableJavaScript();
        getViewer().disableLongClickTextSelection();

        String html;
        PlanSetupQuestion question = getCurrentQuestion();

        if (question != null) {
            html = mDisplayWriter.getHtmlForPlanSetupQuestion(mPlan, question);

        } else {
            // A null current question means the user has moved past the last shown question, so
            // the completion page is built from the setup type instead.
            html = mDisplayWriter.getHtmlForPlanSetupCompleted(mPlan, mSetupQuestions.getSetupType());
        }

        getViewer().loadHtml(html);
    }

    protected void handleLinkPressed(String url) {
        // Links are matched on the text left after the URL path is removed, for example "C-3"
        // toggles checkbox answer 3 and "R-1" picks radio answer 1.
        String linkText = StringUtils.removePathFromUrl(url);

        PlanSetupQuestion question = getCurrentQuestion();

        if (question != null) {
            if (linkText.startsWith("C-")) {
                // For "C-3", substring(2) gives "3", so index is 3 and the fourth answer is
                // toggled.
                int index = StringUtils.getIntFromString(linkText.substring(2));
                PlanSetupAnswer answer = question.getAnswers().get(index);
                answer.setSelected(!answer.isSelected());
                // The html id and the answer index are both based on 0, so the following JS call
                // works.
                getViewer().runJavaScript("changeCheckbox(" + index + ", " + answer.isSelected() + ");");

            } else if (linkText.startsWith("R-")) {
                int index = StringUtils.getIntFromString(linkText.substring(2));
                // Clearing every answer before selecting one keeps exactly one answer of a radio
                // question selected.
                for (PlanSetupAnswer answer : question.getAnswers()) {
                    answer.setSelected(false);
                }

                PlanSetupAnswer answer = question.getAnswers().get(index);
                answer.setSelected(true);
                // Only one selection is allowed, so don't bother to reset the html selection like
                // for the checkboxes.

            } else if (linkText.equalsIgnoreCase("PLAN-date")) {
                mPlanListener.onShowPlanStartDatePicker(getPlan());

            } else if (linkText.equalsIgnoreCase("PLAN-time")) {
                // Only the second reminder time question uses index 2; every other question uses
                // 1. PlanTimePickerFragment uses this index to choose which question's answer text
                // to fill.
                int timeIndex = (question.getQuestionStringId().equalsIgnoreCase("Plans_Setup_Question_Reminder_Time_2") ? 2 : 1);
                mPlanListener.onShowPlanSetupTimePicker(getPlan(), timeIndex);

            } else if (linkText.equalsIgnoreCase("PLAN-next")) {
                // At the end, the completion page is shown here only if no permission request was
                // started; otherwise it waits for doAfterNotificationsPermissionGranted or
                // doAfterNotificationsPermissionDenied.
                moveToNextQuestion();
                if (getCurrentQuestion() != null) {
                    displayContent();

                } else {
                    getPlan().savePlanSetupAnswers();
                    if (checkNotificationsPermission()) {
                        displayContent();
                    }
                }
            }
        } else {
            // With no current question, the completion page is on screen, and only its continue
            // link does anything.
            if (linkText.equalsIgnoreCase("PLAN-continue")) {
                mPlanListener.onPlanSetupCompleted(getPlan());
            }
        }
    }

    /**
     * Returns false only when a permission request has just been started, so the caller must wait
     * for the result callback before showing anything.
     */
    private boolean checkNotificationsPermission() {
        // Reminders need the notifications permission; request it if it is missing
        boolean result = true;
        if (mSetupQuestions.isPlanReminderEnabled()) {
            CommonNotificationsManager nm = getReaderApplication().getNotificationsManager();
            if (!nm.hasNotificationsPermission()) {
                PermissionManager pm = new PermissionManager(getActivity());
                pm.checkOrRequestPostNotificationsPermission(220);
                result = false;
            }
        }

        return result;
    }

    public void doAfterNotificationsPermissionGranted() {
        displayContent();
    }

    public void doAfterNotificationsPermissionDenied() {
        // The answers were already saved with reminders enabled, so they are saved again after
        // reminders are turned off.
        mSetupQuestions.disablePlanReminders();
        getPlan().savePlanSetupAnswers();

        displayContent();
    }

    private PlanSetupQuestion getCurrentQuestion() {
        return mSetupQuestions.getCurrentQuestion();
    }

    /**
     * Always moves at least once, then skips hidden questions; returns null once past the last
     * question.
     */
    private PlanSetupQuestion moveToNextQuestion() {
        mSetupQuestions.moveToNextQuestion();

        while ((getCurrentQuestion() != null) &&
                !getCurrentQuestion().isQuestionShown(mPlan)) {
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

        // A context that is not an Activity leaves mPlanListener null, and link handling relies on
        // it being set.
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
