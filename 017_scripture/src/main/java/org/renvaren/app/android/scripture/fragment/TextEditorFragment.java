/*
 * Builds a text editor screen on top of BaseFragment. onCreateView inflates the layout, applies
 * insets and runs initView. initView picks either the layout's EditText or a Keyman-created
 * EditText, then sets text direction, initial text, optional input buttons and the colour theme.
 * The chosen editor is held in mTextEditBox, which onResume, the input buttons, getTextFromEditor
 * and keyboard hiding all use, so onCreateView must run before them. onResume focuses the editor
 * and brings up the matching keyboard, and onStop hides the system keyboard.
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
    /**
     * Every later method reads this field, and initView assigns it in both branches.
     */
    private EditText mTextEditBox;    // could be either EditText or EditTextKeyman
    private EditText mKeymanEditText; // same thing as mTextEditBox when Keyman keyboard is used and will need to be removed later
    private Typeface mTypefaceEntry;

    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_note, container, false);
        initLeftAndRightInsets(mView);;
        initView(mView);
        return mView;
    }

    // Initialize text editor
    @SuppressLint("NewApi")
    private void initView(View view) {
        // Loaded once here, then reapplied to the editor by each updateColorTheme call.
        mTypefaceEntry = FontManager.INSTANCE.loadFontTypeface(getReaderApplication(), getLibrary(), "ui.search.entry-text");

        EditText editTextBox = (EditText)view.findViewById(R.id.edtText);
        LinearLayout frame = (LinearLayout)view.findViewById(R.id.noteFrame);
        if (isUsingKeymanKeyboard()) {
            // Use Keyman
            editTextBox.setVisibility(View.GONE);
            mKeymanEditText = getKeyboardManager().createEditTextComponent(getActivity());
            mTextEditBox = mKeymanEditText;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Left, top, right and bottom margins of 8, 16, 8 and 0 dp, converted to pixels.
            params.setMargins(dpToPixels(8), dpToPixels(16), dpToPixels(8), 0);
            mTextEditBox.setLayoutParams(params);
            // Index 0 puts the Keyman editor above the frame's other children.
            frame.addView(mTextEditBox, 0);

            // Returning true consumes the touch after hiding the system keyboard, so a tap does
            // not bring the system keyboard up over the Keyman one.
            mTextEditBox.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSystemKeyboard(mTextEditBox);
                    return true;
                }
            });

            // Load selected keyboard
            Keyboard keyboard = getKeyboard();
            // Runs only after the Keyman component exists.
            getKeyboardManager().selectKeyboard(keyboard);
        }
        else {
            // Not Keyman, remove Keyman EditText component
            if (mKeymanEditText != null) {
                frame.removeView(mKeymanEditText);
                mKeymanEditText = null;
            }

            // Use standard EditText component
            mTextEditBox = editTextBox;
            editTextBox.setVisibility(View.VISIBLE);
        }

        // Right-to-left text gets a space as hint
        String hint = "";
        // For right-to-left collections the hint becomes a single space and the editor uses
        // TEXT_DIRECTION_ANY_RTL.
        if (isRtl()) {
            hint = " " + hint;
            mTextEditBox.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        mTextEditBox.setHint(hint);
        String text = getInitialText();
        if (StringUtils.isNotBlank(text)) {
            // The editor is emptied and then the initial text is appended; null or blank initial
            // text leaves the editor untouched.
            mTextEditBox.setText("");
            mTextEditBox.append(text);
            mTextEditBox.setSelectAllOnFocus(false);
        }

        // Initialize text editor buttons if any
        if (getConfig().hasFeature("search-input-buttons")) {
            LinearLayout buttonView = (LinearLayout)view.findViewById(R.id.viewButtons);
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
        // The font is applied only once initView has set the editor, but the background is set on
        // every call.
        if (mTextEditBox != null) {
            FontManager.INSTANCE.setFontDetails(mLibrary, mTextEditBox, "ui.search.entry-text", mTypefaceEntry);
        }
        // The configured viewer background, with Color.WHITE passed as the default.
        int color = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
        mView.setBackgroundColor(color);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The editor is made focusable in touch mode before it requests focus.
        mTextEditBox.setFocusableInTouchMode(true);
        mTextEditBox.requestFocus();

        // Display keyboard
        if (isUsingKeymanKeyboard()) {
            // With Keyman the system keyboard is hidden at once.
            hideSystemKeyboard(mTextEditBox);   // so the system keyboard doesn't show at the beginning
        }
        else {
            // Otherwise the system keyboard is shown 100 ms later, posted on the editor.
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
        // Direction comes from the library's current book collection, not from the text.
        BookCollection bc = this.mLibrary.getCurrentBookCollection();
        return bc.isTextDirectionRTL();
    }

    protected String getInitialText() {
        // Reads the "text" entry of the fragment's arguments, so arguments must be set.
        return getArguments().getString("text");
    }

    protected String getTextFromEditor() {
        // Leading and trailing whitespace is trimmed, so text of spaces only comes back as an
        // empty string.
        return mTextEditBox.getText().toString().trim();
    }

    public void hideKeyboard() {
        hideSystemKeyboard(mTextEditBox);
    }
}
