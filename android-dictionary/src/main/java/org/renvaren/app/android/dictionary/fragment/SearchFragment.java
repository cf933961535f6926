/*
 * Collects a search phrase and match options, runs the search on a background AsyncTask and hands
 * the results to the host activity through OnSearchResultsListener. The text field is either the
 * layout's EditText or a replacement from the application's KeyboardManager. With a replacement,
 * the layout's field is hidden, the replacement is inserted into the layout, and the system soft
 * keyboard is kept hidden. A bar of letter buttons, built from the main writing system's input
 * buttons, inserts characters at the cursor. onAttach must find the listener on the activity, and
 * the views set up in onCreateView are used by the later lifecycle methods.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.components.ProgressWheel;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class SearchFragment extends BaseFragment {

    private Button mSearchButton;
    /**
     * Either the layout's EditText or the keyboard manager's replacement; every read and listener
     * goes through this reference.
     */
    private EditText mSearchText;
    private CheckBox mMatchWholeWords;
    private CheckBox mMatchAccents;
    private TextView mTitleTextView;
    private LinearLayout mButtonBar;
    /**
     * Shown when a search starts and dismissed in SearchTask.onPostExecute.
     */
    private ProgressWheel mProgress;

    private OnSearchResultsListener mCallback;

    @Override
    public int getPageMode() {
        return 2;
    }

    /**
     * The lexicon is set directly on the instance rather than passed through arguments.
     */
    public static SearchFragment newInstance(Lexicon lexicon) {
        SearchFragment f = new SearchFragment();
        f.setLexicon(lexicon);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search, container, false);
        initLeftAndRightInsets(view);

        mSearchButton = (Button)view.findViewById(R.id.btnSearch);
        mMatchWholeWords = (CheckBox)view.findViewById(R.id.chkMatchWholeWords);
        mMatchAccents = (CheckBox)view.findViewById(R.id.chkMatchAccents);
        mButtonBar = (LinearLayout)view.findViewById(R.id.barButtons);
        mTitleTextView = (TextView)view.findViewById(R.id.txtTitle);
        // The edit text must be chosen before translateText and the listeners, which all use
        // mSearchText.
        initEditText(view);
        translateText();
        updateColorTheme();
        addListenerToSearchButton();
        addListenerToSearchText();

        return view;
    }

    private void initEditText(View view) {
        EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        // With a replacement component, the layout's field is hidden and the replacement goes in
        // at child index 2 of the layout container, with 8dp side margins and a 16dp top margin.
        if (getKeyboardManager().hasReplacementEditTextComponent()) {
            edtSearch.setVisibility(View.GONE);
            mSearchText = getKeyboardManager().createEditTextComponent(getActivity());
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                  LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPixels(8), dpToPixels(16), dpToPixels(8), 0);
            mSearchText.setLayoutParams(params);
            LinearLayout frame = (LinearLayout)view.findViewById(R.id.layout);
            frame.addView(mSearchText, 2);
            // Returning true consumes every touch on the replacement field, and each touch also
            // hides the system keyboard.
            mSearchText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return true;
                }
            });
        }
        else
            mSearchText = edtSearch;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    private void translateText() {
        // The title, hint and labels all come from keyed strings through getString.
        String title = getString("Search_Title");
        mTitleTextView.setText(title);

        String hint = getString("Search_Text_Hint");
        mSearchText.setHint(hint);

        String text = getString("Search_Button");
        mSearchButton.setText(text);

        text = getString("Search_Match_Whole_Words");
        mMatchWholeWords.setText(text);

        text = getString("Search_Match_Accents");
        mMatchAccents.setText(text);
    }

    public void updateColorTheme() {
        // Color.WHITE is passed to GraphicsUtils.parseColor as the default for the title
        // background.
        FontManager.INSTANCE.setFontDetails(getLexicon(), mTitleTextView, "ui.search-title", getActivity());
        String colorDef = getLexicon().getConfig().getStylePropertyColorValue("ui.search-title", "background-color");
        int color = GraphicsUtils.parseColor(colorDef, Color.WHITE);
        mTitleTextView.setBackgroundColor(color);
        if (mSearchButton != null) {
            // The search button and the whole-words checkbox take typefaces from their
            // interface-font styles.
            Typeface typeface = getTypefaceUsingInterfaceFont(getLexicon(), "ui.search.button");
            formatButton(getLexicon(), mSearchButton, "ui.search.button", typeface);
        }
        if (mMatchWholeWords != null) {
            Typeface typeface = getTypefaceUsingInterfaceFont(getLexicon(), "ui.search.checkbox");
            getFontManager().setFontDetails(getLexicon(), mMatchWholeWords, "ui.search.checkbox", typeface);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null typeface is passed, so the final step that sets the search field's typeface is
        // skipped.
        buildInputButtons(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard manager is told of resume and pause alongside the fragment.
        getKeyboardManager().onResume();
        // The title shows only in portrait.
        mTitleTextView.setVisibility(isScreenPortrait() ? View.VISIBLE : View.GONE);
        mSearchText.setFocusableInTouchMode(true);
        // Focus is requested first. With a replacement component the system keyboard is then
        // hidden; otherwise it is shown for the search field.
        mSearchText.requestFocus();
        if (getKeyboardManager().hasReplacementEditTextComponent())
            hideKeyboard();
        else
            showKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        getKeyboardManager().onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The stored listener is what SearchTask calls when a search finishes.
            mCallback = (OnSearchResultsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSearchResultsListener");
        }
    }

    private void addListenerToSearchButton() {
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                searchNow();
            }
        });
    }

    private void addListenerToSearchText() {
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME search action runs a search; other actions return false, so default
            // handling continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchNow();
                return true;
            }
            return false;
        }});
    }

    private void searchNow() {
        // The keyboard is always hidden, but blank or whitespace-only text starts no search and no
        // progress wheel.
        hideKeyboard();
        String searchText = mSearchText.getText().toString().trim();
        if (StringUtils.isNotBlank(searchText)) {
            mProgress = ProgressWheel.show(getActivity());
            DictionarySearchParameters searchParams = getSearchParams();
            // Parameters are built on the UI thread from the current views before the task starts,
            // so the background thread reads no views.
            new SearchTask().execute(searchParams);
        }
    }

    /**
     * Parameters and results are kept in fields in doInBackground, so onPostExecute, on the UI
     * thread, can pass them to the callback.
     */
    private class SearchTask extends AsyncTask<DictionarySearchParameters, String, String> {

        private DictionarySearchParameters mSearchParams;
        private List<Entry> results;

        @Override
        protected String doInBackground(DictionarySearchParameters... searchParams) {
            mSearchParams = searchParams[0];
            // The database query runs here, off the UI thread.
            results = getDataManager().searchWithDatabase(mSearchParams);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (mProgress != null)
                mProgress.dismiss();
            mCallback.onSearchResults(results, mSearchParams);
        }
    }

    /**
     * Implemented by the host activity; receives the entries found and the parameters that
     * produced them.
     */
    public interface OnSearchResultsListener {
        void onSearchResults(List<Entry> results, DictionarySearchParameters searchParams);
    }

    private DictionarySearchParameters getSearchParams() {
        // Parameters depend on the lexicon's source type, and the text is trimmed the same way as
        // in searchNow.
        DictionarySearchParameters searchParams = new
                DictionarySearchParameters(getLexicon().getSourceType());

        String find = mSearchText.getText().toString().trim();
        searchParams.setSearchText(find);
        searchParams.setMatchWholeWords(mMatchWholeWords.isChecked());
        searchParams.setMatchAccents(mMatchAccents.isChecked());
        searchParams.setSearchOptions(66);

        return searchParams;
    }

    private void    buildInputButtons(Typeface typeface) {
        List<String> inputButtons = getLexicon().getMainWritingSystem().getInputButtons();
        if (inputButtons != null && mButtonBar != null) {
            // Buttons are built only once, and a bar that already has children is left as is, so
            // repeated onStart calls add no duplicates.
            if (mButtonBar.getChildCount() == 0) {
                ButtonView btn;
                LinearLayout.LayoutParams lp;
                String styleName = "ui.alphabet-button-" + getLexicon().getMainWritingSystem().getCode();
                // Each button is 35dp square, with 3dp margins on every side and no padding.
                int buttonSpacing = dpToPixels(3);
                int buttonPadding = dpToPixels(0);
                int buttonWidth = dpToPixels(35);
                int buttonHeight = dpToPixels(35);
                for (int j = 0; j < inputButtons.size(); j++) {
                    btn = new ButtonView(getActivity());
                    lp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                    lp.setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
                    btn.setLayoutParams(lp);
                    btn.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                    btn.setSingleLine();
                    btn.setGravity(Gravity.CENTER);

                    // get the styles for the buttons
                    FontManager.INSTANCE.setFontDetails(getLexicon(), btn, styleName, typeface);
                    String colorStr = getLexicon().getConfig().getStylePropertyColorValue(styleName, "color");
                    // Blank style values fall back to the fixed colors given here, for both text
                    // and background.
                    colorStr = StringUtils.isBlank(colorStr) ? "#616161" : colorStr;
                    btn.setTextColor(Color.parseColor(colorStr));
                    colorStr = getLexicon().getConfig().getStylePropertyColorValue(styleName, "background-color");
                    colorStr = StringUtils.isBlank(colorStr) ? "#f5f5f5" : colorStr;
                    btn.setBackgroundColor(Color.parseColor(colorStr));

                    btn.setText(inputButtons.get(j));
                    // A button's id is its index in the input button list.
                    btn.setId(j);
                    mButtonBar.addView(btn);
                    addListenerToButton(btn);
                }
            }
        }
        if (typeface != null && mSearchText != null)
            mSearchText.setTypeface(typeface);
    }

    private void addListenerToButton(ButtonView btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ButtonView btn = (ButtonView)v;
                // Inserts the letter at the cursor, replacing any selected range, and moves the
                // cursor past it; text "ab" with the cursor at 1 and letter "x" gives "axb" with
                // the cursor at 2.
                String letter = btn.getText().toString();
                String current = mSearchText.getText().toString();
                int pos = mSearchText.getSelectionStart();
                String before = current.substring(0, pos);
                String after = current.substring(mSearchText.getSelectionEnd());
                String searchText = before + letter + after;
                mSearchText.setText(searchText);
                mSearchText.setSelection(pos + letter.length());
            }
        });
    }

    private void hideKeyboard() {
        // Does nothing before the field exists or while the fragment is detached from an activity.
        if (mSearchText != null) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                }
            }
        }
    }

    private void showKeyboard() {
        // Never shows the system keyboard while a replacement component is in use.
        if (mSearchText != null && !getKeyboardManager().hasReplacementEditTextComponent()) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /**
     * The keyboard manager is shared through the application object.
     */
    private KeyboardManager getKeyboardManager() {
        return getAppApplication().getKeyboardManager();
    }
}
