/*
 * Shows a message box rendered as HTML in a web viewer, with a title, a message, checkboxes,
 * buttons and an optional progress bar taken from a MessageDialogInfo. The window starts fully
 * transparent at a 1 dp height. After the page loads, script measures the content and reports it
 * through a "measure-height-" link, which sets the real height and fades the window in. The same
 * link mechanism carries button presses and checkbox changes, which go to the info's listener.
 * Each call to onStart or displayContent hides the dialog again until a new measurement arrives.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.MessageBoxWriter;

public class MessageDialogFragment extends CommonViewerDialogFragment {

    /**
     * Added to the measured content height, in dp, before converting to pixels.
     */
    private static final int DIALOG_VERTICAL_MARGIN_DP = 12;

    private static final int MIN_DIALOG_HEIGHT_DP = 112;

    // ensures measurements are taken; won't be visible on screen due to delayed reveal window alpha change
    private static final int INITIAL_DIALOG_HEIGHT_DP = 1;

    private static final int FADE_IN_DURATION_MS = 120;

    /**
     * Supplies the page content and the listener, and decides whether outside taps cancel the
     * dialog.
     */
    private MessageDialogInfo mInfo;
    private int mDialogHeight = 0;
    /**
     * While true, getDialogHeight returns the tiny initial height instead of the measured one.
     */
    private boolean mWaitingForMeasurement = true;

    public static MessageDialogFragment newInstance(MessageDialogInfo info) {
        MessageDialogFragment f = new MessageDialogFragment();
        f.setInfo(info);
        return f;
    }

    @Override
    public void onStart() {
        // update() can be called before the dialog is started
        mWaitingForMeasurement = true;

        hideDialogUntilMeasured();
        super.onStart();
        // The default window background is replaced with a transparent one.
        removeDefaultWindowInsets();
    }

    @Override
    protected void displayContent() {
        // update() can update info before the dialog is started
        mWaitingForMeasurement = true;

        hideDialogUntilMeasured();
        String html = getHtmlForViewer();

        getViewer().enableJavaScript();
        getViewer().loadHtml(html);
    }

    private String getHtmlForViewer() {
        MessageDialogInfo info = getInfo();
        MessageBoxWriter writer = getDataManager().getMessageBoxWriter();
        return writer.writeMessageAsHtml(info.getTitle(), info.getMessage(), info.getCheckboxes(), info.getButtons(), info.getProgressBarType());
    }

    @Override
    protected boolean isCanceledOnTouchOutside() {
        // Outside taps close the dialog only when no listener waits for an answer, so a dialog
        // with a listener must be closed with one of its buttons.
        return !getInfo().hasListener();
    }

    @Override
    protected int getDialogWidth() {
        int screenWidth = GraphicsUtils.getScreenContentWidth(getActivity());
        return (int) (screenWidth * 0.9);
    }

    @Override
    protected int getDialogHeight() {
        int screenHeight = GraphicsUtils.getScreenContentHeight(getActivity());
        int maxHeight = (int) (screenHeight * 0.9);

        int dlgHeight;
        // The measured height is clamped between 112 dp and 90% of the screen; for example, at 2
        // px per dp on a 2000 px screen, 150 px becomes 224 px and 1900 px becomes 1800 px.
        if (mWaitingForMeasurement) {
            dlgHeight = dpToPixels(INITIAL_DIALOG_HEIGHT_DP);
        } else if (mDialogHeight > 0) {
            int minHeight = dpToPixels(MIN_DIALOG_HEIGHT_DP);
            dlgHeight = Math.min(Math.max(mDialogHeight, minHeight), maxHeight);
        } else {
            dlgHeight = maxHeight;
        }
        return dlgHeight;
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected String getBodyStyleName() {
        return "body.message";
    }

    @Override
    protected boolean hasCloseButton() {
        return false;
    }

    @Override
    protected void handleUrlLink(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("button-")) {
            // Seven is the length of "button-", so the rest of the link text names the button
            // type.
            String buttonTypeStr = linkText.substring(7);
            ButtonType buttonType = ButtonType.fromString(buttonTypeStr);
            if (getInfo().hasListener()) {
                // The listener hears about the press before the dialog closes.
                getInfo().getListener().onButtonPressed(this, buttonType);
            }
            onCloseDialog();
        } else if (linkText.startsWith("checkbox-")) {
            int index = StringUtils.getIntFromString(linkText);
            // Any link text that contains "unchecked" counts as unchecked; all other checkbox
            // links count as checked.
            boolean checked = !linkText.contains("unchecked");

            // with GeckoView the page updates the checkbox state itself via JavaScript
            if (getAppDefinition().getAppConfig().getFonts().getFontHandling().isGeckoViewUsed()) {
                String checkedStr = Boolean.toString(checked);
                String jsCommand = "changeCheckbox(" + index + ", " + checkedStr + ")";
                getViewer().runJavaScript(jsCommand);
            }

            if (getInfo().hasListener()) {
                getInfo().getListener().onCheckboxChanged(this, index, checked);
            }
        } else if (linkText.startsWith("measure-height-")) {
            int height = StringUtils.getIntFromString(linkText);
            // For example, a reported height of 200 dp becomes dpToPixels(212).
            mDialogHeight = dpToPixels(height + DIALOG_VERTICAL_MARGIN_DP);
            if (mDialogHeight > 0) {
                // this must be set before calling setDialogPosition
                mWaitingForMeasurement = false;
                setDialogPosition();
                showMeasuredDialog();
            }
            Log.i("Measure Height", "" + height + " - " + mDialogHeight);
        }
    }

    @Override
    protected void doOnPageLoadingFinished() {
        // measure the content height after short delays
        getViewer().runJavaScript("setTimeout(measureHeight, 50); setTimeout(measureHeight, 250);");
    }

    private void hideDialogUntilMeasured() {
        // keep the dialog invisible until the content height has been measured
        setDialogAlpha(0f, 0);
    }

    private void showMeasuredDialog() {
        setDialogAlpha(1f, FADE_IN_DURATION_MS);
    }

    private void setDialogAlpha(float alpha, int durationMs) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                // Cancelling first stops an earlier fade from overriding the new alpha.
                decorView.animate().cancel();
                if (durationMs > 0) {
                    decorView.animate().alpha(alpha).setDuration(durationMs).start();
                } else {
                    decorView.setAlpha(alpha);
                }
            }
        }
    }

    private void removeDefaultWindowInsets() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public void updateProgress(int percentage) {
        // Rounds to the nearest multiple of 5 but never shows a small positive value as 0; for
        // example, 3 becomes 5, 12 becomes 10, 13 becomes 15 and 0 stays 0.
        int percent5 = (percentage > 0 && percentage <= 5) ? 5 : (5 * (Math.round(percentage / 5f)));
        String js = "updateProgress(" + percent5 + ");";
        getViewer().runJavaScript(js);
    }

    /**
     * Changes only the stored text and does not reload the page; update(MessageDialogInfo) reloads
     * it.
     */
    public void update(String title, String message) {
        mInfo.setTitle(title);
        mInfo.setMessage(message);
    }

    public void update(MessageDialogInfo info) {
        setInfo(info);
        displayContent();
    }

    public MessageDialogInfo getInfo() {
        return mInfo;
    }

    public void setInfo(MessageDialogInfo info) {
        mInfo = info;
    }
}
