/*
 * Supplies the pages of a layout-settings pager, one for each layout mode (single pane, two pane,
 * verse by verse) that the library's layouts config enables. getCount gives each enabled mode a
 * consecutive tab index and caches the count. getItem, getLayoutMode and
 * getTabPositionForLayoutMode then translate between positions and modes through those indices.
 * The adapter holds a reference to each mode's config fragment, filled by getItem or
 * instantiateItem and cleared by removeFragment, and passes saves, change checks, collection
 * updates and theme updates only to fragments it currently holds. setLibrary must run before the
 * first getCount.
 */
package org.renvaren.app.android.scripture.layout;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutsConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Tab index of each mode, or -1 while the mode is disabled or before getCount has run;
	 * getCount fills all three together.
	 */
	private int					mLayoutSinglePaneIndex = -1;
	private int					mLayoutTwoPaneIndex = -1;
	private int					mLayoutVerseByVerseIndex = -1;
	private LayoutSinglePaneConfigFragment		mLayoutSinglePaneConfigFragment;
	private LayoutTwoPaneConfigFragment			mLayoutTwoPaneConfigFragment;
	private LayoutVerseByVerseConfigFragment	mLayoutVerseByVersePaneConfigFragment;
	/**
	 * Number of enabled layout tabs; -1 means not yet computed, so getCount does its work only on
	 * the first call.
	 */
	private int		mTabCount;
	private AppLibrary mLibrary;

	LayoutPagerAdapter(FragmentManager fm) {
		super(fm);
		mTabCount = -1;
	}

	@Override
	public int getCount() {
		// Indices are handed out in a fixed order (single pane, two pane, verse by verse), each
		// enabled mode taking the next free index. For example, with single pane disabled and the
		// other two enabled, the indices become -1, 0 and 1 and the count is 2.
		if (mTabCount < 0) {
			mTabCount = 0;
			AppLibrary library = getLibrary();
			// With no library the count stays 0, and because it is no longer negative it is never
			// recomputed.
			if (library != null) {
				LayoutsConfig lcs = library.getConfig().getLayoutsConfig();
				LayoutConfig lc = lcs.getLayoutConfig(LayoutMode.SINGLE_PANE);
				if (lc.isEnabled()) {
					mLayoutSinglePaneIndex = mTabCount;
					mTabCount++;
				} else {
					mLayoutSinglePaneIndex = -1;
				}
				lc = lcs.getLayoutConfig(LayoutMode.TWO_PANE);
				if (lc.isEnabled()) {
					mLayoutTwoPaneIndex = mTabCount;
					mTabCount++;
				} else {
					mLayoutTwoPaneIndex = -1;
				}
				lc = lcs.getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
				if (lc.isEnabled()) {
					mLayoutVerseByVerseIndex = mTabCount;
					mTabCount++;
				} else {
					mLayoutVerseByVerseIndex = -1;
				}
			}
		}
		return mTabCount;
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	@Override
	@NonNull
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Each mode's fragment is created at most once and then reused; a position that matches no
		// index leaves the result null.
		if (position == mLayoutSinglePaneIndex) {
			if (mLayoutSinglePaneConfigFragment == null)
				mLayoutSinglePaneConfigFragment = LayoutSinglePaneConfigFragment.newInstance();
			fragment = mLayoutSinglePaneConfigFragment;
		} else if (position == mLayoutTwoPaneIndex) {
			if (mLayoutTwoPaneConfigFragment == null)
				mLayoutTwoPaneConfigFragment = LayoutTwoPaneConfigFragment.newInstance();
			fragment = mLayoutTwoPaneConfigFragment;
		} else if (position == mLayoutVerseByVerseIndex) {
			if (mLayoutVerseByVersePaneConfigFragment == null)
				mLayoutVerseByVersePaneConfigFragment = LayoutVerseByVerseConfigFragment.newInstance();
			fragment = mLayoutVerseByVersePaneConfigFragment;
		}
		return fragment;
	}

	@Override
	@NonNull
	public CharSequence getPageTitle(int position) {
		return "";
	}

	@Override
	@NonNull
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		// The base adapter may return a fragment the FragmentManager already holds, such as one
		// restored after recreation, without calling getItem, so the held reference is refreshed
		// from whatever comes back here.
		Object item = super.instantiateItem(container, position);
		if (item instanceof Fragment) {
			updateFragmentReference((Fragment) item, position);
		}
		return item;
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		// Reporting every page as gone makes the ViewPager rebuild all pages whenever the data set
		// is notified as changed.
		return POSITION_NONE;
	}

	public void setLibrary(AppLibrary library) {
		mLibrary = library;
	}

	/**
	 * Compares by identity and clears only the matching reference; an unknown fragment changes
	 * nothing.
	 */
	public void removeFragment(Fragment fragment) {
		if (fragment == mLayoutSinglePaneConfigFragment) {
			mLayoutSinglePaneConfigFragment = null;
		} else if (fragment == mLayoutTwoPaneConfigFragment) {
			mLayoutTwoPaneConfigFragment = null;
		} else if (fragment == mLayoutVerseByVersePaneConfigFragment) {
			mLayoutVerseByVersePaneConfigFragment = null;
		}
	}

	private void updateFragmentReference(Fragment fragment, int position) {
		// Both the position and the fragment class must match, so a fragment of the wrong type at
		// an index is not stored.
		if (position == mLayoutSinglePaneIndex
				&& fragment instanceof LayoutSinglePaneConfigFragment) {
			mLayoutSinglePaneConfigFragment = (LayoutSinglePaneConfigFragment) fragment;
		} else if (position == mLayoutTwoPaneIndex
			&& fragment instanceof LayoutTwoPaneConfigFragment) {
			mLayoutTwoPaneConfigFragment = (LayoutTwoPaneConfigFragment) fragment;
		} else if (position == mLayoutVerseByVerseIndex
				&& fragment instanceof LayoutVerseByVerseConfigFragment) {
			mLayoutVerseByVersePaneConfigFragment = (LayoutVerseByVerseConfigFragment) fragment;
		}
	}

	public LayoutMode getLayoutMode(int position) {
		LayoutMode layoutMode;
		// Any position that is neither the two-pane nor the verse-by-verse index maps to single
		// pane, including -1 and out-of-range values.
		if (position == mLayoutTwoPaneIndex) {
			layoutMode = LayoutMode.TWO_PANE;
		} else if (position == mLayoutVerseByVerseIndex) {
			layoutMode = LayoutMode.VERSE_BY_VERSE;
		} else {
			layoutMode = LayoutMode.SINGLE_PANE;
		}
		return layoutMode;
	}

	/**
	 * Only fragments that have been created are saved; pages that were never shown have nothing to
	 * save.
	 */
	void saveSelectedCollections() {
		if (mLayoutSinglePaneConfigFragment != null) {
			mLayoutSinglePaneConfigFragment.save();
		}
		if (mLayoutTwoPaneConfigFragment != null) {
			mLayoutTwoPaneConfigFragment.save();
		}
		if (mLayoutVerseByVersePaneConfigFragment != null) {
			mLayoutVerseByVersePaneConfigFragment.save();
		}
	}

	boolean hasSelectedCollectionChanges() {
		// Stops asking once one fragment reports a change; fragments not yet created count as
		// unchanged.
		boolean result = false;
		if (mLayoutSinglePaneConfigFragment != null) {
			result = mLayoutSinglePaneConfigFragment.hasSelectedBookCollectionChanges();
		}
		if (!result && mLayoutTwoPaneConfigFragment != null) {
			result = mLayoutTwoPaneConfigFragment.hasSelectedBookCollectionChanges();
		}
		if (!result && mLayoutVerseByVersePaneConfigFragment != null) {
			result = mLayoutVerseByVersePaneConfigFragment.hasSelectedBookCollectionChanges();
		}
		return result;
	}

	/**
	 * Gives -1 for a disabled mode, and for every mode before getCount has run.
	 */
	int getTabPositionForLayoutMode(LayoutMode layoutMode) {
		int pos;
		switch (layoutMode) {
			case VERSE_BY_VERSE:
				pos = mLayoutVerseByVerseIndex;
				break;
			case TWO_PANE:
				pos = mLayoutTwoPaneIndex;
				break;
			case SINGLE_PANE:
			default:
				pos = mLayoutSinglePaneIndex;
				break;
		}
		return pos;
	}

	public void onBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex,
										 BookCollection bc) {
		// Single pane has no per-item selection here, so that case is ignored; the other modes
		// forward the call only if their fragment exists.
		switch (layoutMode) {
			case VERSE_BY_VERSE:
				if (mLayoutVerseByVersePaneConfigFragment != null) {
					mLayoutVerseByVersePaneConfigFragment.onBookCollectionSelected(layoutItemIndex, bc);
				}
				break;
			case TWO_PANE:
				if (mLayoutTwoPaneConfigFragment != null) {
					mLayoutTwoPaneConfigFragment.onBookCollectionSelected(layoutItemIndex, bc);
				}
				break;
			case SINGLE_PANE:
			default:
				break;
		}
	}

	public void refreshBookCollections() {
		if (mLayoutSinglePaneConfigFragment != null) {
			mLayoutSinglePaneConfigFragment.onBookCollectionsChanged();
		}
		if (mLayoutTwoPaneConfigFragment != null) {
			mLayoutTwoPaneConfigFragment.onBookCollectionsChanged();
		}
		if (mLayoutVerseByVersePaneConfigFragment != null) {
			mLayoutVerseByVersePaneConfigFragment.onBookCollectionsChanged();
		}
	}

	public void updateColorTheme() {
		if (mLayoutSinglePaneConfigFragment != null) {
			mLayoutSinglePaneConfigFragment.updateColorTheme();
		}
		if (mLayoutTwoPaneConfigFragment != null) {
			mLayoutTwoPaneConfigFragment.updateColorTheme();
		}
		if (mLayoutVerseByVersePaneConfigFragment != null) {
			mLayoutVerseByVersePaneConfigFragment.updateColorTheme();
		}
	}

	/**
	 * If the fragment for the given mode has not been created, the call does nothing, which is why
	 * LayoutFragment checks hasFragmentForLayoutMode first.
	 */
	public void selectAddedBookCollection(LayoutMode layoutMode, BookCollection bc) {
		switch (layoutMode) {
			case VERSE_BY_VERSE:
				if (mLayoutVerseByVersePaneConfigFragment != null) {
					mLayoutVerseByVersePaneConfigFragment.selectAddedBookCollection(bc);
				}
				break;
			case TWO_PANE:
				if (mLayoutTwoPaneConfigFragment != null) {
					mLayoutTwoPaneConfigFragment.selectAddedBookCollection(bc);
				}
				break;
			case SINGLE_PANE:
			default:
				if (mLayoutSinglePaneConfigFragment != null) {
					mLayoutSinglePaneConfigFragment.selectAddedBookCollection(bc);
				}
				break;
		}
	}

	/**
	 * Reports whether a fragment reference is currently held for the mode, not whether the mode is
	 * enabled.
	 */
	public boolean hasFragmentForLayoutMode(LayoutMode layoutMode) {
		boolean result;
		switch (layoutMode) {
			case VERSE_BY_VERSE:
				result = (mLayoutVerseByVersePaneConfigFragment != null);
				break;
			case TWO_PANE:
				result = (mLayoutTwoPaneConfigFragment != null);
				break;
			case SINGLE_PANE:
			default:
				result = (mLayoutSinglePaneConfigFragment != null);
				break;
		}
		return result;
	}
}
