package org.renvaren.app.android.dictionary.contribution;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.renvaren.app.android.dictionary.fragment.BaseViewerFragment;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public abstract class BaseContributionFragment extends BaseViewerFragment {

    private OnContributionListener mContributionListener;
    private ContributionManager mContributionManager;

    /**
     * Listener interface for messages from contribution UI elements back to the
     * Viewer
     */
    public interface OnContributionListener {
        void onOpenContribution(String ltCode);
        void onShowContributions();
        void onEditContributorDetails();
        void onShowEntryFromContribution(int nEntryID);
        void onContributionScreenClosed();
        void onContributionsChanged();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The hosting activity must implement the listener; failing fast here surfaces a wrong
        // host at attach time instead of a null listener on the first callback.
        if (context instanceof OnContributionListener) {
            mContributionListener = (OnContributionListener) context;
        } else {
            throw new ClassCastException(
                context + " must implement OnContributionListener");
        }
    }

    /**
     * Null until onAttach has run for this fragment.
     */
    protected OnContributionListener getContributionListener() {
        return mContributionListener;
    }

    /**
     * Create (on first use) and return an instance of ContributionManager for this lexicon
     * @return ContributionManager
     */
    protected ContributionManager getContributionManager() {

        if (mContributionManager == null) {
            // Built lazily on first call and then reused, so later calls return the same instance
            // even if getLexicon() changes; calling this before the fragment is attached makes
            // requireContext() throw.
            mContributionManager = new ContributionManager(requireContext(), getLexicon());
        }

        return mContributionManager;
    }

    /**
     * Returns bottom inset of the navigation bar for use in fragments
     * @param view from which to inset
     * @param insets window insets
     * @return bottom inset
     */
    protected int getBottomInset(View view, WindowInsetsCompat insets) {
        // Only the navigation bar inset is read; the view parameter is not used, so status bar,
        // keyboard and other insets are ignored.
        Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        int bottomPadding = navigationBarInsets.bottom;

        return bottomPadding;
    }

    /**
     * Shared utility method to get vernacular language name for contributor details
     * @return name of the vernacular language, or empty string if none
     */
    protected String getVernacularLanguageName() {
        WritingSystem ws = getLexicon().getMainWritingSystem();
        // With no main writing system an empty string is returned rather than null, so callers can
        // use the result directly.
        return ws != null ? ws.getNames().getFirstText() : "";
    }
}
