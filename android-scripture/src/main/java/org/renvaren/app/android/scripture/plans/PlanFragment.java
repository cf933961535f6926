/*
 * Shows one reading plan under tabs: details, a day-by-day calendar page, and a configuration tab
 * that is present only while the plan is started. onCreate resolves the plan and the calendar day
 * to open from the fragment arguments. displayContent then adds the top image and the tabs and
 * renders the page for mTabPosition. Tab changes and links in the HTML update mTabPosition,
 * mCalendarDayIndex or the plan's started state and re-render the page, while setup, pickers and
 * item choices go to the host activity through OnPlanListener. startPlanAfterSetup and stopPlan
 * add or remove the configuration tab to match the plan's state.
 */
package org.renvaren.app.android.scripture.plans;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;

import org.renvaren.app.android.common.ImageManager;
import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.fragment.BaseViewerFragment;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanCalendarDay;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.plans.PlanSetupType;
import org.renvaren.app.lib.scripture.plans.Plans;

public class PlanFragment extends BaseViewerFragment {
    private Plan mPlan;
    /**
     * Selected tab: 0 shows details, 1 the calendar day page and 2 the configuration page, as
     * rendered by displayPlan.
     */
    private int mTabPosition;
    /**
     * Calendar day shown on tab 1. It is treated as 1-based: it defaults to 1, and "D-" links
     * clamp it to the number of calendar days.
     */
    private int mCalendarDayIndex;
    private TabLayout mTabs;
    private OnPlanListener mPlanListener;

    /**
     * Runs delayed work on the main thread; used to open a plan item shortly after its link is
     * pressed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Implemented by the host activity and checked in onAttach; the fragment only raises these
     * events and leaves setup screens, pickers and item navigation to the host.
     */
    public interface OnPlanListener {
        void onPlanLaunchSetup(Plan plan);
        void onShowPlanSetupTimePicker(Plan plan, int planTime);
        void onShowPlanStartDatePicker(Plan plan);
        void onPlanSelected(String planName);
        void onPlanItemSelected(Plan plan, PlanItem planItem);
        void onPlanSetupCompleted(Plan plan);
        void onPlanSetupTimePicked();
        void onPlanSetupDatePicked();
    }

    public PlanFragment() {
        mTabPosition = 0;
        mCalendarDayIndex = 1;
    }

    /**
     * planDayIndex is a plan day, not a calendar index; a value below 1 makes onCreate open the
     * next uncompleted day.
     */
    public static PlanFragment newInstance(String planId, int planDayIndex) {
        // Create a new instance of the PlanFragment.
        PlanFragment fragment = new PlanFragment();
        Bundle args = new Bundle();
        args.putString("plan-id", planId);
        args.putInt("plan-day", planDayIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getPageMode() {
        return 81;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays -1 without arguments; with arguments but no "plan-day" key, getInt returns 0,
        // which is also below 1.
        int planDayIndex = -1;
        Bundle args = getArguments();
        if (args != null) {
            String planId = args.getString("plan-id");
            mPlan = getPlans().getPlan(planId);
            planDayIndex = args.getInt("plan-day");
        }

        // mPlan is null for an unknown plan id or missing arguments, so it is checked before use.
        if (mPlan != null && !mPlan.isLoaded()) {
            getReaderDataManager().loadPlan(mPlan);
        }

        // Stored plan progress is read before the next uncompleted day is looked up below.
        getPlansManager().readPlansFromLocalDatabase();

        // For example, with plan-day 0 and days 1 to 3 completed, day 4 is chosen; when no
        // uncompleted day remains, day 1 is used.
        if (planDayIndex < 1 && mPlan != null) {
            PlanDay planDay = mPlan.getNextUncompletedPlanDay();
            if (planDay != null) {
                planDayIndex = planDay.getDay();
            }
            else {
                planDayIndex = 1;
            }
        }

        if (mPlan != null) {
            PlanDay planDay = mPlan.getDay(planDayIndex);
            // The plan day is mapped to its calendar entry; when it has none, calendar index 1 is
            // used.
            PlanCalendarDay planCalendarDay = mPlan.getPlanCalendar().getFromPlanDay(planDay);
            mCalendarDayIndex = (planCalendarDay != null) ? planCalendarDay.getIndex() : 1;
        }
    }

    @Override
    protected String getBodyStyleName() { return "body.plan-details"; }

    @Override
    protected void displayContent() {
        // Order matters: the image is inserted at container position 0 before addTabs inserts the
        // tabs at position 1.
        addTopImage();
        addTabs();
        getViewer().enableJavaScript();
        displayPlan();
    }

    private void addTopImage() {
        // Load failures, including running out of memory, are logged and the page is shown without
        // the image.
        if (mPlan.hasImage()) {
            String imgFilename = mPlan.getImage().getFilename();
            Drawable drawable;
            try {
                drawable = getImageManager().loadImageFromAssets(imgFilename);
                if (drawable != null) {
                    CustomImageView topImage = createImageViewTopImage(drawable);
                    getContainerLayout().addView(topImage, 0);
                }
            } catch (IOException | RuntimeException e) {
                Log.e("Plans", "Failed to load image: " + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e("Plans", "Out of memory error loading image '" + imgFilename + "'");
            }
        }
    }

    private void addTabs() {
        TabLayout tabs = new TabLayout(getActivity());
        getContainerLayout().addView(tabs, 1);
        tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
        tabs.setVisibility(View.VISIBLE);
        mTabs = tabs;

        int tabIconColor = getTabIconColor();

        TabLayout.Tab tab;
        Drawable drawable;

        tab = tabs.newTab();
        drawable = GraphicsUtils.getDrawableWithColor(getActivity(), R.drawable.ic_info_outline_black_24, tabIconColor);
        tab.setIcon(drawable);
        tabs.addTab(tab);

        tab = tabs.newTab();
        drawable = GraphicsUtils.getDrawableWithColor(getActivity(), R.drawable.ic_calendar_month_black_24, tabIconColor);
        tab.setIcon(drawable);
        tabs.addTab(tab);

        // A started plan gets the configuration tab and opens on the calendar tab; any other plan
        // opens on details.
        if (mPlan.isStarted()) {
            addConfigurationTab();
        }

        mTabPosition = (mPlan.isStarted()) ? 1 : 0;
        // The selection listener is attached after this call, so no event fires here;
        // displayContent renders the page itself.
        mTabs.selectTab(mTabs.getTabAt(mTabPosition));

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateAfterTabChange(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        updateTabColors();
    }

    private int getTabIconColor() {
        String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.icon", "color");
        return GraphicsUtils.parseColor(iconColorStr, Color.DKGRAY);
    }

    private void addConfigurationTab() {
        TabLayout.Tab tab = mTabs.newTab();
        int iconResource = org.renvaren.app.android.common.R.drawable.ic_settings_black_24;
        Drawable drawable = GraphicsUtils.getDrawableWithColor(getActivity(), iconResource, getTabIconColor());
        tab.setIcon(drawable);
        mTabs.addTab(tab);
    }

    private void removeConfigurationTab() {
        // Only a third tab is the configuration tab, so nothing is removed when the plan has just
        // two tabs.
        if (mTabs.getTabCount() == 3) {
            mTabs.removeTabAt(2);
        }
    }

    private void updateTabColors() {
        int color = getStyleColor("ui.plans.tabs", "background-color");
        mTabs.setBackgroundColor(color);

        // In the dark theme the indicator is light grey; otherwise it uses the configured tab
        // colour.
        if (getLibrary().getConfig().getCurrentColorTheme().equals("Dark")) {
            color = Color.LTGRAY;
        }
        else {
            color = getStyleColor("ui.plans.tabs", "color");
        }
        mTabs.setSelectedTabIndicatorColor(color);

        // Each state list maps unchecked, checked and default to a single colour, so icons and
        // text look the same on selected and unselected tabs.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] colors;

        String colorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.icon", "color");
        color = GraphicsUtils.parseColor(colorStr, Color.BLACK);
        colors = new int[]{color, color, color};
        ColorStateList colorStateListIcons = new ColorStateList(states, colors);
        mTabs.setTabIconTint(colorStateListIcons);

        colorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.text", "color");
        color = GraphicsUtils.parseColor(colorStr, Color.BLACK);
        colors = new int[]{color, color, color};
        ColorStateList colorStateListText = new ColorStateList(states, colors);
        mTabs.setTabTextColors(colorStateListText);
    }

    private void updateAfterTabChange(int position) {
        mTabPosition = position;
        displayPlan();
    }

    private CustomImageView createImageViewTopImage(Drawable drawable) {
        CustomImageView imgView = new CustomImageView(getActivity(), null);
        updateLayoutParamsForImageView(imgView, drawable);
        imgView.setAdjustViewBounds(true);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgView.setImageDrawable(drawable);
        imgView.requestLayout();
        return imgView;
    }

    private void updateLayoutParamsForImageView(ImageView imgView, Drawable drawable) {
        Rect rect = getImageViewDimensions(drawable);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(rect.width(), rect.height());
        // A full-width image gets a 4-pixel side margin; a narrowed image is centred by splitting
        // the leftover width, e.g. a 1080-wide screen and an 800-wide image give 140 on each side.
        int gap = (rect.width() == LinearLayout.LayoutParams.MATCH_PARENT) ? 4 : (getScreenFullWidth() - rect.width()) / 2;
        int gapVertical = dpToPixels(4);
        layoutParams.setMargins(gap, gapVertical, gap, 8);
        imgView.setLayoutParams(layoutParams);
    }

    private Rect getImageViewDimensions(Drawable drawable) {
        int width;
        int height;

        int availableWidth = getScreenFullWidth();
        // The image may use the full screen width but at most 40% of the screen height, e.g. 800
        // on a 2000-high screen. A square 1000x1000 drawable on a 1080-wide screen would need 1080
        // high, so it is capped at 800 by 800. A 2000x1000 drawable needs only 540 and is laid out
        // full width at its wrapped height.
        int availableHeight = (int)((double)getScreenFullHeight() * (double)getMaxPercentScreenHeightForImages() / 100.0);

        double ratioHeightOverWidth = (double)drawable.getIntrinsicHeight() / (double)drawable.getIntrinsicWidth();

        int heightFromMaxWidth = (int)((double)availableWidth * ratioHeightOverWidth);

        if (heightFromMaxWidth > availableHeight) {
            height = availableHeight;
            width = (int)((double)availableHeight * 1.0 / ratioHeightOverWidth);
        }
        else {
            width = LinearLayout.LayoutParams.MATCH_PARENT;
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        return new Rect(0, 0, width, height);
    }

    private int getMaxPercentScreenHeightForImages() {
        return 40;
    }

    @Override
    protected Rect getPaddingDp() {
        return new Rect(0, 0, 0, 0);
    }

    private void displayPlan() {
        // Covers a plan that was not loaded when onCreate ran.
        if (!mPlan.isLoaded()) {
            getReaderDataManager().loadPlan(mPlan);
        }

        PlanDisplayWriter writer = getDisplayWriter();
        String html = "";

        getViewer().disableLongClickTextSelection();

        // A position outside 0 to 2 leaves the HTML empty.
        switch(mTabPosition) {
            case 0:
                html = writer.getHtmlForPlanDetails(mPlan);
                break;

            case 1:
                html = writer.getHtmlForPlanDayPage(mPlan, mCalendarDayIndex);
                break;

            case 2:
                html = writer.getHtmlForPlanConfigTab();
                break;
        }

        getViewer().loadHtml(html);
    }

    @Override
    protected void handleLinkPressed(String link) {
        link = StringUtils.removePathFromUrl(link);

        // "D-" selects a calendar day: the index is capped at the day count, e.g. "D-12" with 10
        // days shows day 10. Only the item list inside the page is replaced through script, and
        // the page is not reloaded.
        if (link.startsWith("D-")) {
            int index = Integer.parseInt(link.substring(2));
            mCalendarDayIndex = Integer.min(index, getPlan().getPlanCalendar().getCalendarDays().size());
            PlanCalendarDay calendarDay = getPlan().getPlanCalendar().getFromIndex(mCalendarDayIndex);
            if (calendarDay != null) {
                // Backslashes are doubled first, so the backslashes added by the later
                // replacements are not doubled again.
                String html = getDisplayWriter().getHtmlForPlanItems(calendarDay)
                        .replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
                // The HTML is placed inside single quotes in the script, so it is escaped for a
                // JavaScript string literal.
                getViewer().runJavaScript("replaceHtmlInsideContainer('" + html + "');");
            }
        }
        else if (link.startsWith("R-")) {
            // "R-" carries an item position within the current calendar day's plan day. It is
            // opened 100 ms later on the main thread, using mCalendarDayIndex as it stands then.
            int index = Integer.parseInt(link.substring(2));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToPlanItem(index);
                }
            }, 100);
        }
        else if (link.equals("PLAN-start")) {
            // Setup questions of the matching type (start, reminders or dates) are prepared on the
            // plan before the host launches the setup flow.
            getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.START);
            mPlanListener.onPlanLaunchSetup(getPlan());
        }
        else if (link.equals("PLAN-continue")) {
            // Moves to the next uncompleted day; if none is left, the current calendar day is
            // kept. Selecting tab 1 fires the listener, which renders the day page.
            PlanDay planDay = mPlan.getNextUncompletedPlanDay();
            if (planDay != null) {
                PlanCalendarDay planCalendarDay = mPlan.getPlanCalendar().getFromPlanDay(planDay);
                mCalendarDayIndex = (planCalendarDay != null) ? planCalendarDay.getIndex() : 1;
            }
            mTabs.selectTab(mTabs.getTabAt(1));

        }
        else if (link.equals("PLAN-setup-reminders")) {
            getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.REMINDERS);
            mPlanListener.onPlanLaunchSetup(getPlan());
        }
        else if (link.equals("PLAN-setup-dates")) {
            getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.DATES);
            mPlanListener.onPlanLaunchSetup(getPlan());
        }
        else if (link.equals("PLAN-stop")) {
            // confirm stop plan action
            confirmStopPlan();
        }
    }

    private Plans getPlans() {
        return getLibrary().getPlans();
    }

    private PlanDisplayWriter getDisplayWriter() {
        return getReaderDataManager().getPlanDisplayWriter();
    }

    /**
     * Called by the host after setup completes. A plan that is not started is started and gains
     * the configuration tab; a started plan only has its setup rewritten. Alarms are then started,
     * and tab 1 is shown at calendar day 1.
     */
    public void startPlanAfterSetup() {
        // save the plan setup data to the database
        if (!mPlan.isStarted()) {
            getPlansManager().startPlan(mPlan);
            addConfigurationTab();
        }
        else {
            getPlansManager().writePlanSetupToPlanDatabase(mPlan);
        }
        getAppApplication().getNotificationsManager().startAlarms();
        mCalendarDayIndex = 1;
        mTabs.selectTab(mTabs.getTabAt(1));
    }

    private void confirmStopPlan() {
        String title = getString("Plans_Stop_Plan_Confirm_Title");
        String message = getString("Plans_Stop_Plan_Confirm_Message");
        MessageDialogListener dialogListener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonClicked) {
                // Only YES stops the plan; any other button leaves it unchanged.
                if (buttonClicked == ButtonType.YES) {
                    stopPlan();
                }
            }
        };
        MessageDialogInfo messageDialogInfo = new MessageDialogInfo(title, message);
        messageDialogInfo.setYesNoButtons();
        messageDialogInfo.setListener(dialogListener);
        showMessageDialog(messageDialogInfo);
    }

    public void stopPlan() {
        getPlansManager().stopPlan(mPlan);
        // Tab 0 is selected before the configuration tab is removed, so the removed tab is never
        // the selected one and the details page is shown.
        mTabs.selectTab(mTabs.getTabAt(0));
        removeConfigurationTab();
    }

    /**
     * A new PlansManager is created on each call.
     */
    private PlansManager getPlansManager() { return new PlansManager(getContext(), getLibrary()); }

    private void goToPlanItem(int index) {
        // Resolves calendar day, then plan day, then the item at index; nothing happens when the
        // calendar day has no plan day. The plan, day and item are recorded in the library's
        // current-plan info before the host is notified.
        PlanCalendarDay calendarDay = mPlan.getPlanCalendar().getFromIndex(mCalendarDayIndex);
        PlanDay planDay = (calendarDay != null) ? calendarDay.getPlanDay() : null;
        if (planDay != null) {
            PlanItem planItem = planDay.getItems().get(index);
            if (planItem != null) {
                getLibrary().getCurrentPlanInfo().setInfo(mPlan, planDay, planItem);
                mPlanListener.onPlanItemSelected(getPlan(), planItem);
            }
        }
    }

    protected ImageManager getImageManager() { return getDataManager().getImageManager(); }

    public Plan getPlan() { return mPlan; }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is taken only from an Activity context; a host activity without the
        // interface fails here with a ClassCastException that names it.
        if (context instanceof Activity){
            Activity activity = (Activity)context;
            try {
                mPlanListener = (OnPlanListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPlanListener");
            }
        }
    }
}
