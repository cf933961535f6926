/*
 * Shows the layout settings screen: a ViewPager of per-mode layout pages under a tab strip, an
 * optional add-Bible button, and colors taken from the style config. onCreateView gives the
 * LayoutPagerAdapter the library and attaches it, then opens the tab of the stored layout mode and
 * records that mode for hasLayoutChanges. Events go out through the hosting activity's
 * OnLayoutListener, which onAttach sets. Incoming events (a collection selected, added or removed)
 * are forwarded to the adapter and from there to the page fragments. applyLayout writes the
 * selected mode and each page's selections back to the config and reports whether anything
 * changed.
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
	private ViewPager mPager;
	private LayoutPagerAdapter mAdaptor;
	private OnLayoutListener mLayoutListener = null;
	/**
	 * An added book collection, together with the mode of the tab showing when it arrived, kept
	 * until a fragment for that mode exists to receive it.
	 */
	private BookCollection mPendingAddedBookCollection;
	private LayoutMode mPendingAddedBookCollectionLayoutMode;
	/**
	 * Layout mode of the tab opened when the view was created; hasLayoutChanges compares the
	 * current tab against it.
	 */
	private LayoutMode mInitialLayoutMode;

	private static final String STYLE_LAYOUT_BUTTON = "ui.layout-button";

	public static LayoutFragment newInstance(AppLibrary library) {
		LayoutFragment f = new LayoutFragment();
		f.setLibrary(library);
		return f;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment.
		View view = inflater.inflate(R.layout.fragment_layout, container, false);
		initInsetsForLayout(view);

		mPager = view.findViewById(R.id.pager);

		initAddBibleButton(view);

		TabLayout tabs = getTabs(view);

		// The library must be set before setAdapter, because the pager and tab setup ask for the
		// page count, and the adapter caches a count of zero when it has no library.
		mAdaptor = new LayoutPagerAdapter(getChildFragmentManager());
		mAdaptor.setLibrary(getLibrary());
		mPager.setAdapter(mAdaptor);
		tabs.setupWithViewPager(mPager);
		// With only one enabled layout the tab strip is hidden, since there is nothing to switch
		// between.
		if (getLibrary().getConfig().getLayoutsConfig().getEnabledLayoutCount() == 1) {
			tabs.setVisibility(View.GONE);
		} else {
			updateTabsColor(tabs);
			tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
		}
		// Set the initial displayed page
		LayoutMode layoutMode = getConfig().getLayoutMode();
	    // Called after the adapter is attached, so the tab indices are filled in; a stored mode
	    // that is now disabled yields -1, which the pager treats as the first page.
	    int pos = mAdaptor.getTabPositionForLayoutMode(layoutMode);
		mPager.setCurrentItem(pos);
		// Taken from the pager rather than the config, so it reflects the page actually opened.
		mInitialLayoutMode = getCurrentLayoutMode();

		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				notifyLayoutChangesUpdated();
			}
		});

		// Applies a collection added before this view existed; posting runs it on a later pass of
		// the main thread, after the pager has had a chance to create its page fragments.
		postApplyPendingAddedBookCollection();
		updateColors(view);

		return view;
	}

	private void initAddBibleButton(View view) {
		Button btnAddBible = view.findViewById(R.id.btnAddBible);
		if (btnAddBible != null) {
			// The button appears only when that config has an app key and in-app adding of Bibles
			// is enabled.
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
		// Round the corners of the button background
		if (btnAddBible.getBackground() instanceof GradientDrawable) {
			// mutate gives this button its own drawable state, so the corner radius does not
			// change other views that share the same background.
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
			// Pads the left, right and bottom by the system bars while keeping the view's existing
			// top padding.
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
		// Color.parseColor throws IllegalArgumentException if the configured string is not a color
		// it can parse.
		int bgColor = Color.parseColor(bgColorStr);
		view.setBackgroundColor(bgColor);
	}

	@Override
	public void updateColorTheme() {
		View view = getView();
		if (view != null) {
			updateColors(view);
			updateTabsColor(getTabs(view));
			updateAddBibleButtonColor(view);
		}
		if (mAdaptor != null) {
			mAdaptor.updateColorTheme();
		}
	}

	private void updateAddBibleButtonColor(View view) {
		Button btnAddBible = view.findViewById(R.id.btnAddBible);
		if (btnAddBible != null && canAddBiblesInApp()) {
			formatButton(getLibrary(), btnAddBible, STYLE_LAYOUT_BUTTON,
				getTypefaceUsingInterfaceFont(getLibrary(), STYLE_LAYOUT_BUTTON));
			setAddBibleButtonCornerRadius(btnAddBible);
		}
	}

	public void applyLayout() {
		LayoutMode currentLayoutMode = getConfig().getLayoutMode();
		// This LayoutsConfig is built from the current one before the page fragments save; equals
		// against the config afterwards shows whether saving altered anything.
		LayoutsConfig savedLayoutsConfig = new LayoutsConfig(getConfig().getLayoutsConfig());
		int currentPos = mPager.getCurrentItem();
		LayoutMode newLayoutMode = mAdaptor.getLayoutMode(currentPos);
		// The new mode comes from the selected tab, while currentLayoutMode keeps the previously
		// stored value, so a tab switch alone also counts as a change.
		getConfig().setLayoutMode(newLayoutMode);
		mAdaptor.saveSelectedCollections();
		boolean changesMade = !savedLayoutsConfig.equals(getConfig().getLayoutsConfig());
		changesMade = (newLayoutMode != currentLayoutMode) || changesMade;
		mLayoutListener.onCloseLayoutChanges(changesMade);
	}

	/**
	 * Unlike applyLayout, this reads nothing from the config: it compares the selected tab with
	 * the mode recorded at view creation and asks the pages about unsaved selections. It returns
	 * false before the adapter and pager exist.
	 */
	public boolean hasLayoutChanges() {
		boolean result = false;
		if (mAdaptor != null && mPager != null) {
			LayoutMode newLayoutMode = mAdaptor.getLayoutMode(mPager.getCurrentItem());
			result = newLayoutMode != mInitialLayoutMode || mAdaptor.hasSelectedCollectionChanges();
		}
		return result;
	}

	private void updateTabsColor(TabLayout tabs) {
		if (tabs != null) {
			int color = getStyleColor("ui.layouts.tabs", "background-color");
			tabs.setBackgroundColor(color);

			color = getStyleColor("ui.layouts.tabs", "color");
			tabs.setSelectedTabIndicatorColor(color);

			boolean isDark = getConfig().isDarkColorTheme();
			// Icons are set only for modes that have a tab, since a disabled mode's index is -1;
			// dark themes use the white icon variants.
			int tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.SINGLE_PANE);
			if (tabIndex >= 0) {
				int iconResId = isDark
						? R.drawable.ic_layout_single_pane_white
						: R.drawable.ic_layout_single_pane;
				setTabIcon(tabs, tabIndex, iconResId);
			}
			tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.TWO_PANE);
			if (tabIndex >= 0) {
				int iconResId = isDark
						? R.drawable.ic_layout_two_pane_white
						: R.drawable.ic_layout_two_pane;
				setTabIcon(tabs, tabIndex, iconResId);
			}
			tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.VERSE_BY_VERSE);
			if (tabIndex >= 0) {
				int iconResId = isDark
						? R.drawable.ic_layout_interlinear_white
						: R.drawable.ic_layout_interlinear;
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
		return view != null ? view.findViewById(R.id.tabs) : null;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				mLayoutListener = (OnLayoutListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnLayoutListener");
			}
		}
	}

	public interface OnLayoutListener {
		void showLayoutConfigurationScreen();

		void onCloseLayoutChanges(boolean changesMade);

		void showLayoutBookCollectionSelector(LayoutMode layoutMode, int layoutItemIndex,
											  BookCollection selectedBc);

		void onLayoutBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex,
											BookCollection selectedBc);

		void showLayoutAddBibleScreen();

		void onLayoutBookCollectionAdded(BookCollection bc);

		void showLayoutBookCollectionInfo(BookCollection bc);

		void onLayoutBookCollectionRemoved(BookCollection bc);

		void onLayoutChangesUpdated();
	}

	public void onBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex,
										 BookCollection bc) {
		mAdaptor.onBookCollectionSelected(layoutMode, layoutItemIndex, bc);
		notifyLayoutChangesUpdated();
	}

	public void onBookCollectionAdded(BookCollection bc) {
		if (bc != null) {
			// Only the latest added collection is kept; a second addition made before the first is
			// applied replaces it.
			mPendingAddedBookCollection = bc;
			// The mode is fixed at arrival, so a later tab switch does not redirect the selection.
			mPendingAddedBookCollectionLayoutMode = getCurrentLayoutMode();
			postApplyPendingAddedBookCollection();
		}
	}

	public void onBookCollectionRemoved(BookCollection bc) {
		if (mAdaptor != null) {
			mAdaptor.refreshBookCollections();
			notifyLayoutChangesUpdated();
		}
	}

	private LayoutMode getCurrentLayoutMode() {
		LayoutMode layoutMode = getConfig().getLayoutMode();
		// Before the view exists, falls back to the mode stored in the config.
		if (mAdaptor != null && mPager != null) {
			layoutMode = mAdaptor.getLayoutMode(mPager.getCurrentItem());
		}
		return layoutMode;
	}

	private void applyPendingAddedBookCollection() {
		if (mPendingAddedBookCollection != null && mPendingAddedBookCollectionLayoutMode != null &&
			mAdaptor != null) {
			// If that mode's fragment does not exist yet, the pending values stay and are retried
			// on the next post, either from onCreateView or from another addition.
			if (mAdaptor.hasFragmentForLayoutMode(mPendingAddedBookCollectionLayoutMode)) {
				// The collection lists are refreshed first so the new collection is present before
				// it is selected.
				mAdaptor.refreshBookCollections();
				mAdaptor.selectAddedBookCollection(mPendingAddedBookCollectionLayoutMode,
					mPendingAddedBookCollection);
				mPendingAddedBookCollection = null;
				mPendingAddedBookCollectionLayoutMode = null;
				notifyLayoutChangesUpdated();
			}
		}
	}

	private void postApplyPendingAddedBookCollection() {
		if (mPager != null) {
			mPager.post(this::applyPendingAddedBookCollection);
		}
	}

	private void notifyLayoutChangesUpdated() {
		if (mLayoutListener != null) {
			mLayoutListener.onLayoutChangesUpdated();
		}
	}
}
