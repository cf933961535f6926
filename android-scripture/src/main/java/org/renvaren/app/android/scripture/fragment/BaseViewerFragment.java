/*
 * Base for the reader's web-viewer fragments, giving them the reader application, the app library,
 * the data manager and the host's progress wheel.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.fragment.CommonViewerFragment;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BaseViewerFragment extends CommonViewerFragment {
    /**
     * Subclasses that read this field directly see null until getLibrary has run once.
     */
    protected AppLibrary mLibrary;

    protected ReaderApplication getReaderApplication() {
        return (ReaderApplication)getAppApplication();
    }

    /**
     * Cached once found; a null result is looked up again on the next call.
     */
    protected AppLibrary getLibrary() {
        if (mLibrary == null) {
            ReaderApplication application = getReaderApplication();
            mLibrary = application != null ? application.getLibrary() : null;
        }
        return mLibrary;
    }

    protected DataManager getReaderDataManager() {
        ReaderApplication application = getReaderApplication();
        return application != null ? application.getReaderDataManager() : null;
    }

    /**
     * Both wheel methods cast the host to MainActivity and do nothing when no activity is
     * attached.
     */
    protected void showProgressWheel() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.showProgressWheel();
    }

    protected void hideProgressWheel() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.hideProgressWheel();
    }
}
