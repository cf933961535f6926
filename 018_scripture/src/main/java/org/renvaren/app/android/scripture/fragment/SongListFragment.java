/*
 * Shows the songs of one book as a list and reports a tapped song to the host activity.
 * newInstance stores the book id and song-order text in the arguments. onCreateView loads the book
 * and parses the order, and onStart picks the song items in that order and builds the adapter.
 * onAttach takes the activity as the selection listener, and each click maps a list position back
 * to the same song list given to the adapter. updateColorTheme can reapply the background colour
 * later.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.SongListItemAdapter;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.library.SongOrder;

public class SongListFragment extends BaseFragment
{
    public interface OnSongItemSelectedListener {
        void onSongItemSelected(SongItem songItem);
    }

    /**
     * Set in onAttach from the host activity.
     */
    private OnSongItemSelectedListener mCallback;

    private ListView mListView;
    private Book mBook;
    /**
     * The same list the adapter displays, so a clicked position indexes it directly.
     */
    private SongItems mSongItems;
    private SongOrder mSongOrder;

    public static SongListFragment newInstance(AppLibrary library, String bookId, SongOrder songOrder) {
        SongListFragment f = new SongListFragment();
        f.setLibrary(library);
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        // The order is stored as its text and turned back into a SongOrder with fromString in
        // onCreateView. The library, by contrast, is set directly on the instance.
        args.putString("song-order", songOrder.getText());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.song_list_view, container, false);
        mListView = (ListView) view.findViewById(R.id.lstView);
        String bookId = getArguments().getString("book-id");
        mBook = loadBook(bookId);

        String songOrder = getArguments().getString("song-order");
        mSongOrder = SongOrder.fromString(songOrder);

        updateColorTheme(view);
        return view;
    }

    /** Find and return the book with the requested Id, loading it if necessary.
     *
     * @param bookId The book Id of interest.
     * @return A reference to the book with that Id in the library or null if not found.
     */
    private Book loadBook(String bookId) {
        // Null when there is no current collection or the id is not in it; onStart then builds no
        // list.
        Book book = null;
        BookCollection bc = getLibrary().getCurrentBookCollection();
        if (bc != null) {
            book = bc.getBook(bookId);
            // Only books not yet loaded are passed to the data manager.
            if (book != null && !book.isLoaded()) {
                getDataManager().loadBook(bc, book);
            }
        }

        return book;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mBook != null) {
            // Title order is used only for BY_SONG_TITLE; every other order lists songs by number.
            switch (mSongOrder) {
                case BY_SONG_TITLE:
                    mSongItems = mBook.getSongItemsByTitle();
                    break;
                default:
                    mSongItems = mBook.getSongItemsByNumber();
                    break;
            }
            initialiseListViewAdapter();
        }
   }

    /**
     * Set the data in the {@link SongListItemAdapter} of the list
     */
    @SuppressLint("NewApi")
    private void initialiseListViewAdapter() {
        MainActivity activity = (MainActivity) getActivity();
        int songNumberWidth = getSongNumberMaxWidth(mBook);
        SongListItemAdapter listAdapter = new SongListItemAdapter(activity, getLibrary(), mBook, mSongItems, mSongOrder);
        listAdapter.setSongNumberWidth(songNumberWidth);
        updateListItemColors();
        mListView.setFastScrollEnabled(false);
        mListView.setAdapter(listAdapter);
        mListView.setFastScrollEnabled(true);
        mListView.setFastScrollAlwaysVisible(true);
        // Attached after the adapter; the listener reads mSongItems at click time.
        addListenerToListView();
        listAdapter.notifyDataSetChanged();
    }

    private int getSongNumberMaxWidth(Book book)
    {
        // The width starts at 40dp and only grows. A throwaway TextView styled with the merged
        // "ui.song.number" style measures numbers in the font the list uses.
        int result = dpToPixels(40);
        Rect bounds = new Rect();
        BookCollection bc = getLibrary().getCurrentBookCollection();
        TextView tv = new TextView(getActivity());
        Style songNumberStyle = getLibrary().getConfig().getMergedStyle("ui.song.number", bc, book);
        getFontManager().setFontDetails(getLibrary(), tv, songNumberStyle, getActivity());

        int songCount = book.getChapters().size();
        // Only the last ten chapters are measured, counting down: with 150 songs the indices run
        // from 149 to 140, with 4 songs from 3 to 0, and with none the loop is skipped and 40dp is
        // returned. Each width gets 4dp added.
        for (int i = songCount - 1; i >= Math.max(songCount - 10, 0); i--) {
            String numStr = book.getChapters().get(i).getChapterNumberAsString();
            tv.getPaint().getTextBounds(numStr, 0, numStr.length(), bounds);
            int width = bounds.width() + dpToPixels(4);
            if (width > result) {
                result = width;
            }
        }
        return result;
    }

    private void updateListItemColors()
    {
    }

    public void updateColorTheme()
    {
        // Uses the fragment's current view, which is null before onCreateView or after the view is
        // destroyed, in which case nothing changes.
        updateColorTheme(getView());
    }

    private void updateColorTheme(View view)
     {
         if (view != null) {
            // Color.parseColor throws IllegalArgumentException if the configured string is not a
            // colour format it accepts.
            int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());
            view.setBackgroundColor(bgColor);
            updateListItemColors();
            if (mListView != null) {
                mListView.setBackgroundColor(bgColor);
                mListView.invalidateViews(); // forces the listview to get updated entirely
            }
        }
    }

    /**
     * Assign an onclick listener that passes the clicked song item
     * to the callback
     */
    private void addListenerToListView() {
        if (mListView != null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Activity activity = getActivity();
                    // Clicks arriving after the fragment has lost its activity are ignored.
                    if (activity != null) {
                        SongItem item = mSongItems.get(position);
                        mCallback.onSongItemSelected(item);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves mCallback unset. An activity that does not
        // implement the listener makes attaching fail with a ClassCastException naming that
        // activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnSongItemSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnItemSelectedListener");
            }
        }
    }
}
