/*
 * Base for dialog fragments, giving them the reader application, its audio players, the app
 * library and feature checks.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.fragment.CommonDialogFragment;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public abstract class BaseDialogFragment extends CommonDialogFragment {
    private AppLibrary mLibrary;

    protected ReaderApplication getReaderApplication() {
        // Casts the application context, so it needs an attached activity whose application is a
        // ReaderApplication.
        return (ReaderApplication)getActivity().getApplicationContext();
    }

    AudioPlayers getAudioPlayers() {
        ReaderApplication appl = getReaderApplication();
        return appl != null ? appl.getAudioPlayers() : null;
    }

	/**
	 * Caches the library once found; while it is still null, each call retries the lookup.
	 */
	protected AppLibrary getLibrary() {
		if (mLibrary == null) {
            ReaderApplication reader = getReaderApplication();
            mLibrary = reader != null ? getReaderApplication().getLibrary() : null;
        }
		return mLibrary;
	}

    /**
     * False whenever no library is available.
     */
    protected boolean hasFeature(String featureName) {
        boolean result = false;
        AppLibrary library = getLibrary();
        if (library != null)
            result = library.getAppConfig().hasFeature(featureName);
        return result;
    }
}
