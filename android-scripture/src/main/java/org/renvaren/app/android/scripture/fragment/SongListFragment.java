/*
 * Shows one tab of a book's songs in a ListView, in title order, in number order or as favorites
 * only, narrowed by the parent SongListsFragment's filter text. The factory arguments choose the
 * book, the order and the favorites mode; onCreateView reads them, and onStart builds the full
 * list and the filtered list and installs the adapter. The parent calls applyFilter whenever its
 * text changes. While the list is unfiltered, the scroll position is stored in MainActivity per
 * book and order, and it is restored after the adapter is set or the filter is cleared. A tapped
 * row's SongItem goes to the host activity through OnSongItemSelectedListener.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.SongFavoritesManager;
import org.renvaren.app.android.scripture.adapter.SongListItemAdapter;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.library.SongOrder;
import org.renvaren.app.lib.scripture.misc.SongFilter;

public class SongListFragment extends BaseFragment {


    private SongListItemAdapter mListAdapter;
    private ListView mListView;
    private Book mBook;
    /**
     * Parsed from the arguments; it also serves as part of the key under which the scroll position
     * is stored.
     */
    private SongOrder mSongOrder;
    /**
     * Full list for the chosen order or favorites; mSongItems is what the adapter shows, and it is
     * this same object whenever no filter applies.
     */
    private SongItems mAllSongItems;
    private SongItems mSongItems;
    private boolean mShowFavorites;
    /**
     * Last filter text applied; applyFilter compares against it to skip a refilter when nothing
     * changed.
     */
    private String mFilterText = "";
    private OnSongItemSelectedListener mCallback;
    /**
     * True from posting a scroll restore until it runs, so saveScrollPosition does not overwrite
     * the stored position with the list's interim position.
     */
    private boolean mScrollRestorePending;

    // Interface for communicating back to the parent
    public interface OnSongItemSelectedListener {
        void onSongItemSelected(SongItem songItem);
    }

    /**
     * The library is set on the instance directly rather than in the arguments, while the order is
     * stored as text and parsed back by SongOrder.fromString.
     */
    public static SongListFragment newInstance(AppLibrary library, String bookId, SongOrder songOrder) {
        SongListFragment f = new SongListFragment();
        f.setLibrary(library);
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        args.putString("song-order", songOrder.getText());
        f.setArguments(args);
        return f;
    }

    /**
     * Uses BY_FAVORITES order plus the "show-favorites" flag, written into the same Bundle
     * returned by getArguments.
     */
    public static SongListFragment newFavoritesInstance(AppLibrary library, String bookId) {
        SongListFragment fragment = newInstance(library, bookId, SongOrder.BY_FAVORITES);
        Bundle args = fragment.getArguments();
        args.putBoolean("show-favorites", true);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.song_list_view, container, false);
        mListView = view.findViewById(R.id.lstView);
        initInsetsForListView(mListView);

        String bookId = getArguments().getString("book-id");
        mBook = loadBook(bookId);

        String songOrder = getArguments().getString("song-order");
        mSongOrder = SongOrder.fromString(songOrder);
        // Instances made by newInstance carry no flag, so they default to false.
        mShowFavorites = getArguments().getBoolean("show-favorites", false);

        // The freshly inflated view is passed in because getView() still returns null inside
        // onCreateView.
        updateColorTheme(view);
        return view;
    }

    private Book loadBook(String bookId) {
        Book book = null;
        BookCollection bc = getLibrary().getCurrentBookCollection();
        if (bc != null) {
            book = bc.getBook(bookId);
            if (book != null && !book.isLoaded()) {
                getDataManager().loadBook(bc, book);
            }
        }
        return book;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mBook != null) {
            // Only BY_SONG_TITLE selects title order; every other value, BY_FAVORITES included,
            // falls through to number order.
            switch (mSongOrder) {
                case BY_SONG_TITLE:
                    mAllSongItems = mBook.getSongItemsByTitle();
                    break;
                default:
                    mAllSongItems = mBook.getSongItemsByNumber();
                    break;
            }
            if (mShowFavorites) {
                BookCollection bookCollection = getLibrary().getBookCollectionFromBook(mBook);
                // Favorites are picked from the number-ordered items and replace the list chosen
                // above.
                mAllSongItems = new SongFavoritesManager(getPreferences()).getFavoriteSongs(bookCollection, mBook, mBook.getSongItemsByNumber());
            }
            // Reading the parent's text here means a page first created after the user typed
            // starts out already filtered.
            mFilterText = getParentFilterText();
            mSongItems = getFilteredSongItems();

            initialiseListViewAdapter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
    }

    private void saveScrollPosition() {
        MainActivity activity = (getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null);
        // Saving is skipped while a restore is pending, while filtered (positions would index the
        // shorter list) and when no rows are laid out; the offset is the pixel top of the first
        // visible row.
        if (!mScrollRestorePending && !isFiltered() && activity != null && mBook != null && mListView != null && mListView.getChildCount() > 0) {
            int position = mListView.getFirstVisiblePosition();
            int offset = mListView.getChildAt(0).getTop();
            activity.onSongListScrollPositionChanged(mBook.getBookId(), mSongOrder, position, offset);
        }
    }

    @SuppressLint("NewApi")
    private void initialiseListViewAdapter() {
        MainActivity activity = (MainActivity) getActivity();
        // Width of the song-number column, measured from the book's own chapter numbers before the
        // adapter is created.
        int songNumberWidth = getSongNumberMaxWidth(mBook);
        SongListItemAdapter listAdapter = new SongListItemAdapter(activity, getLibrary(), mBook, mSongItems, mSongOrder);
        listAdapter.setSongNumberWidth(songNumberWidth);
        mListAdapter = listAdapter;

        updateListItemColors();
        // Fast scroll is switched off while the adapter is set, then switched back on
        mListView.setFastScrollEnabled(false);
        mListView.setAdapter(listAdapter);
        mListView.setFastScrollEnabled(true);
        mListView.setFastScrollAlwaysVisible(true);
        addListenerToListView();
        listAdapter.notifyDataSetChanged();
        // Runs after the adapter is set, so the stored position indexes the new items.
        restoreScrollPosition();
    }

    private void restoreScrollPosition() {
        final MainActivity activity = (getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null);
        if (activity != null && mBook != null && !isFiltered()) {
            final int position = activity.getSongListScrollPosition(mBook.getBookId(), mSongOrder);
            final int offset = activity.getSongListScrollOffset(mBook.getBookId(), mSongOrder);

            // Only navigate if the scroll has changed.
            if (position > 0 || offset != 0) {
                mScrollRestorePending = true;
                // Posted so that the move runs after the list has laid out the new adapter's rows.
                mListView.post(() -> {
                    mListView.setSelectionFromTop(position, offset);
                    mScrollRestorePending = false;
                });
            }
        }
    }

    /**
     * Skipped when the text is unchanged or the adapter is not built yet; onStart reads the text
     * in that case. For example "" to "lo" saves the position, filters and jumps to the top, while
     * "lo" back to "" shows the full list and restores the saved position.
     */
    public void applyFilter() {
        String filterText = getParentFilterText();
        if (!filterText.equals(mFilterText) && mListAdapter != null) {
            if (!isFiltered()) {
                saveScrollPosition();
            }
            mFilterText = filterText;
            mSongItems = getFilteredSongItems();
            mListAdapter.setItems(mSongItems);
            if (isFiltered()) {
                //Set Selection to top of list
                mListView.setSelection(0);
            } else {
                restoreScrollPosition();
            }
        }
    }

    /**
     * Text made only of whitespace counts as unfiltered.
     */
    private boolean isFiltered() {
        return StringUtils.isNotBlank(mFilterText);
    }

    /**
     * The full list comes back unchanged when no text is set, no parent is present or the parent
     * has no SongFilter yet.
     */
    private SongItems getFilteredSongItems() {
        SongItems result = mAllSongItems;
        SongListsFragment parent = getSongListsFragment();
        if (isFiltered() && parent != null) {
            SongFilter filter = parent.getSongFilter();
            if (filter != null) {
                result = filter.filter(mAllSongItems, mFilterText);
            }
        }
        return result;
    }

    /**
     * Returns "" when this fragment is not hosted inside a SongListsFragment.
     */
    private String getParentFilterText() {
        SongListsFragment parent = getSongListsFragment();
        return (parent != null ? parent.getFilterText() : "");
    }

    private SongListsFragment getSongListsFragment() {
        return (getParentFragment() instanceof SongListsFragment ? (SongListsFragment) getParentFragment() : null);
    }

    /**
     * Measures with a throwaway TextView styled from "ui.song.number"; each width gets 4 dp added,
     * and the result is never below 40 dp.
     */
    private int getSongNumberMaxWidth(Book book) {
        int result = dpToPixels(40);

        Rect bounds = new Rect();
        BookCollection bc = getLibrary().getCurrentBookCollection();

        TextView tv = new TextView(this.getActivity());
        Style songNumberStyle = getLibrary().getConfig().getMergedStyle("ui.song.number", bc, book);
        getFontManager().setFontDetails(getLibrary(), tv, songNumberStyle, getActivity());

        int songCount = book.getChapters().size();
        // Only the last ten chapters are measured: with 150 chapters, indices 149 down to 140;
        // with 6 chapters, indices 5 down to 0.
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

    private void updateListItemColors() {
        // Ripple selector with no rounded corners, drawn beneath the rows.
        mListView.setSelector(buildListSelector(0x33000000, 0));
        mListView.setDrawSelectorOnTop(false);

        String color = getConfig().getStylePropertyColorValue("ui.song.border", "background-color");
        int bkColor = GraphicsUtils.parseColor(color, Color.LTGRAY);
        // A 1 dp divider in the "ui.song.border" background color, falling back to light gray.
        mListView.setDivider(new ColorDrawable(bkColor));
        mListView.setDividerHeight(dpToPixels(1));
    }

    @Override
    public void updateColorTheme() {
        updateColorTheme(getView());
    }

    private void updateColorTheme(View view) {
        if (view != null) {
            int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());
            view.setBackgroundColor(bgColor);
            updateListItemColors();

            if (mListView != null) {
                mListView.setBackgroundColor(bgColor);
                // Redraws the rows that are already shown so that they pick up the new colors.
                mListView.invalidateViews();
            }
        }
    }

    private void addListenerToListView() {
        if (mListView != null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The position indexes mSongItems, the same possibly filtered list the
                        // adapter was given through setItems.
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

        // A host Activity that does not implement OnSongItemSelectedListener gets a
        // ClassCastException; a context that is not an Activity leaves mCallback null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnSongItemSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnItemSelectedListener");
            }
        }
    }

    private Drawable buildListSelector(int rippleColor, float cornerRadiusDp) {
        // Converts the dp radius to pixels with the screen density and uses it for all eight
        // corner values, one x and one y per corner.
        float r = cornerRadiusDp * getContext().getResources().getDisplayMetrics().density;
        float[] radii = {r, r, r, r, r, r, r, r};

        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape.getPaint().setColor(Color.WHITE); // opaque mask shape

        // The white shape is passed as the ripple mask with no content layer, so the ripple is
        // clipped to the shape and nothing is drawn at rest.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, shape);
    }

}
