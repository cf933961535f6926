package org.renvaren.app.android.common.popup;

import android.widget.TextView;

import org.renvaren.app.android.common.components.CustomSeekBar;

/**
 * The slider of a popup row and the text view showing its value.
 */
public class SeekBarRow {

    /**
     * Both stay null until whoever builds the row sets them.
     */
    private CustomSeekBar mSeekBar;
    private TextView mTextView;

    public CustomSeekBar getSeekBar() {
        return mSeekBar;
    }

    public void setSeekBar(CustomSeekBar seekBar) {
        mSeekBar = seekBar;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }
}
