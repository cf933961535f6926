package org.renvaren.app.android.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;

/**
 * Custom view for a page of HTML that explains the display information.
 */
public class CommonAboutFragment extends CommonViewerFragment {

    // Page mode for the about page
    @Override
 	public int getPageMode() { return 1; }

    /**
     * The lower-cased copy is only for the prefix test; the original string is what gets dialled
     * or opened.
     */
    @SuppressLint("DefaultLocale")
    @Override protected void handleLinkPressed(String urlStr) {
        Activity activity = getActivity();
        // Links are ignored while the fragment is detached, since dialling and opening pages need
        // an activity.
        if (activity != null) {
            String urlStrLC = urlStr.toLowerCase();
            if (urlStrLC.startsWith("tel:")) {
                dialPhoneNumber(urlStr);
            } else {
                showWebPageOrComposeEmail(urlStr);
            }
        }
    }
}
