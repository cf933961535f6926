/*
 * Holds application-wide services for the dictionary app: the analytics and database managers
 * created at startup, a lazily created data manager, the loaded lexicon, the browsing history and
 * a media player. setLexicon is the point where a loaded lexicon is published. It registers the
 * app definition, starts a fresh history and seeds the data manager if one has been created.
 * Activities and adapters reach all of these by casting the application context.
 */
package org.renvaren.app.android.dictionary;

import android.util.Log;
import android.webkit.WebView;

import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.android.dictionary.misc.History;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconApplication extends CommonBaseApplication {
    private AnalyticsManager mAnalytics = null;
    private DatabaseManager mDatabaseManager = null;
    private LexiconDataManager mDataManager = null;
    private Lexicon mLexicon = null;
    private History mHistory = null;
    private AppMediaPlayer mMediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();

        mAnalytics = new AnalyticsManager(this);
        
        // The database handler comes from the base application class.
        mDatabaseManager = new DatabaseManager(this.getDatabaseHandler());

        enableWholeDocumentDrawing();
    }

    /**
     * Asks WebView to draw whole documents rather than only the visible part; any exception is
     * logged as a warning so startup continues.
     */
    private void enableWholeDocumentDrawing()
    {
        try
        {
            WebView.enableSlowWholeDocumentDraw();
        }
        catch (Exception e)
        {
            Log.w("AB-WebView", "Unable to enable whole document drawing: " + e.getMessage());
        }
    }
    
    public LexiconDataManager getLexiconDataManager() {
        // Created on first request and reused afterwards.
        if (mDataManager == null) {
            mDataManager = new LexiconDataManager(this);
        }
        return mDataManager;
    }

    /**
     * Returns the same instance through the base-class type.
     */
    public CommonDataManager getDataManager() { return getLexiconDataManager(); }

    public Lexicon getLexicon() {
        return mLexicon;
    }

    public void setLexicon(Lexicon lexicon) {
        mLexicon = lexicon;
        setAppDefinition(mLexicon);

        // A new history is made for each lexicon, so entries from a previous lexicon are dropped.
        mHistory = new History();

        // seed datamanager with loaded lexicon
        if (mDataManager != null) {
            mDataManager.setLexicon(mLexicon);
        }
    }

    public History getHistory() {
        return mHistory;
    }

    public AnalyticsManager getAnalyticsManager() {
        return mAnalytics;
    }

    public DatabaseManager getDatabaseManager() { return mDatabaseManager; }

    @Override
    protected CommonNotificationsManager createNotificationsManager() {
        // Receives whatever lexicon is current when called, which is null before setLexicon runs.
        return new NotificationsManager(this, mLexicon);
    }

    public AppMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setMediaPlayer(AppMediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }
}
