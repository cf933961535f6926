/*
 * Shows one book's song lists as tabbed pages in a ViewPager, with one filter entry above them.
 * onCreateView loads the book, builds the tabs and pager adaptor, restores the selected tab from
 * MainActivity and reports later tab changes back to it. The filter entry is either the layout's
 * standard EditText or one created by the keyboard manager when a Keyman keyboard is in use, and
 * mFilterText points at whichever initFilterText last chose. onResume swaps the entry if the
 * keyboard mode changed, and edits in the active entry make each page fragment that already exists
 * reapply its filter.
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
    private ViewPager mPager;
    private SongListsPagerAdaptor mAdaptor;
    /**
     * Set in onAttach from the host activity and called once each time onCreateView finishes
     * building the view.
     */
    private ChapterFragment.OnPageLoadedListener mPageLoadedCallback = null;
    /**
     * Non-null only while a Keyman entry has been created and added to the filter frame;
     * onCreateView and initFilterText clear it when that entry is dropped.
     */
    private EditText mKeymanFilterText = null;
    private EditText mFilterText;
    /**
     * Keeps the standard EditText from getting a second TextWatcher and action listener when
     * initFilterText runs again for the same view, which would refilter twice per edit.
     */
    private boolean mStandardFilterListenersAdded = false;
    /**
     * Built on first call to getSongFilter and then reused.
     */
    private SongFilter mSongFilter = null;
    private Book mBook;

    public static SongListsFragment newInstance(String bookId) {
        SongListsFragment f = new SongListsFragment();

        // Supply the book id as an argument.
        Bundle args = new Bundle();
        // The book id goes in the arguments bundle, which Android keeps when it recreates the
        // fragment; onCreateView reads it back under the same key.
        args.putString("book-id", bookId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_song_list, container, false);

        initLeftAndRightInsets(view);

        mPager = view.findViewById(R.id.pager);
        // Assumes the fragment was made through newInstance; without arguments this throws a
        // NullPointerException.
        final String bookId = getArguments().getString("book-id");
        final Book book = loadBook(bookId);
        mBook = book;
        final TabLayout tabs = getTabs(view);
        initTabs(tabs);
        // A newly inflated view has its own filter entry, with no Keyman box and no listeners yet.
        mKeymanFilterText = null;
        mStandardFilterListenersAdded = false;
        initFilterText(view);

        mAdaptor = new SongListsPagerAdaptor(getChildFragmentManager());
        mAdaptor.setLibrary(getLibrary());
        mAdaptor.setBook(book);
        mPager.setAdapter(mAdaptor);
        // If the host is not a MainActivity, the tab position is neither restored nor saved.
        final MainActivity activity = (getActivity() instanceof MainActivity) ? (MainActivity)getActivity() : null;
        if (activity != null)
            mPager.setCurrentItem(activity.getSongListTabPosition(bookId), false);
        tabs.setupWithViewPager(mPager);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                if (activity != null)
                    activity.onSongListTabPositionChanged(bookId, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        if (mPageLoadedCallback != null)
            mPageLoadedCallback.onPageLoaded();

        return view;
    }

    @Override
    public int getPageMode() {
        return 53;
    }

    /**
     * Returns null when there is no current collection or the id is not in it; an unloaded book is
     * passed to the data manager for loading before it is returned.
     */
    private Book loadBook(String bookId) {
        Book book = null;
        BookCollection bc = getLibrary().getCurrentBookCollection();
        if (bc != null) {
            book = bc.getBook(bookId);
            if (book != null && !book.isLoaded())
                getDataManager().loadBook(bc, book);
        }
        return book;
    }

    @Override
    public void onResume(){
        super.onResume();

        boolean isUsingKeymanKeyboard = isUsingKeymanKeyboard();

        final View view = getView();
        // Rebuilds the entry only when the keyboard mode no longer matches it, for example Keyman
        // became active while paused (Keyman on, no Keyman entry) or was turned off (Keyman off,
        // entry still present).
        if ((view != null) &&
            ((isUsingKeymanKeyboard && (mKeymanFilterText == null)) ||
             (!isUsingKeymanKeyboard && (mKeymanFilterText != null))))
            initFilterText(view);
    }

    private void initFilterText(View view) {
        final EditText edtFilter = view.findViewById(R.id.edtSongFilter);
        final LinearLayout frame = view.findViewById(R.id.songFilterEntry);
        // Read before switching entries so the typed filter carries over to the new one; it is
        // empty when no entry was active yet.
        String currentText = getFilterText();

        if (isUsingKeymanKeyboard()) {
            // The Keyman entry is made once, inserted at index 0 of the frame with 8dp side and
            // 4dp top margins, and the standard entry is hidden.
            if (mKeymanFilterText == null) {
                edtFilter.setVisibility(View.GONE);
                mKeymanFilterText = getKeyboardManager().createEditTextComponent(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(dpToPixels(8), dpToPixels(4), dpToPixels(8), 0);
                mKeymanFilterText.setLayoutParams(params);
                mKeymanFilterText.setMaxLines(1);
                frame.addView(mKeymanFilterText, 0);
                final EditText keymanText = mKeymanFilterText;
                keymanText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // we don't want to show the system keyboard here.
                        hideSystemKeyboard(keymanText);
                        // Returning true consumes the touch, so the system keyboard is not brought
                        // up for this field.
                        return true;
                    }
                });
                addListenersToFilterText(mKeymanFilterText);
            }
            mFilterText = mKeymanFilterText;

            // Selects the configured keyboard on every call, including when the Keyman entry
            // already existed.
            getKeyboardManager().selectKeyboard(getKeyboard());
        }
        else {
            if (mKeymanFilterText != null) {
                frame.removeView(mKeymanFilterText);
                mKeymanFilterText = null;
            }
            // The standard entry stays in the layout while hidden, so its listeners survive mode
            // switches and must not be added again.
            if (!mStandardFilterListenersAdded) {
                addListenersToFilterText(edtFilter);
                mStandardFilterListenersAdded = true;
            }
            edtFilter.setVisibility(View.VISIBLE);
            mFilterText = edtFilter;
        }
        // Text is copied only when it differs, since setText fires afterTextChanged and would
        // refilter every page for no change.
        if (!currentText.equals(mFilterText.getText().toString()))
            mFilterText.setText(currentText);
        String hint = getString("Search_Text_Hint");
        if (isRtl()) {
            // In right-to-left mode the hint gets a leading space and the entry uses
            // TEXT_DIRECTION_ANY_RTL.
            hint = " " + hint;
            mFilterText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        mFilterText.setHint(hint);

        updateFilterTextStyle();
    }

    private void addListenersToFilterText(@NonNull EditText edtFilter) {
        final EditText filterText = edtFilter;
        edtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // Both entries keep their watchers, so only the one currently in mFilterText may
                // trigger refiltering.
                if (filterText == mFilterText)
                    updateSongListFilters();
            }
        });
        edtFilter.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only the search action is handled: it hides the keyboard and returns true; any other
            // action returns false and takes the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSystemKeyboard(filterText);
                handled = true;
            }
            return handled;
        });
    }

    private void updateFilterTextStyle() {
        if (mFilterText != null) {
            BookCollection bc = getLibrary().getCurrentBookCollection();
            // Style comes from "ui.search.entry-text" merged with the current collection and this
            // book; mBook may be null if loadBook found nothing.
            Style style = getConfig().getMergedStyle("ui.search.entry-text", bc, mBook);
            getFontManager().setFontDetails(getLibrary(), mFilterText, style, getActivity());
        }
    }

    public String getFilterText() { return (mFilterText != null) ? mFilterText.getText().toString() : ""; }
    public SongFilter getSongFilter() {
        // Built from the collection that owns mBook, not the current collection, with the data
        // manager's display writer; it stays null while no book is set.
        if ((mSongFilter == null) && (mBook != null)) {
            BookCollection bc = getLibrary().getBookCollectionFromBook(mBook);
            mSongFilter = new SongFilter(bc, mBook, getDataManager().getDisplayWriter());
        }

        return mSongFilter;
    }
    private void updateSongListFilters() {
        if ((mAdaptor == null) || (mPager == null))
            return;
        // Only fragments the adaptor has already created are refiltered; pages not yet created are
        // skipped.
        for (int i = 0; i < mAdaptor.getCount(); ++i) {
            SongListFragment fragment = mAdaptor.getExistingFragment(i);
            if (fragment != null)
                fragment.applyFilter();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any activity host must implement ChapterFragment.OnPageLoadedListener; otherwise
        // attaching fails with a ClassCastException naming the activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mPageLoadedCallback = (ChapterFragment.OnPageLoadedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnPageLoadedListener");
            }
        }
    }

    private TabLayout getTabs() { return getTabs(getView()); }
    /**
     * Returns null before the view exists or after it is destroyed, which initTabs and
     * updateTabsColor tolerate.
     */
    private TabLayout getTabs(View view) { return (view != null) ? (TabLayout)view.findViewById(R.id.tabs) : null; }

    private void initTabs(TabLayout tabs) {
        if (tabs != null) {
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            updateTabsColor(tabs);
        }
    }

    private void updateTabsColor(TabLayout tabs) {
        if (tabs != null) {
            String colorDef = getConfig().getStylePropertyColorValue("ui.selector.tabs", "background-color");
            // Missing or unparseable colours fall back to black for the tab background and white
            // for the selected text and indicator; unselected tab text is fixed light gray.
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
        // Color.parseColor throws IllegalArgumentException if the configured background colour
        // cannot be parsed.
        int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());
        View view = getView();
        if (view != null)
            view.setBackgroundColor(bgColor);
        if (mPager != null)
            mPager.setBackgroundColor(bgColor);
        updateTabsColor(getTabs());
        updateFilterTextStyle();
        if ((mAdaptor != null) && (mPager != null)) {
            for (int i = 0; i < mAdaptor.getCount(); ++i) {
                // Unlike updateSongListFilters, each page index goes through instantiateItem, and
                // the cast assumes every page is a SongListFragment.
                SongListFragment fragment = (SongListFragment) mAdaptor.instantiateItem(mPager, i);
                fragment.updateColorTheme();
            }
        }
    }

}
