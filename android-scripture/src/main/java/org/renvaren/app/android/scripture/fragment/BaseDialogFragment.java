/*
 * Base for dialog fragments, giving typed access to the reader application, its audio players, its
 * library and its feature flags. The library is fetched once and cached. When no application is
 * available, these helpers return null or false.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.fragment.CommonDialogFragment;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public abstract class BaseDialogFragment extends CommonDialogFragment {
    private AppLibrary mLibrary;

    protected ReaderApplication getReaderApplication() {
        // The application comes through the activity, so the fragment must be attached when this
        // is called.
        return (ReaderApplication)(getActivity().getApplicationContext());
    }

    AudioPlayers getAudioPlayers() {
        ReaderApplication appl = getReaderApplication();
        return (appl != null) ? appl.getAudioPlayers() : null;
    }

    protected AppLibrary getLibrary() {
        // A null result is not cached, so the next call looks up the library again.
        if (mLibrary == null) {
            // The application may not be available; in that case return a null library.
            mLibrary = (getReaderApplication() != null) ?
                    getReaderApplication().getLibrary() : null;
        }
        return mLibrary;
    }

    protected boolean hasFeature(String featureName) {
        boolean result = false;

        AppLibrary library = getLibrary();
        if (library != null) {
            // Returns false when no library is available.
            result = library.getAppConfig().hasFeature(featureName);
        }

        return result;
    }
}
