/*
 * Holds everything a message dialog shows and who hears its answers. A new instance has no
 * buttons, no checkboxes, no progress bar and no listener, and callers add to it before building
 * the dialog. The getters return the stored set and list themselves, so changes made through them
 * change this object.
 */
package org.renvaren.app.android.common.fragment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.utils.StringUtils;

public class MessageDialogInfo {

    private String mTitle;
    private String mMessage;
    private ProgressBarType mProgressType;
    private EnumSet<ButtonType> mButtons;
    private MessageDialogListener mListener;
    private final List<String> mCheckboxes;
    public static final boolean ERROR_MESSAGE = true;
    public static final boolean INFO_MESSAGE = false;

    public MessageDialogInfo(String title, String message) {
        mTitle = title;
        mMessage = message;
        mButtons = EnumSet.noneOf(ButtonType.class);
        mCheckboxes = new ArrayList<>();
        mProgressType = ProgressBarType.NONE;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Whether a title counts is decided by StringUtils.isNotBlank, not just by a null check.
     */
    public boolean hasTitle() {
        return StringUtils.isNotBlank(mTitle);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean hasMessage() {
        return StringUtils.isNotBlank(mMessage);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public ProgressBarType getProgressBarType() {
        return mProgressType;
    }

    public boolean hasProgressBar() {
        return mProgressType != ProgressBarType.NONE;
    }

    public void setProgressBarType(ProgressBarType type) {
        mProgressType = type;
    }

    /**
     * The caller receives the stored set itself, not a copy.
     */
    public EnumSet<ButtonType> getButtons() {
        return mButtons;
    }

    public void setButtons(EnumSet<ButtonType> buttons) {
        mButtons = buttons;
    }

    /**
     * Replaces any buttons set before with exactly Yes and No.
     */
    public void setYesNoButtons() {
        EnumSet<ButtonType> buttons = EnumSet.of(ButtonType.YES, ButtonType.NO);
        setButtons(buttons);
    }

    public MessageDialogListener getListener() {
        return mListener;
    }

    public void setListener(MessageDialogListener listener) {
        mListener = listener;
    }

    /**
     * A listener also makes the dialog ignore taps outside it.
     */
    public boolean hasListener() {
        return mListener != null;
    }

    /**
     * Captions keep their insertion order, and duplicates are kept.
     */
    public void addCheckbox(String checkboxCaption) {
        mCheckboxes.add(checkboxCaption);
    }

    public List<String> getCheckboxes() {
        return mCheckboxes;
    }

    public boolean hasCheckboxes() {
        return !mCheckboxes.isEmpty();
    }
}
