/*
 * Base class for the dictionary fragments. It gives subclasses lazy access to the lexicon,
 * history, data manager and config through the LexiconApplication reached via the hosting
 * activity. onAttach requires the activity to implement OnFragmentDestroyedListener and stores it,
 * and onDestroy later calls that listener with this fragment. The lexicon and history are cached
 * in fields after the first fetch, and setLexicon replaces the cached lexicon.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.app.Activity;

import java.util.Locale;

import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.dictionary.LexiconApplication;
import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.android.dictionary.misc.History;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public abstract class BaseFragment extends CommonBaseFragment {
    protected Lexicon mLexicon;
    protected History mHistory;
    private OnFragmentDestroyedListener mDestroyCallback;
    /**
     * Name of the SharedPreferences file where BaseListFragment keeps lookup text and list
     * positions.
     */
    public static String PREFS_TEMPORARY = "com.lexiquepro.com.temp";

    public interface OnFragmentDestroyedListener {
        public void onFragmentDestroyed(BaseFragment fragment);
    }

    /**
     * Hook with an empty default. BaseListFragment calls it from onStart.
     */
    public void onLexiconLoaded() {
    }

    /**
     * The first call must come while attached, because lexApp is used without a null check. After
     * that the cached lexicon is returned even when detached.
     */
    protected Lexicon getLexicon() {
        if (mLexicon == null) {
            LexiconApplication lexApp = getLexiconApplication();
            mLexicon = lexApp.getLexicon();
        }

        return mLexicon;
    }

    public void setLexicon(Lexicon lexicon) {
        mLexicon = lexicon;
    }

    protected LexiconApplication getLexiconApplication() {
        Activity activity = getActivity();
        if (activity != null) {
            return (LexiconApplication)activity.getApplicationContext();
        }
        return null;
    }

    protected LexiconDataManager getDataManager() {
        LexiconApplication lexApp = getLexiconApplication();
        if (lexApp != null) {
            return lexApp.getLexiconDataManager();
        }
        return null;
    }

    protected Config getConfig() {
        return getLexicon().getConfig();
    }

    /**
     * Calling getLexicon here may also fetch and cache the lexicon as a side effect.
     */
    protected boolean isLexiconLoaded() {
        return getLexicon() != null;
    }

    /**
     * Same rule as getLexicon: the first call needs an attached activity, and later calls use the
     * cached history.
     */
    protected History getHistory() {
        if (mHistory == null)  {
            LexiconApplication lexApp = getLexiconApplication();
            mHistory = lexApp.getHistory();
        }
        return mHistory;
    }

    protected String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A cast failure here is rethrown with the activity named in the message, so a wrong
            // host fails at attach time rather than at onDestroy.
            mDestroyCallback = (OnFragmentDestroyedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentDestroyedListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener runs after super.onDestroy, so it sees the fragment once its own teardown
        // is done.
        mDestroyCallback.onFragmentDestroyed(this);
    }
}
