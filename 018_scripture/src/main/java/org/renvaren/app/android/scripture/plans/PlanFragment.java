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
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanCalendarDay;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.plans.PlanSetupType;
import org.renvaren.app.lib.scripture.plans.Plans;

/**
 * Shows one reading plan in three tabs: details (0), the calendar day page (1) and, once the plan
 * has started, configuration (2). The tab position maps directly to the HTML produced in
 * displayPlan().
 */
public class PlanFragment extends BaseViewerFragment {
	/**
	 * The hosting activity must implement this, or onAttach throws a ClassCastException.
	 */
	public interface OnPlanListener {
		void onPlanSelected(String planName);
		void onPlanItemSelected(Plan plan, PlanItem item);
		void onPlanLaunchSetup(Plan plan);
		void onPlanSetupCompleted(Plan plan);
		void onShowPlanSetupTimePicker(Plan plan, int currentTimeId);
		void onPlanSetupTimePicked();
		void onShowPlanStartDatePicker(Plan plan);
		void onPlanSetupDatePicked();
	};
	private int mTabPosition = 0;
	/**
	 * This is a 1-based index into the plan calendar, not a plan day number. A plan day is mapped
	 * to its calendar day in onCreate and in "PLAN-continue".
	 */
	private int mCalendarDayIndex = 1;
	private Plan mPlan;
	private TabLayout mTabs;
	private OnPlanListener mPlanListener;
	/**
	 * Delayed link actions are posted on the main looper so that they run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static PlanFragment newInstance(String planName, int planDay) {
		PlanFragment f = new PlanFragment();

		Bundle args = new Bundle();
		args.putString("plan-id", planName);
		args.putInt("plan-day", planDay);
		f.setArguments(args);

		return f;
	}

	public PlanFragment() {
	}

	@Override
	public int getPageMode() {
		return 81;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or non-positive "plan-day" means "resume", that is, the next uncompleted day,
		// or day 1 once every day is done.
		int planDayIndex = -1;
		Bundle args = getArguments();
		if (args != null) {
			String planId = args.getString("plan-id");
			mPlan = getPlans().getPlan(planId);
			planDayIndex = args.getInt("plan-day");
		}

		if(!mPlan.isLoaded())
			getReaderDataManager().loadPlan(mPlan); // Put on separate thread?
		// Plans are re-read from the local database before asking for the next uncompleted day, so
		// the start day reflects saved progress.
		getPlansManager().readPlansFromLocalDatabase();
		if(planDayIndex < 1) {
			PlanDay planDay = mPlan.getNextUncompletedPlanDay();
			if(planDay != null) {
				planDayIndex = planDay.getDay();
			} else {
				planDayIndex = 1;
			}
		}
		if(mPlan != null) {
			PlanDay planDay = mPlan.getDay(planDayIndex);
			PlanCalendarDay calendarDay = mPlan.getPlanCalendar().getFromPlanDay(planDay);
			// Falls back to calendar index 1 if the plan day has no calendar entry.
			mCalendarDayIndex = calendarDay!=null ? calendarDay.getIndex() : 1;
		}
	}

	@Override
	protected String getBodyStyleName() {
		return "body.plan-details";
	}

	@Override
	protected void displayContent() {
		// The order matters. The image goes to container index 0 and the tabs to index 1, so both
		// sit above the viewer.
		addTopImage();
		addTabs();
		getViewer().enableJavaScript();
		displayPlan();
	}

	private void addTopImage() {
		if(mPlan.hasImage()) {
			String imgFilename = mPlan.getImage().getFilename();
			try {
				Drawable d = getImageManager().loadImageFromAssets(imgFilename);
				if(d != null) {
					CustomImageView topImage = createImageViewTopImage(d);
					getContainerLayout().addView(topImage, 0);
				}
			} catch (IOException | RuntimeException e) {
				Log.e("Plans", "Failed to load image: " + e.getMessage());
			} catch(OutOfMemoryError e) {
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

		int iconColor = getTabIconColor();

		TabLayout.Tab newTab = tabs.newTab();
		Drawable d = GraphicsUtils.getDrawableWithColor(getActivity(), R.drawable.ic_info_outline_black_24, iconColor);
		newTab.setIcon(d);
		tabs.addTab(newTab);

		newTab = tabs.newTab();
		d = GraphicsUtils.getDrawableWithColor(getActivity(), R.drawable.ic_calendar_month_black_24, iconColor);
		newTab.setIcon(d);
		tabs.addTab(newTab);

		// The configuration tab exists only while the plan is started. startPlanAfterSetup adds it
		// and stopPlan removes it.
		if(mPlan.isStarted()) {
			addConfigurationTab();
		}

		// This selection happens before the listener is attached, so it does not trigger
		// displayPlan(). displayContent() calls that once itself.
		mTabPosition = mPlan.isStarted() ? 1 : 0;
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
		String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.text", "color");
		int color = GraphicsUtils.parseColor(iconColorStr, Color.DKGRAY);
		return color;
	}

	private void addConfigurationTab() {
		TabLayout.Tab newTab = mTabs.newTab();
		int resId = org.renvaren.app.android.common.R.drawable.ic_settings_black_24;
		Drawable d = GraphicsUtils.getDrawableWithColor(getActivity(), resId, getTabIconColor());
		newTab.setIcon(d);
		mTabs.addTab(newTab);
	}
	private void removeConfigurationTab() {
		// The configuration tab is always the third, so only a count of 3 means it is present.
		// This makes a second stop harmless.
		if(mTabs.getTabCount() == 3) {
			mTabs.removeTabAt(2);
		}
	}

	private void updateTabColors() {
		int color = getStyleColor("ui.plans.tabs", "background-color");
		mTabs.setBackgroundColor(color);

		// The dark theme uses a fixed light-grey indicator in place of the styled tab colour.
		if(getLibrary().getConfig().getCurrentColorTheme().equals("Dark")) {
			mTabs.setSelectedTabIndicatorColor(Color.LTGRAY);
		}
		else {
			color = getStyleColor("ui.plans.tabs", "color");
			mTabs.setSelectedTabIndicatorColor(color);
		}

		final int[][] states = {
				new int[]{-android.R.attr.state_checked}, // not checked
				new int[]{android.R.attr.state_checked}, // checked
				new int[]{}
		};
		String textColorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.text", "color");
		int textColor = GraphicsUtils.parseColor(textColorStr, Color.BLACK);
		// The same colour is used for every state, so selected and unselected tab text look alike.
		// Only the indicator marks the selection.
		final int[] colors = new int[] {
				textColor,
				textColor,
				textColor
		};
		ColorStateList textColorsStateList = new ColorStateList(states, colors);

		mTabs.setTabTextColors(textColorsStateList);
	}

	private void updateAfterTabChange(int position) {
		mTabPosition = position;
		displayPlan();
	}

	private CustomImageView createImageViewTopImage(Drawable d) {
		CustomImageView imageView = new CustomImageView(getActivity(), null);
		updateLayoutParamsForImageView(imageView, d);

		imageView.setAdjustViewBounds(true); // do this to allow image to fit in screen and preserve aspect ratio
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageDrawable(d);
		imageView.requestLayout();
		return imageView;
	}

	private void updateLayoutParamsForImageView(ImageView imageView, Drawable d) {
		Rect dim = getImageViewDimensions(d);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());
		// Set margins to fine tune position of image so it looks good
		int leftRightMargin = 0;
		if(dim.width() == ViewGroup.LayoutParams.MATCH_PARENT)
		{
			// Make margin big enough to insure text doesn't touch screen edges
			leftRightMargin = 4;
		}
		else {
			// When image width is being explicitly adjusted (because it has too much
			// empty space on left and right), center horizontally.
			leftRightMargin = (getScreenWidth() - dim.width()) / 2;
		}
		int topMargin = dpToPixels(4); // add just a little extra space at top (besides original
									   // 4dp margin which was already here).
		layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);
		imageView.setLayoutParams(layoutParams);
	}

	/**
	 * Caps the image height at a percentage of the screen height. For example, on a 1080x2000
	 * screen, a 1000x2000 image projects to 2160 high, which is more than the 800 allowed. It
	 * becomes 800 high and 400 wide. Images within the cap fill the width and wrap their height.
	 */
	private Rect getImageViewDimensions(Drawable d) {
		int screenWidth = getScreenWidth();
		int allowableHeight = (int) (getScreenHeight() * getMaxPercentScreenHeightForImages() / 100.0);
		// A drawable with no intrinsic width makes this ratio infinite or NaN.
		double hwRatio = (double) d.getIntrinsicHeight() / d.getIntrinsicWidth();
		int projectedHeight = (int) (screenWidth * hwRatio);
		int imgViewHeight;
		int imgViewWidth;
		if (projectedHeight > allowableHeight) {
			// center image horizontally (since already wraps_content)
			imgViewHeight = allowableHeight; // keep image view height as max the allowableHeight
			imgViewWidth = (int) (allowableHeight / hwRatio); // adjust image view width so it isn't too wide
		} else {
			// default to nice-looking settings where the image viewer is the full screen width with a nice amount of top padding,
			// and the image inside is allowed to use the full allowed image view height.
			imgViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			imgViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT; // just leave this as wrap_content
		}
		return new Rect(0, 0, imgViewWidth, imgViewHeight);
	}

	private int getMaxPercentScreenHeightForImages() {
		// Usually it's ok to let images, when at their full width, take up the whole available
		// screen width, even if they have to go to the bottom of the screen in terms of vertical
		// space. But sometimes images are tall. When that is the case, we don't want this to take
		// up the whole screen, because we need some space left over for text. This puts a cap on
		// how much of the screen can be used for image height.
		int max = 40; // for now we're just configuring this in code, with 40% as the max height for tall images
		return max;
	}

	@Override
	protected Rect getPaddingDp() {
		return new Rect(0, 0, 0, 0);
	}

	/**
	 * This can be reached from a tab change before onCreate's load has been relied on, so it loads
	 * the plan if needed.
	 */
	private void displayPlan() {
		if(!mPlan.isLoaded())
			getReaderDataManager().loadPlan(mPlan); // Put on separate thread?

		PlanDisplayWriter writer = new PlanDisplayWriter(getLibrary());
		String html = "";

		getViewer().disableLongClickTextSelection();

		switch(mTabPosition) {
			case(0):
				html = writer.getHtmlForPlanDetails(mPlan);
				break;
			case(1):
				html = writer.getHtmlForPlanDayPage(mPlan, mCalendarDayIndex);
				break;
			case(2):
				html = writer.getHtmlForPlanConfigTab();
				break;
			default:
				break;
		}
		getViewer().loadHtml(html);
	}

	@Override
	protected void handleLinkPressed(String url) {
		String linkText = StringUtils.removePathFromUrl(url);
		// "D-n" selects a calendar day. The value is clamped to the calendar size, and only the
		// item list is swapped in through JavaScript rather than reloading the page.
		if(linkText.startsWith("D-")) {
			int index = Integer.parseInt(linkText.substring(2));
			this.mCalendarDayIndex = Integer.min(index, getPlan().getPlanCalendar().getCalendarDays().size());
			PlanCalendarDay calendarDay = getPlan().getPlanCalendar().getFromIndex(mCalendarDayIndex);
			if(calendarDay != null) {
				String htmlForItems = getDisplayWriter().getHtmlForPlanItems(calendarDay)
						.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
				// The item HTML is placed inside a single-quoted JavaScript string literal.
				getViewer().runJavaScript("replaceHtmlInsideContainer('" + htmlForItems + "');");
			}
		}
		else if(linkText.startsWith("R-")) {
			// should be just two digits in the string after "R-", indicating day item to show
			int index = Integer.parseInt(linkText.substring(2));
			// Add delay or else, if computer is fast enough, the screen switches back to the
			// plan details before it starts to select the day item.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					goToPlanItem(index);
				}
			},100);
		}
		else if(linkText.equals("PLAN-start")) {
			// The setup questions must be initialised for the chosen setup type before the setup
			// screen opens, because PlanSetupFragment reads them in onCreate.
			getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.START);
			mPlanListener.onPlanLaunchSetup(getPlan()); // Launch the plan setup screen
		}
		else if(linkText.equals("PLAN-continue")) {
			PlanDay planDay = mPlan.getNextUncompletedPlanDay();
			if(planDay != null) {
				PlanCalendarDay calendarDay = mPlan.getPlanCalendar().getFromPlanDay(planDay);
				mCalendarDayIndex = calendarDay.getIndex();
			}
			// Selecting tab 1 fires the tab listener, which redraws using the updated calendar
			// index. If every day is done, the previous index is kept.
			mTabs.selectTab(mTabs.getTabAt(1));
		}
		else if(linkText.equals("PLAN-setup-reminders")) {
			getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.REMINDERS);
			mPlanListener.onPlanLaunchSetup(getPlan()); // Launch the plan setup screen
		}
		else if(linkText.equals("PLAN-setup-dates")) {
			getPlans().initPlanSetupQuestions(mPlan, getDisplayWriter().getLocale(), PlanSetupType.DATES);
			mPlanListener.onPlanLaunchSetup(getPlan()); // Launch the plan setup screen
		}
		else if(linkText.equals("PLAN-stop")) {
			confirmStopPlan();
		}
	}

	private Plans getPlans() {
		return getLibrary().getPlans();
	}

	private PlanDisplayWriter getDisplayWriter() {
		return new PlanDisplayWriter(getLibrary());
	}

	/**
	 * Called when setup finishes. The first time, it starts the plan and adds the configuration
	 * tab. Later times only store the new setup answers. Alarms are restarted in both cases.
	 */
	public void startPlanAfterSetup() {
		if(!mPlan.isStarted()) {
			getPlansManager().startPlan(mPlan);
			addConfigurationTab();
		} else {
			// Just update with new setup answers
			getPlansManager().writePlanSetupToPlanDatabase(mPlan);
		}
		getAppApplication().getNotificationsManager().startAlarms();
		// The day index is reset before selecting tab 1, because the selection listener redraws
		// using this index.
		mCalendarDayIndex = 1;
		mTabs.selectTab(mTabs.getTabAt(1));
	}

	private void confirmStopPlan() {
		String title = getString("Plans_Stop_Plan_Confirm_Title");
		String message = getString("Plans_Stop_Plan_Confirm_Message");
		MessageDialogListener listener = new MessageDialogListener() {
			@Override
			public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
				if(buttonType == ButtonType.YES)
					stopPlan();
			}
		};
		MessageDialogInfo info = new MessageDialogInfo(title, message);
		info.setYesNoButtons();
		info.setListener(listener);
		showMessageDialog(info);
	}

	public void stopPlan() {
		getPlansManager().stopPlan(mPlan);
		// Switching to tab 0 first means the configuration tab is never the selected tab when it
		// is removed.
		mTabs.selectTab(mTabs.getTabAt(0));
		removeConfigurationTab();
	}

	/**
	 * A new manager is created on every call. No state is kept between calls.
	 */
	private PlansManager getPlansManager() {
		return new PlansManager(getContext(), getLibrary());
	}

	private void goToPlanItem(int index) {
		PlanCalendarDay calendarDay = mPlan.getPlanCalendar().getFromIndex(mCalendarDayIndex);
		PlanDay planDay = calendarDay != null ? calendarDay.getPlanDay() : null;
		if(planDay != null) {
			// The index comes from the link text. A value outside the day's item list throws
			// IndexOutOfBoundsException.
			PlanItem planItem = planDay.getItems().get(index);
			if(planItem != null) {
				// The current plan info is recorded before notifying the listener, so the item
				// screen can find its plan and day.
				getLibrary().getCurrentPlanInfo().setInfo(mPlan, planDay, planItem);
				mPlanListener.onPlanItemSelected(getPlan(), planItem);
			}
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
		if (context instanceof Activity){
			Activity activity = (Activity) context;
			try {
				mPlanListener = (OnPlanListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnPlanListener");
			}
		}
	}

}
