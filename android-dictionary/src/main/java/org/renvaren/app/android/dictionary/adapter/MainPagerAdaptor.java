/*
 * Supplies the tabs of the main lexicon pager. Position 0 is the lexicon list and positions 1 to n
 * are index lists. When the lexicon has semantic domains, one more tab after the last index shows
 * them. getCount, getItem and getPageTitle all branch on the current display event, and only the
 * two list events produce tabs. Fragments are cached in fields and a sparse array, so repeated
 * getItem calls return the same instance until removeFragment drops it. setLexicon must come
 * before getCount, getItem or getPageTitle, because they read the lexicon without a null check.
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
import org.renvaren.app.android.dictionary.fragment.SemanticDomainListFragment;
import org.renvaren.app.android.dictionary.misc.DisplayEvent;
import org.renvaren.app.android.dictionary.misc.DisplayItem;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class MainPagerAdaptor extends FragmentStatePagerAdapter {
        private LexiconListFragment mLexiconListFragment = null;
        private SemanticDomainListFragment mSemanticDomainFragment = null;
        /**
         * Index list fragments are keyed by index number, which is the tab position minus one.
         */
        private final SparseArray<IndexListFragment> mIndexFragments;

        /**
         * -1 means not yet computed; getCount fills it once and then keeps returning it, even if
         * the lexicon or event changes afterwards.
         */
        private int mTabCount;
        private Lexicon mLexicon;
        private DisplayEvent mEvent = DisplayEvent.LIST_LEXICON_ITEMS;
        /**
         * Null until update receives a non-null item, so getCurrentIndex and the index branch of
         * resetFilter depend on update having run.
         */
        private DisplayItem mCurrent;

        public MainPagerAdaptor(FragmentManager fm) {
            super(fm);
            mIndexFragments = new SparseArray<>();
            mTabCount = -1;
        }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
        public int getCount() {
            if(mTabCount < 0) {
                switch(mEvent) {
                    case LIST_LEXICON_ITEMS:
                    case LIST_INDEX_ITEMS:
                        // One tab for the lexicon plus one per displayed index; for example, 2
                        // indexes with semantic domains give 1 + 2 + 1 = 4 tabs.
                        mTabCount = 1 + mLexicon.getNumberOfIndexesToDisplay();
                        if (mLexicon.hasSemanticDomains())
                            mTabCount++;
                        break;
                    default:
                        // Any event other than the two list events shows no tabs.
                        mTabCount = 0;
                        break;
                }
            }
            return mTabCount;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch(mEvent) {
                case LIST_LEXICON_ITEMS:
                case LIST_INDEX_ITEMS:
                    if (position == 0) {
                        if(mLexiconListFragment == null)
                            mLexiconListFragment = LexiconListFragment.newInstance(mLexicon);
                        fragment = mLexiconListFragment;
                    } else if(isSemanticDomainsPosition(position)) {
                        if(mSemanticDomainFragment == null)
                            mSemanticDomainFragment = new SemanticDomainListFragment();
                        fragment = mSemanticDomainFragment;
                    } else {
                        // Tab 1 maps to index 0, so the cache key and the fragment's index are
                        // both position - 1.
                        fragment = mIndexFragments.get(position - 1);
                        if(fragment == null) {
                            fragment = IndexListFragment.newInstance(position - 1);
                            mIndexFragments.put(position - 1, (IndexListFragment) fragment);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Each returned fragment, cached or new, is handed the current lexicon again.
            if(fragment != null)
                fragment.setLexicon(mLexicon);
            return fragment;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager treat every existing page as changed on
            // notifyDataSetChanged, so all pages are rebuilt.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Events with no tabs get this placeholder title.
            String pageTitle = "--";
            switch(mEvent) {
                case LIST_LEXICON_ITEMS:
                case LIST_INDEX_ITEMS:
                    if (position == 0) {
                        pageTitle = getPageTitleFromWritingSystem(mLexicon.getMainWritingSystem());
                    } else if (isSemanticDomainsPosition(position)) {
                        pageTitle = StringManager.INSTANCE.getString("Semantic_Domains_Title");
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

        private String getPageTitleFromWritingSystem(WritingSystem ws) {
            // The writing system's name is looked up in the current interface language; without
            // one, an empty code is passed.
            WritingSystem currentInterfaceWs = mLexicon.getConfig().getCurrentInterfaceLanguage();
            String interfaceLangCode = currentInterfaceWs != null ? currentInterfaceWs.getCode() : "";
            String pageTitle = "";
            if(ws != null) {
                pageTitle = ws.getNameToDisplay(interfaceLangCode);
                // A blank display name falls back to the writing system's code, and a null writing
                // system gives an empty title.
                if (StringUtils.isBlank(pageTitle))
                    pageTitle = ws.getCode();
            }
            return pageTitle;
        }

        public boolean isSemanticDomainsPosition(int position) {
            // The semantic domain tab sits right after the last index tab; with 2 indexes it is
            // position 3, and without semantic domains no position matches.
            return mLexicon.hasSemanticDomains() && position == (1 + mLexicon.getNumberOfIndexesToDisplay());
        }
        public SemanticDomainListFragment getSemanticDomainFragment() { return mSemanticDomainFragment;}

        public void setLexicon(Lexicon lexicon) {
            mLexicon = lexicon;
        }

        public DisplayEvent getEvent() {
            return mEvent;
        }

        public void setEvent(DisplayEvent value) {
            mEvent = value;
        }

        public void update(DisplayItem item) {
            // A null item is ignored, keeping the previous event and current item.
            if(item != null) {
                mEvent = item.getEvent();
                mCurrent = item;
            }
        }

        public Index getCurrentIndex() {
            return mCurrent.getIndex();
        }

        public void resetFilter() {
            // Only the list fragment belonging to the current event is reset; other events do
            // nothing.
            switch(mEvent) {
                case LIST_LEXICON_ITEMS:
                    if(mLexiconListFragment != null)
                        mLexiconListFragment.resetFilter();
                    break;
                case LIST_INDEX_ITEMS:
                    // The current item's position is used directly as a key into the cache that
                    // getItem fills with tab position minus one.
                    IndexListFragment fragment = mIndexFragments.get(mCurrent.getPosition());
                    if (fragment != null) {
                        fragment.resetFilter();
                    }
                    break;
            }
        }

        public void removeFragment(BaseFragment fragment) {
            // Clearing a reference makes the next getItem build a new fragment; passing any index
            // fragment clears the whole index cache, not just that entry.
            if(fragment == mLexiconListFragment)
                mLexiconListFragment = null;
            else if(fragment == mSemanticDomainFragment)
                mSemanticDomainFragment = null;
            else if(fragment instanceof IndexListFragment)
                mIndexFragments.clear();
        }
}
