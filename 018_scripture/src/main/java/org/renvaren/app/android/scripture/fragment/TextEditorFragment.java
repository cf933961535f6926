/*
 * Abstract base for a screen with a single text box, which starts with the "text" argument and
 * returns its trimmed contents to subclasses. initView picks either the layout's own EditText or a
 * Keyman edit box made by the keyboard manager and placed at the top of the frame, then applies
 * direction, initial text, optional input buttons and theme. onResume focuses the box and brings
 * up the keyboard in use, and onStop hides it. updateColorTheme reads mView and mTypefaceEntry, so
 * it works only after onCreateView has run.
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

public abstract class TextEditorFragment extends BaseFragment
{
	private View mView;
	private EditText mTextEditBox;
	/**
	 * Kept apart from mTextEditBox so that a plain-keyboard setup can take a Keyman box back out
	 * of the frame.
	 */
	private EditText mKeymanEditText;
	private Typeface mTypefaceEntry;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_note, container, false);

		initView(mView);

		return mView;
	}

	@SuppressLint("NewApi")
	private void initView(View view)
	{
		mTypefaceEntry = FontManager.INSTANCE.loadFontTypeface(getReaderApplication(),
				getLibrary(), "ui.search.entry-text");
		EditText editTextBox = view.findViewById(R.id.edtText);
		LinearLayout frame = view.findViewById(R.id.noteFrame);

		if (isUsingKeymanKeyboard())
		{
			// The layout's own box stays in the layout but is hidden; the Keyman box takes its
			// place as mTextEditBox.
			editTextBox.setVisibility(View.GONE);
			mKeymanEditText = getKeyboardManager().createEditTextComponent(getActivity());
			mTextEditBox = mKeymanEditText;

			// Overrides EditText styling in KMEditText
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Gives 8 dp at the sides and 16 dp at the top, converted to pixels for the current
			// screen.
			params.setMargins(dpToPixels(8), dpToPixels(16), dpToPixels(8), 0);
			mTextEditBox.setLayoutParams(params);
			// Index 0 puts the Keyman box ahead of everything else in the note frame.
			frame.addView(mTextEditBox, 0);
			mTextEditBox.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true consumes every touch, so the box's normal handling never
					// brings up the system keyboard and only the Keyman keyboard is used.
					hideSystemKeyboard(mTextEditBox);

					// Don't pass event to receiver
					return true;
				}
			});

			Keyboard keyboard = getKeyboard();
			getKeyboardManager().selectKeyboard(keyboard);
		}
		else
		{
			// Drops a Keyman box left in the field by an earlier setup so that later calls use the
			// plain box.
			if (mKeymanEditText != null)
			{
				frame.removeView(mKeymanEditText);
				mKeymanEditText = null;
			}
			mTextEditBox = editTextBox;
			editTextBox.setVisibility(View.VISIBLE);
		}

		String hint = "";
		// The direction comes from the current book collection, so isRtl needs a current
		// collection to be set.
		if (isRtl())
		{
			// Prefix the hint and switch the text direction for right-to-left collections
			hint = " " + hint;
			mTextEditBox.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
		}
		mTextEditBox.setHint(hint);

		String text = getInitialText();

		if (StringUtils.isNotBlank(text))
		{
			// Existing text is replaced only when the argument holds non-blank text; otherwise the
			// box stays empty and shows the hint.
			mTextEditBox.setText("");
			mTextEditBox.append(text);
			mTextEditBox.setSelectAllOnFocus(false);
		}

		// Input buttons are built only when the config turns on this feature.
		if (getConfig().hasFeature("search-input-buttons"))
		{
			LinearLayout buttonView = view.findViewById(R.id.viewButtons);
			buildInputButtons(buttonView);
		}

		updateColorTheme();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		hideKeyboard();
	}

	protected void updateColorTheme()
	{
		if (mTextEditBox != null)
		{
			FontManager.INSTANCE.setFontDetails(mLibrary, mTextEditBox,
					"ui.search.entry-text", mTypefaceEntry);
		}

		int color = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(),
				Color.WHITE);

		// Needs onCreateView to have run first, since mView is set only there.
		mView.setBackgroundColor(color);
	}

	public void onStart()
	{
		super.onStart();
	}

	public void onResume()
	{
		super.onResume();

		mTextEditBox.setFocusableInTouchMode(true);
		mTextEditBox.requestFocus();

		if (isUsingKeymanKeyboard())
		{
			hideSystemKeyboard(mTextEditBox);
		}
		else
		{
			// postDelayed runs the call on the UI thread 100 ms after the focus request above.
			mTextEditBox.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showSystemKeyboard(mTextEditBox);
				}
			}, 100);
		}
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
	}

	@Override
	protected void onInputButtonPressed(String letter)
	{
		// Inserts the pressed button's letter into whichever box is in use, plain or Keyman.
		insertLetterIntoEditText(letter, mTextEditBox);
	}

	@Override
	protected boolean isRtl()
	{
		BookCollection bc = mLibrary.getCurrentBookCollection();
		return bc.isTextDirectionRTL();
	}

	protected String getInitialText()
	{
		// Subclasses may override this; by default it reads the "text" argument.
		return getArguments().getString("text");
	}

	protected String getTextFromEditor()
	{
		// Leading and trailing spaces are trimmed, so text that is only spaces comes back as an
		// empty string.
		return mTextEditBox.getText().toString().trim();
	}

    @Override
    public void hideKeyboard()
    {
		hideSystemKeyboard(mTextEditBox);
    }

}
