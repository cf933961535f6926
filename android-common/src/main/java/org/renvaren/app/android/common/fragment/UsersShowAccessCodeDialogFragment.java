/*
 * Dialog that shows one access code on an HTML page and lets it be shared as text. The code
 * travels in the arguments set by newInstance, is read back in onCreate, and is then used both by
 * displayContent and by the share action that a page link triggers.
 */
package org.renvaren.app.android.common.fragment;

import android.os.Bundle;
import android.view.Gravity;

import androidx.fragment.app.DialogFragment;

import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.StringUtils;

public class UsersShowAccessCodeDialogFragment extends CommonViewerDialogFragment {

    public static UsersShowAccessCodeDialogFragment newInstance(String accessCode) {
        UsersShowAccessCodeDialogFragment f = new UsersShowAccessCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString("access-code", accessCode);
        f.setArguments(args);
        return f;
    }

    private String mAccessCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments always hold the code when the dialog is made through newInstance.
        mAccessCode = getArguments().getString("access-code");
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setDimBackground(true);
    }

    @Override
    protected void displayContent() {
        // display access code
        UsersDisplayWriter writer = getDataManager().getUsersDisplayWriter();
        String html = writer.getHtmlForShowAccessCodeScreen(mAccessCode);
        getViewer().enableJavaScript();
        getViewer().loadHtml(html);
    }

    @Override
    protected int getDialogWidth() {
        int screenWidth = GraphicsUtils.getScreenContentWidth(getActivity());
        // 90 percent of the content width, truncated; a 1000-pixel width gives 900.
        return (int)(screenWidth * 0.9);
    }

    @Override
    protected int getDialogHeight() {
        int screenHeight = GraphicsUtils.getScreenContentHeight(getActivity());
        // Half the content height using integer maths, multiplying before dividing; a height of
        // 1081 gives 540.
        return (screenHeight * 50 / 100);
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected void handleUrlLink(String url) {
        // verify this is for this dialog
        String linkText = StringUtils.removePathFromUrl(url);
        // Only links whose text starts with "SHARE" do anything; all others are ignored.
        if (linkText.startsWith("SHARE")) {
            shareAccessCode();
        }
    }

    private void shareAccessCode() {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        // The shared text is spaced out again for readability, while the page shows the unspaced
        // code.
        String spacedAccessCode = StringUtils.spaceOutCharacters(mAccessCode, 2);
        String msgToShare = "Code: " + spacedAccessCode;
        mgr.shareText(getString("Share_Via"), msgToShare);
    }

}
