/*
 * Shows one book's song lists as tabbed pages in a ViewPager, with one filter entry shared by
 * every page. onCreateView loads the book, sets up the tabs and adapter, reopens the tab
 * MainActivity last stored for this book and reports later tab changes back to it. The filter
 * entry is either the layout's EditText or one created by the keyboard manager and inserted at the
 * top of the frame. initFilterText switches between the two and carries the current text over, and
 * onResume calls it again when the keyboard choice has changed. Child pages read getFilterText and
 * getSongFilter from here, and each text change on the active entry makes the pages already
 * created apply the filter again.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.SongListsPagerAdaptor;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.misc.SongFilter;

public class SongListsFragment extends BaseFragment {

    /**
     * Book loaded in onCreateView, used for the filter style and for building the song filter; it
     * may be null if the book id was not found.
     */
    private Book mBook;
    private ViewPager mPager;
    private SongListsPagerAdaptor mAdaptor;
    private EditText mFilterText;
    /**
     * Taken from the host activity in onAttach and fired once at the end of every onCreateView.
     */
    private ChapterFragment.OnPageLoadedListener mPageLoadedCallback = null;
    /**
     * Non-null only while the keyboard-manager entry sits in the frame, so onResume can tell from
     * it whether the keyboard choice has changed since the entry was built.
     */
    private EditText mKeymanFilterText = null;
    /**
     * Stops a second set of listeners being added to the layout's EditText when initFilterText
     * runs again for the same view.
     */
    private boolean mStandardFilterListenersAdded = false;
    /**
     * Built lazily by getSongFilter and then reused for every later filter call.
     */
    private SongFilter mSongFilter = null;

    /**
     * The book id goes into the arguments Bundle under "book-id" so it is still there when the
     * fragment is recreated; onCreateView reads it back under the same key.
     */
    public static SongListsFragment newInstance(String bookId) {
        SongListsFragment f = new SongListsFragment();
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);
        initLeftAndRightInsets(view);

        mPager = view.findViewById(R.id.pager);
        final String bookId = getArguments().getString("book-id");
        final Book book = loadBook(bookId);
        mBook = book;
        TabLayout tabs = getTabs(view);
        initTabs(tabs);
        // A newly inflated view has its own filter entry, with no Keyman box and no listeners yet.
        mKeymanFilterText = null;
        mStandardFilterListenersAdded = false;
        initFilterText(view);
        mAdaptor = new SongListsPagerAdaptor(getChildFragmentManager());
        mAdaptor.setLibrary(getLibrary());
        mAdaptor.setBook(book);
        mPager.setAdapter(mAdaptor);
        // When the host is not MainActivity this stays null, and the tab position is then neither
        // restored nor saved.
        final MainActivity activity = (getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null);
        if (activity != null) {
            // Reopens the tab last stored for this book; false jumps straight there without the
            // paging animation.
            mPager.setCurrentItem(activity.getSongListTabPosition(bookId), false);
        }

        // Links the tabs to the pager so tab titles and selection follow the adapter's pages.
        tabs.setupWithViewPager(mPager);
        // Only onPageSelected does work: it stores the new tab per book id, so returning to the
        // same book reopens that tab.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (activity != null) {
                    activity.onSongListTabPositionChanged(bookId, position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (mPageLoadedCallback != null) {
            mPageLoadedCallback.onPageLoaded();
        }
        return view;
    }

    @Override
    public int getPageMode() {
        return 53;
    }

    /**
     * Returns null when there is no current collection or the id is unknown; a book found but not
     * yet loaded is loaded through the data manager before it is returned.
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
    public void onResume() {
        super.onResume();
        boolean isUsingKeymanKeyboard = isUsingKeymanKeyboard();
        View view = getView();
        // Rebuilds the entry only on a mismatch: for example, if the keyboard-manager keyboard was
        // switched on while away, the flag is true but mKeymanFilterText is null, so
        // initFilterText creates the new entry.
        if ((view != null) && ((isUsingKeymanKeyboard && (mKeymanFilterText == null)) || (!isUsingKeymanKeyboard && (mKeymanFilterText != null)))) {
            initFilterText(view);
        }
    }

    private void initFilterText(View view) {
        EditText edtFilter = view.findViewById(R.id.edtSongFilter);
        LinearLayout frame = view.findViewById(R.id.songFilterEntry);
        // Read before mFilterText is reassigned below, so the text of whichever entry was active
        // carries over into the one that replaces it.
        String currentText = getFilterText();

        if (isUsingKeymanKeyboard()) {
            if (mKeymanFilterText == null) {
                // Using KeyMan keyboard, need to create an EditText managed by KeyMan
                edtFilter.setVisibility(View.GONE);
                mKeymanFilterText = getKeyboardManager().createEditTextComponent(getActivity());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Margins of 8 dp at the sides and 4 dp on top; index 0 in addView puts the entry
                // first in the frame.
                params.setMargins(dpToPixels(8), dpToPixels(4), dpToPixels(8), 0);
                mKeymanFilterText.setLayoutParams(params);
                mKeymanFilterText.setMaxLines(1);
                frame.addView(mKeymanFilterText, 0);
                EditText keymanText = mKeymanFilterText;
                // Returning true consumes every touch, so the default focus and input handling do
                // not run; only the system keyboard is hidden.
                keymanText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Cancel the usual system keyboard and use KeyMan
                        hideSystemKeyboard(keymanText);
                        return true;
                    }
                });
                addListenersToFilterText(mKeymanFilterText);
            }
            mFilterText = mKeymanFilterText;
            // Selects the configured keyboard each time this branch runs, including when the
            // existing entry is reused.
            getKeyboardManager().selectKeyboard(getKeyboard());
        } else {
            // Switching back to the system keyboard removes the created entry and clears the
            // field, which onResume relies on to detect the next switch.
            if (mKeymanFilterText != null) {
                frame.removeView(mKeymanFilterText);
                mKeymanFilterText = null;
            }
            if (!mStandardFilterListenersAdded) {
                addListenersToFilterText(edtFilter);
                mStandardFilterListenersAdded = true;
            }
            edtFilter.setVisibility(View.VISIBLE);
            mFilterText = edtFilter;
        }

        // setText fires afterTextChanged and so refilters every page; skipping it when the text
        // already matches avoids a refilter that would change nothing.
        if (!currentText.equals(mFilterText.getText().toString())) {
            mFilterText.setText(currentText);
        }
        String hint = getString("Search_Text_Hint");
        // For right-to-left text the hint gets a leading space and the entry's text direction is
        // set to any-RTL.
        if (isRtl()) {
            hint = " " + hint;
            mFilterText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        mFilterText.setHint(hint);
        updateFilterTextStyle();
    }

    private void addListenersToFilterText(EditText filterText) {
        filterText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The hidden layout entry keeps its watcher after a switch, so only the entry that
                // is currently active is allowed to trigger a refilter.
                if (filterText == mFilterText) {
                    updateSongListFilters();
                }
            }
        });
        // The search action hides the keyboard and is consumed by returning true; any other action
        // returns false and is left to the default handling.
        filterText.setOnEditorActionListener((v, actionId, event) -> {
            // If user clicks the search button, hide the keyboard
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSystemKeyboard(filterText);
                handled = true;
            }
            return handled;
        });
    }

    /**
     * Style is merged from "ui.search.entry-text" for the current collection and this book, then
     * applied to the active entry's font.
     */
    private void updateFilterTextStyle() {
        if (mFilterText != null) {
            BookCollection bc = getLibrary().getCurrentBookCollection();
            Style style = getConfig().getMergedStyle("ui.search.entry-text", bc, mBook);
            getFontManager().setFontDetails(getLibrary(), mFilterText, style, getActivity());
        }
    }

    /**
     * Returns "" until an entry exists; child pages read it through getParentFilterText.
     */
    public String getFilterText() {
        return (mFilterText != null ? mFilterText.getText().toString() : "");
    }

    /**
     * Returns null while mBook is null, and child pages then leave their lists unfiltered; once
     * built, the filter is cached for the life of the fragment.
     */
    public SongFilter getSongFilter() {
        if (mSongFilter == null && mBook != null) {
            BookCollection bc = getLibrary().getBookCollectionFromBook(mBook);
            mSongFilter = new SongFilter(bc, mBook, getDataManager().getDisplayWriter());
        }

        return mSongFilter;
    }

    /**
     * Only pages the adapter has already created are refiltered, since getExistingFragment may
     * return null; a page created later reads the text in its own onStart.
     */
    private void updateSongListFilters() {
        if (mAdaptor != null && mPager != null) {
            for (int i = 0; i < mAdaptor.getCount(); i++) {
                SongListFragment fragment = mAdaptor.getExistingFragment(i);
                if (fragment != null) {
                    fragment.applyFilter();
                }
            }
        }
    }

    private TabLayout getTabs() {
        return getTabs(getView());
    }

    private TabLayout getTabs(View view) {
        return (view != null ? view.findViewById(R.id.tabs) : null);
    }

    private void initTabs(TabLayout tabs) {
        if (tabs != null) {
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE); //scrollable tabs

            updateTabsColor(tabs); //Sets the background and tab colors
        }
    }

    /**
     * The background comes from "ui.selector.tabs" background-color, falling back to black; the
     * text color falls back to white and is used both for the selected tab text and the indicator,
     * while unselected tabs are light gray.
     */
    private void updateTabsColor(TabLayout tabs) {
        if (tabs != null) {
            String colorDef = getConfig().getStylePropertyColorValue("ui.selector.tabs", "background-color");
            int color = GraphicsUtils.parseColor(colorDef, Color.BLACK);
            tabs.setBackgroundColor(color);

            colorDef = getConfig().getStylePropertyColorValue("ui.selector.tabs", "color");
            color = GraphicsUtils.parseColor(colorDef, Color.WHITE);
            tabs.setTabTextColors(Color.LTGRAY, color);
            tabs.setSelectedTabIndicatorColor(color);
        }
    }

    @Override
    public void updateColorTheme() {
        final int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());

        View view = getView();
        if (view != null) {
            view.setBackgroundColor(bgColor);
        }
        if (mPager != null) {
            mPager.setBackgroundColor(bgColor);
        }

        TabLayout tabs = getTabs();
        updateTabsColor(tabs);
        updateFilterTextStyle();

        // Updating the coloring of the list items
        if (mAdaptor != null && mPager != null) {
            for (int i = 0; i < mAdaptor.getCount(); i++) {
                SongListFragment fragment = (SongListFragment) mAdaptor.instantiateItem(mPager, i);
                fragment.updateColorTheme();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // A host Activity that does not implement OnPageLoadedListener gets a ClassCastException
        // naming the activity; a context that is not an Activity leaves the callback null.
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mPageLoadedCallback = (ChapterFragment.OnPageLoadedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnPageLoadedListener");
            }
        }
    }

}
