/*
 * Shows one onboarding screen, chosen by the index stored in the fragment arguments. The page HTML
 * and the background colour both come from the data manager's onboarding writer. The background is
 * parsed with white as the fallback colour.
 */
package org.renvaren.app.android.common.fragment;

import android.graphics.Color;
import android.os.Bundle;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.onboarding.OnboardingDisplayWriter;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;

public class OnboardingScreenFragment extends CommonViewerFragment {

    public static OnboardingScreenFragment newInstance(int screenIndex) {
        OnboardingScreenFragment f = new OnboardingScreenFragment();
        Bundle args = new Bundle();
        args.putInt("screen-index", screenIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * Falls back to screen 0 when the fragment has no arguments or the key is missing.
     */
    protected int getScreenIndex() {
        int result = 0;
        Bundle args = getArguments();
        if (args != null) {
            result = args.getInt("screen-index",0);
        }
        return result;
    }

    @Override
    protected void displayContent() {
        OnboardingDisplayWriter writer = getOnboardingDisplayWriter();
        String html = writer.getHtmlForOnboardingScreen(getScreenIndex());
        getViewer().loadHtml(html);
    }

    private OnboardingDisplayWriter getOnboardingDisplayWriter() {
        return getDataManager().getOnboardingDisplayWriter();
    }

    @Override
    protected int getBackgroundColor() {
        OnboardingDisplayWriter writer = getOnboardingDisplayWriter();
        String bgColorStr = writer.getBackgroundColor(getScreen());
        return GraphicsUtils.parseColor(bgColorStr, Color.WHITE);
    }

    private OnboardingScreen getScreen() {
        // Indexes the app's screen list directly, so the stored index must lie within that list.
        return getAppDefinition().getOnboardingScreens().get(getScreenIndex());
    }

    @Override
    protected void handleLinkPressed(String url) {
        getActivity();
    }

}
