/*
 * Lists the songs of one book in a ListView and reports a tapped song to the hosting activity.
 * newInstance stores the book id and the order text in the arguments; onCreateView resolves and
 * loads the book and parses the order, then onStart picks the songs by title or by number and
 * builds the adapter. onAttach takes the activity as the OnSongItemSelectedListener that the item
 * click listener calls. Background, divider and selector colours come from the library config and
 * can be reapplied through updateColorTheme.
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
import org.renvaren.app.android.scripture.adapter.SongListItemAdapter;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.library.SongOrder;

public class SongListFragment extends BaseFragment {
    private ListView mListView;
    private SongItems mSongItems;
    private Book mBook;
    /**
     * Set in onAttach from the host activity; the click listener calls it without a further check.
     */
    private OnSongItemSelectedListener mCallback;
    private SongOrder mSongOrder;

    /**
     * The order is stored as its text and turned back into a SongOrder with SongOrder.fromString
     * in onCreateView.
     */
    public static SongListFragment newInstance(AppLibrary library, String bookId, SongOrder order) {
        SongListFragment f = new SongListFragment();
        f.setLibrary(library);
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        args.putString("song-order", order.getText());
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.song_list_view, container, false);
        mListView = view.findViewById(R.id.lstView);
        initInsetsForListView(mListView);

        String bookId = getArguments().getString("book-id");
        mBook = loadBook(bookId);
        String songOrder = getArguments().getString("song-order");
        mSongOrder = SongOrder.fromString(songOrder);
        // The inflated view is passed in because getView does not return it until onCreateView has
        // returned.
        updateColorTheme(view);

        return view;
    }

    /**
     * Returns null when there is no current book collection or the id is unknown; a book found but
     * not yet loaded is loaded through the data manager first.
     */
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

        // Without a book no adapter is set, so the list stays empty.
        if (mBook != null) {
            // Any order other than BY_SONG_TITLE falls back to ordering by number.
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

    @SuppressLint("NewApi")
    private void initialiseListViewAdapter() {
        final MainActivity activity = (MainActivity) this.getActivity();
        // The widest number is measured once here and handed to the adapter so every row reserves
        // the same width for it.
        int songNumberWidth = getSongNumberMaxWidth(mBook);
        SongListItemAdapter listAdapter = new SongListItemAdapter(activity, getLibrary(), mBook, mSongItems, mSongOrder);
        listAdapter.setSongNumberWidth(songNumberWidth);
        updateListItemColors();

        // Fast scroll is switched off while the adapter is set and switched on again afterwards
        mListView.setFastScrollEnabled(false);

        mListView.setAdapter(listAdapter);

        mListView.setFastScrollEnabled(true);
        mListView.setFastScrollAlwaysVisible(true);

        addListenerToListView();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Starts from a 40dp minimum and widens it to the widest of the last ten chapter numbers
     * measured in the song-number font plus 4dp, e.g. a 90px number at density 2 gives 90 + 8 =
     * 98, which beats 80.
     */
    private int getSongNumberMaxWidth(Book book) {
        int result = dpToPixels(40);
        Rect bounds = new Rect();
        BookCollection bc = getLibrary().getCurrentBookCollection();
        TextView tv = new TextView(this.getActivity());
        Style songNumberStyle = getLibrary().getConfig().getMergedStyle("ui.song.number", bc, book);
        getFontManager().setFontDetails(getLibrary(), tv, songNumberStyle, this.getActivity());
        int songCount = book.getChapters().size();
        // Walks backwards over at most ten chapters; with 3 chapters it visits indexes 2, 1, 0,
        // and with none the loop is skipped and the 40dp minimum is returned.
        for (int i = songCount - 1; i >= Math.max(songCount - 10, 0); i--) {
            String numStr = ((Chapter) book.getChapters().get(i)).getChapterNumberAsString();
            tv.getPaint().getTextBounds(numStr, 0, numStr.length(), bounds);
            int width = bounds.width() + dpToPixels(4);
            if (width > result) {
                result = width;
            }
        }
        return result;
    }

    private void updateListItemColors() {
        // A translucent black ripple with square corners marks pressed rows, drawn beneath the row
        // content.
        mListView.setSelector(buildListSelector(0x33000000, 0));
        mListView.setDrawSelectorOnTop(false);

        String color = getConfig().getStylePropertyColorValue("ui.song.border", "background-color");
        // Falls back to light grey when the configured border colour cannot be parsed.
        int bkColor = GraphicsUtils.parseColor(color, Color.LTGRAY);
        mListView.setDivider(new ColorDrawable(bkColor));
        mListView.setDividerHeight(dpToPixels(1));
    }

    /**
     * Public entry point for reapplying the theme after the view exists; it does nothing while
     * getView is null.
     */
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
                // invalidateViews forces the visible rows to redraw with the new colours.
                mListView.invalidateViews();
            }
        }
    }

    private void addListenerToListView() {
        if (mListView != null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    final Activity activity = SongListFragment.this.getActivity();
                    if (activity != null) {
                        // The position indexes mSongItems directly, so the adapter must present
                        // the songs in the same order as this list.
                        SongItem item = (SongItem) mSongItems.get(position);
                        mCallback.onSongItemSelected(item);
                    }
                }
            });
        }
    }

    public interface OnSongItemSelectedListener {
        void onSongItemSelected(SongItem song);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A context that is not an Activity leaves mCallback unset.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
            try {
                mCallback = (OnSongItemSelectedListener) activity;
            } catch (final ClassCastException e) {
                // The failed cast is rethrown with a message naming the activity, failing fast at
                // attach time rather than on the first tap.
                throw new ClassCastException(activity + " must implement OnItemSelectedListener");
            }
        }
    }

    private Drawable buildListSelector(int rippleColor, float cornerRadiusDp) {
        // The corner radius is converted from dp to pixels by screen density; the value 0 passed
        // here gives square corners.
        float r = cornerRadiusDp * getContext().getResources().getDisplayMetrics().density;
        float[] radii = { r, r, r, r, r, r, r, r };

        // Mask for ripple
        ShapeDrawable mask = new ShapeDrawable(new RoundRectShape(radii, null, null));
        // The mask is opaque so its shape alone bounds the ripple; its colour is not drawn.
        mask.getPaint().setColor(0xFFFFFFFF);

        // A null content drawable means only the ripple is drawn, leaving the list background
        // visible.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask);
    }
}
