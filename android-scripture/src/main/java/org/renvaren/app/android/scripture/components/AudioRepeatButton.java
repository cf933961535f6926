/*
 * Image button that steps an audio repeat mode on each click, shows a tinted icon for the current
 * mode and reports each click to one listener. Clicks follow a fixed four-mode cycle and skip
 * modes missing from the available set. mRepeatMode and mImageColor together decide the drawn
 * icon, so the setters that change either of them call refreshButton.
 */
package org.renvaren.app.android.scripture.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import java.util.EnumSet;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;

public class AudioRepeatButton extends AppCompatImageButton {

    private AudioRepeatMode mRepeatMode = AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
    /**
     * Starts with all modes allowed; clicks only ever land on modes in this set.
     */
    private EnumSet<AudioRepeatMode> mAvailableRepeatModes = EnumSet.allOf(AudioRepeatMode.class);

    private int mImageColor = Color.GRAY;
    private AudioRepeatButtonListener mListener;

    public AudioRepeatButton(@NonNull Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
    }

    private void onButtonClick() {
        AudioRepeatMode nextMode = getNextAvailableRepeatMode(mRepeatMode);
        // Keeps the current color and only changes the mode; the listener is told after the icon
        // has already been updated.
        updateButton(nextMode, getImageColor());
        if (mListener != null) {
            mListener.onRepeatModeChanged(nextMode);
        }
    }

    private AudioRepeatMode getNextAvailableRepeatMode(AudioRepeatMode currentRepeatMode) {
        AudioRepeatMode nextRepeatMode = currentRepeatMode;
        // There must be at least one mode in mAvailableRepeatModes, because an empty set makes
        // this loop run forever. If the set holds only the current mode, four steps bring it back
        // and it is returned unchanged. Example: with only REPEAT_OFF_CONTINUE_TO_NEXT_PAGE and
        // REPEAT_PAGE available, starting from REPEAT_PAGE the loop passes REPEAT_SELECTION and
        // stops at REPEAT_OFF_CONTINUE_TO_NEXT_PAGE.
        do {
            nextRepeatMode = getNextRepeatMode(nextRepeatMode);
        } while (!mAvailableRepeatModes.contains(nextRepeatMode));
        return nextRepeatMode;
    }

    private AudioRepeatMode getNextRepeatMode(AudioRepeatMode currentRepeatMode) {
        AudioRepeatMode nextRepeatMode = currentRepeatMode;
        // The fixed order is: continue to next page, stop at end of page, repeat page, repeat
        // selection, then back to the start.
        switch (currentRepeatMode) {
            case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
                nextRepeatMode = AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
                break;
            case REPEAT_OFF_STOP_AT_END_OF_PAGE:
                nextRepeatMode = AudioRepeatMode.REPEAT_PAGE;
                break;
            case REPEAT_PAGE:
                nextRepeatMode = AudioRepeatMode.REPEAT_SELECTION;
                break;
            case REPEAT_SELECTION:
                nextRepeatMode = AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
                break;
        }
        return nextRepeatMode;
    }

    public AudioRepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(AudioRepeatMode state) {
        mRepeatMode = state;
        refreshButton();
    }

    public int getImageResId() {
        int resId = 0;
        switch (mRepeatMode) {
            case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
                resId = R.drawable.ic_repeat_off_black_24;
                break;
            case REPEAT_OFF_STOP_AT_END_OF_PAGE:
                resId = R.drawable.ic_repeat_off_stop_black_24;
                break;
            case REPEAT_PAGE:
                resId = R.drawable.ic_repeat_black_24;
                break;
            case REPEAT_SELECTION:
                resId = R.drawable.ic_repeat_one_black_24;
                break;
        }
        // Stays 0 if no case matches, which refreshButton treats as no icon to set.
        return resId;
    }

    public int getButtonSizeInPixels() {
        return dpToPixels(24);
    }

    /**
     * Overrides View.isClickable to report true regardless of any setClickable call.
     */
    public boolean isClickable() {
        return true;
    }

    public void refreshButton() {
        int resId = getImageResId();
        // With a resId of 0 the previous drawable is left in place.
        if (resId > 0) {
            Drawable btnImage = ResourcesCompat.getDrawable(getResources(), resId, null);
            Drawable coloredImage = GraphicsUtils.setTint(btnImage, getImageColor());
            setImageDrawable(coloredImage);
        }
    }

    public void updateButton(AudioRepeatMode repeatMode, int color) {
        mRepeatMode = repeatMode;
        mImageColor = color;
        refreshButton();
    }

    public void updateImageColor(int color) {
        updateButton(getRepeatMode(), color);
    }

    public int getImageColor() {
        return mImageColor;
    }

    private int dpToPixels(int dp) {
        return GraphicsUtils.dpToPixels(getContext(), dp);
    }

    public void setAvailableRepeatModes(EnumSet<AudioRepeatMode> repeatModes) {
        mAvailableRepeatModes = repeatModes;
        // When the current mode is no longer allowed, it moves to the next allowed mode in cycle
        // order; the listener is not told of this change.
        if (!mAvailableRepeatModes.contains(getRepeatMode())) {
            mRepeatMode = getNextAvailableRepeatMode(getRepeatMode());
            refreshButton();
        }
    }

    public void setListener(AudioRepeatButtonListener listener) {
        mListener = listener;
    }
}
