/*
 * Shows one reading plan in a web viewer, under an optional header image and a row of icon tabs.
 * The tabs are details, calendar day, and a settings tab that exists only while the plan is
 * started. onCreate resolves the plan and the calendar day to show from the fragment arguments.
 * displayContent then builds the header and tabs, and each tab change or link press redraws the
 * page through the plan display writer, keyed on mTabPosition and mCalendarDayIndex. Links in the
 * page handle day changes, opening items, setup flows and stopping the plan, and setup and item
 * opening are passed to the hosting activity through OnPlanListener, which onAttach requires.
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
import android.view.ViewGroup;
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
import org.renvaren.app.lib.common.config.Image;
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
     * Selects the HTML that displayPlan renders: 0 is plan details, 1 is the calendar day page and
     * 2 is the configuration tab; it matches the tab positions added in addTabs.
     */
    private int mTabPosition = 0;
    /**
     * One-based calendar index of the day shown on the day tab. It is set in onCreate and changed
     * by "D-" links, "PLAN-continue" and startPlanAfterSetup.
     */
    private int mCalendarDayIndex = 1;
    /**
     * Main-looper handler that runs the delayed item opening for "R-" links.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TabLayout mTabs;
    /**
     * Set in onAttach from the hosting activity and used to pass setup and item selection out of
     * the fragment.
     */
    private PlanFragment.OnPlanListener mPlanListener;

    /**
     * A planDayIndex below 1 makes onCreate pick the day itself, starting with the next
     * uncompleted plan day.
     */
    public static PlanFragment newInstance(String planId, int planDayIndex) {
        PlanFragment planFragment = new PlanFragment();

        Bundle args = new Bundle();
        args.putString("plan-id", planId);
        args.putInt("plan-day", planDayIndex);
        planFragment.setArguments(args);

        return planFragment;
    }

    @Override
    public int getPageMode() {
        return 81;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts at -1 so that a missing arguments bundle still falls through to the automatic day
        // choice below.
        int planDayIndex = -1;
		Bundle args = getArguments();
		if (args != null) {
		    String planId = args.getString("plan-id");
            mPlan = getPlans().getPlan(planId);
		    // getInt gives 0 when the key is absent, and 0 also triggers the automatic choice.
		    planDayIndex = args.getInt("plan-day");
		}

		// mPlan is null for an unknown plan id or missing arguments, so it is checked before use.
		if (mPlan != null && !mPlan.isLoaded()) {
		    getReaderDataManager().loadPlan(mPlan);
        }

		// This runs before getNextUncompletedPlanDay below, so the day lookup comes after the
		// local database read.
		getPlansManager().readPlansFromLocalDatabase();

        // Example: an argument of 0 uses the day number of the next uncompleted plan day, or day 1
        // when that call returns null.
        if (planDayIndex < 1 && mPlan != null) {
            PlanDay planDay = mPlan.getNextUncompletedPlanDay();
            if (planDay != null) {
                planDayIndex = planDay.getDay();
            } else {
                planDayIndex = 1;
            }
        }

        // The day tab is addressed by calendar index rather than plan day number, so the chosen
        // plan day is converted through the plan calendar here.
        if (mPlan != null) {
            PlanDay planDay = mPlan.getDay(planDayIndex);
            PlanCalendarDay calendarDay = mPlan.getPlanCalendar().getFromPlanDay(planDay);
            mCalendarDayIndex = calendarDay != null ? calendarDay.getIndex() : 1; // default to 1
        }
    }

    @Override
    protected String getBodyStyleName() {
        return "body.plan-details";
    }

    @Override
    protected void displayContent() {
        addTopImage();
        addTabs();
        getViewer().enableJavaScript();
        displayPlan();
    }

    private void addTopImage() {
        // Uses the interface language code, or "" when no interface language is set, to choose the
        // image. Load failures and out-of-memory errors are only logged, and the page is shown
        // without a header.
        if (mPlan.hasImage()) {
            String lang = getAppConfig().getCurrentInterfaceLanguage() != null ? getAppConfig().getCurrentInterfaceLanguage().getCode() : "";
            Image image = mPlan.getImageOrDefault(lang);
            if (image.hasFilename()) {
                String imgFilename = image.getFilename();
                try {
                    Drawable drawable = getImageManager().loadImageFromAssets(imgFilename);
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
    }

    private void addTabs() {
        TabLayout tabs = new TabLayout(getActivity());
        // Inserted at position 1 so the tabs sit below a header image placed at position 0.
        getContainerLayout().addView(tabs, 1);
        tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
        tabs.setVisibility(View.VISIBLE);

        mTabs = tabs;

        int iconColor = getTabIconColor();

        TabLayout.Tab newTab = tabs.newTab();
        Drawable drawable = GraphicsUtils.getDrawableWithColor(getActivity(), R.drawable.ic_info_outline_black_24, iconColor);
        newTab.setIcon(drawable);
        tabs.addTab(newTab);

        newTab = tabs.newTab();
        drawable = GraphicsUtils.getDrawableWithColor(getActivity(), R.drawable.ic_calendar_month_black_24, iconColor);
        newTab.setIcon(drawable);
        tabs.addTab(newTab);

        if (mPlan.isStarted()) {
            addConfigurationTab();
        }

        // The tab is selected before the listener is attached, so this first selection does not
        // call updateAfterTabChange; displayContent renders the page right after.
        mTabPosition = mPlan.isStarted() ? 1 : 0; // start with calendar if in progress; start with details if not started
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

    /**
     * Falls back to dark gray when the style value cannot be parsed.
     */
    private int getTabIconColor() {
        String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.icon", "color");
        return GraphicsUtils.parseColor(iconColorStr, Color.DKGRAY);
    }

    private void addConfigurationTab() {
        TabLayout.Tab newTab = mTabs.newTab();
        Drawable drawable = GraphicsUtils.getDrawableWithColor(getActivity(), org.renvaren.app.android.common.R.drawable.ic_settings_black_24, getTabIconColor());
        newTab.setIcon(drawable);
        mTabs.addTab(newTab);
    }

    private void removeConfigurationTab() {
        // Only removes a third tab when one exists, so calling this for a plan that has no
        // configuration tab changes nothing.
        if (mTabs.getTabCount() == 3) {
            mTabs.removeTabAt(2);
        }
    }

    private void updateTabColors() {
        // A dark theme uses a fixed light gray indicator, and otherwise the indicator takes the
        // style's text color.
        int color = getStyleColor("ui.plans.tabs", "background-color");

        mTabs.setBackgroundColor(color);
        if (getLibrary().getConfig().isDarkColorTheme()) {
            mTabs.setSelectedTabIndicatorColor(Color.LTGRAY);
        } else {
            color = getStyleColor("ui.plans.tabs", "color");
            mTabs.setSelectedTabIndicatorColor(color);
        }

        // ColorStateList uses the first entry whose states match, so the empty set at the end
        // matches whatever the first two did not.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},  // unchecked
                new int[]{android.R.attr.state_checked},  // checked
                new int[]{}  // default
        };

        String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.icon", "color");
        int iconColor = GraphicsUtils.parseColor(iconColorStr, Color.BLACK);
        // Every state gets the same color, so the icons and text do not change tint on selection;
        // only the indicator marks the selected tab.
        int[] iconColors = new int[]{
                iconColor,
                iconColor,
                iconColor
        };
        ColorStateList iconColorsStateList = new ColorStateList(states, iconColors);
        mTabs.setTabIconTint(iconColorsStateList);

        String textColorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.text", "color");
        int textColor = GraphicsUtils.parseColor(textColorStr, Color.BLACK);
        int[] textColors = new int[]{
                textColor,
                textColor,
                textColor
        };
        ColorStateList textColorsStateList = new ColorStateList(states, textColors);
        mTabs.setTabTextColors(textColorsStateList);
    }

    private void updateAfterTabChange(int position) {
        // Any user tab change stores the new position and redraws the whole page for it.
        mTabPosition = position;
        displayPlan();
    }

    private CustomImageView createImageViewTopImage(Drawable drawable) {
        CustomImageView imageView = new CustomImageView(getActivity(), null);

        updateLayoutParamsForImageView(imageView, drawable);

        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(drawable);
        imageView.requestLayout();

        return imageView;
    }

    private void updateLayoutParamsForImageView(ImageView imageView, Drawable drawable) {
		// A full-width image gets 4 px side margins. A scaled-down image is centred by splitting
		// the spare screen width, for example (1080 - 600) / 2 = 240 px on each side.
		Rect dim = getImageViewDimensions(drawable);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());

		int leftRightMargin;
		if (dim.width() == ViewGroup.LayoutParams.MATCH_PARENT) {
			leftRightMargin = 4;
		} else {
			leftRightMargin = (getScreenFullWidth() - dim.width()) / 2;
		}

		int topMargin = dpToPixels(4);

		layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);

		imageView.setLayoutParams(layoutParams);
	}

	private Rect getImageViewDimensions(Drawable drawable) {
		// The height cap is 40% of the screen height. Example: on a 1080x2000 screen the cap is
		// 800. A 1000x1000 image would project to 1080 high, so it becomes 800x800. A 2000x500
		// image projects to 270 high and keeps MATCH_PARENT by WRAP_CONTENT.
		int imgViewWidth, imgViewHeight;
		int screenWidth = getScreenFullWidth();
		int allowableHeight = (int) (getScreenFullHeight() * getMaxPercentScreenHeightForImages() / 100.0);
		double hwRatio = drawable.getIntrinsicHeight() / (double) drawable.getIntrinsicWidth();
		int projectedHeight = (int) (screenWidth * hwRatio);
		if (projectedHeight > allowableHeight) {
			// scale down
			imgViewHeight = allowableHeight;
			imgViewWidth = (int) (allowableHeight / hwRatio);
		} else {
			imgViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			imgViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		return new Rect(0, 0, imgViewWidth, imgViewHeight);
	}

	private int getMaxPercentScreenHeightForImages() {
	    return 40;
    }

	@Override
	protected Rect getPaddingDp() {
		return new Rect(0,0,0,0);
	}

	private void displayPlan() {
	    // The plan is loaded here as well as in onCreate, so a redraw never renders an unloaded
	    // plan.
	    if (!mPlan.isLoaded()) {
            getReaderDataManager().loadPlan(mPlan);
        }
		PlanDisplayWriter writer = getDisplayWriter();
		String html = "";
		getViewer().disableLongClickTextSelection();
		// A position outside 0 to 2 leaves html empty, so the viewer loads an empty page.
		switch (mTabPosition) {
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
	protected void handleLinkPressed(String url) {
	    // The path is stripped first. "D-n" selects a calendar day, "R-n" opens item n of the
	    // shown day, and "PLAN-" links run plan commands.
	    String linkText = StringUtils.removePathFromUrl(url);
	    if (linkText.startsWith("D-")) {
	        int index = Integer.parseInt(linkText.substring(2));
			// The index is capped at the number of calendar days, so "D-40" on a 30-day calendar
			// shows day 30. Only the items container is replaced through JavaScript; the page is
			// not reloaded.
			mCalendarDayIndex = Integer.min(index, getPlan().getPlanCalendar().getCalendarDays().size());
	        PlanCalendarDay calendarDay = getPlan().getPlanCalendar().getFromIndex(mCalendarDayIndex);
            if (calendarDay != null) {
                String htmlForItems = getDisplayWriter().getHtmlForPlanItems(calendarDay);
                getViewer().runJavaScript("replaceHtmlInsideContainer('" + htmlForItems + "');");
            }
	    } else if (linkText.startsWith("R-")) {
            final int index = Integer.parseInt(linkText.substring(2));
            // The item opens 100 ms later on the main thread, using the calendar day current at
            // that time.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToPlanItem(index);
                }
            }, 100);
        } else if (linkText.equals("PLAN-start")) {
			// Setup questions are prepared for the given setup type before the activity is asked
			// to launch setup; the reminder and date links follow the same pattern.
			getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.START);
            mPlanListener.onPlanLaunchSetup(getPlan());
	    } else if (linkText.equals("PLAN-continue")) {
            PlanDay planDay = mPlan.getNextUncompletedPlanDay();
            if (planDay != null) {
                PlanCalendarDay calendarDay = mPlan.getPlanCalendar().getFromPlanDay(planDay);
                // getFromPlanDay may return null; as in onCreate, fall back to calendar index 1.
                mCalendarDayIndex = calendarDay != null ? calendarDay.getIndex() : 1;
            }
            // Switching to the day tab fires the tab listener, which redraws the page with the
            // updated day index.
            mTabs.selectTab(mTabs.getTabAt(1));
		} else if (linkText.equals("PLAN-setup-reminders")) {
			getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.REMINDERS);
			mPlanListener.onPlanLaunchSetup(getPlan());
		} else if (linkText.equals("PLAN-setup-dates")) {
			getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.DATES);
			mPlanListener.onPlanLaunchSetup(getPlan());
		} else if (linkText.equals("PLAN-stop")) {
            confirmStopPlan();
		}
	}

	private Plans getPlans() {
		return getLibrary().getPlans();
	}

	private PlanDisplayWriter getDisplayWriter() {
		return getReaderDataManager().getPlanDisplayWriter();
	}

    public void startPlanAfterSetup() {
        // A plan that is not yet started is started and gains its configuration tab. For a running
        // plan, only the changed setup is written to the plan database.
        if (!mPlan.isStarted()) {
            getPlansManager().startPlan(mPlan);
            addConfigurationTab();
        } else {
            getPlansManager().writePlanSetupToPlanDatabase(mPlan);
        }

        getAppApplication().getNotificationsManager().startAlarms();

        // After setup, alarms are restarted and the view returns to the first calendar day on the
        // day tab.
        mCalendarDayIndex = 1;
        mTabs.selectTab(mTabs.getTabAt(1));
    }

    private void confirmStopPlan() {
        String title = getString("Plans_Stop_Plan_Confirm_Title");
        String message = getString("Plans_Stop_Plan_Confirm_Message");
        // Only the YES button stops the plan; any other button just closes the dialog.
        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES) {
                    stopPlan();
                }
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);
    }

	public void stopPlan() {
        getPlansManager().stopPlan(mPlan);
		// The details tab is selected before the configuration tab is removed, so the removed tab
		// is not the selected one. When the selection changes, the tab listener also redraws the
		// details page.
		mTabs.selectTab(mTabs.getTabAt(0));
		removeConfigurationTab();
	}

	private PlansManager getPlansManager() {
        // A new manager is built on every call, so the fragment holds no manager state between
        // calls.
        return new PlansManager(getContext(), getLibrary());
    }

    private void goToPlanItem(int index) {
        // Resolves the current calendar day, then its plan day, then the item at the given
        // position. It records the current plan info on the library before notifying the activity.
        PlanCalendarDay calendarDay = mPlan.getPlanCalendar().getFromIndex(mCalendarDayIndex);
        PlanDay planDay = calendarDay != null ? calendarDay.getPlanDay() : null;
        if (planDay != null) {
            PlanItem planItem = planDay.getItems().get(index);
            if (planItem != null) {
                getLibrary().getCurrentPlanInfo().setInfo(mPlan, planDay, planItem);
                mPlanListener.onPlanItemSelected(getPlan(), planItem);
            }
        }
    }

    @Override
    public void updateColorTheme() {
        // Each view is null-checked because a theme change can arrive before the views or tabs
        // exist. The page is redrawn only when a viewer is present.
        if (getView() != null) {
            getView().setBackgroundColor(getBackgroundColor());
        }
        if (getContainerLayout() != null) {
            getContainerLayout().setBackgroundColor(getBackgroundColor());
        }
        if (mTabs != null) {
            updateTabColors();
        }
        if (hasViewer()) {
            getViewer().setBackgroundColor(getBackgroundColor());
            displayPlan();
        }
    }

    protected ImageManager getImageManager() {
        return getDataManager().getImageManager();
    }

	public Plan getPlan() {
		return mPlan;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// An activity that does not implement OnPlanListener causes an exception here. A context
		// that is not an Activity leaves the listener null.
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

    /**
     * Callbacks the hosting activity implements. This fragment calls onPlanItemSelected and
     * onPlanLaunchSetup, and PlanDatePickerFragment calls onPlanSetupDatePicked.
     */
    public interface OnPlanListener {
		void onPlanSelected(String planId);
		void onPlanItemSelected(Plan plan, PlanItem planItem);
		void onPlanLaunchSetup(Plan plan);
		void onShowPlanSetupTimePicker(Plan plan, int hour);
        void onPlanSetupTimePicked();
        void onShowPlanStartDatePicker(Plan plan);
        void onPlanSetupDatePicked();
        void onPlanSetupCompleted(Plan plan);
    }
}
