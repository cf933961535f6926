package org.renvaren.app.android.common.fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.components.OnDialogClosedListener;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * View for prompting user to enter a code
 *  from user in order to grant login access.
 */
public class CodeInputDialogFragment  extends  CommonViewerDialogFragment {

    /**
     * Creates a dialog box fragment used to get the access code from the user.
     * @param topMargin The margin on top in dp.
     * @return The fragment that can be shown.
     */
    public static CodeInputDialogFragment newInstance(int topMargin) {
        CodeInputDialogFragment f = new CodeInputDialogFragment();
        saveArgs(f, topMargin);
        return f;
    }

    /**
     * Displays the access-code screen, which includes the device id, so the listener must be set
     * before the dialog is shown.
     */
    @Override protected void displayContent() {
        UsersDisplayWriter dw = getDataManager().getUsersDisplayWriter();
        String deviceId = mInputListener.getDeviceId();
        String html = dw.getHtmlForEnterAccessCodeScreen(deviceId);
        getViewer().setScrollbarFadingEnabled(false);
        getViewer().enableJavaScript();
        getViewer().loadHtml(html);
    }

    /**
     * You can't cancel by touching outside the dialog.
     * @return false.
     */
    @Override protected boolean isCanceledOnTouchOutside() { return false; }

    @Override
    protected void handleUrlLink(String urlStr) {
        String linkText = StringUtils.removePathFromUrl(urlStr);
        // The code comes back as a link from the page; only word characters after "code=" are
        // taken.
        if (linkText.contains("code=")) {
            // We found the code in the response. Check if it's correct.
            Pattern p = Pattern.compile("code=(\\w+)");
            Matcher m = p.matcher(linkText);
            if (m.find()) {
                String code = m.group(1);
                // On a correct code the dialog is dismissed before the listener is told, so the
                // listener acts with the dialog already gone.
                if (mInputListener.isCorrectCode(code)) {
                    dismiss();
                    mInputListener.onCorrectCodeEntered(code);
                } else {
                    String msg = getSecurity().getMessages().getFirstTranslatedString("Access_Code_Incorrect");
                    // A wrong code ends the dialog and counts as a cancel once the alert is
                    // closed; there is no second attempt within this dialog.
                    OnDialogClosedListener callback = new OnDialogClosedListener() {
                        @Override
                        public void onDialogClosed() {
                            CodeInputDialogFragment.this.dismiss();
                            CodeInputDialogFragment.this.mInputListener.onCancelled();
                        }
                    };
                    alertMessage("", msg, callback);
                }
            }
        } else if (linkText.equals("SHARE")) {
            shareDeviceId();
        } else {
            super.handleUrlLink(urlStr);
        }
    }

    private Security getSecurity() {
        return getAppDefinition().getAppConfig().getSecurity();
    }

    private void shareDeviceId() {
        String deviceId = mInputListener.getDeviceId();
        SharingManager mgr = new SharingManager(this.getActivity(), getAppDefinition());
        String msgToShare = "ID: "+deviceId;
        mgr.shareText(getString("Share_Via"), msgToShare);
    }


    /**
     * Closing the dialog is reported to the listener as a cancel.
     */
    @Override protected void onCloseDialog() {
        dismiss();
        mInputListener.onCancelled();
    }

    @Override
    protected boolean hasCloseButton() {
        return false;
    }

    /**
     * Sets listener called by this fragment when significant events happen.
     * The listener should be set before showing the fragment.
     */
    public void setInputListener(OnInputListener callback) {
        mInputListener = callback;
    }
    /**
     * Used without null checks throughout, so it must be set before displayContent runs.
     */
    private OnInputListener mInputListener;

    /**
     * Listen for response to the request to enter a code.
     */
    public interface OnInputListener {
        /**
         * Test if the code is correct.
         * @param code The code entered by the user.
         * @return True if correct.
         */
        boolean isCorrectCode(String code);

        /**
         * Get the device ID.
         * @return The device ID.
         */
        String getDeviceId();

        /**
         * Called if the user cancels the screen where the code is to be entered.
         */
        void onCancelled();

        /**
         * Called if the correct code is entered.
         * @param code The code entered by the user.
         */
        void onCorrectCodeEntered(String code);
    }
}
