package org.renvaren.app.android.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.renvaren.app.android.common.fragment.OnboardingPagerAdapter;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.onboarding.OnboardingDisplayWriter;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreens;
import org.renvaren.app.lib.common.utils.StringUtils;

public class OnboardingActivity extends CommonBaseActivity {
	private static final String ONBOARDING_COMPLETED_KEY = "onboarding-completed";
	public static final String EXTRA_SHOW_ONBOARDING = "show-onboarding";

	private ViewPager2 mViewPager;
	private Button mButtonSkip;
	private Button mButtonNext;
	private TabLayout mTabLayout;
	private OnboardingPagerAdapter mAdapter;
	private View mBottomBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Draw content behind the system bars
		EdgeToEdge.enable(this);
		
		super.onCreate(savedInstanceState);
		
		// Go straight to the main activity if onboarding is completed and not explicitly requested
		if (isOnboardingCompleted() && !isShowOnboardingRequested()) {
			// Returning right after navigating skips layout inflation and all view setup, since
			// this activity is already finishing.
			navigateToMainActivity();
			return;
		}

		// Inflate the layout and use it as the content view
		View layoutView = getLayoutInflater().inflate(R.layout.activity_onboarding, null);
		setContentView(layoutView);
		
		// Get application data manager
		AppDefinition app = getDataManager().getAppDefinition();
		setAppDefinition(app);

		// Load onboarding configuration if not already loaded
		if (!app.hasOnboardingScreen()) {
			// The screens must be loaded before getScreens() is used for colors and button state
			// further down.
			getDataManager().loadOnboardingConfig();
		}
		
		// Handle system bars and window insets
		initSystemBarAndInsets(layoutView);

		// Initialize views
		mViewPager = findViewById(R.id.viewPager);
		mButtonSkip = findViewById(R.id.buttonSkip);
		mButtonNext = findViewById(R.id.buttonNext);
		mTabLayout = findViewById(R.id.tabLayout);

		// Initialize bottom bar
		mBottomBar = findViewById(R.id.bottomBar);

		// Get screens to determine initial background color
		int color = getScreens().isEmpty() ? Color.WHITE : getScreenBackgroundColor(0);

		// Apply background color to the layout view (for page 0 background)
		layoutView.setBackgroundColor(color);
		// Also set on ViewPager to ensure consistency
		mViewPager.setBackgroundColor(color);
		// Initialize bottom bar color
		mBottomBar.setBackgroundColor(color);

		// Set up ViewPager
		mAdapter = new OnboardingPagerAdapter(this, app);
		
		mViewPager.setAdapter(mAdapter);
		
		// Register callback for ViewPager scrolling to transition bottom bar colors
		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Only transition bottom bar colors
				int nextPosition = position;
				// Every page but the last blends its color with the next page's color by
				// positionOffset; for example, halfway from white to black gives about
				// (127,127,127). The last page has no next page, so it keeps its own color, and
				// position + 1 is never read out of range.
				if (position < getScreens().size() - 1) {
					// Get current and next page colors
					int currentColor = getScreenBackgroundColor(position);
					int nextColor = getScreenBackgroundColor(position + 1);

					// Interpolate between colors based on scroll progress for bottom bar
					int interpolatedColor = blendColors(currentColor, nextColor, positionOffset);
					mBottomBar.setBackgroundColor(interpolatedColor);
				} else {
					nextPosition = getScreens().size() - 1;
					// Last page - use its color
					mBottomBar.setBackgroundColor(getScreenBackgroundColor(nextPosition));
				}
			}
			
			@Override
			public void onPageSelected(int position) {
				// Buttons and dot colors refresh on every selection, whether it comes from a swipe
				// or from Next.
				super.onPageSelected(position);
				// Update buttons and control colors
				updateButtons(position);
			}
		});

		// Setup TabLayout with ViewPager2 using TabLayoutMediator
		TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager,
				new TabLayoutMediator.TabConfigurationStrategy() {
					@Override
					public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
						// Set custom view for tab as round dot
						tab.setCustomView(R.layout.tab_dot);
					}
				});
		// Tabs are created only on attach, and updateButtons(0) below depends on them to color the
		// dots, so attach has to come first.
		tabLayoutMediator.attach();


		// Apply fonts based on font family from styles
		Typeface buttonFont = getTypefaceUsingInterfaceFont("ui.onboarding.button");
		if (buttonFont != null) {
			mButtonSkip.setTypeface(buttonFont);
			mButtonNext.setTypeface(buttonFont);
		}

		// Style Next button with rounded background (background-color property)
		styleNextButton();

		// Initial button update
		updateButtons(0);

		// Setup button listeners
		mButtonNext.setOnClickListener(v -> onNextButtonPressed());
		mButtonSkip.setOnClickListener(v -> onSkipButtonPressed());
	}
	
	/**
	 * Get the background color for a specific page from the onboarding display writer.
	 */
	private int getScreenBackgroundColor(int position) {
		OnboardingScreen screen = getScreens().get(position);
		OnboardingDisplayWriter writer = getDataManager().getOnboardingDisplayWriter();
		String bgColorStr = writer.getBackgroundColor(screen);
		return GraphicsUtils.parseColor(bgColorStr, Color.WHITE);
	}
	
	/**
	 * Get the onboarding screens from the app definition.
	 */
	private OnboardingScreens getScreens() {
		AppDefinition app = getDataManager().getAppDefinition();
		return app.getOnboardingScreens();
	}

	/**
	 * Blend two colors based on a ratio
	 * @param color1 Starting color
	 * @param color2 Ending color
	 * @param ratio Blend ratio (0.0 = color1, 1.0 = color2)
	 * @return Interpolated color
	 */
	private int blendColors(int color1, int color2, float ratio) {
		// Linear blend of each RGB channel; alpha is dropped, so the result is always opaque. With
		// ratio 0.25, a red channel of 200 blending to 100 gives 200*0.75 + 100*0.25 = 175, and
		// the cast to int truncates toward zero.
		final float inverseRatio = 1f - ratio;
		final float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
		final float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
		final float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private void onSkipButtonPressed() {
		// Complete onboarding
		completeOnboarding();
	}

	private void onNextButtonPressed() {
		int currentItem = mViewPager.getCurrentItem();
		// Compares against the adapter's count, not getScreens(). At or past the last index, Next
		// completes onboarding.
		if (currentItem < mAdapter.getItemCount() - 1) {
			// Move to next screen
			mViewPager.setCurrentItem(currentItem + 1);
		} else {
			// Last screen - complete onboarding
			completeOnboarding();
		}
	}

	private void updateButtons(int position) {
		// An empty screen list gives size() - 1 == -1, so no position counts as the last screen.
		boolean isLastScreen = (position == getScreens().size() - 1);

		// Skip button is always "Skip"
		mButtonSkip.setText(getButtonText("Onboarding_Button_Skip"));

		if (isLastScreen) {
			// Last screen: show "Start" button, hide "Skip"
			mButtonNext.setText(getButtonText("Onboarding_Button_Start"));
			// INVISIBLE, not GONE, keeps Skip's space so Next does not move on the last page.
			mButtonSkip.setVisibility(View.INVISIBLE);
		} else {
			// Other screens: show "Next" button, show "Skip"
			mButtonNext.setText(getButtonText("Onboarding_Button_Next"));
			mButtonSkip.setVisibility(View.VISIBLE);
		}
		
		updateControlColors(position);
	}

	private String getButtonText(String stringId) {
		// The text transform applies to Skip, Next and Start alike; any value other than uppercase
		// or lowercase leaves the text as it is.
		String btnText = getString(stringId);
		String textTransform = getAppConfig().getStylePropertyValue("ui.onboarding.button", "text-transform");
		if (StringUtils.isNotBlank(textTransform)) {
			if (textTransform.equalsIgnoreCase("uppercase"))
				btnText = btnText.toUpperCase();
			else if (textTransform.equalsIgnoreCase("lowercase"))
				btnText = btnText.toLowerCase();
		}
		return btnText;
	}

	private void updateControlColors(int position) {
		int controlColor = Color.BLACK;
		// The range guard keeps control colors black when the position has no matching screen,
		// such as page 0 with an empty list.
		if (position >= 0 && position < getScreens().size()) {
			OnboardingDisplayWriter writer = getDataManager().getOnboardingDisplayWriter();
			String controlColorStr = writer.getControlColor(getScreens().get(position));
			controlColor = GraphicsUtils.parseColor(controlColorStr, Color.BLACK);
		}
		// Update skip button text color
		mButtonSkip.setTextColor(controlColor);

		// Update tab dot colors: filled dot for selected, outline dot for the rest
		for (int i = 0; i < mTabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = mTabLayout.getTabAt(i);
			View tabCustomView = tab != null ? tab.getCustomView() : null;
			if (tabCustomView != null) {
				// Each tab's custom view gets its own selector, so the selected dot shows filled
				// and the others show an outline in the current page's control color.
				tabCustomView.setBackground(buildDotDrawable(controlColor));
			}
		}
	}

	private StateListDrawable buildDotDrawable(int controlColor) {
		GradientDrawable filledBg = new GradientDrawable();
		filledBg.setShape(GradientDrawable.OVAL);
		filledBg.setColor(controlColor);

		GradientDrawable outlineBg = new GradientDrawable();
		outlineBg.setShape(GradientDrawable.OVAL);
		outlineBg.setColor(Color.TRANSPARENT);
		outlineBg.setStroke(dpToPixels(1), controlColor);

		StateListDrawable selector = new StateListDrawable();
		// The selected state must be added before the empty catch-all state; StateListDrawable
		// uses the first match, so the reverse order would never show the filled dot.
		selector.addState(new int[]{android.R.attr.state_selected}, filledBg);
		selector.addState(new int[]{}, outlineBg);
		return selector;
	}

	/**
	 * Helper method to easily access CommonDataManager.
	 * @return The CommonDataManager object
	 */
	private CommonDataManager getDataManager(){
		return getAppApplication().getDataManager();
	}
	
	/**
	 * Let content draw behind the system bars, hide the system bars and
	 * apply window insets to the given root view.
	 */
	private void initSystemBarAndInsets(View root) {
		Window w = getWindow();
		androidx.core.view.WindowCompat.setDecorFitsSystemWindows(w, false);

		// Override to transparent to keep the bar areas clear (Android versions below API level 35)
		if (Build.VERSION.SDK_INT < 35) {
			// On API 35 and above the platform manages bar colors for edge-to-edge apps, so the
			// colors are set only on lower levels.
			w.setStatusBarColor(Color.TRANSPARENT);
			w.setNavigationBarColor(Color.TRANSPARENT);
		}

		// Hide system bars (both status and navigation) for immersive experience
		androidx.core.view.WindowInsetsControllerCompat insetsController =
				androidx.core.view.WindowCompat.getInsetsController(w, root);
		// System bars stay hidden; a swipe shows them for a moment without bringing back the inset
		// layout.
		insetsController.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
		insetsController.setSystemBarsBehavior(
				androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

		// Allow content to draw edge-to-edge.
		// We disable padding since we want the background to bleed to the edges
		ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
			@Override
			@NonNull
			public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
				// Insets are passed on unchanged, but the root never pads for them, so the page
				// background reaches the screen edges.
				v.setPadding(0, 0, 0, 0);
				return insets;
			}
		});
	}

	/**
	 * Apply styles to the Next button:
	 * - Background color from styles
	 * - Rounded pill shape
	 * - Fixed padding (no platform-specific ripple/highlight)
	 */
	private void styleNextButton() {
		String styleName = "ui.onboarding.button";

		String backColorStr = getAppConfig().getStylePropertyColorValue(styleName, "background-color");
		String textColorStr = getAppConfig().getStylePropertyColorValue(styleName, "color");

		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.RECTANGLE);
		// Falls back to a mid-grey background when the style gives no usable color.
		bg.setColor(GraphicsUtils.parseColor(backColorStr, Color.parseColor("#616161")));
		// A very large radius is clamped to half the button height, which gives a pill shape
		// whatever the text size.
		bg.setCornerRadius(dpToPixels(999));

		// Use fixed padding to avoid oversized touch/highlight area
		int hPad = dpToPixels(18);
		int vPad = dpToPixels(8);
		mButtonNext.setPadding(hPad, vPad, hPad, vPad);

		mButtonNext.setBackground(bg);
		mButtonNext.setTextColor(GraphicsUtils.parseColor(textColorStr, Color.WHITE));

		// Remove stateful animations (e.g., lift/ripple elevation changes)
		mButtonNext.setStateListAnimator(null);
	}

	/**
	 * Mark onboarding as completed and navigate to main activity.
	 */
	private void completeOnboarding() {
		// Mark onboarding as completed
		SharedPreferences prefs = getSharedPreferences();
		// apply() writes asynchronously. The flag is set before navigating, so the next launch
		// goes straight to the main activity.
		prefs.edit().putBoolean(ONBOARDING_COMPLETED_KEY, true).apply();
		navigateToMainActivity();
	}

	private void navigateToMainActivity() {
		Intent intent = new Intent(this, getMainActivityClass());
		// CLEAR_TASK together with NEW_TASK removes this activity and everything under it, so Back
		// from the main activity does not return to onboarding.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Check if onboarding has been completed.
	 */
	private boolean isOnboardingCompleted() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(ONBOARDING_COMPLETED_KEY, false);
	}

	private boolean isShowOnboardingRequested() {
		Intent intent = getIntent();
		return intent != null && intent.getBooleanExtra(EXTRA_SHOW_ONBOARDING, false);
	}

	public OnboardingPagerAdapter getAdapter() {
		return mAdapter;
	}
}
