/*
 * Runs a two-page search screen inside a ViewSwitcher: an entry page where the user types a phrase
 * and sets whole-word and accent options, and a results page filled by a background SearchTask.
 * onCreateView chooses the page from whether the shared library already holds results and whether
 * text was passed in. searchNow stores the parameters in the library, resets its result list,
 * flips to the results page and starts the task. When isAndroidWebViewUsed returns true, results
 * are listed through a ListView and SearchResultsAdapter; otherwise HTML for each result is
 * appended to a WebViewer by JavaScript. The host activity must implement
 * SearchTask.OnSearchListener, which hears when a search starts and which result index was chosen.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.SearchResultsAdapter;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.SearchParameters;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.writer.SearchDisplayWriter;

public class SearchFragment extends BaseFragment {


    /**
     * The first child is the entry page and the second is the results page; showNext moves to
     * results and showPrevious returns to entry.
     */
    private ViewSwitcher mViewSwitcher;
    private View mLayoutView;

    private EditText mSearchText;
    private CheckBox mChkWholeWords;
    private CheckBox mChkAccents;
    /**
     * Non-null only while the custom-keyboard edit text is inserted into the entry frame;
     * initEditText and onResume compare it with the current keyboard choice to tell when the input
     * view must be swapped.
     */
    private EditText mKeymanEditText;
    /**
     * Stays null unless the "search-input-buttons" feature is on; onStart hands it to
     * buildInputButtons.
     */
    private LinearLayout mButtonView = null;

    private View mSearchProgress;
    private ProgressBar mSearchProgressBar;
    private TextView mSearchProgressLabel;
    /**
     * Serves as both the cancel button and the search-again button; its caption decides what a
     * click does in searchProgressButtonClicked.
     */
    private TextView mSearchProgressButton;
    private TextView mSearchButton;
    private View mShadowLine;
    private TextView mSearchInfoLeft;
    private TextView mSearchInfoRight;

    private ListView mListView;
    private WebViewer mEntryWebViewer;
    private WebViewer mResultsWebViewer;

    private SearchDisplayWriter mDisplayWriter;
    /**
     * Set in onAttach from the host activity and passed to every SearchTask.
     */
    private SearchTask.OnSearchListener mCallback;
    private SearchResultsAdapter mListAdapter;
    /**
     * The task of the most recent search, null until searchNow first runs; kept so it can be
     * paused or cancelled.
     */
    private SearchTask mSearchTask = null;
    private Typeface mTypefaceEntry;
    private Typeface mTypefaceInfo;

    /**
     * Seeded from feature defaults in initSearchView and flipped by "C-" links on the web entry
     * page; the native path reads the checkboxes instead.
     */
    private boolean mMatchWholeWords;
    private boolean mMatchAccents;

    /**
     * Id of the single paste item; onCreateActionMode adds it and lists it in validResIdList, and
     * onActionItemClicked matches it to run the paste.
     */
    private static final int VIEWER_SELECT_MENU_PASTE = 5004;

    public int getPageMode() {
        return 2;
    }

    /**
     * A non-null text makes onCreateView show the entry page prefilled with it, even when earlier
     * results exist.
     */
    public static SearchFragment newInstance(String text) {
        SearchFragment f = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String searchText = null;
        Bundle args = getArguments();
        if (args != null) {
            searchText = args.getString("text");
        }

        mLayoutView = inflater.inflate(R.layout.fragment_search, container, false);
        initLeftAndRightInsets(mLayoutView);
        mViewSwitcher = (ViewSwitcher)mLayoutView.findViewById(R.id.viewSwitcher);
        // Results are reopened only when some exist and no new text was given; for example,
        // newInstance("grace") always lands on the entry page with "grace" typed in.
        if (getLibrary().hasSearchResults() && searchText == null) {
            // Switches to the second child before its views are wired, so the results page is what
            // the user sees.
            mViewSwitcher.showNext();
            initResultsView();
        } else {
            initSearchView();
            if (searchText != null) {
                mSearchText.setText(searchText);
            }
        }

        return mLayoutView;
    }

    @Override
    public void onDestroyView() {
        // Web viewers are released and nulled so that a rebuilt view makes fresh ones; the
        // creation code only builds a viewer while the field is null.
        if (mEntryWebViewer != null) {
            mEntryWebViewer.release();
            mEntryWebViewer = null;
        }
        if (mResultsWebViewer != null) {
            mResultsWebViewer.release();
            mResultsWebViewer = null;
        }
        // The custom edit text lived in the destroyed layout, so clearing it makes the next
        // initEditText create and insert a new one.
        mKeymanEditText = null;

        super.onDestroyView();
    }

    private void initSearchView() {
        Features features = getConfig().getFeatures();
        // Read again on every build of the entry page, so returning from results resets both
        // options to their configured defaults.
        mMatchWholeWords = features.getBooleanValue("search-whole-words-default");
        mMatchAccents = features.getBooleanValue("search-accents-default");

        initSearchViewUsingNativeControls();
    }

    @SuppressLint("NewApi")
    private void initSearchViewUsingNativeControls() {
        mTypefaceEntry = FontManager.INSTANCE.loadFontTypeface(getReaderApplication(), getLibrary(), "ui.search.entry-text");
        initEditText();

        mSearchButton = (TextView) mLayoutView.findViewById(R.id.btnSearch);
        String btnCaption = getString("Search");
        // In right-to-left collections the caption is padded with a space on each side.
        if(isRtl()){
            btnCaption = " " + btnCaption + " ";
        }
        mSearchButton.setText(btnCaption);
        addListenerToSearchButton();

        Features features = getConfig().getFeatures();

        mChkWholeWords = (CheckBox)mLayoutView.findViewById(R.id.chkWholeWords);
        mChkWholeWords.setChecked(mMatchWholeWords);

        // A hidden checkbox keeps its checked state, which getSearchParamsFromNativeControls still
        // reads, so the default still applies to the search.
        if (!features.hasFeature("search-whole-words-show")) {
            mChkWholeWords.setVisibility(View.GONE);
        } else {
            mChkWholeWords.setText(getString("Search_Match_Whole_Words"));
        }

        mChkAccents = (CheckBox)mLayoutView.findViewById(R.id.chkAccents);
        mChkAccents.setChecked(mMatchAccents);
        if (!features.hasFeature("search-accents-show")) {
            mChkAccents.setVisibility(View.GONE);
        } else {
            mChkAccents.setText(getString("Search_Match_Accents"));
        }

        if (getConfig().hasFeature("search-input-buttons")) {
            mButtonView = (LinearLayout)mLayoutView.findViewById(R.id.viewButtons);
        }

        // Applies fonts, button shapes and background to the views just found.
        updateColorTheme();
    }

    /**
     * Chooses between the layout's own edit text and a custom-keyboard edit text, so mSearchText
     * always points at the view currently shown.
     */
    private void initEditText() {
        EditText edtSearch = (EditText)mLayoutView.findViewById(R.id.edtSearch);
        LinearLayout frame = (LinearLayout) mLayoutView.findViewById(R.id.searchEntry);
        if (isUsingKeymanKeyboard()) {
            // The custom view is only built once; later calls reuse it and only select the
            // keyboard again.
            if (mKeymanEditText == null) {
                edtSearch.setVisibility(View.GONE);
                // The created view goes in at index 0 of the entry frame with 8dp side margins and
                // a 16dp top margin, while the layout's edit text is hidden.
                mSearchText = getKeyboardManager().createEditTextComponent(getActivity());
                mKeymanEditText = mSearchText;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(dpToPixels(8), dpToPixels(16), dpToPixels(8), 0);
                mSearchText.setLayoutParams(params);
                frame.addView(mSearchText, 0);

                // Every touch hides the system keyboard and is consumed by returning true, so the
                // view's own touch handling does not run and the custom keyboard stays the only
                // input.
                mSearchText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hideSystemKeyboard(mSearchText);
                        return true;
                    }
                });
            }
            Keyboard keyboard = getKeyboard();
            getKeyboardManager().selectKeyboard(keyboard);
        } else {
            // Switching back to the system keyboard removes the custom view from the frame before
            // the layout's edit text is shown again.
            if (mKeymanEditText != null) {
                frame.removeView(mKeymanEditText);
                mKeymanEditText = null;
            }
            mSearchText = edtSearch;
            edtSearch.setVisibility(View.VISIBLE);
        }

        String hint = getString("Search_Text_Hint");
        // Right-to-left collections get a leading space in the hint and right-to-left text
        // direction.
        if (isRtl()) {
            hint = " " + hint;
            mSearchText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        mSearchText.setHint(hint);
        addListenerToSearchText();

        // One callback serves both the selection and the insertion action modes, cutting their
        // menus down to a single paste item.
        ActionMode.Callback callback = new ActionMode.Callback() {

            private final List<Integer> validResIdList = new ArrayList<>();

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Items already placed in the menu are dropped and the list of allowed ids is
                // rebuilt with only the paste id.
                menu.clear();
                validResIdList.clear();

                // Add paste context menu item
                validResIdList.add(VIEWER_SELECT_MENU_PASTE);
                Drawable pasteIcon = GraphicsUtils.getDrawableWithColor(getActivity(),
                        org.renvaren.app.android.common.R.drawable.ic_content_paste_black_24, Color.GRAY);
                menu.add(0, VIEWER_SELECT_MENU_PASTE, Menu.NONE,
                        GraphicsUtils.menuItemWithIcon(pasteIcon, ""));
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Filter context menu to remove unwanted items
                List<Integer> toRemoveResId = new ArrayList<>();
                for (int i = 0; i < menu.size(); i++) {
                    int itemId = menu.getItem(i).getItemId();
                    if (!validResIdList.contains(itemId)) {
                        toRemoveResId.add(itemId);
                    }
                }
                for (Integer resId : toRemoveResId) {
                    menu.removeItem(resId);
                }
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                if (menuItem.getItemId() == VIEWER_SELECT_MENU_PASTE) {
                    pasteTextFromClipboard();
                }
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        mSearchText.setCustomSelectionActionModeCallback(callback);
        // The insertion action mode callback exists only from API 26, so on older versions only
        // the selection menu is cut down to paste.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mSearchText.setCustomInsertionActionModeCallback(callback);
        }
    }

    /**
     * Replaces every child of the entry frame with a WebViewer built once, then reloads the entry
     * HTML from the display writer on each call; links on that page go to
     * handleLinkPressedInSearchEntryScreen.
     */
    private void initSearchEntryScreenUsingWebViewer() {
        if (mEntryWebViewer == null) {
            LinearLayout parentView = (LinearLayout)mLayoutView.findViewById(R.id.searchEntry);
            parentView.removeAllViews();
            mEntryWebViewer = createWebViewer(-1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mEntryWebViewer.setLayoutParams(layoutParams);
            parentView.addView((View) mEntryWebViewer, 0);
            mEntryWebViewer.disableZoomControls();
            mEntryWebViewer.disableOverScroll();
            mEntryWebViewer.enableJavaScript();
            WebViewerListener listener = new WebViewerListener() {
                public void onLinkPressed(String url) {
                    handleLinkPressedInSearchEntryScreen(url);
                }
            };
            mEntryWebViewer.addListener(listener);
        }

        String html = getDisplayWriter().getHtmlForSearchEntryScreen(mLibrary.getCurrentBookCollection());
        mEntryWebViewer.loadHtml(html);
    }

    /**
     * Links carry a prefix: "C-" plus a checkbox id toggles an option, and "S-" plus a phrase runs
     * a search. For example "C-chk-accents" flips mMatchAccents and sends the new state back to
     * the page.
     */
    private void handleLinkPressedInSearchEntryScreen(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("C-")) {
            String checkboxId = linkText.substring(2);
            if (checkboxId.equals("chk-whole-words")) {
                mMatchWholeWords = !mMatchWholeWords;
                updateCheckbox(checkboxId, mMatchWholeWords);
            } else if (checkboxId.equals("chk-accents")) {
                mMatchAccents = !mMatchAccents;
                updateCheckbox(checkboxId, mMatchAccents);
            }
        } else if (linkText.startsWith("S-")) {
            String searchPhrase = linkText.substring(2);
            // If url has utf-8 characters then they get url-encoded, so it has to be decoded here
            searchPhrase = decodeUtf8Url(searchPhrase);
            SearchParameters searchParams = new SearchParameters();
            searchParams.setSearchText(searchPhrase.trim());
            // Uses the flags toggled on the web page, not the native checkboxes, with the same
            // case-insensitive Unicode options as the native path.
            searchParams.setSearchRegEx(getRegExPatternString(searchParams.getSearchText(), mMatchWholeWords));
            searchParams.setMatchWholeWords(mMatchWholeWords);
            searchParams.setMatchAccents(mMatchAccents);
            searchParams.setSearchOptions(Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            searchNow(searchParams);
        }
    }

    /**
     * Calls changeCheckbox in the entry page with the id and the text StringUtils.booleanToString
     * gives for the state.
     */
    private void updateCheckbox(String checkboxId, boolean isChecked) {
        mEntryWebViewer.runJavaScript("changeCheckbox('" + checkboxId + "', " +
                StringUtils.booleanToString(isChecked) +  ")");
    }

    /**
     * Called from both page setups, where only one page's views have been found, so each view is
     * checked for null before it is styled.
     */
    @Override
    public void updateColorTheme() {
        if (mSearchText != null) {
            Style searchEntryStyle = getConfig().getMergedStyle("ui.search.entry-text", mLibrary.getCurrentBookCollection(), null);
            getFontManager().setFontDetails(mLibrary, mSearchText, searchEntryStyle, getActivity());
        }
        if (mSearchButton != null) {
            Typeface typeface = getTypefaceUsingInterfaceFont(getLibrary(), "ui.search.button");
            formatButton(getLibrary(), mSearchButton, "ui.search.button", typeface);
            setSearchButtonCornerRadius(mSearchButton);
        }

        formatInputButtonColorsAndFonts();

        if (mSearchProgressLabel != null) {
            Typeface typeface = getTypefaceUsingInterfaceFont(getLibrary(), "ui.search.progress-label");
            getFontManager().setFontDetails(mLibrary, mSearchProgressLabel, "ui.search.progress-label", typeface);
        }

        if (mSearchProgressButton != null) {
            Typeface typeface = getTypefaceUsingInterfaceFont(getLibrary(), "ui.search.progress-button");
            formatButton(getLibrary(), mSearchProgressButton, "ui.search.progress-button", typeface);
            setSearchButtonCornerRadius(mSearchProgressButton);
        }

        if (mListView != null) {
            updateSearchResultsSelector();
        }

        // Both checkboxes share one typeface, loaded only when at least one of them exists.
        if (mChkWholeWords != null || mChkAccents != null) {
            Typeface typeface = getTypefaceUsingInterfaceFont(getLibrary(), "ui.search.checkbox");
            if (mChkWholeWords != null) {
                getFontManager().setFontDetails(mLibrary, mChkWholeWords, "ui.search.checkbox", typeface);
            }
            if (mChkAccents != null) {
                getFontManager().setFontDetails(mLibrary, mChkAccents, "ui.search.checkbox", typeface);
            }
        }

        // The returned viewer background colour is reused below for the list, so page and list
        // match.
        int color = updateBackgroundColor();
        updateToolbarShadowColors(mShadowLine);

        // mListView is set by both results setups, so the info panel fonts are applied whenever
        // the results page has been built.
        if (mListView != null) {
            // set ListView background color
            mListView.setBackgroundColor(color);

            getFontManager().setFontDetails(mLibrary, mSearchInfoLeft, "ui.search.info-panel", mTypefaceInfo);
            getFontManager().setFontDetails(mLibrary, mSearchInfoRight, "ui.search.info-panel", mTypefaceInfo);
        }
    }

    /**
     * Only a GradientDrawable background gets an 8dp corner radius; mutate gives this button its
     * own drawable state, so other views using the same drawable keep their corners.
     */
    private void setSearchButtonCornerRadius(TextView button) {
        if (button != null && button.getBackground() instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable) button.getBackground().mutate();
            background.setCornerRadius(dpToPixels(8));
        }
    }

    /**
     * Color.WHITE is the fallback passed to parseColor; whichever web viewers exist take the same
     * colour as the layout.
     */
    private int updateBackgroundColor() {
        int color = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);

        mLayoutView.setBackgroundColor(color);
        if (mEntryWebViewer != null) {
            mEntryWebViewer.setBackgroundColor(color);
        }
        if (mResultsWebViewer != null) {
            mResultsWebViewer.setBackgroundColor(color);
        }
        return color;
    }

    /**
     * Wires the results page: the progress panel with label and cancel button, the shadow line,
     * the two info labels, and then one of the two result displays.
     */
    private void initResultsView() {
        mTypefaceInfo = getTypefaceUsingInterfaceFont(getLibrary(), "ui.search.info-panel");
        mSearchProgress = mLayoutView.findViewById(R.id.viewProgress);
        mSearchProgressBar = (ProgressBar) mLayoutView.findViewById(R.id.barSearchProgress);
        mSearchProgressLabel = (TextView) mLayoutView.findViewById(R.id.lblSearchProgress);
        // The label starts as "Searching"; reportNoEntriesFound later replaces it.
        mSearchProgressLabel.setText(getString("Search_Searching"));
        mSearchProgressButton = (TextView) mLayoutView.findViewById(R.id.btnSearchProgress);
        mSearchProgressButton.setText(getString("Search_Cancel_Button"));
        addListenerToSearchProgressButton();

        mShadowLine = mLayoutView.findViewById(R.id.shadowLine);

        mSearchInfoLeft = (TextView) mLayoutView.findViewById(R.id.lblSearchInfoLeft);
        mSearchInfoRight = (TextView) mLayoutView.findViewById(R.id.lblSearchInfoRight);

        // A true result selects the ListView display and false selects the WebViewer display.
        if (isAndroidWebViewUsed()) {
            initResultsScreenUsingListView();
        } else {
            initResultsScreenUsingWebViewer();
        }

        // When results are reopened rather than freshly searched, the localized
        // Search_Number_Found string is used as a format with the saved match count, and the
        // progress panel is hidden because no task is running.
        if (getLibrary().hasSearchResults()) {
            String numFoundStr = getString("Search_Number_Found");
            String info = String.format(numFoundStr, getLibrary().getSearchParams().getNumMatches());
            mSearchInfoRight.setText(info);
            hideSearchProgress();
        }

        updateColorTheme();
    }

    private void initResultsScreenUsingListView() {
        mListView = (ListView) mLayoutView.findViewById(R.id.lstView);
        // Rows block focus of their children (see addListenerToListView) so a tap reaches the item
        // click listener.
        addListenerToListView();

        // wire search results to list view using adapter
        if (mListAdapter == null) {
            mListAdapter = new SearchResultsAdapter(getActivity(), getLibrary(), getLibrary().getSearchResults());
        }
        // Fast scroll is on and always visible, so long result lists can be dragged through.
        mListView.setFastScrollEnabled(true);
        mListView.setFastScrollAlwaysVisible(true);
        mListView.setAdapter(mListAdapter);

        // Pads the list and the info panel so neither sits under the system bars.
        initInsetsForListView(mListView);
        initInsetsForSearchInfo();
    }

    /**
     * Hides the ListView and puts a WebViewer, built once, at index 0 of the results area with
     * zero height and weight 2, so it shares the height with siblings by weight.
     */
    private void initResultsScreenUsingWebViewer() {
        mListView = (ListView) mLayoutView.findViewById(R.id.lstView);
        mListView.setVisibility(View.GONE);

        if (mResultsWebViewer == null) {
            mResultsWebViewer = createWebViewer(-1);
            LinearLayout searchPageView = (LinearLayout)mLayoutView.findViewById(R.id.searchResults);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.0f);
            mResultsWebViewer.setLayoutParams(layoutParams);
            searchPageView.addView((View) mResultsWebViewer, 0);
            mResultsWebViewer.disableZoomControls();
            mResultsWebViewer.disableOverScroll();
            mResultsWebViewer.enableJavaScript();
            // Long-press selection stays off unless the current collection enables it.
            if (isLongClickSelectDisabled()) {
                mResultsWebViewer.disableLongClickTextSelection();
            }
            WebViewerListener listener = new WebViewerListener() {
                public void onLinkPressed(String url) {
                    handleSearchResultSelectedInViewer(url);
                }
            };
            mResultsWebViewer.addListener(listener);
        }

        // The background colour is set before the results page HTML loads; addSearchResult then
        // appends results into that page.
        updateBackgroundColor();
        initWebViewer();

        initInsetsForSearchInfo();
    }

    /**
     * The original padding is captured once so each inset dispatch sets bottom padding to original
     * plus nav bar height rather than adding to the last value: with 8px bottom padding and a 48px
     * nav bar the result is 56px every time.
     */
    private void initInsetsForSearchInfo() {
        View infoView = mLayoutView.findViewById(R.id.viewInfo);
        if (infoView != null) {
            int paddingLeft = infoView.getPaddingLeft();
            int paddingTop = infoView.getPaddingTop();
            int paddingRight = infoView.getPaddingRight();
            int paddingBottom = infoView.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(infoView, (v, insets) -> {
                Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + navBar.bottom);
                return insets;
            });
            ViewCompat.requestApplyInsets(infoView);
        }
    }

    /**
     * Pressed, selected and activated rows share the configured colour; the empty state set
     * matches any state, so it must be added last or it would win over the others.
     */
    private void updateSearchResultsSelector() {
        int selectedColor = getStyleColor("ui.search.result-selected", "background-color");
        StateListDrawable selector = new StateListDrawable();
        ColorDrawable selectedDrawable = new ColorDrawable(selectedColor);
        ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
        selector.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);  // touch selected
        selector.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);  // key selected
        selector.addState(new int[]{android.R.attr.state_activated}, selectedDrawable);  // gamepad selected
        selector.addState(new int[]{}, transparentDrawable);  // default
        mListView.setSelector(selector);
    }

    private boolean isLongClickSelectDisabled() {
        BookCollection bc = mLibrary.getCurrentBookCollection();
        // Disabled when there is no current collection or it lacks the
        // "bc-allow-long-press-select" feature.
        return (bc == null || !bc.getFeatures().hasFeature("bc-allow-long-press-select"));
    }

    private void handleSearchResultSelectedInViewer(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        // Result links are "R-" plus the result index: "R-3" selects result 3. A suffix that is
        // not a whole number makes parseInt throw NumberFormatException.
        if (linkText.startsWith("R-")) {
            int index = Integer.parseInt(linkText.substring(2));
            onSearchResultsItemSelected(index);
        }
    }

    private void initWebViewer() {
        // Loads the empty results page only in WebViewer mode; addSearchResult fills it in.
        if (mResultsWebViewer != null) {
            String html = getDisplayWriter().getHtmlForSearchResults(mLibrary.getCurrentBookCollection());
            mResultsWebViewer.loadHtml(html);
        }
    }

    private SearchDisplayWriter getDisplayWriter() {
        // The writer is fetched from the data manager on first use and cached for the fragment's
        // life.
        if (mDisplayWriter == null) {
            mDisplayWriter = getDataManager().getSearchDisplayWriter();
        }
        return mDisplayWriter;
    }

    public void hideSearchProgress() {
        if (mSearchProgress != null) {
            mSearchProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the progress panel with the bar hidden, a no-matches message and a search-again
     * caption; that caption change is what makes the next button click skip the cancel step.
     */
    public void reportNoEntriesFound() {
        if (mSearchProgress != null) {
            mSearchProgress.setVisibility(View.VISIBLE);
        }
        if (mSearchProgressBar != null) {
            mSearchProgressBar.setVisibility(View.GONE);
        }
        if (mSearchProgressLabel != null) {
            mSearchProgressLabel.setText(getString("Search_No_Matches_Found"));
        }
        if (mSearchProgressButton != null) {
            mSearchProgressButton.setText(getString("Search_Again_Button"));
        }
    }

    /**
     * Cancels the task only while the button still reads Cancel; in every case it returns to the
     * entry page, drops the adapter so the next search builds a fresh one, and rebuilds the entry
     * page with default options.
     */
    private void searchProgressButtonClicked() {
        if (mSearchProgressButton.getText().equals(getString("Search_Cancel_Button"))) {
            if (mSearchTask != null) {
                mSearchTask.cancel();
            }
        }
        mViewSwitcher.showPrevious();
        mListAdapter = null;
        initSearchView();
        if (mSearchText != null) {
            mSearchText.requestFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Input buttons and the entry font are applied only when the entry page is the one
        // showing.
        if (!getLibrary().hasSearchResults()) {
            // Populate input buttons from config
            buildInputButtons(mButtonView);

            // set font when view is created
            if (mTypefaceEntry != null && mSearchText != null) {
                mSearchText.setTypeface(mTypefaceEntry);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only on the entry page, to bring the focus and keyboard back each time the fragment
        // resumes.
        if (!getLibrary().hasSearchResults() && mSearchText != null) {

            boolean isUsingKeymanKeyboard = isUsingKeymanKeyboard();
            // Rebuilds the input view when the keyboard choice changed since it was built, for
            // example when the custom keyboard was turned on while the system edit text is in use.
            if ((isUsingKeymanKeyboard && mKeymanEditText == null) || (!isUsingKeymanKeyboard && mKeymanEditText != null)) {
                initEditText();
            }

            mSearchText.setFocusableInTouchMode(true);
            mSearchText.requestFocus();
            if (isUsingKeymanKeyboard) {
                hideSystemKeyboard(mSearchText);
            } else {
                // The system keyboard is shown 100 ms after the focus request, posted on the edit
                // text rather than run right away.
                mSearchText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSystemKeyboard(mSearchText);
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mCallback = (SearchTask.OnSearchListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSearchListener");
            }
        }
    }

    // add click listener to search button
    private void addListenerToSearchButton() {
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchParameters searchParams = getSearchParamsFromNativeControls();
                searchNow(searchParams);
            }
        });
    }

    // add click listener to search progress button
    private void addListenerToSearchProgressButton() {
        mSearchProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchProgressButtonClicked();
            }
        });
    }

    private void addListenerToSearchText() {
        // Only the search action from the keyboard is consumed; other editor actions fall through
        // by returning false.
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId== EditorInfo.IME_ACTION_SEARCH) {
                    SearchParameters searchParams = getSearchParamsFromNativeControls();
                    searchNow(searchParams);
                    return true;
                }
                return false;
            }
        });
    }

    private void addListenerToListView() {
        if (mListView != null) {
            // Blocking descendant focus keeps row children from taking focus, so taps reach the
            // item click listener.
            mListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onSearchResultsItemSelected(position);
                }
            });
        }
    }

    /**
     * Both display modes end here with the index of the chosen result in the library list.
     */
    private void onSearchResultsItemSelected(int resultIndex) {
        Log.i("Search Results", "User selected item: " + resultIndex);
        if (mSearchTask != null) {
            // The task is paused, not cancelled, so it can keep its place while the callback opens
            // the chosen content.
            mSearchTask.setPaused(true);    // make sure search task is paused before switching to content
        }
        mCallback.onSearchResultSelected(resultIndex);
    }

    /**
     * Starts a search from either entry path; blank text does nothing beyond hiding the keyboard.
     */
    private void searchNow(SearchParameters searchParams) {

        hideSystemKeyboard(mSearchText);

        if (StringUtils.isNotBlank(searchParams.getSearchText())) {
            mLibrary.setSearchParams(searchParams);
            // Parameters and the emptied result list are set in the library before
            // initResultsView, so the adapter built there wraps the new list.
            mLibrary.initSearchResults();
            // A new list: the adapter of an earlier search (kept with the fragment when its view
            // was rebuilt) would list the old one, so a new adapter takes the library's list.
            mListAdapter = null;
            mViewSwitcher.showNext();
            initResultsView();
            mSearchTask = new SearchTask();
            mSearchTask.setContext(getActivity());
            mSearchTask.setLibrary(getLibrary());
            // In WebViewer mode no adapter is built, so mListAdapter is null here and the task
            // gets null.
            mSearchTask.setSearchResultsAdapter(mListAdapter);
            mSearchTask.setSearchListener(mCallback);
            mSearchTask.setInfoComponents(mSearchInfoLeft, mSearchInfoRight);
            // The listener hears of the start before the task begins running.
            mCallback.onSearchStart();
            mSearchTask.execute();
        }
    }

    /**
     * Acts only in WebViewer mode: the result is added to the library list and its HTML appended
     * to the page, and the first result hides the progress panel.
     */
    public void addSearchResult(SearchResult searchResult) {
        if (mResultsWebViewer != null) {
            mLibrary.getSearchResults().add(searchResult);

            int resultIndex = mLibrary.getSearchResults().size() - 1;
            if (resultIndex == 0) {
                hideSearchProgress();
            }

            String html = getDisplayWriter().getHtmlForSearchResult(searchResult, mLibrary.getCurrentBookCollection(), resultIndex);
            // Backslashes are doubled first so the backslashes added for quotes are not doubled
            // again; for example <a href="R-0"> becomes <a href=\"R-0\"> inside
            // addSearchResult("...").
            html = html.replace("\\", "\\\\");
            html = html.replace("\"", "\\\"");
            // Newlines are stripped so the HTML stays on one line inside the JavaScript string
            // literal.
            html = html.replace("\n", "");

            String js = "addSearchResult(\"" + html + "\");";
            mResultsWebViewer.runJavaScript(js);
        }
    }

    /**
     * Builds parameters from the native edit text and checkboxes; the text is trimmed and the
     * whole-word checkbox also shapes the regular expression.
     */
    private SearchParameters getSearchParamsFromNativeControls() {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setSearchText(mSearchText.getText().toString().trim());
        searchParams.setSearchRegEx(getRegExPatternString(searchParams.getSearchText(), mChkWholeWords.isChecked()));
        searchParams.setMatchWholeWords(mChkWholeWords.isChecked());
        searchParams.setMatchAccents(mChkAccents.isChecked());
        searchParams.setSearchOptions(Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        return searchParams;
    }

    private String getRegExPatternString(String text, boolean matchWholeWords) {
        String result;
        if (matchWholeWords) {
            // Matches start of text, whitespace, punctuation, opening quotation marks, zero width space (200B) and BOM (FEFF)
            String startPunct = "(^|\\s|\\p{Punct}|\\u00AB|\\u2018|\\u201C|\\u200B|\\uFEFF)";
            // Matches end of text, whitespace, punctuation, closing quotation marks, zero width space (200B) and BOM (FEFF)
            String endPunct = "($|\\s|\\p{Punct}|\\u00BB|\\u2019|\\u201D|\\u200B|\\uFEFF)";
            // The search text sits in its own group between the boundary groups, so for input
            // "love" the pattern is "(^|...)(\Qlove\E)($|...)", and the match text is group 2.
            // The text is quoted, so brackets or a question mark in it are matched as written.
            result = startPunct + "(" + Pattern.quote(text) + ")" + endPunct;
        } else {
            // Without whole-word matching the pattern is just the quoted text in group 1: "a.b"
            // becomes "(\Qa.b\E)", so the dot matches only a dot.
            result = "(" + Pattern.quote(text) + ")";
        }

        return result;
    }

    @Override
    protected boolean isRtl() {
        BookCollection bc = mLibrary.getCurrentBookCollection();
        // Direction comes from the current book collection.
        return bc.isTextDirectionRTL();
    }

    @Override
    protected void onInputButtonPressed(String letter) {
        // Letters from the configured input buttons go into whichever edit text is current.
        insertLetterIntoEditText(letter, mSearchText);
    }

    /**
     * Pastes plain text from the first clip item over the current selection, or at the caret when
     * nothing is selected, since start equals end then.
     */
    public void pasteTextFromClipboard() {
        final Activity activity = getActivity();
        if (mSearchText != null && activity != null) {
            final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Make sure clipboard contains plain text
                final ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
                if (clipDescription != null && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    // Only the first item of the clip is pasted.
                    final ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    String textToInsert = item.getText().toString();
                    // Handle case where the caret is not visible
                    int start = Math.max(mSearchText.getSelectionStart(), 0);
                    int end = Math.max(mSearchText.getSelectionEnd(), 0);
                    // min and max order the range, since a backwards selection can give start 5
                    // and end 2; that case replaces 2 to 5.
                    mSearchText.getText().replace(
                            Math.min(start, end),
                            Math.max(start, end),
                            textToInsert,
                            0,
                            textToInsert.length());
                }
            }
        }
    }

}
