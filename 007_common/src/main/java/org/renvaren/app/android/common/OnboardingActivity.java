/*
 * Shows a paged onboarding flow, or goes straight to the main activity when the stored
 * "onboarding-completed" flag is already set. onCreate loads the onboarding config if the app
 * definition has no screen yet, binds a pager adapter to a ViewPager2, links a dot TabLayout to
 * it, and registers a page callback. That callback blends the bottom bar colour between
 * neighbouring screens' background colours and relabels the buttons. Next moves forward one page
 * or, on the last page, completes; Skip completes at once; completing stores the flag and replaces
 * the task with the main activity.
 */
package org.renvaren.app.android.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

/**
 * Activity for displaying the app onboarding screens
 */
public class OnboardingActivity extends CommonBaseActivity {

	private ViewPager2 mViewPager;
	private Button mButtonSkip;
	private Button mButtonNext;
	private OnboardingPagerAdapter mAdapter;
	private View mBottomBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		// Checked before any layout is inflated so a returning user never sees onboarding; the
		// return stops setup from running on an activity that is already finishing.
		if (isOnboardingCompleted()) {
			// Onboarding already completed; go straight to main activity
			navigateToMainActivity();
			return;
		}
		View layoutView = getLayoutInflater().inflate(R.layout.activity_onboarding, null);
		setContentView(layoutView);

		AppDefinition app = getDataManager().getAppDefinition();
		// Loads the config only when no screen is present; this must happen before the adapter and
		// the colour and button helpers read the screens.
		if (!app.hasOnboardingScreen())
			getDataManager().loadOnboardingConfig();

		initSystemBarAndInsets(layoutView);
		mViewPager = findViewById(R.id.viewPager);
		mButtonSkip = findViewById(R.id.buttonSkip);
		mButtonNext = findViewById(R.id.buttonNext);
		TabLayout tabLayout = findViewById(R.id.tabLayout);
		mBottomBar = findViewById(R.id.bottomBar);
		int backgroundColor = 0xFFFFFFFF;
		layoutView.setBackgroundColor(backgroundColor);
		mViewPager.setBackgroundColor(backgroundColor);
		mAdapter = new OnboardingPagerAdapter(this, app);
		mViewPager.setAdapter(mAdapter);

		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the page on the left and positionOffset its 0 to 1 fraction toward
				// the next page, so position 1 with offset 0.25 gives 75% of screen 1's colour and
				// 25% of screen 2's; the last page has no next index, so it keeps its own colour.
				if (position < getScreens().size() - 1) { // Don't animate from last to "first"!
					int colorFrom = getScreenBackgroundColor(position);
					int colorTo = getScreenBackgroundColor(position+1);
					int blendedColor = blendColors(colorFrom, colorTo, positionOffset);
					mBottomBar.setBackgroundColor(blendedColor);
				} else {
					mBottomBar.setBackgroundColor(getScreenBackgroundColor(getScreens().size() - 1));
				}
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				updateButtons(position);
			}
		});

		new TabLayoutMediator(tabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
				tab.setCustomView(R.layout.tab_dot); // Set each tab to use the dot layout
			}
		}).attach();

		// Labels the first page, since onPageSelected is the only other caller and runs only when
		// the selected page changes.
		updateButtons(0); // sets up initial state of buttons
		mButtonNext.setOnClickListener(v -> onNextButtonPressed());
		mButtonSkip.setOnClickListener(v -> onSkipButtonPressed());

		styleNextButton();
	}

	/**
	 * Reads the screen's colour string through the onboarding display writer and parses it,
	 * passing opaque white as the fallback.
	 */
	private int getScreenBackgroundColor(int position) {
		OnboardingScreen screen = getScreens().get(position);
		OnboardingDisplayWriter writer = getDataManager().getOnboardingDisplayWriter();
		String bgColorStr = writer.getBackgroundColor(screen);
		int backgroundColor = GraphicsUtils.parseColor(bgColorStr, 0xFFFFFFFF);
		return backgroundColor;
	}

	private OnboardingScreens getScreens() {
		AppDefinition app = getDataManager().getAppDefinition();
		return app.getOnboardingScreens();
	}

	/**
	 * Mixes each RGB channel linearly and truncates it; alpha is dropped and the result is always
	 * opaque, e.g. red 255 to 0 at ratio 0.25 gives 191.25, stored as 191.
	 */
	private int blendColors(int color1, int color2, float ratio) {
		float inverseRatio = 1f - ratio;

		float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
		float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
		float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);

		return Color.rgb((int) r, (int) g, (int) b);
	}

	private void onSkipButtonPressed() {
		// Skip the remaining screens and finish
		completeOnboarding();
	}

	private void onNextButtonPressed() {
		int currentItem = mViewPager.getCurrentItem();
		// Below the adapter's last index this advances one page; on the last index it finishes
		// onboarding instead.
		if (currentItem < (mAdapter.getItemCount() - 1)) {
			mViewPager.setCurrentItem(currentItem + 1);
		} else {
			// Last page reached: done with onboarding
			completeOnboarding();
		}
	}

	private void updateButtons(int position) {
		// On the last page Next reads "Start" and Skip becomes INVISIBLE, which hides it while
		// keeping its layout space.
		boolean last = (position == (getScreens().size() - 1));

		mButtonSkip.setText(getString("Onboarding_Button_Skip"));
		if (last) {
			mButtonNext.setText(getString("Onboarding_Button_Start"));
			mButtonSkip.setVisibility(View.INVISIBLE);
		} else {
			mButtonNext.setText(getString("Onboarding_Button_Next"));
			mButtonSkip.setVisibility(View.VISIBLE);
		}
	}

	private CommonDataManager getDataManager() {
		return getAppApplication().getDataManager();
	}

	private void initSystemBarAndInsets(View layoutView) {
		Window window = getWindow();

		WindowCompat.setDecorFitsSystemWindows(window, false); // Let content live edge-to-edge beneath system bars

		// Below API level 35 the bars are made transparent so content drawn beneath them shows
		// through.
		if (Build.VERSION.SDK_INT < 35) {
			//noinspection deprecation
			window.setStatusBarColor(Color.TRANSPARENT);
			//noinspection deprecation
			window.setNavigationBarColor(Color.TRANSPARENT);
		}
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, layoutView);
		// Hides both system bars; a swipe brings them back only briefly.
		controller.hide(WindowInsetsCompat.Type.systemBars());
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		ViewCompat.setOnApplyWindowInsetsListener(layoutView, new OnApplyWindowInsetsListener() {
			@NonNull
			@Override
			public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
				// Zeroes padding and returns the insets unconsumed, so the content stays
				// full-bleed under the system bars.
				v.setPadding(0,0,0,0);
				return insets;
			}
		});
	}

	private void styleNextButton() {
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.RECTANGLE);
		bg.setColor(Color.parseColor("#808080"));
		// A radius far larger than half the button's height rounds both ends into a pill shape.
		bg.setCornerRadius(dpToPixels(999));

		int padH = dpToPixels(18);
		int padV = dpToPixels(8);

		mButtonNext.setPadding(padH, padV, padH, padV);
		mButtonNext.setBackground(bg);
		mButtonNext.setTextColor(0xFFFFFFFF);

		// Remove the default elevation animator
		mButtonNext.setStateListAnimator(null);
	}

	private void completeOnboarding() {
		SharedPreferences prefs = getSharedPreferences();
		// Uses the same key that isOnboardingCompleted reads; apply() saves in the background, so
		// navigation is not delayed.
		prefs.edit().putBoolean("onboarding-completed", true).apply();
		navigateToMainActivity();
	}

	/**
	 * Navigate to the main activity and clear backstack
	 */
	private void navigateToMainActivity() {
		Intent intent = new Intent(this, getMainActivityClass());
		// CLEAR_TASK with NEW_TASK removes this activity and everything below it, so Back from the
		// main activity cannot return to onboarding.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Check if onboarding has already been completed
	 *
	 * @return true if onboarding is completed, false otherwise
	 */
	private boolean isOnboardingCompleted() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean("onboarding-completed", false);
	}

	/**
	 * Null until onCreate reaches the adapter setup, and stays null when onboarding was already
	 * completed.
	 */
	public OnboardingPagerAdapter getAdapter() {
		return mAdapter;
	}

}
