/*
 * Hosts the layout picker: a tabbed ViewPager with one page per layout mode, an optional add-Bible
 * button, and the apply step and change check that compare the chosen mode and collections with
 * the config. Results from the host activity, such as a selected, added or removed collection, are
 * passed on to the pager adapter. An added collection is held as pending with the mode of the page
 * current at that time. It is applied through a post on the pager once the adapter has a fragment
 * for that mode. applyLayout writes the mode and collections into the config and then tells the
 * listener whether anything differs.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.lib.scripture.config.LayoutsConfig;
import org.renvaren.app.lib.scripture.config.YouVersionConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutFragment extends BaseFragment {

	//region Declarations
	private static final String STYLE_LAYOUT_BUTTON = "ui.layout-button";
	private ViewPager mPager;
	private LayoutPagerAdapter mAdaptor;
	private LayoutFragment.OnLayoutListener mLayoutListener = null;
	/**
	 * Pending addition and its target mode; both are set and cleared together.
	 */
	private BookCollection mPendingAddedBookCollection;
	private LayoutMode mPendingAddedBookCollectionLayoutMode;
	//endregion

	//region Constructor and Factory
	public static LayoutFragment newInstance(AppLibrary library) {
		LayoutFragment f = new LayoutFragment();
		f.setLibrary(library);
		return f;
	}
	//endregion

	//region Show Fragment
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout, container, false);
		// Pads left, right and bottom to the system bars and keeps the existing top padding.
		initInsetsForLayout(view);
		mPager = (ViewPager) view.findViewById(R.id.pager);
		initAddBibleButton(view);
		TabLayout tabs = getTabs(view);
		mAdaptor = new LayoutPagerAdapter(getChildFragmentManager());
		mAdaptor.setLibrary(getLibrary());
		mPager.setAdapter(mAdaptor);
		tabs.setupWithViewPager(mPager);
		// With only one enabled layout the tab bar is hidden, and its colours and icons are
		// skipped.
		if (getLibrary().getConfig().getLayoutsConfig().getEnabledLayoutCount() == 1) {
			//Hide tabs if only one is enabled
			tabs.setVisibility(View.GONE);
		} else {
			updateTabsColor(tabs);
			tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
		}
		LayoutMode layoutMode = getConfig().getLayoutMode();
		// Opens on the tab of the mode currently saved in the config.
		int pos = mAdaptor.getTabPositionForLayoutMode(layoutMode);
		mPager.setCurrentItem(pos);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The page shown affects hasLayoutChanges, so a page switch is reported as a
				// change update.
				notifyLayoutChangesUpdated();
			}
		});
		// Retries any addition that came in before this view existed, because the earlier post was
		// skipped while mPager was null.
		postApplyPendingAddedBookCollection();
		updateColors(view);
		return view;
	}

	private void initAddBibleButton(View view) {
		Button btnAddBible = view.findViewById(R.id.btnAddBible);
		if (btnAddBible != null) {
			// Shown only when the YouVersion config has an app key and the add-Bibles-in-app flag
			// is set.
			if (canAddBiblesInApp()) {
				btnAddBible.setText(getString("YouVersion_Add_Bible_Button"));
				btnAddBible.setVisibility(View.VISIBLE);
				btnAddBible.setOnClickListener(v -> mLayoutListener.showLayoutAddBibleScreen());
				formatButton(getLibrary(), btnAddBible, STYLE_LAYOUT_BUTTON,
						getTypefaceUsingInterfaceFont(getLibrary(), STYLE_LAYOUT_BUTTON));
				setAddBibleButtonCornerRadius(btnAddBible);
				btnAddBible.setAllCaps(false);
			} else {
				btnAddBible.setVisibility(View.GONE);
			}
		}
	}

	private void setAddBibleButtonCornerRadius(Button btnAddBible) {
		if (btnAddBible.getBackground() instanceof GradientDrawable) {
			// mutate gives this button its own drawable, so the 12dp radius does not change other
			// views that share the background.
			GradientDrawable background = (GradientDrawable) btnAddBible.getBackground().mutate();
			background.setCornerRadius(dpToPixels(12));
		}
	}

	private boolean canAddBiblesInApp() {
		return getYouVersionConfig().hasAppKey() && getYouVersionConfig().isAddBiblesInAppEnabled();
	}

	private YouVersionConfig getYouVersionConfig() {
		return getLibrary().getYouVersionConfig();
	}

	private void initInsetsForLayout(View view) {
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
			return insets;
		});
	}

	@Override
	public int getPageMode() {
		return 52;
	}

	private void updateColors(View view) {
		String bgColorStr = getConfig().getStylePropertyColorValue("ui.dialog", "background-color");
		// Color.parseColor throws IllegalArgumentException if the style value cannot be parsed.
		int bgColor = Color.parseColor(bgColorStr);
		view.setBackgroundColor(bgColor);
	}
	//endregion

	//region Public Methods
	public void applyLayout() {
		LayoutMode currentLayoutMode = getConfig().getLayoutMode();
		// Built from the layouts config before anything is written, so the equals check below can
		// see what the save changed.
		LayoutsConfig savedLayoutsConfig = new LayoutsConfig(getConfig().getLayoutsConfig());
		int currentPos = mPager.getCurrentItem();
		LayoutMode newLayoutMode = mAdaptor.getLayoutMode(currentPos);
		// The new mode is taken from the page being shown, not from any stored selection.
		getConfig().setLayoutMode(newLayoutMode);
		mAdaptor.saveSelectedCollections();
		boolean changesMade = !savedLayoutsConfig.equals(getConfig().getLayoutsConfig());
		// A mode switch alone counts as a change, even if no collections differ.
		changesMade = (newLayoutMode != currentLayoutMode) || changesMade;
		mLayoutListener.onCloseLayoutChanges(changesMade);
	}

	public boolean hasLayoutChanges() {
		boolean result = false;
		// Returns false before the view has created the pager and adapter.
		if (mAdaptor != null && mPager != null) {
			LayoutMode currentLayoutMode = getConfig().getLayoutMode();
			LayoutMode newLayoutMode = mAdaptor.getLayoutMode(mPager.getCurrentItem());
			result = (newLayoutMode != currentLayoutMode) || mAdaptor.hasSelectedCollectionChanges();
		}
		return result;
	}
	//endregion

	//region Tab Methods

	private void updateTabsColor(TabLayout tabs) {
		if (tabs != null) {
			int color = getStyleColor("ui.layouts.tabs", "background-color");
			tabs.setBackgroundColor(color);
			color = getStyleColor("ui.layouts.tabs", "color");
			tabs.setSelectedTabIndicatorColor(color);
			// Only the exact theme name Dark selects the white icons.
			boolean isDark = getConfig().getCurrentColorTheme().equals("Dark");
			int tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.SINGLE_PANE);
			// A negative position means that mode has no tab, so it gets no icon.
			if (tabIndex >= 0) {
				int iconResId = isDark ? R.drawable.ic_layout_single_pane_white : R.drawable.ic_layout_single_pane;
				setTabIcon(tabs, tabIndex, iconResId);
			}
			tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.TWO_PANE);
			if (tabIndex >= 0) {
				int iconResId = isDark ? R.drawable.ic_layout_two_pane_white : R.drawable.ic_layout_two_pane;
				setTabIcon(tabs, tabIndex, iconResId);
			}
			tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.VERSE_BY_VERSE);
			if (tabIndex >= 0) {
				int iconResId = isDark ? R.drawable.ic_layout_interlinear_white : R.drawable.ic_layout_interlinear;
				setTabIcon(tabs, tabIndex, iconResId);
			}
		}
	}

	private void setTabIcon(TabLayout tabs, int tabIndex, int iconResId) {
		TabLayout.Tab tab = tabs.getTabAt(tabIndex);
		if (tab != null) {
			tab.setIcon(iconResId);
		}
	}

	private TabLayout getTabs(View view) {
		return view != null ? (TabLayout) view.findViewById(R.id.tabs) : null;
	}
	//endregion

	//region Handle Interaction
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				mLayoutListener = (LayoutFragment.OnLayoutListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnLayoutListener");
			}
		}
	}

	public void onBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc) {
		// Assumes onCreateView has run, since mAdaptor is dereferenced without a check.
		mAdaptor.onBookCollectionSelected(layoutMode, layoutItemIndex, bc);
		notifyLayoutChangesUpdated();
	}

	public void onBookCollectionAdded(BookCollection bc) {
		if (bc != null) {
			mPendingAddedBookCollection = bc;
			// Records the mode of the page showing now, so the collection goes to that page even
			// if the user moves on before the post runs.
			mPendingAddedBookCollectionLayoutMode = getCurrentLayoutMode();
			postApplyPendingAddedBookCollection();
		}
	}

	public void onBookCollectionRemoved(BookCollection bc) {
		// Before the view exists, a removal is ignored here; the page collections are refreshed
		// when the adapter is created.
		if (mAdaptor != null) {
			mAdaptor.refreshBookCollections();
			notifyLayoutChangesUpdated();
		}
	}

	private LayoutMode getCurrentLayoutMode() {
		LayoutMode layoutMode = getConfig().getLayoutMode();
		// Once the pager exists, the page being shown wins over the saved mode.
		if (mAdaptor != null && mPager != null) {
			layoutMode = mAdaptor.getLayoutMode(mPager.getCurrentItem());
		}
		return layoutMode;
	}

	private void applyPendingAddedBookCollection() {
		if (mPendingAddedBookCollection != null && mPendingAddedBookCollectionLayoutMode != null
				&& mAdaptor != null && mAdaptor.hasFragmentForLayoutMode(mPendingAddedBookCollectionLayoutMode)) {
			// Refreshes first so the adapter's collection objects match the library before the new
			// one is selected.
			mAdaptor.refreshBookCollections();
			mAdaptor.selectAddedBookCollection(mPendingAddedBookCollectionLayoutMode, mPendingAddedBookCollection);
			mPendingAddedBookCollection = null;
			mPendingAddedBookCollectionLayoutMode = null;
			notifyLayoutChangesUpdated();
		}
	}

	private void postApplyPendingAddedBookCollection() {
		if (mPager != null) {
			// Runs later on the UI thread, after the pager has had a chance to create its page
			// fragments.
			mPager.post(this::applyPendingAddedBookCollection);
		}
	}

	private void notifyLayoutChangesUpdated() {
		// Guards against a context that was not an Activity, in which case no listener was set.
		if (mLayoutListener != null) {
			mLayoutListener.onLayoutChangesUpdated();
		}
	}
	//endregion

	//region Interface
	public interface OnLayoutListener {
		/**
		 * Implemented by the host activity; both fragments cast their activity to this interface
		 * in onAttach.
		 */
		void showLayoutConfigurationScreen();
		void onCloseLayoutChanges(boolean changesMade);
		void showLayoutBookCollectionSelector(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc);
		void onLayoutBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc);
		void showLayoutAddBibleScreen();
		void onLayoutBookCollectionAdded(BookCollection bc);
		void showLayoutBookCollectionInfo(BookCollection bc);
		void onLayoutBookCollectionRemoved(BookCollection bc);
		void onLayoutChangesUpdated();
	}

	//endregion
}
