/*
 * Gives viewer fragments typed access to the reader application, its library and its data manager.
 * The library is fetched once and cached in mLibrary, while the data manager is looked up again on
 * every call; both come back null when no application is available.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.fragment.CommonViewerFragment;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BaseViewerFragment extends CommonViewerFragment {
    protected AppLibrary mLibrary;

    protected ReaderApplication getReaderApplication() {
        return (ReaderApplication)getAppApplication();
    }

    protected AppLibrary getLibrary() {
        // While no application is available the cache stays null, so each later call tries the
        // lookup again.
        if (mLibrary == null) {
            // The application may not be available; in that case return a null library.
            ReaderApplication application = getReaderApplication();
            mLibrary = (application != null) ? application.getLibrary() : null;
        }
        return mLibrary;
    }

    protected DataManager getReaderDataManager() {
        ReaderApplication application = getReaderApplication();
        return (application != null) ? application.getReaderDataManager() : null;
    }
}
