package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view used as a flat button (book, chapter, colour and letter buttons): clickable and
 * focusable, with its background set by the caller. The first background colour set is kept as
 * the button's own colour, so a highlight colour set later can be undone with getBackColor.
 */
public class ButtonView extends AppCompatTextView {

    private int mBackColor = Color.TRANSPARENT;
    private boolean mHasBackColor = false;

    public ButtonView(Context context) {
        super(context);
        init();
    }

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only the first colour set is kept. A highlight set before any other colour becomes the
        // button's own colour, and it stays transparent until something is set.
        if (!mHasBackColor) {
            mBackColor = color;
            mHasBackColor = true;
        }
        super.setBackgroundColor(color);
    }

    public int getBackColor() {
        return mBackColor;
    }

    /**
     * Text views take neither taps nor focus by default; without these the button could not be
     * pressed or reached by keyboard.
     */
    private void init() {
        setClickable(true);
        setFocusable(true);
    }
}
