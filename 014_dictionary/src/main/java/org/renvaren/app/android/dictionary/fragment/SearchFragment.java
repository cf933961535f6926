/*
 * Shows a search form for the lexicon: a text field, match-whole-words and match-accents check
 * boxes, a search button and a bar of letter buttons from the lexicon's main writing system. A
 * search starts from the button or from the keyboard's search action. It trims the text and runs
 * the database search on a background AsyncTask while a progress wheel shows. The entries found
 * and the parameters that produced them go to the host activity through OnSearchResultsListener.
 * The text field is either the layout's own or one supplied by the app's keyboard manager, and
 * keyboard handling in onResume and in the touch listener depends on which one is in use.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.app.Activity;
import android.content.Context;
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
import org.renvaren.app.android.dictionary.ProgressWheel;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class SearchFragment extends BaseFragment {

    /**
     * Implemented by the host activity to receive the entries found and the parameters of that
     * search.
     */
    public interface OnSearchResultsListener {
        void onSearchResults(List<Entry> entries, DictionarySearchParameters searchParams);
    }

    /**
     * Set in onAttach from the host activity, which must implement the listener.
     */
    private OnSearchResultsListener mCallback;

    private EditText mSearchText;
    private TextView mTitleTextView;
    private LinearLayout mButtonBar;
    private Button mSearchButton;
    private CheckBox mMatchWholeWords;
    private CheckBox mMatchAccents;
    private ProgressWheel mProgress;

   /**
    * The lexicon is passed through setLexicon, not through an arguments bundle.
    */
   public static SearchFragment newInstance(Lexicon lexicon) {
        SearchFragment f = new SearchFragment();
        f.setLexicon(lexicon);
        return f;
    }

    public int getPageMode() {
        return 2;
    }

   @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search, container, false);

        initLeftAndRightInsets(view);

        mSearchButton = (Button)view.findViewById(R.id.btnSearch);
        mMatchWholeWords = (CheckBox)view.findViewById(R.id.chkMatchWholeWords);
        mMatchAccents = (CheckBox)view.findViewById(R.id.chkMatchAccents);
        mButtonBar = (LinearLayout)view.findViewById(R.id.barButtons);
        mTitleTextView = (TextView)view.findViewById(R.id.txtTitle);
        // Must run before translateText and the listener setup, because those use mSearchText,
        // which is assigned here.
        initEditText(view);

        translateText();
        updateColorTheme();
        addListenerToSearchButton();
        addListenerToSearchText();

        return view;
   }

    /**
     * When the keyboard manager supplies its own edit component, the layout's field is hidden and
     * the supplied one is inserted as the third child of the layout, with 8 dp side margins and 16
     * dp above. Its touch listener hides the system soft keyboard and consumes the touch.
     */
    private void initEditText(View view) {
        EditText edtSearch = (EditText)view.findViewById(R.id.edtSearch);
        if (getKeyboardManager().hasReplacementEditTextComponent()) {
            edtSearch.setVisibility(View.GONE);
            mSearchText = getKeyboardManager().createEditTextComponent(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPixels(8), dpToPixels(16), dpToPixels(8), 0);
            mSearchText.setLayoutParams(params);
            LinearLayout frame = (LinearLayout)view.findViewById(R.id.layout);
            frame.addView(mSearchText, 2);
            mSearchText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return true;
                }});
        } else {
            mSearchText = edtSearch;
        }
    }

   @Override
   public void onConfigurationChanged(Configuration config) {
       super.onConfigurationChanged(config);
   }

    /**
     * Each label is looked up by a string key through getString, and the hint goes on whichever
     * text field initEditText chose.
     */
    private void translateText() {
        String title = getString("Search_Title");
        mTitleTextView.setText(title);

        String hint = getString("Search_Text_Hint");
        mSearchText.setHint(hint);

        String label = getString("Search_Button");
        mSearchButton.setText(label);

        label = getString("Search_Match_Whole_Words");
        mMatchWholeWords.setText(label);

        label = getString("Search_Match_Accents");
        mMatchAccents.setText(label);
    }

    private void updateColorTheme() {
        FontManager.INSTANCE.setFontDetails(getLexicon(), mTitleTextView, "ui.search-title", getActivity());

        // The title background colour comes from the ui.search-title style, with white passed to
        // parseColor as the default.
        String colorDef = getLexicon().getConfig().getStylePropertyColorValue("ui.search-title", "background-color");
        int color = GraphicsUtils.parseColor(colorDef, Color.WHITE);
        mTitleTextView.setBackgroundColor(color);

        // Only the search button and the whole-words check box get style-based fonts here, and
        // each is skipped if its view was not found.
        if (mSearchButton != null) {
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
        // A null typeface leaves the search field's typeface unchanged. The empty-bar check inside
        // buildInputButtons stops the letters being added twice when onStart runs again.
        buildInputButtons(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        getKeyboardManager().onResume();

        // The title is shown only in portrait.
        mTitleTextView.setVisibility(isScreenPortrait() ? View.VISIBLE : View.GONE);

        // The field takes focus on every resume. The system soft keyboard is shown only when no
        // replacement component is in use; otherwise it is hidden.
        mSearchText.setFocusableInTouchMode(true);
        mSearchText.requestFocus();
        if (getKeyboardManager().hasReplacementEditTextComponent()) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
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
            mCallback = (OnSearchResultsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSearchResultsListener");
        }
    }

    private void addListenerToSearchButton() {
        mSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchNow();
            }

        });
    }

    private void addListenerToSearchText() {
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search, and returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchNow();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The keyboard is hidden first. Text that is empty or only whitespace does nothing, so no
     * progress wheel appears and no task starts.
     */
    private void searchNow() {
        hideKeyboard();
        String s = mSearchText.getText().toString().trim();
        if (StringUtils.isNotBlank(s)) {
            mProgress = ProgressWheel.show(getActivity());
            DictionarySearchParameters searchParams = getSearchParams();
            new SearchTask().execute(searchParams);
        }
    }

    /**
     * doInBackground runs off the main thread and stores the results in fields. onPostExecute runs
     * on the main thread, closes the progress wheel and passes both the results and the parameters
     * to the host.
     */
    private class SearchTask extends AsyncTask<DictionarySearchParameters, String, String> {
        private List<Entry> results;
        private DictionarySearchParameters mSearchParams;

        @Override
        protected String doInBackground(DictionarySearchParameters... searchParams) {
            // Only the first parameter object is used; searchNow always passes exactly one.
            mSearchParams = searchParams[0];
            results = getDataManager().searchWithDatabase(mSearchParams);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (mProgress != null) {
                mProgress.dismiss();
            }
            mCallback.onSearchResults(results, mSearchParams);
        }
    }

    /**
     * Reads and trims the field again, so the searched text matches what searchNow checked. The
     * check boxes are read at the moment of the call.
     */
    private DictionarySearchParameters getSearchParams() {
        DictionarySearchParameters searchParams = new DictionarySearchParameters(getLexicon().getSourceType());
        String find = mSearchText.getText().toString().trim();
        searchParams.setSearchText(find);
        searchParams.setMatchWholeWords(mMatchWholeWords.isChecked());
        searchParams.setMatchAccents(mMatchAccents.isChecked());
        searchParams.setSearchOptions(66);

        return searchParams;
    }

    /**
     * Adds one button per letter in the main writing system's input-button list, each 35 by 35 dp
     * with 3 dp margins on every side and styled by "ui.alphabet-button-" plus the writing system
     * code. The bar is filled only while it has no children, so later calls only set the field's
     * typeface. Nothing is added when the list or the bar is null.
     */
    private void buildInputButtons(Typeface typeface) {
        List<String> inputButtons = getLexicon().getMainWritingSystem().getInputButtons();
        if (inputButtons != null && mButtonBar != null && mButtonBar.getChildCount() == 0) {
            String styleName = "ui.alphabet-button-" + getLexicon().getMainWritingSystem().getCode();
            int buttonSpacing = dpToPixels(3);
            int buttonPadding = dpToPixels(0);
            int buttonWidth = dpToPixels(35);
            int buttonHeight = dpToPixels(35);
            for (int j = 0; j < inputButtons.size(); j++) {
                ButtonView btn = new ButtonView(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                lp.setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
                btn.setLayoutParams(lp);
                btn.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                btn.setSingleLine();
                btn.setGravity(Gravity.CENTER);
                FontManager.INSTANCE.setFontDetails(getLexicon(), btn, styleName, typeface);
                String colorStr = getLexicon().getConfig().getStylePropertyColorValue(styleName, "color");
                // A blank text colour in the style falls back to a fixed default, and the
                // background colour below does the same.
                colorStr = StringUtils.isBlank(colorStr) ? "#616161" : colorStr;
                btn.setTextColor(Color.parseColor(colorStr));
                colorStr = getLexicon().getConfig().getStylePropertyColorValue(styleName, "background-color");
                colorStr = StringUtils.isBlank(colorStr) ? "#f5f5f5" : colorStr;
                btn.setBackgroundColor(Color.parseColor(colorStr));
                btn.setText(inputButtons.get(j));
                // Button ids are the letter's position in the list, counting from 0.
                btn.setId(j);
                mButtonBar.addView(btn);

                addListenerToButton(btn);
            }
        }

        if (typeface != null && mSearchText != null) {
            mSearchText.setTypeface(typeface);
        }
    }

    /**
     * Each click replaces the current selection with the button's text and puts the cursor after
     * it. Example: "abcd" with "bc" selected and the letter "x" gives "axd" with the cursor at 2.
     * With the cursor at 1 and nothing selected, it gives "axbcd" with the cursor at 2.
     */
    private void addListenerToButton(ButtonView btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ButtonView btn = (ButtonView) v;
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

    /**
     * Does nothing when the field has not been created, the fragment has no activity, or the input
     * method service is unavailable.
     */
    private void hideKeyboard() {
        if (mSearchText != null) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Never shows the system keyboard while a replacement edit component is in use.
     */
    private void showKeyboard() {
        if (mSearchText != null && !getKeyboardManager().hasReplacementEditTextComponent()) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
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
