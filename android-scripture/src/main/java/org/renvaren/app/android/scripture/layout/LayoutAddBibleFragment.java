/*
 * Runs a two-step picker that lists YouVersion languages, then the Bibles for a chosen language,
 * and adds the picked Bible through the activity's listener. onCreateView builds the views and a
 * row adapter, then calls requestLanguages, which starts a suggested-languages request (by device
 * country) and an all-languages request at the same time. Each language result fills its own
 * cached list; showCurrentLanguageTab copies the active tab's list into mAllItems, and filterItems
 * narrows that into mVisibleItems, which the adapter reads. Tapping a language row calls
 * requestBibles, which swaps mAllItems for sorted Bibles; tapping a Bible row calls addBible.
 * Network callbacks do their UI work through runOnUiThread and do nothing once the fragment has no
 * activity.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.LanguageItem;

/**
 * Holds the picker's step, tab and list state in fields shared by the request callbacks, the tab
 * listener and the search watcher, so changes to one path must keep the others' expectations about
 * mAllItems and mVisibleItems.
 */
public class LayoutAddBibleFragment extends BaseFragment {

    /**
     * Row layout types; they choose both the inflated layout and which view ids getView fills.
     */
    private static final int ITEM_LAYOUT_LANGUAGE = 0;
    private static final int ITEM_LAYOUT_BIBLE = 1;

    /**
     * Style selectors for the search box; each lookup falls back to the EditText's current colour,
     * and the underline falls back to the hint colour.
     */
    private static final String STYLE_LAYOUT_SEARCH_TEXT = "ui.layout-search-text";
    private static final String STYLE_LAYOUT_SEARCH_HINT = "ui.layout-search-hint";
    private static final String STYLE_LAYOUT_SEARCH_LINE = "ui.layout-search-line";

    private TextView mTitleView;
    private EditText mSearchText;
    private TextView mEmptyView;
    private ListView mListView;
    private TabLayout mTabs;

    private SelectionItemAdapter mAdapter;

    /**
     * The current step decides the empty-list message, the app bar title, and whether tab changes
     * rebuild the list.
     */
    private enum PickerStep {
        LANGUAGES,
        BIBLES
    }

    /**
     * The active language tab; SUGGESTED maps to tab position 0 and ALL to position 1.
     */
    private enum LanguageListMode {
        SUGGESTED,
        ALL
    }

    /**
     * One list row; mValue holds either a LanguageItem or a BibleItem, and onSelectionItemPressed
     * uses its type to pick the action.
     */
    private static class SelectionItem {
        private final String mLabel;
        private final String mSecondaryLabel;
        private final Object mValue;

        SelectionItem(String label, String secondaryLabel, Object value) {
            mLabel = label;
            // YouVersion can return the same text for localized and English names.
            // Treat that as one line.
            if (secondaryLabel != null && secondaryLabel.equalsIgnoreCase(label)) {
                mSecondaryLabel = "";
            } else {
                mSecondaryLabel = secondaryLabel;
            }
            mValue = value;
        }
    }

    /**
     * Row adapter over a list owned by the fragment; it reads that list by reference, so callers
     * change mVisibleItems and then call notifyDataSetChanged. Its layout type is fixed per
     * instance, so setAdapterMode builds a new adapter to switch between language and Bible rows.
     */
    private static class SelectionItemAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final List<SelectionItem> mItems;
        private final int mPressedColor;
        private final int mItemLayoutType;
        private final int mTextColor;

        SelectionItemAdapter(Context context, List<SelectionItem> items, int pressedColor, int itemLayoutType, int textColor) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
            mPressedColor = pressedColor;
            mItemLayoutType = itemLayoutType;
            mTextColor = textColor;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only inflates when there is no recycled view; the layout choice comes from this
            // adapter's fixed type.
            if (view == null) {
                int resID;
                if (mItemLayoutType == ITEM_LAYOUT_BIBLE) {
                    resID = R.layout.layout_add_bible_item;
                } else {
                    resID = R.layout.layout_add_bible_language_item;
                }
                view = mInflater.inflate(resID, parent, false);
            }

            SelectionItem item = mItems.get(position);
            if (mItemLayoutType == ITEM_LAYOUT_BIBLE) {
                TextView primaryView = view.findViewById(R.id.lblPrimary);
                TextView secondaryView = view.findViewById(R.id.lblSecondary);
                primaryView.setText(item.mLabel);
                primaryView.setTextColor(mTextColor);
                secondaryView.setText(item.mSecondaryLabel);
                secondaryView.setTextColor(mTextColor);
                // The secondary line is hidden when blank, which includes the case where
                // SelectionItem blanked it for matching the primary label.
                secondaryView.setVisibility(StringUtils.isNotBlank(item.mSecondaryLabel) ? View.VISIBLE : View.GONE);
                // Bold the primary line only when a secondary line is shown.
                primaryView.setTypeface(null, StringUtils.isNotBlank(item.mSecondaryLabel) ? Typeface.BOLD : Typeface.NORMAL);
            } else {
                TextView leftView = view.findViewById(R.id.lblLeft);
                TextView rightView = view.findViewById(R.id.lblRight);
                leftView.setText(item.mLabel);
                leftView.setTextColor(mTextColor);
                rightView.setText(item.mSecondaryLabel);
                rightView.setTextColor(mTextColor);
                // Same hiding rule as Bible rows: a language whose English name matches its
                // localized name shows only the left label.
                rightView.setVisibility(StringUtils.isNotBlank(item.mSecondaryLabel) ? View.VISIBLE : View.GONE);
            }
            // A new drawable is built on every bind, so no two rows share one drawable instance
            // and its state.
            view.setBackground(createPressedItemBackground());
            return view;
        }

        /**
         * Pressed and focused share the configured colour; the empty state set matches any state,
         * so it must stay last because StateListDrawable uses the first matching entry.
         */
        private StateListDrawable createPressedItemBackground() {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mPressedColor));
            background.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(mPressedColor));
            background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
            return background;
        }
    }

    /**
     * mAllItems is the unfiltered source for the current step and tab; mVisibleItems is its
     * filtered copy that backs the adapter.
     */
    private final List<SelectionItem> mAllItems = new ArrayList<>();
    private final List<SelectionItem> mVisibleItems = new ArrayList<>();
    /**
     * Per-tab caches, filled by the language responses, so switching tabs only copies from here
     * and sends no new request.
     */
    private final List<SelectionItem> mSuggestedLanguageItems = new ArrayList<>();
    private final List<SelectionItem> mAllLanguageItems = new ArrayList<>();

    private LayoutFragment.OnLayoutListener mListener;
    private PickerStep mCurrentStep = PickerStep.LANGUAGES;
    private LanguageListMode mLanguageListMode = LanguageListMode.SUGGESTED;
    /**
     * Set true on success, on error, or when a request is skipped; showCurrentLanguageTab uses
     * them to choose between the spinner and the list.
     */
    private boolean mSuggestedLanguagesLoaded = false;
    private boolean mAllLanguagesLoaded = false;
    /**
     * Created lazily and kept for Bible requests; showBibles reads getBibles from this same
     * instance after the response arrives.
     */
    private YouVersionPlatformManager mPlatformManager;
    /**
     * -1 means the layout's top margin has not been captured; getDefaultTitleMarginTop turns that
     * into 0.
     */
    private int mDefaultTitleMarginTop = -1;

    public LayoutAddBibleFragment() {
    }

    public static LayoutAddBibleFragment newInstance() {
        return new LayoutAddBibleFragment();
    }

    @Override
    public int getPageMode() {
        return 52;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_add_bible, container, false);

        initLeftAndRightInsets(view);

        mTitleView = view.findViewById(R.id.lblTitle);
        mSearchText = view.findViewById(R.id.edtSearch);
        mListView = view.findViewById(R.id.lstView);
        mEmptyView = view.findViewById(R.id.lblEmpty);
        mTabs = view.findViewById(R.id.tabs);
        ViewGroup.LayoutParams titleLayoutParams = mTitleView.getLayoutParams();
        // Saves the layout's own top margin so the language and Bible steps can restore it after
        // addBible moves the title down.
        if (titleLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            mDefaultTitleMarginTop = ((ViewGroup.MarginLayoutParams) titleLayoutParams).topMargin;
        }

        initInsetsForListView(mListView);
        updateSearchColors();
        initTabs();
        int pressedColor = getStyleColor("div.layout-item-selected", "background-color", Color.LTGRAY);
        int textColor = getStyleColor("div.layout-language-name", "color", Color.BLACK);
        mAdapter = new SelectionItemAdapter(requireContext(), mVisibleItems, pressedColor, ITEM_LAYOUT_LANGUAGE, textColor);
        mListView.setAdapter(mAdapter);
        // The list selector is transparent because each row's own background draws the pressed and
        // focused colour.
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The ListView shows this view when the adapter is empty; filterItems sets its text to the
        // step's not-found message.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener((adapterView, itemView, position, id) -> onSelectionItemPressed(position));
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change refilters the current mAllItems, including the programmatic
                // clear in requestBibles.
                filterItems();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        requestLanguages();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Hides the spinner when the view goes away so a pending request's spinner is not left
        // showing.
        hideProgressWheel();
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only Activity contexts are checked; with any other context mListener stays null and
        // addBible skips the callback.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (LayoutFragment.OnLayoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
        }
    }

    private void requestLanguages() {
        // Without an app key, no request is sent. An empty language list is shown, and both lists
        // are marked loaded.
        if (!getLibrary().getYouVersionConfig().hasAppKey()) {
            // Both flags are set so the tabs show an empty list instead of a spinner.
            alertMessage("YouVersion", "No YouVersion app key has been configured.");
            mSuggestedLanguagesLoaded = true;
            mAllLanguagesLoaded = true;
            showLanguages(Collections.emptyList());
        } else {
            // Resets everything to the suggested-languages tab before sending requests; both
            // loaded flags start false, so any showCurrentLanguageTab run before a response keeps
            // the spinner.
            setLoading(true);
            mCurrentStep = PickerStep.LANGUAGES;
            mLanguageListMode = LanguageListMode.SUGGESTED;
            mSuggestedLanguageItems.clear();
            mAllLanguageItems.clear();
            mSuggestedLanguagesLoaded = false;
            mAllLanguagesLoaded = false;
            mTitleView.setText("");
            setTitleViewGravityAndMargin(Gravity.START, getDefaultTitleMarginTop());
            mTitleView.setVisibility(View.GONE);
            setSearchVisible(true);
            mSearchText.setHint(getString("YouVersion_Languages_Search"));
            setTabsVisible(true);
            // If this changes the selected tab, the tab listener runs showCurrentLanguageTab right
            // away.
            selectLanguageTab(LanguageListMode.SUGGESTED);
            updateAppBarTitle();

            // The two requests run in parallel and can finish in either order; each refreshes the
            // display, which always shows the tab currently selected.
            requestSuggestedLanguages();
            requestAllLanguages();
        }
    }

    private void updateSearchColors() {
        if (mSearchText != null) {
            // Missing style entries leave the EditText's existing colours in place.
            int textColor = getStyleColor(STYLE_LAYOUT_SEARCH_TEXT, "color", mSearchText.getCurrentTextColor());
            int hintColor = getStyleColor(STYLE_LAYOUT_SEARCH_HINT, "color", mSearchText.getCurrentHintTextColor());
            int lineColor = getStyleColor(STYLE_LAYOUT_SEARCH_LINE, "color", hintColor);

            mSearchText.setTextColor(textColor);
            mSearchText.setHintTextColor(hintColor);
            mSearchText.setBackgroundTintList(ColorStateList.valueOf(lineColor));
        }
    }

    /**
     * Switches to the Bible step before the response arrives; a null language does nothing.
     */
    private void requestBibles(LanguageItem language) {
        if (language != null) {
            setLoading(true);
            mCurrentStep = PickerStep.BIBLES;
            mTitleView.setText(language.getLocalizedLanguageName(getCurrentUiLanguageCode()));
            setTitleViewGravityAndMargin(Gravity.START, getDefaultTitleMarginTop());
            mTitleView.setVisibility(View.VISIBLE);
            setSearchVisible(true);
            mSearchText.setHint(getString("YouVersion_Bibles_Search"));
            // Clearing the search runs filterItems over the still-loaded language rows, but
            // setLoading has already hidden the list until showBibles or showLoadError runs.
            mSearchText.setText("");
            setTabsVisible(false);
            setAdapterMode(true);
            updateAppBarTitle();
            getPlatformManager().requestBibles(language.getId(), false, new ResponseListener() {
                @Override
                public void onResponseSuccess(String response) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The Bible list is read from the shared platform manager on the UI
                        // thread, after the request has stored it.
                        activity.runOnUiThread(() -> showBibles(getPlatformManager().getBibles()));
                    }
                }

                @Override
                public void onResponseError(String error) {
                    showLoadError(error);
                }

                @Override
                public void onFailure(String error) {
                    showLoadError(error);
                }
            });
        }
    }

    /**
     * Turns the title into a centred progress message 50dp down, e.g. the adding message followed
     * by "KJV King James Version", and hides the search box; a null Bible does nothing.
     */
    private void addBible(BibleItem bible) {
        if (bible != null) {
            setLoading(true);
            String msg = getString("YouVersion_Adding_Bible");
            mTitleView.setText(msg + "\n" + getBibleLabel(bible));
            setTitleViewGravityAndMargin(Gravity.CENTER_HORIZONTAL, dpToPixels(50));
            mTitleView.setVisibility(View.VISIBLE);
            setSearchVisible(false);
            getDataManager().requestBookCollectionFromYouVersion(bible.getId(), new ResponseListener() {
                @Override
                public void onResponseSuccess(String response) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            // The response string is passed to getBookCollection; the listener is
                            // called only when a collection comes back and a listener is attached.
                            BookCollection bc = getLibrary().getBookCollection(response);
                            if (mListener != null && bc != null) {
                                mListener.onLayoutBookCollectionAdded(bc);
                            }
                        });
                    }
                }

                @Override
                public void onResponseError(String error) {
                    showLoadError(error);
                }

                @Override
                public void onFailure(String error) {
                    showLoadError(error);
                }
            });
        }
    }

    /**
     * Used on the no-app-key path: fills the list for the current tab and displays it through the
     * same path as a network response.
     */
    private void showLanguages(List<LanguageItem> languages) {
        setAdapterMode(false);
        List<SelectionItem> targetItems = mLanguageListMode == LanguageListMode.SUGGESTED ?
                mSuggestedLanguageItems : mAllLanguageItems;
        updateSelectionItemsFromLanguages(targetItems, languages);
        showCurrentLanguageTab();
    }

    /**
     * Replaces the list with Bible rows; the error callbacks do not reach here, so on failure
     * mAllItems keeps the language rows.
     */
    private void showBibles(List<BibleItem> bibles) {
        mAllItems.clear();
        setAdapterMode(true);
        if (bibles != null) {
            // Sorts a copy so the platform manager's list keeps its order; sorting uses the
            // combined label case-insensitively, so "amp Amplified" comes before "KJV King James".
            List<BibleItem> sortedBibles = new ArrayList<>(bibles);
            sortedBibles.sort(Comparator.comparing(this::getBibleLabel, String.CASE_INSENSITIVE_ORDER));
            for (BibleItem bible : sortedBibles) {
                mAllItems.add(new SelectionItem(getBiblePrimaryLabel(bible), getBibleSecondaryLabel(bible), bible));
            }
        }
        setLoading(false);
        filterItems();
    }

    private void filterItems() {
        // The filter is normalized the same way as the labels, so case, surrounding spaces and
        // accents do not affect matching.
        String filter = getSearchText(mSearchText != null ? mSearchText.getText().toString() : "");
        mVisibleItems.clear();
        for (SelectionItem item : mAllItems) {
            // Both names are searched as one string, e.g. "Español" + " " + "Spanish" becomes
            // "espanol spanish", which contains "span" and also "espa".
            String label = getSearchText(item.mLabel + " " + item.mSecondaryLabel);
            if (StringUtils.isBlank(filter) || label.contains(filter)) {
                mVisibleItems.add(item);
            }
        }

        // Switch to the all-languages tab when the suggested list has no match
        // but the full list does.
        if (shouldSwitchToAllLanguagesTab(filter)) {
            // Selecting the tab runs onTabSelected, which shows the all-languages list and calls
            // filterItems again with the same search text, so this call returns without
            // refreshing.
            selectLanguageTab(LanguageListMode.ALL);
            return;
        }

        mAdapter.notifyDataSetChanged();
        if (mCurrentStep == PickerStep.BIBLES) {
            mEmptyView.setText(mVisibleItems.isEmpty() ? getString("YouVersion_Bibles_Not_Found") : "");
        } else {
            mEmptyView.setText(mVisibleItems.isEmpty() ? getString("YouVersion_Languages_Not_Found") : "");
        }
    }

    /**
     * Switches only on the language step, on the suggested tab, with a non-blank search, no
     * visible match, and a loaded all-languages list that does have a match; the loaded check
     * keeps the switch from landing on a spinner.
     */
    private boolean shouldSwitchToAllLanguagesTab(String filter) {
        boolean result = false;
        if (mCurrentStep == PickerStep.LANGUAGES &&
                mLanguageListMode == LanguageListMode.SUGGESTED &&
                StringUtils.isNotBlank(filter) &&
                mVisibleItems.isEmpty() &&
                mAllLanguagesLoaded) {
            result = hasMatchingItems(mAllLanguageItems, filter);
        }
        return result;
    }

    /**
     * Stops at the first match; a null list yields false. The filter must already be normalized by
     * getSearchText.
     */
    private boolean hasMatchingItems(List<SelectionItem> items, String filter) {
        boolean result = false;
        if (items != null) {
            for (SelectionItem item : items) {
                String label = getSearchText(item.mLabel + " " + item.mSecondaryLabel);
                if (label.contains(filter)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Example: "  Français " trims and lowercases to "français", NFD splits "ç" into "c" plus a
     * combining cedilla, and removing marks gives "francais". Locale.ROOT keeps lowercasing free
     * of locale-specific rules such as the Turkish dotless i.
     */
    private String getSearchText(String value) {
        String result = value;
        if (result == null) {
            result = "";
        }

        result = result.trim().toLowerCase(Locale.ROOT);

        // Strip diacritics so accented text can be found with a plain keyboard.
        result = Normalizer.normalize(result, Normalizer.Form.NFD);
        result = result.replaceAll("\\p{M}+", "");
        return result;
    }

    private void onSelectionItemPressed(int position) {
        // The bounds check ignores a click whose position is outside the current visible list.
        if (position >= 0 && position < mVisibleItems.size()) {
            SelectionItem item = mVisibleItems.get(position);
            // The item value decides the action, because language rows can still be shown on the
            // Bibles step when the Bible list does not load.
            if (item.mValue instanceof LanguageItem) {
                requestBibles((LanguageItem) item.mValue);
            } else if (item.mValue instanceof BibleItem) {
                addBible((BibleItem) item.mValue);
            }
        }
    }

    /**
     * Abbreviation and title joined by a space, e.g. "KJV King James Version"; with a blank title
     * it is just the primary label. Used for sorting and for the adding message.
     */
    private String getBibleLabel(BibleItem bible) {
        String result = "";
        if (bible != null) {
            String abbrev = getBiblePrimaryLabel(bible);
            String name = getBibleSecondaryLabel(bible);
            result = StringUtils.isNotBlank(name) ? abbrev + " " + name : abbrev;
        }
        return result;
    }

    /**
     * Prefers the abbreviation, then the localized abbreviation, and otherwise the title; in that
     * last case SelectionItem sees equal labels and blanks the secondary line, so the row shows
     * one normal-weight line.
     */
    private String getBiblePrimaryLabel(BibleItem bible) {
        String result = "";
        if (bible != null) {
            if (bible.hasAbbreviation()) {
                result = bible.getAbbreviation();
            } else if (StringUtils.isNotBlank(bible.getLocalizedAbbreviation())) {
                result = bible.getLocalizedAbbreviation();
            } else {
                result = getBibleSecondaryLabel(bible);
            }
        }
        return result;
    }

    /**
     * Prefers the localized title and falls back to the plain title.
     */
    private String getBibleSecondaryLabel(BibleItem bible) {
        String result = "";
        if (bible != null) {
            if (StringUtils.isNotBlank(bible.getLocalizedTitle())) {
                result = bible.getLocalizedTitle();
            } else {
                result = bible.getTitle();
            }
        }
        return result;
    }

    /**
     * The list is hidden while loading; the empty text is cleared so a not-found message does not
     * show beside the spinner.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            showProgressWheel();
        } else {
            hideProgressWheel();
        }
        if (mListView != null) {
            mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        if (loading && mEmptyView != null) {
            mEmptyView.setText("");
        }
    }

    private void setSearchVisible(boolean visible) {
        if (mSearchText != null) {
            mSearchText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Setting the layout params back makes the new top margin take effect.
     */
    private void setTitleViewGravityAndMargin(int gravity, int topMarginPx) {
        mTitleView.setGravity(gravity);
        ViewGroup.LayoutParams layoutParams = mTitleView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.topMargin = topMarginPx;
            mTitleView.setLayoutParams(marginLayoutParams);
        }
    }

    private int getDefaultTitleMarginTop() {
        int result = mDefaultTitleMarginTop;
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Called from network callbacks, so the UI work is posted to the main thread; hiding the
     * spinner shows the list again with whatever mVisibleItems held before the request.
     */
    private void showLoadError(String error) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                setLoading(false);
                alertMessage("YouVersion", error);
            });
        }
    }

    /**
     * Reuses one manager but sets the current app key on every call, so a changed key is used on
     * the next request.
     */
    private YouVersionPlatformManager getPlatformManager() {
        if (mPlatformManager == null) {
            mPlatformManager = new YouVersionPlatformManager();
        }
        mPlatformManager.setAppKey(getLibrary().getYouVersionConfig().getAppKey());
        return mPlatformManager;
    }

    /**
     * Only a MainActivity host gets a title; it reflects the current step.
     */
    private void updateAppBarTitle() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            String title = mCurrentStep == PickerStep.BIBLES ?
                    getString("YouVersion_Bibles_Title") :
                    getString("YouVersion_Languages_Title");
            ((MainActivity) activity).setLayoutAddBibleTitle(title);
        }
    }

    /**
     * Builds a new adapter because the row layout type is fixed per adapter; the new one reads the
     * same mVisibleItems. Language and Bible rows take their text colour from different style
     * selectors.
     */
    private void setAdapterMode(boolean bibleMode) {
        int pressedColor = getStyleColor("div.layout-item-selected", "background-color", Color.LTGRAY);
        int itemLayoutType = bibleMode ? ITEM_LAYOUT_BIBLE : ITEM_LAYOUT_LANGUAGE;
        String styleSelector = bibleMode ? "div.layout-bible-name" : "div.layout-language-name";
        int textColor = getStyleColor(styleSelector, "color", Color.BLACK);
        mAdapter = new SelectionItemAdapter(requireContext(), mVisibleItems, pressedColor, itemLayoutType, textColor);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Tabs are added in the order that selectLanguageTab and onTabSelected assume: suggested at
     * position 0, all at position 1. Removing existing tabs first keeps the positions fixed.
     */
    private void initTabs() {
        if (mTabs != null) {
            mTabs.removeAllTabs();
            mTabs.addTab(mTabs.newTab().setText(getBoldTabText(getString("YouVersion_Languages_Suggested"))));
            mTabs.addTab(mTabs.newTab().setText(getBoldTabText(getString("YouVersion_Languages_All"))));
            updateTabsColor();
            mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // On the Bible step the tabs are hidden and showCurrentLanguageTab does
                    // nothing, so only the mode is recorded.
                    mLanguageListMode = tab.getPosition() == 0 ?
                            LanguageListMode.SUGGESTED : LanguageListMode.ALL;
                    showCurrentLanguageTab();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    /**
     * Bolds the whole title with one span.
     */
    private CharSequence getBoldTabText(String title) {
        SpannableString result = new SpannableString(title);
        result.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    private void updateTabsColor() {
        if (mTabs != null) {
            int backgroundColor = getStyleColor("ui.layouts.tabs", "background-color", Color.WHITE);
            int indicatorColor = getStyleColor("ui.layouts.tabs", "color", Color.BLACK);
            mTabs.setBackgroundColor(backgroundColor);
            mTabs.setSelectedTabIndicatorColor(indicatorColor);
            // Unselected text uses the indicator colour at 60% of its alpha.
            mTabs.setTabTextColors(adjustAlpha(indicatorColor, 0.6f), indicatorColor);
        }
    }

    /**
     * Scales the existing alpha and keeps RGB, e.g. opaque black at alpha 255 times 0.6 rounds to
     * 153.
     */
    private int adjustAlpha(int color, float alpha) {
        int adjustedAlpha = Math.round(Color.alpha(color) * alpha);
        return Color.argb(adjustedAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private void selectLanguageTab(LanguageListMode languageListMode) {
        if (mTabs != null) {
            int position = languageListMode == LanguageListMode.SUGGESTED ? 0 : 1;
            TabLayout.Tab selectedTab = mTabs.getTabAt(position);
            if (selectedTab != null) {
                selectedTab.select();
            }
        }
    }

    private void setTabsVisible(boolean visible) {
        if (mTabs != null) {
            mTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Suggestions use the device locale's country; with a blank country no request is sent and the
     * suggested tab is marked loaded with an empty list.
     */
    private void requestSuggestedLanguages() {
        String countryCode = getCurrentCountryCode();
        if (StringUtils.isBlank(countryCode)) {
            mSuggestedLanguagesLoaded = true;
            updateSelectionItemsFromLanguages(mSuggestedLanguageItems, Collections.emptyList());
            showCurrentLanguageTab();
        } else {
            // Each language request gets its own manager, and its callback reads getLanguages from
            // that same instance, so the suggested and all results stay apart while both run.
            YouVersionPlatformManager platformManager = createPlatformManager();
            platformManager.requestLanguages(countryCode, true, new ResponseListener() {
                @Override
                public void onResponseSuccess(String response) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            mSuggestedLanguagesLoaded = true;
                            updateSelectionItemsFromLanguages(mSuggestedLanguageItems, platformManager.getLanguages());
                            showCurrentLanguageTab();
                        });
                    }
                }

                @Override
                public void onResponseError(String error) {
                    showLanguageLoadError(error, LanguageListMode.SUGGESTED);
                }

                @Override
                public void onFailure(String error) {
                    showLanguageLoadError(error, LanguageListMode.SUGGESTED);
                }
            });
        }
    }

    private void requestAllLanguages() {
        YouVersionPlatformManager platformManager = createPlatformManager();
        // Passes no country code, unlike the suggested request.
        platformManager.requestLanguages(null, true, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        mAllLanguagesLoaded = true;
                        updateSelectionItemsFromLanguages(mAllLanguageItems, platformManager.getLanguages());
                        showCurrentLanguageTab();
                    });
                }
            }

            @Override
            public void onResponseError(String error) {
                showLanguageLoadError(error, LanguageListMode.ALL);
            }

            @Override
            public void onFailure(String error) {
                showLanguageLoadError(error, LanguageListMode.ALL);
            }
        });
    }

    /**
     * Marks the failed tab loaded and empty so it stops showing the spinner; the alert appears
     * only if that tab is the one shown on the language step and the error text is not blank.
     */
    private void showLanguageLoadError(String error, LanguageListMode languageListMode) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (languageListMode == LanguageListMode.SUGGESTED) {
                    mSuggestedLanguagesLoaded = true;
                    mSuggestedLanguageItems.clear();
                } else {
                    mAllLanguagesLoaded = true;
                    mAllLanguageItems.clear();
                }
                showCurrentLanguageTab();
                if (mCurrentStep == PickerStep.LANGUAGES &&
                        mLanguageListMode == languageListMode &&
                        StringUtils.isNotBlank(error)) {
                    alertMessage("YouVersion", error);
                }
            });
        }
    }

    /**
     * Replaces the target list; each row shows the name localized for the UI language with the
     * English name beside it, and SelectionItem collapses them when they match.
     */
    private void updateSelectionItemsFromLanguages(List<SelectionItem> targetItems, List<LanguageItem> languages) {
        targetItems.clear();
        if (languages != null) {
            String uiLanguageCode = getCurrentUiLanguageCode();
            for (LanguageItem language : languages) {
                targetItems.add(new SelectionItem(language.getLocalizedLanguageName(uiLanguageCode), language.getEnglishLanguageName(), language));
            }
        }
    }

    /**
     * Does nothing on the Bible step, so late language responses do not overwrite the Bible list;
     * otherwise it rebuilds the adapter and shows the list or the spinner depending on the tab's
     * loaded flag.
     */
    private void showCurrentLanguageTab() {
        if (mCurrentStep == PickerStep.LANGUAGES) {
            boolean currentLoaded;
            mAllItems.clear();
            setAdapterMode(false);
            if (mLanguageListMode == LanguageListMode.SUGGESTED) {
                mAllItems.addAll(mSuggestedLanguageItems);
                currentLoaded = mSuggestedLanguagesLoaded;
            } else {
                mAllItems.addAll(mAllLanguageItems);
                currentLoaded = mAllLanguagesLoaded;
            }
            if (currentLoaded) {
                setLoading(false);
                filterItems();
            } else {
                setLoading(true);
            }
        }
    }

    private String getCurrentCountryCode() {
        // Can be empty when the default locale has no country, which requestSuggestedLanguages
        // treats as no suggestions.
        return Locale.getDefault().getCountry();
    }

    private String getCurrentUiLanguageCode() {
        // Returns null when no interface language is set; that null is passed to
        // getLocalizedLanguageName.
        String result = null;
        WritingSystem language = getLibrary().getAppConfig().getCurrentInterfaceLanguage();
        if (language != null) {
            result = language.getCode();
        }
        return result;
    }

    /**
     * A fresh manager with the current app key, used once per language request.
     */
    private YouVersionPlatformManager createPlatformManager() {
        YouVersionPlatformManager platformManager = new YouVersionPlatformManager();
        platformManager.setAppKey(getLibrary().getYouVersionConfig().getAppKey());
        return platformManager;
    }
}
