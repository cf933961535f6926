/*
 * Feeds three song-list tabs to a pager: songs by number, by title, and favorites. Each tab's
 * fragment is created on first request and then cached, so setLibrary and setBook must be called
 * before the pager asks for items. removeFragment clears a cache slot so the next request builds a
 * fresh fragment. getItemPosition returns POSITION_NONE, so all pages are rebuilt when the data
 * set changes.
 */
package org.renvaren.app.android.scripture.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.android.scripture.fragment.SongListFragment;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.SongOrder;

public class SongListsPagerAdaptor extends FragmentStatePagerAdapter {
    private int mTabCount;
    private Book mBook;
    private SongListFragment mSongListByNumber = null;
    private SongListFragment mSongListByTitle = null;
    private SongListFragment mFavoriteSongs = null;
    private AppLibrary mLibrary;

    public SongListsPagerAdaptor(FragmentManager fragmentManager) {
        super(fragmentManager);
        // A value of -1 marks the count as unset; getCount replaces it with the fixed value 3 on
        // its first call.
        mTabCount = -1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        if (mTabCount < 0) {
            mTabCount = 3;
        }
        return mTabCount;
    }

    @Override
    public Fragment getItem(int position) {
        SongListFragment fragment = null;
        // Any position above 1 maps to the favorites tab.
        if (position == 0) {
            if (mSongListByNumber == null) {
                mSongListByNumber = SongListFragment.newInstance(mLibrary,
                        mBook.getBookId(), SongOrder.BY_SONG_NUMBER);
            }
            fragment = mSongListByNumber;
        } else if (position == 1) {
            if (mSongListByTitle == null) {
                mSongListByTitle = SongListFragment.newInstance(mLibrary,
                        mBook.getBookId(), SongOrder.BY_SONG_TITLE);
            }
            fragment = mSongListByTitle;
        } else {
            if (mFavoriteSongs == null) {
                mFavoriteSongs = SongListFragment.newFavoritesInstance(
                        mLibrary, mBook.getBookId());
            }
            fragment = mFavoriteSongs;
        }
        if (fragment != null) {
            // The current library is set again even on cached fragments, so a library change
            // reaches them the next time they are requested.
            fragment.setLibrary(mLibrary);
        }
        return fragment;
    }

    /**
     * Returns the cached fragment for a tab without creating one; the result is null if that tab
     * was never built or has been removed.
     */
    public SongListFragment getExistingFragment(int position)
    {
        SongListFragment fragment = null;
        if (position == 0) {
            fragment = mSongListByNumber;
        } else if (position == 1) {
            fragment = mSongListByTitle;
        } else {
            fragment = mFavoriteSongs;
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle;
        if (position == 0) {
            // Titles are looked up by string id, in the same tab order that getItem uses.
            pageTitle = getString("Song_List_By_Number");
        } else if (position == 1) {
            pageTitle = getString("Song_List_By_Title");
        } else {
            pageTitle = getString("Song_List_Favorites");
        }
        return pageTitle;
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    public void setLibrary(AppLibrary library)
    {
        mLibrary = library;
    }

    public void setBook(Book book)
    {
        mBook = book;
    }

    /**
     * Compares by identity, so a fragment that is not one of the three cached ones leaves every
     * slot unchanged.
     */
    public void removeFragment(BaseFragment fragment) {
        if (fragment == mSongListByNumber) {
            mSongListByNumber = null;
        } else if (fragment == mSongListByTitle) {
            mSongListByTitle = null;
        } else if (fragment == mFavoriteSongs) {
            mFavoriteSongs = null;
        }
    }
}
