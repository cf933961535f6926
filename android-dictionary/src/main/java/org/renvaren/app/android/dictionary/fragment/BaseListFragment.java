/*
 * Builds a list screen with a horizontal bar of alphabet buttons; tapping a letter scrolls the
 * list to that letter's section through the list's adapter. The layout's search box is hidden and
 * its field set to null, so the search, filter and keyboard branches are skipped while it stays
 * null. onSaveInstanceState stores the lookup text and the first visible row in SharedPreferences
 * under keys suffixed by getListId. onStart reads them back and then calls onLexiconLoaded. Colors
 * come from lexicon config styles, and updateColorTheme reapplies them to the root view, the list,
 * the adapter and the buttons.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.android.dictionary.adapter.BaseListAdapter;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Subclasses should call setListAdapter so item colors apply, and give the ListView a
 * BaseListAdapter, because moveToSection casts whatever adapter the ListView holds.
 */
@SuppressWarnings("ConstantConditions")
public abstract class BaseListFragment extends BaseFragment {
    protected LinearLayout mButtonBar;
    private HorizontalScrollView mButtonBarScrollView;
    protected EditText mEditText;
    protected ListView mListView;
    /**
     * First visible row restored in onStart. -1 means nothing was saved, and resetFilter sets it
     * back to -1.
     */
    protected int mListPosition = -1;

    /**
     * Kept apart from the ListView's own adapter: updateListItemColors reads this one, while
     * moveToSection uses the ListView's.
     */
    private BaseListAdapter mListAdapter = null;

    /**
     * getListId is appended to these prefixes so that each list keeps its own entries in the
     * shared temporary preferences file.
     */
    private static final String PREFS_LOOKUP_TEXT = "lookup-text-";
    private static final String PREFS_LIST_POSITION = "list-position-";

    // *********** Overridden methods *******************************************************
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.list_view, container, false);

        // init the insets between content and edges of screen
        initLeftAndRightInsets(view);

        mButtonBar = (LinearLayout) view.findViewById(R.id.barButtons);
        mButtonBarScrollView = (HorizontalScrollView)view.findViewById(R.id.barButtonsScrollView);
        mEditText = (EditText) view.findViewById(R.id.edtText);
        mEditText.setVisibility(View.GONE);
        // the search box is hidden and not used
        mEditText = null;
        mListView = (ListView) view.findViewById(R.id.lstView);
        initInsetsForListView(mListView);

        // The view is passed in directly because getView() returns null until onCreateView has
        // returned.
        updateColorTheme(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restore lookup text and list position
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_TEMPORARY, 0);
        String lookup = settings.getString(PREFS_LOOKUP_TEXT + getListId(), "");
        mListPosition = settings.getInt(PREFS_LIST_POSITION + getListId(), -1);
        if (mEditText != null) {
            mEditText.setText(lookup);
        }
        // Runs on every start, after mListPosition is restored, so subclass code run here can
        // scroll back to the saved row.
        onLexiconLoaded();

        supressKeyboard();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state goes to SharedPreferences rather than the Bundle, so onStart can read it back
        // even when no Bundle is restored.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_TEMPORARY, 0);
        SharedPreferences.Editor editor = settings.edit();
        if (mEditText != null) {
            editor.putString(PREFS_LOOKUP_TEXT + getListId(), mEditText.getText().toString());
        }
        if (mListView != null) {
            // The saved value is a row index, not a pixel offset, so after a restore the row sits
            // at the top.
            editor.putInt(PREFS_LIST_POSITION + getListId(), mListView.getFirstVisiblePosition());
        }
        // apply writes asynchronously, so saving does not block the caller.
        editor.apply();
    }

    // *********** Protected methods *******************************************************
    protected void buildAlphabetButtons() {
        // Does nothing when detached.
        Context context = getActivity();
        if (context != null) {
            WritingSystem ws = getWritingSystem();
            List<String> alphabet = ws.getAlphabet();
            boolean isRTL = ws.getTextDirection().isRTL();

            String styleName = getButtonStyleName();

            // Get font to be used
            Typeface buttonTypeface = FontManager.INSTANCE.loadFontTypeface(context, getLexicon(), styleName);

            int i;
            // Sizes are in dp: each button is 30 by 35 with a 3 dp margin on every side, leaving 6
            // dp between neighbours.
            int buttonSpacing = dpToPixels(3);
            int buttonPadding = dpToPixels(0);
            int buttonWidth = dpToPixels(30);
            int buttonHeight = dpToPixels(35);
            if ((alphabet != null) && (mButtonBar != null)) {
                for (i = 0; i < alphabet.size(); i++) {
                    // now let's set it up
                    ButtonView btn = new ButtonView(context);
                    // The id is the letter's index in the alphabet, not a resource id, and stays
                    // that index even when RTL reverses the add order.
                    btn.setId(i);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                    lp.setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
                    btn.setLayoutParams(lp);
                    btn.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                    btn.setSingleLine();
                    btn.setGravity(Gravity.CENTER);

                    formatButton(btn, styleName, buttonTypeface);

                    // set button text
                    btn.setText(alphabet.get(i));

                    // In RTL each new button goes to index 0, so the alphabet [a, b, c] shows as c
                    // b a from left to right, with a at the right end.
                    if (isRTL) {
                        // add to front of the buttons, so they start on the right
                        mButtonBar.addView(btn, 0);
                    } else {
                        mButtonBar.addView(btn);
                    }

                    addListenerToButton(btn);
                }
            }

            // Change font of edit text if we have one
            if ((buttonTypeface != null) && (mEditText != null)) {
                mEditText.setTypeface(buttonTypeface);
            }

            // The scroll is posted so it runs after the newly added buttons have been laid out,
            // which lets the bar start at its right end and show the first letters for RTL
            // scripts.
            if (isRTL) {
                mButtonBarScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mButtonBarScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        }
    }

    private void formatButton(TextView btn, String styleName, Typeface typeface) {
        FontManager.INSTANCE.setFontDetails(getLexicon(), btn, styleName, typeface);
        formatButtonColor(btn, styleName);
    }

    @SuppressLint("NewApi")
    private void formatButtonColor(TextView btn, String styleName) {
        // Set color details
        String colorStr;
        // Defaults used when the style gives no value: dark grey text and a light grey background.
        int color = Color.parseColor("#616161"); //dark grey text by default
        colorStr = getLexicon().getConfig().getStylePropertyColorValue(styleName, "color");
        if (!StringUtils.isBlank(colorStr)) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
            // config colors must be in a form it accepts, such as "#rrggbb".
            color = Color.parseColor(colorStr);
        }
        btn.setTextColor(color);

        int backColor = Color.parseColor("#f5f5f5");
        colorStr = getLexicon().getConfig().getStylePropertyColorValue(styleName, "background-color");
        if (!StringUtils.isBlank(colorStr)) {
            backColor = Color.parseColor(colorStr);
        }

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(backColor);
        gd.setCornerRadius(5);
        // The 1 px stroke uses the background color, so the border blends into the fill; the
        // corner radius of 5 is in pixels.
        int strokeColor = backColor;
        int strokeWidth = 1;
        gd.setStroke(strokeWidth, strokeColor);

        // setBackground needs API 16; the annotation silences lint about older minimum levels.
        btn.setBackground(gd);
    }

    /**
     * Config style name for the letter buttons, used for both their font and their colors.
     */
    protected abstract String getButtonStyleName();

    // *********** Color Scheme *******************************************************
    public void updateColorTheme() {
        updateColorTheme(getView());
    }

    public void updateColorTheme(View view) {
        if (view != null) {

            // The config's viewer background color is applied alike to the root, the list and the
            // button bar.
            int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());
            view.setBackgroundColor(bgColor);

            updateListItemColors();

            ListView listView = (ListView) (view.findViewById(R.id.lstView));
            if (listView != null) {
                listView.setBackgroundColor(bgColor);
                // invalidateViews redraws the visible rows so they pick up the adapter's new text
                // colors.
                listView.invalidateViews();
            }

            LinearLayout buttonBar = (LinearLayout) (view.findViewById(R.id.barButtons));
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(bgColor);

                String styleName = getButtonStyleName();
                for (int i = 0; i < buttonBar.getChildCount(); i++) {
                    // The cast assumes the bar holds only ButtonViews, which is what
                    // buildAlphabetButtons adds.
                    ButtonView btn = (ButtonView) buttonBar.getChildAt(i);
                    formatButtonColor(btn, styleName);
                }
            }
        }
    }

    /**
     * Title and subtitle each take their style's color, or else the config's default text color.
     * Nothing happens until setListAdapter has been called.
     */
    protected void updateListItemColors() {
        BaseListAdapter adapter = getListAdapter();
        if(adapter != null) {
            String colorDef;
            int color;

            colorDef = getLexicon().getConfig().getStylePropertyColorValue(getItemTitleStyleName(), "color");
            if (StringUtils.isBlank(colorDef)) {
                colorDef = getLexicon().getConfig().getDefaultTextColor();
            }
            color = Color.parseColor(colorDef);
            getListAdapter().setTitleTextColor(color);

            colorDef = getLexicon().getConfig().getStylePropertyColorValue(getItemSubtitleStyleName(), "color");
            if (StringUtils.isBlank(colorDef)) {
                colorDef = getLexicon().getConfig().getDefaultTextColor();
            }
            color = Color.parseColor(colorDef);
            getListAdapter().setSubTitleTextColor(color);
        }
    }

    protected abstract String getItemTitleStyleName();

    protected abstract String getItemSubtitleStyleName();

    // *********** Private methods *******************************************************

    private void addListenerToButton(final ButtonView btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ButtonView btn = (ButtonView) v;
                String letter = btn.getText().toString();

                // The clicked view's text is the letter, so no index lookup is needed.
                if (mEditText != null) {
                    // put clicked letter into search box
                    mEditText.setText(letter);
                    mEditText.setSelection(letter.length());
                } else {
                    // move the list to this spot
                    moveToSection(letter);
                }
            }
        });
    }

    protected void moveToSection(String sectionTitle) {
        // move the list to this spot
        BaseListAdapter adapter = (BaseListAdapter)mListView.getAdapter();
        // A negative value means no section has this title, and the list then stays where it is.
        int pos = adapter.getPositionForSectionTitle(sectionTitle);
        if (pos >= 0) {
            mListView.setSelection(pos);
        }
    }

    abstract protected WritingSystem getWritingSystem();

    abstract protected WritingSystem getSubtitleWritingSystem();

    protected void addListenerToEditText() {
        if (mEditText != null) {
            mEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // don't do anything;
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    // don't do anything;
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Filters after every edit using the whole current text from the field, not
                    // just the changed span.
                    filterItems(mEditText.getText().toString());
                }
            });
        }
    }

    protected void hideKeyboard() {
        Activity activity = getActivity();
        // Needs both an activity and the search box; while mEditText is null, nothing happens.
        if ((activity != null) && (mEditText != null)) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        }
    }


    protected abstract void filterItems(String filterString);

    /**
     * Clears the search text and the in-memory position only. The stored preferences change at the
     * next onSaveInstanceState.
     */
    public void resetFilter() {
        if (mEditText != null) {
            mEditText.setText("");
        }
        mListPosition = -1;
    }

    /**
     * Suffix for the preference keys. Lists that share the temporary file need different ids, or
     * they overwrite each other's state.
     */
    protected abstract String getListId();

    protected BaseListAdapter getListAdapter() {
        return mListAdapter;
    }

    protected void setListAdapter(BaseListAdapter adapter) {
        mListAdapter = adapter;
    }
}
