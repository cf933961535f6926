/*
 * Maps each enabled layout, in the fixed order single-pane, two-pane, verse-by-verse, to
 * consecutive tab positions, working them out once on the first getCount. It creates and caches
 * one settings page per enabled layout. It also re-points its cached references whenever the
 * fragment manager hands back an existing page. Those cached pages are what
 * saveSelectedCollections saves and what onBookCollectionSelected forwards to.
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
     * Holds -1 until getCount computes it; after that it is never recomputed.
     */
    private int mTabCount;
    private AppLibrary mLibrary;
    /**
     * These are tab positions, or -1 when the layout is disabled or the count has not been
     * computed yet.
     */
    private int mLayoutSinglePaneIndex = -1;
    private int mLayoutTwoPaneIndex = -1;
    private int mLayoutVerseByVerseIndex = -1;
    private LayoutSinglePaneConfigFragment mLayoutSinglePaneConfigFragment;
    private LayoutTwoPaneConfigFragment mLayoutTwoPaneConfigFragment;
    private LayoutVerseByVerseConfigFragment mLayoutVerseByVersePaneConfigFragment;

    LayoutPagerAdapter(FragmentManager fm) {
        super(fm);
        mTabCount = -1;
    }

    @Override
    public int getCount() {
        // Worked out only once, so the library must be set before the first call; otherwise the
        // count stays 0. For example, with single-pane off and the other two on, two-pane gets 0,
        // verse-by-verse gets 1, and the count is 2.
        if (mTabCount < 0) {
            mTabCount = 0;

            AppLibrary library = getLibrary();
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

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Returns the cached page for the layout at this position, creating it only the first
        // time.
        if (position == mLayoutSinglePaneIndex) {
            if (mLayoutSinglePaneConfigFragment == null) {
                mLayoutSinglePaneConfigFragment = LayoutSinglePaneConfigFragment.newInstance();
            }
            fragment = mLayoutSinglePaneConfigFragment;
        } else if (position == mLayoutTwoPaneIndex) {
            if (mLayoutTwoPaneConfigFragment == null) {
                mLayoutTwoPaneConfigFragment = LayoutTwoPaneConfigFragment.newInstance();
            }
            fragment = mLayoutTwoPaneConfigFragment;
        } else if (position == mLayoutVerseByVerseIndex) {
            if (mLayoutVerseByVersePaneConfigFragment == null) {
                mLayoutVerseByVersePaneConfigFragment = LayoutVerseByVerseConfigFragment.newInstance();
            }
            fragment = mLayoutVerseByVersePaneConfigFragment;
        }
        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass may hand back a page already held by the fragment manager, for example
        // after a restore, without calling getItem. Recording it here keeps saving and forwarding
        // aimed at the live page.
        Object item = super.instantiateItem(container, position);
        if (item instanceof LayoutSinglePaneConfigFragment) {
            mLayoutSinglePaneConfigFragment = (LayoutSinglePaneConfigFragment) item;
        } else if (item instanceof LayoutTwoPaneConfigFragment) {
            mLayoutTwoPaneConfigFragment = (LayoutTwoPaneConfigFragment) item;
        } else if (item instanceof LayoutVerseByVerseConfigFragment) {
            mLayoutVerseByVersePaneConfigFragment = (LayoutVerseByVerseConfigFragment) item;
        }
        return item;
    }

    @Override
    @NonNull
    public CharSequence getPageTitle(int position) {
        // Tabs carry no text; LayoutFragment gives them icons instead.
        return "";
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Tells the ViewPager to treat every page as stale whenever the data set is reported
        // changed.
        return POSITION_NONE;
    }

    public void setLibrary(AppLibrary library) {
        mLibrary = library;
    }

    /**
     * Drops the cached reference only if it is the same instance; the other pages are unaffected.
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

    /**
     * Any position that matches neither index falls back to SINGLE_PANE.
     */
    public LayoutMode getLayoutMode(int position) {
        LayoutMode layoutMode;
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
     * Only pages created so far are saved.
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

    /**
     * The default branch covers SINGLE_PANE and any other mode. The result is -1 when that layout
     * is disabled.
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
            default:
                pos = mLayoutSinglePaneIndex;
                break;
        }
        return pos;
    }

    /**
     * Single-pane selections, and selections for a page not yet created, are ignored.
     */
    public void onBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc) {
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
            default:
                break;
        }
    }
}
