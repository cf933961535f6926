/*
 * Supplies the pages of a layout-settings pager, one page per layout mode that the library config
 * marks enabled, always in the order single pane, two pane, verse by verse. getCount gives each
 * enabled mode the next page index and leaves disabled modes at -1. getItem, getLayoutMode and
 * getTabPositionForLayoutMode use those indexes to map between page positions and modes. The
 * adapter holds one reference per mode's fragment: it is created in getItem, refreshed in
 * instantiateItem and cleared by removeFragment, and the save, change-check, refresh and theme
 * methods reach only fragments currently held. setLibrary must run before the first getCount,
 * because the count is computed once and then cached.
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
     * Cached page count, set to -1 by the constructor to mean "not yet computed".
     */
    private int mTabCount;
    /**
     * Page position of each mode, or -1 when the mode is disabled or not yet counted; -1 never
     * equals a real position, so a disabled mode never matches.
     */
    private int mLayoutSinglePaneIndex = -1;
    private int mLayoutTwoPaneIndex = -1;
    private int mLayoutVerseByVerseIndex = -1;
    /**
     * References to the live fragment of each mode, used by the methods that forward work to the
     * pages; null when no fragment is held.
     */
    private LayoutSinglePaneConfigFragment mLayoutSinglePaneConfigFragment;
    private LayoutTwoPaneConfigFragment mLayoutTwoPaneConfigFragment;
    private LayoutVerseByVerseConfigFragment mLayoutVerseByVersePaneConfigFragment;
    private AppLibrary mLibrary;

    LayoutPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        mTabCount = -1;
    }

    public int getCount() {
        // Runs only on the first call, so later config changes do not alter the count. Example:
        // with single pane disabled and the other two enabled, two pane gets 0, verse by verse
        // gets 1, and the count is 2.
        if (mTabCount < 0) {
            mTabCount = 0;

            // check to see which layouts are enabled.
            AppLibrary library = getLibrary();
            // With no library the count stays 0 and every index stays -1 for good, since mTabCount
            // is no longer negative.
            if (library != null) {
                LayoutsConfig layoutsConfig = library.getConfig().getLayoutsConfig();
                LayoutConfig lcSinglePane = layoutsConfig.getLayoutConfig(LayoutMode.SINGLE_PANE);
                if (lcSinglePane.isEnabled()) {
                    mLayoutSinglePaneIndex = mTabCount++;
                } else {
                    mLayoutSinglePaneIndex = -1;
                }

                LayoutConfig lcTwoPane = layoutsConfig.getLayoutConfig(LayoutMode.TWO_PANE);
                if (lcTwoPane.isEnabled()) {
                    mLayoutTwoPaneIndex = mTabCount++;
                } else {
                    mLayoutTwoPaneIndex = -1;
                }

                LayoutConfig lcVerseByVerse = layoutsConfig.getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
                if (lcVerseByVerse.isEnabled()) {
                    mLayoutVerseByVerseIndex = mTabCount++;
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

    @NonNull
    public Fragment getItem(int index) {
        // Reuses the held instance when there is one, so the pager and this adapter share the same
        // fragment object.
        Fragment fragment = null;
        if (index == mLayoutSinglePaneIndex) {
            if (mLayoutSinglePaneConfigFragment == null) {
                mLayoutSinglePaneConfigFragment = LayoutSinglePaneConfigFragment.newInstance();
            }
            fragment = mLayoutSinglePaneConfigFragment;
        } else if (index == mLayoutTwoPaneIndex) {
            if (mLayoutTwoPaneConfigFragment == null) {
                mLayoutTwoPaneConfigFragment = LayoutTwoPaneConfigFragment.newInstance();
            }
            fragment = mLayoutTwoPaneConfigFragment;
        } else if (index == mLayoutVerseByVerseIndex) {
            if (mLayoutVerseByVersePaneConfigFragment == null) {
                mLayoutVerseByVersePaneConfigFragment = LayoutVerseByVerseConfigFragment.newInstance();
            }
            fragment = mLayoutVerseByVersePaneConfigFragment;
        }
        return fragment;
    }

    @NonNull
    public Object instantiateItem (@NonNull ViewGroup container, int position) {
        // The base adapter may return a fragment already in the FragmentManager, such as one
        // restored after recreation, without calling getItem. Storing it here keeps the forwarding
        // methods aimed at the fragment actually on screen.
        Object createdObj = super.instantiateItem(container, position);
        if (createdObj instanceof Fragment) {
            updateFragmentReference((Fragment)createdObj, position);
        }
        return createdObj;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE tells the pager that every item has changed, so notifyDataSetChanged
        // rebuilds the pages rather than keeping the old ones.
        return POSITION_NONE;
    }

    public CharSequence getPageTitle(int position) {
        // Every page has an empty title.
        return "";
    }

    public void setLibrary(AppLibrary library) {mLibrary = library; }

    /**
     * Matches by identity, so only the slot holding this exact instance is cleared and the other
     * modes keep their fragments.
     */
    public void removeFragment (Fragment fragment) {
        if (fragment == mLayoutSinglePaneConfigFragment) {
            mLayoutSinglePaneConfigFragment = null;
        } else if (fragment == mLayoutTwoPaneConfigFragment) {
            mLayoutTwoPaneConfigFragment = null;
        } else if (fragment == mLayoutVerseByVersePaneConfigFragment) {
            mLayoutVerseByVersePaneConfigFragment = null;
        }
    }

    private void updateFragmentReference(Fragment obj, int position){
        // Both position and type must match, so a fragment found at a position now used by another
        // mode is not stored under the wrong mode.
        if (position == mLayoutSinglePaneIndex && obj instanceof LayoutSinglePaneConfigFragment){
            mLayoutSinglePaneConfigFragment = (LayoutSinglePaneConfigFragment)obj;
        } else if (position == mLayoutTwoPaneIndex && obj instanceof LayoutTwoPaneConfigFragment){
            mLayoutTwoPaneConfigFragment = (LayoutTwoPaneConfigFragment)obj;
        } else if (position == mLayoutVerseByVerseIndex && obj instanceof LayoutVerseByVerseConfigFragment){
            mLayoutVerseByVersePaneConfigFragment = (LayoutVerseByVerseConfigFragment)obj;
        }
    }

    public LayoutMode getLayoutMode(int position) {
        // Any position that matches neither the two-pane nor the verse-by-verse index falls back
        // to SINGLE_PANE, including positions out of range.
        LayoutMode layoutMode = LayoutMode.SINGLE_PANE;
        if (position == mLayoutTwoPaneIndex) {
            layoutMode = LayoutMode.TWO_PANE;
        } else if (position == mLayoutVerseByVerseIndex) {
            layoutMode = LayoutMode.VERSE_BY_VERSE;
        }
        return layoutMode;
    }

    void saveSelectedCollections() {
        // Each held fragment saves its own selection; fragments that were never created are
        // skipped.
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
        // Checks in the order single, two pane, verse by verse, and stops asking as soon as one
        // fragment reports changes.
        boolean hasChanges = false;
        if (mLayoutSinglePaneConfigFragment != null) {
            hasChanges = mLayoutSinglePaneConfigFragment.hasSelectedBookCollectionChanges();
        }
        if (!hasChanges && mLayoutTwoPaneConfigFragment != null) {
            hasChanges = mLayoutTwoPaneConfigFragment.hasSelectedBookCollectionChanges();
        }
        if (!hasChanges && mLayoutVerseByVersePaneConfigFragment != null) {
            hasChanges = mLayoutVerseByVersePaneConfigFragment.hasSelectedBookCollectionChanges();
        }
        return hasChanges;
    }

    int getTabPositionForLayoutMode(LayoutMode layoutMode) {
        // Gives -1 for a disabled mode, or for any mode before getCount has run.
        int position = mLayoutSinglePaneIndex;
        switch (layoutMode) {
            case SINGLE_PANE -> position = mLayoutSinglePaneIndex;
            case TWO_PANE -> position = mLayoutTwoPaneIndex;
            case VERSE_BY_VERSE -> position = mLayoutVerseByVerseIndex;
        }
        return position;
    }

    public void onBookCollectionSelected(LayoutMode layoutMode,
                                                     int layoutItemIndex,
                                                     BookCollection bookCollection) {
        switch (layoutMode) {
            // Single-pane selections are not forwarded from here.
            case SINGLE_PANE:
                break;
            case TWO_PANE:
                if (mLayoutTwoPaneConfigFragment != null) {
                    mLayoutTwoPaneConfigFragment.onBookCollectionSelected(layoutItemIndex, bookCollection);
                }
                break;
            case VERSE_BY_VERSE:
                if (mLayoutVerseByVersePaneConfigFragment != null) {
                    mLayoutVerseByVersePaneConfigFragment.onBookCollectionSelected(layoutItemIndex, bookCollection);
                }
                break;
        }
    }

    public void refreshBookCollections() {
        // Tells each held fragment that the set of book collections changed, so it can reload its
        // choices.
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
        // Forwards the theme change only to fragments that currently exist.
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

    public void selectAddedBookCollection(LayoutMode layoutMode, BookCollection bookCollection) {
        switch (layoutMode) {
            case TWO_PANE:
                if (mLayoutTwoPaneConfigFragment != null) {
                    mLayoutTwoPaneConfigFragment.selectAddedBookCollection(bookCollection);
                }
                break;
            case VERSE_BY_VERSE:
                if (mLayoutVerseByVersePaneConfigFragment != null) {
                    mLayoutVerseByVersePaneConfigFragment.selectAddedBookCollection(bookCollection);
                }
                break;
            case SINGLE_PANE:
            // Any mode other than two pane or verse by verse goes to the single-pane fragment.
            default:
                if (mLayoutSinglePaneConfigFragment != null) {
                    mLayoutSinglePaneConfigFragment.selectAddedBookCollection(bookCollection);
                }
                break;
        }
    }

    public boolean hasFragmentForLayoutMode(LayoutMode layoutMode) {
        boolean hasFragment = false;
        switch (layoutMode) {
            case TWO_PANE:
                hasFragment = mLayoutTwoPaneConfigFragment != null;
                break;
            case VERSE_BY_VERSE:
                hasFragment = mLayoutVerseByVersePaneConfigFragment != null;
                break;
            case SINGLE_PANE:
            // As in selectAddedBookCollection, any other mode is treated as single pane.
            default:
                hasFragment = mLayoutSinglePaneConfigFragment != null;
                break;
        }
        return hasFragment;
    }
}
