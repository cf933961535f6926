/*
 * Supplies viewer pages for the detail pager. It gives one page per main lexicon entry, one per
 * item of the current index, or a single search results page, depending on the event last set
 * through update. For right-to-left writing systems, positions are mirrored so the first item sits
 * at the last pager position, and getItem and getPageTitle both apply that mirroring.
 * setPrimaryItem records the visible fragment for getCurrentViewerFragment. setLexicon fixes the
 * entry count used in single-entry mode.
 */
package org.renvaren.app.android.dictionary.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.renvaren.app.android.dictionary.fragment.BaseFragment;
import org.renvaren.app.android.dictionary.fragment.BaseViewerFragment;
import org.renvaren.app.android.dictionary.fragment.EntryViewerFragment;
import org.renvaren.app.android.dictionary.fragment.IndexViewerFragment;
import org.renvaren.app.android.dictionary.fragment.SearchResultsFragment;
import org.renvaren.app.android.dictionary.misc.DisplayEvent;
import org.renvaren.app.android.dictionary.misc.DisplayItem;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.SubscriptSuperscript;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class ViewerPagerAdaptor extends FragmentStatePagerAdapter {
        private Lexicon mLexicon;
        /**
         * Set in setLexicon; it stays 0 until a non-null lexicon is given, so single-entry mode
         * shows no pages before that.
         */
        private int mEntryCount = 0;
        private DisplayEvent mEvent = DisplayEvent.VIEWER_SINGLE_ENTRY;
        private DisplayItem mCurrent;
        /**
         * The page the pager last made primary; it stays null until the first setPrimaryItem call.
         */
        private BaseViewerFragment mCurrentFragment = null;
        private final Context mContext;
        /**
         * Fixed at construction; its text direction decides whether positions are mirrored.
         */
        private final WritingSystem mWritingSystem;

        public ViewerPagerAdaptor(FragmentManager fm, Context context, WritingSystem writingSystem) {
            super(fm);
            mContext = context;
            mWritingSystem = writingSystem;
        }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
        public int getCount() {
            int count = 0;
            switch(mEvent) {
                case VIEWER_SINGLE_ENTRY:
                    count = mEntryCount;
                    break;
                case VIEWER_INDEX_ITEM:
                    // The index item mode needs update to have set mCurrent with an index.
                    count = mCurrent.getIndex().size();
                    break;
                case VIEWER_SEARCH_RESULTS:
                    // Search results always occupy exactly one page.
                    count = 1;
                    break;
                default:
                    break;
            }
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            // The mirrored position is computed for every event; the search results case does not
            // use it.
            int itemIndex = getPositionDependingOnTextDirection(position);
            switch(mEvent) {
                case VIEWER_SINGLE_ENTRY:
                    if (mLexicon != null) {
                        // Without a lexicon no entry fragment is created and getItem returns null.
                        fragment = EntryViewerFragment.newInstance(itemIndex);
                    }
                    break;
                case VIEWER_INDEX_ITEM:
                    fragment = IndexViewerFragment.newInstance(mCurrent.getIndex().getId(), itemIndex);
                    break;
                case VIEWER_SEARCH_RESULTS:
                    fragment = SearchResultsFragment.newInstance(mCurrent.getEntries(), mCurrent.getSearchParams());
                    break;
                default:
                    break;
            }
            if(fragment != null)
                fragment.setLexicon(mLexicon);
            return fragment;
        }

        public int getPositionDependingOnTextDirection(int position) {
            boolean isRTL = getWritingSystem().getTextDirection().isRTL();
            // With 5 pages in right-to-left text, position 0 maps to 4 and position 4 maps to 0.
            return isRTL ? getCount() - position - 1 : position;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager rebuild all pages on notifyDataSetChanged.
            return POSITION_NONE;
        }

    @Override
        public CharSequence getPageTitle(int position) {
            Object pageTitle = null;
            boolean isRTL = getWritingSystem().getTextDirection().isRTL();

            switch (mEvent) {
                case VIEWER_SINGLE_ENTRY: {
                    // Mirrors against the main entry list size directly rather than against
                    // getCount.
                    int pagerPosition = isRTL ? mLexicon.getMainEntries().size() - position - 1 : position;
                    Entry entry = mLexicon.getMainEntries().get(pagerPosition);
                    String title = entry.getName(getWritingSystem());
                    if (StringUtils.isBlank(title))
                        title = entry.getName();
                    SpannableStringBuilder cs;
                    // The homonym number is appended to the name; for "bank" with index 2, the
                    // spans cover character 4 to 5 of "bank2".
                    if (entry.hasHomonymIndex()) {
                        String index = Integer.toString(entry.getHomonymIndex());
                        SubscriptSuperscript homonymFormat = mLexicon.getConfig().getHomonymNumberFormat();
                        cs = new SpannableStringBuilder(title + index);
                        // Any format other than SUPERSCRIPT is rendered as a subscript.
                        switch (homonymFormat) {
                            case SUPERSCRIPT:
                                cs.setSpan(new SuperscriptSpan(), title.length(), title.length() + index.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            default:
                                cs.setSpan(new SubscriptSpan(), title.length(), title.length() + index.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                        }
                        // The homonym number is drawn at 60% of the title's text size.
                        cs.setSpan(new RelativeSizeSpan((float) 0.6), title.length(), title.length() + index.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        cs = new SpannableStringBuilder(title);
                    }
                    pageTitle = cs;
                    break;
                }
                case VIEWER_INDEX_ITEM: {
                    int pagerPosition = isRTL ? mCurrent.getIndex().size() - position - 1 : position;
                    pageTitle = mCurrent.getIndex().get(pagerPosition).getName();
                    break;
                }
                case VIEWER_SEARCH_RESULTS:
                    // A localized prefix is followed by the search text.
                    pageTitle = StringManager.INSTANCE.getString("Search_Results_Title") + " " + mCurrent.getSearchParams().getSearchText();
                    break;
                default:
                    break;
            }


            // Events without a case fall through with a null title.
            return (CharSequence) pageTitle;
        }

        public void setLexicon(Lexicon lexicon) {
            mLexicon = lexicon;
            // The count is taken once here; a later change to the entry list does not change the
            // page count until setLexicon is called again.
            if(mLexicon != null)
                mEntryCount = mLexicon.getMainEntries().size();
        }

        public void update(DisplayItem item) {
            if(item != null) {
                mEvent = item.getEvent();
                mCurrent = item;
            }
        }

        public Index getCurrentIndex() {
            return mCurrent.getIndex();
        }

        /**
         * This adapter keeps no fragment references to release, so the method does nothing.
         */
        public void removeFragment(BaseFragment fragment) {
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Stores the fragment the pager now shows, cast to BaseViewerFragment.
            if(mCurrentFragment != object) {
                mCurrentFragment = (BaseViewerFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public BaseViewerFragment getCurrentViewerFragment() {
            return mCurrentFragment;
        }

        public WritingSystem getWritingSystem() {
            return mWritingSystem;
        }
    }
