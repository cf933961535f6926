/*
 * Provides a text entry screen whose editor is either the layout's EditText or a Keyman-supplied
 * component inserted into the note frame, chosen each time the view is built. onCreateView
 * inflates the layout and initView picks the editor, sets right-to-left direction, preloads text
 * from the "text" argument and adds optional input buttons. onResume then focuses the editor and
 * shows or hides the system keyboard. mTextEditBox is the one editor reference used by theme
 * updates, button insertion, text reading and keyboard hiding, so initView must have run before
 * any of those.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;

public abstract class TextEditorFragment extends BaseFragment {
    private View mView;
    private Typeface mTypefaceEntry;
    private EditText mTextEditBox;
    /**
     * Holds the Keyman component only while it is in the frame, so the non-Keyman branch can
     * detach it.
     */
    private EditText mKeymanEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_note, container, false);
        initLeftAndRightInsets(mView);
        initView(mView);
        return mView;
    }

    @SuppressLint("NewApi")
    private void initView(View view) {
        // Loaded once here and reused by updateColorTheme, which initView calls at its end, so
        // this must come first.
        mTypefaceEntry = FontManager.INSTANCE.loadFontTypeface(getReaderApplication(), getLibrary(), "ui.search.entry-text");

        final EditText editTextBox = view.findViewById(R.id.edtText);
        // If Keyman is available and enabled, embed it here.
        // This will replace the temporary EditText box defined above, and
        // it will be added to the layout.
        final LinearLayout frame = view.findViewById(R.id.noteFrame);
        // Keyman path: the layout EditText is hidden and the Keyman component takes its place as
        // mTextEditBox.
        if (isUsingKeymanKeyboard()) {
            editTextBox.setVisibility(View.GONE);
            mKeymanEditText = getKeyboardManager().createEditTextComponent(getActivity());
            mTextEditBox = mKeymanEditText;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8dp on the left and right and 16dp on top; index 0 in addView puts the component
            // above the frame's other children.
            params.setMargins(dpToPixels(8), dpToPixels(16), dpToPixels(8), 0);
            mTextEditBox.setLayoutParams(params);
            frame.addView(mTextEditBox, 0);
            mTextEditBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch is consumed after hiding the system keyboard, so the editor
                    // never gets the normal touch handling and input comes from the selected
                    // Keyman keyboard.
                    hideSystemKeyboard(mTextEditBox);
                    // Return true so we absorb this touch. Otherwise we see selection and the cursor
                    // which we do not want.
                    return true;
                }
            });
            Keyboard kbd = getKeyboard();
            getKeyboardManager().selectKeyboard(kbd);
        } else {
            // A Keyman editor that is still referenced is removed from the frame and dropped, so
            // only the layout EditText stays in use.
            if (mKeymanEditText != null) {
                frame.removeView(mKeymanEditText);
                mKeymanEditText = null;
            }
            mTextEditBox = editTextBox;
            editTextBox.setVisibility(View.VISIBLE);
        }

        // The hint is empty for left-to-right text and a single space for right-to-left text,
        // where the direction is also set to any-RTL.
        String hint = "";
        if (isRtl()) {
            hint += " ";
            mTextEditBox.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        mTextEditBox.setHint(hint);
        String text = getInitialText();
        // Blank or null initial text is skipped and leaves the editor empty; otherwise the editor
        // is cleared and the text appended, and select-all-on-focus is turned off so focusing does
        // not select it.
        if (StringUtils.isNotBlank(text)) {
            mTextEditBox.setText("");
            mTextEditBox.append(text);
            mTextEditBox.setSelectAllOnFocus(false);
        }
        // Input buttons are built only when the configuration has the "search-input-buttons"
        // feature.
        if (getConfig().hasFeature("search-input-buttons")) {
            LinearLayout buttonView = view.findViewById(R.id.viewButtons);
            buildInputButtons(buttonView);
        }
        updateColorTheme();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void updateColorTheme() {
        // The font is applied only once an editor exists; the background is always set, which
        // needs mView from onCreateView.
        if (mTextEditBox != null) {
            FontManager.INSTANCE.setFontDetails(mLibrary, mTextEditBox, "ui.search.entry-text", mTypefaceEntry);
        }

        // Color.WHITE is the fallback passed along with the configured viewer background color.
        int color = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
        mView.setBackgroundColor(color);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * onResume - put focus on entry text and show the system keyboard unless Keyman is used
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the editor takes focus again each time the fragment comes back.
        mTextEditBox.setFocusableInTouchMode(true);
        mTextEditBox.requestFocus();
        if (isUsingKeymanKeyboard()) {
            hideSystemKeyboard(mTextEditBox);
        } else {
            // The system keyboard is shown through a post on the editor delayed by 100 ms rather
            // than at once.
            mTextEditBox.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSystemKeyboard(mTextEditBox);
                }
            }, 100);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    protected void onInputButtonPressed(String letter) {
        insertLetterIntoEditText(letter, mTextEditBox);
    }

    @Override
    protected boolean isRtl() {
        // Direction follows the library's current book collection.
        BookCollection bc = mLibrary.getCurrentBookCollection();
        return bc.isTextDirectionRTL();
    }

    protected String getInitialText() {
        // Requires the fragment to have been given arguments; the "text" entry may be absent,
        // which initView treats as blank.
        return getArguments().getString("text");
    }

    protected String getTextFromEditor() {
        // Leading and trailing whitespace is trimmed from what subclasses receive.
        return mTextEditBox.getText().toString().trim();
    }

    public void hideKeyboard() {
        hideSystemKeyboard(mTextEditBox);
    }
}
