/*
 * Supplies the pages of the main view pager: page 0 lists the whole lexicon and each later page
 * lists one displayable index, with titles taken from the writing system of the lexicon or of that
 * index. Fragments are created lazily in getItem and kept in a field and a sparse array, so later
 * calls reuse them, and each one is handed the current lexicon. The display event, set through
 * setEvent or update, decides whether any pages exist. setLexicon must run before the pager asks
 * for a count, item or title, since those read the lexicon directly.
 */
package org.renvaren.app.android.dictionary.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.renvaren.app.android.dictionary.fragment.BaseFragment;
import org.renvaren.app.android.dictionary.fragment.IndexListFragment;
import org.renvaren.app.android.dictionary.fragment.LexiconListFragment;
import org.renvaren.app.android.dictionary.misc.DisplayEvent;
import org.renvaren.app.android.dictionary.misc.DisplayItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class MainPagerAdaptor extends FragmentStatePagerAdapter {
    private Lexicon mLexicon;
    private DisplayEvent mEvent;
    private DisplayItem mCurrent;

    /**
     * Cached lexicon page; removeFragment sets it back to null so getItem builds a new one next
     * time.
     */
    private LexiconListFragment mLexiconListFragment = null;
    /**
     * Index list fragments keyed by index number, which is the pager position minus one.
     */
    private final SparseArray<IndexListFragment> mIndexFragments;
    /**
     * Cached page count; -1 means it has not been computed yet.
     */
    private int mTabCount;


    public MainPagerAdaptor(FragmentManager fm) {
        super(fm);
        mEvent = DisplayEvent.LIST_LEXICON_ITEMS;
        mIndexFragments = new SparseArray<>();
        mTabCount = -1;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Computed on the first call and reused afterwards. Example: a lexicon with two indexes to
        // display gives 1 + 2 = 3 tabs, while any other event gives 0.
        if (mTabCount < 0) {
            switch (mEvent) {
                case LIST_LEXICON_ITEMS:
                case LIST_INDEX_ITEMS:
                    mTabCount = 1 + mLexicon.getNumberOfIndexesToDisplay();
                    break;
                default:
                    mTabCount = 0;
                    break;
            }
        }
        return mTabCount;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (mEvent) {
            case LIST_LEXICON_ITEMS:
            case LIST_INDEX_ITEMS:
                // Position 0 is the lexicon list, and position 3, for example, maps to the
                // fragment stored under key 2.
                if (position == 0) {
                    if (mLexiconListFragment == null) {
                        mLexiconListFragment = LexiconListFragment.newInstance(mLexicon);
                    }
                    fragment = mLexiconListFragment;
                } else {
                    fragment = mIndexFragments.get(position - 1);
                    if (fragment == null) {
                        fragment = IndexListFragment.newInstance(position - 1);
                        mIndexFragments.put(position - 1, (IndexListFragment)fragment);
                    }
                }
                break;
            default:
                break;
        }
        if (fragment != null) {
            // Runs on every call, so a reused fragment also receives the lexicon currently held.
            fragment.setLexicon(mLexicon);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the pager rebuild all pages after a data-set change
        // instead of keeping the old ones.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = "--";

        switch (mEvent) {
            case LIST_LEXICON_ITEMS:
            case LIST_INDEX_ITEMS:
                if (position == 0) {
                    pageTitle = getPageTitleFromWritingSystem(mLexicon.getMainWritingSystem());
                } else {
                    Index index = mLexicon.getIndexToDisplay(position - 1);
                    pageTitle = getPageTitleFromWritingSystem(index.getWritingSystem());
                }
                break;
            default:
                break;
        }
        return pageTitle;
    }

    /**
     * Uses the writing system's name in the current interface language, passing an empty code when
     * no interface language is set. Falls back to the writing system's code when that name is
     * blank.
     */
    private String getPageTitleFromWritingSystem(WritingSystem ws) {
        String pageTitle;
        WritingSystem currentInterfaceWs = mLexicon.getConfig().getCurrentInterfaceLanguage();
        String interfaceLangCode = currentInterfaceWs != null ? currentInterfaceWs.getCode() : "";
        pageTitle = ws.getNameToDisplay(interfaceLangCode);
        if (StringUtils.isBlank(pageTitle)) {
            pageTitle = ws.getCode();
        }
        return pageTitle;
    }

    public void setLexicon(Lexicon lexicon) {
        mLexicon = lexicon;
    }

    public DisplayEvent getEvent() {
        return mEvent;
    }

    public void setEvent(DisplayEvent event) {
        mEvent = event;
    }

    /**
     * A null item is ignored and leaves the event and current item as they were.
     */
    public void update(DisplayItem item) {
        if (item != null) {
            mEvent = item.getEvent();
            mCurrent = item;
        }
    }

    /**
     * Requires update to have been called with a non-null item first.
     */
    public Index getCurrentIndex() {
        return mCurrent.getIndex();
    }

    /**
     * Only the fragment that matches the current event is reset. The index case looks up the
     * cached fragment whose key equals the current item's position.
     */
    public void resetFilter() {
        switch (mEvent) {
            case LIST_LEXICON_ITEMS:
                if (mLexiconListFragment != null) {
                    mLexiconListFragment.resetFilter();
                }
                break;
            case LIST_INDEX_ITEMS:
                IndexListFragment fragment = mIndexFragments.get(mCurrent.getPosition());
                if (fragment != null) {
                    fragment.resetFilter();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passing any index list fragment clears all cached index fragments, not only the one passed.
     */
    public void removeFragment(BaseFragment fragment) {
        if (fragment == mLexiconListFragment) {
            mLexiconListFragment = null;
        }
        else if (fragment instanceof IndexListFragment) {
            mIndexFragments.clear();
        }
    }
}
