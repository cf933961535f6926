/*
 * Loads a lexicon off the main thread and delivers it, paired with a fresh History, as a
 * LexiconData. Call setLexiconName before the load starts, because loadInBackground reads the name
 * at that point. The result is cached in mData, so a restart redelivers it without reloading, and
 * a reset discards it.
 */
package org.renvaren.app.android.dictionary.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import org.renvaren.app.android.dictionary.LexiconApplication;
import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.android.dictionary.misc.History;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconLoader extends AsyncTaskLoader<LexiconData> {

    private final Context mContext;
    private Lexicon mLexicon = null;
    private History mHistory = null;
    private LexiconData mData = null;
    private String mLexiconName = "";

    public LexiconLoader(Context context, Bundle args) {
        super(context);
        // Kept as the application context because getDataManager casts it to LexiconApplication;
        // any other application class makes that cast fail.
        mContext = context.getApplicationContext();
    }

    public void setLexiconName(String lexiconName) {
        mLexiconName = lexiconName;
    }

    @Override
    public LexiconData loadInBackground() {
        LexiconDataManager lexicon = getDataManager();
        mLexicon = lexicon.load(mLexiconName);
        mHistory = new History();
        mData = new LexiconData(mLexicon, mHistory);
        return mData;
    }

    private LexiconDataManager getDataManager() {
        LexiconApplication mainApp = (LexiconApplication) mContext;
        return mainApp.getLexiconDataManager();
    }

    @Override
    public void deliverResult(LexiconData data) {
        // After a reset, the result is dropped instead of being cached or delivered.
        if (isReset()) {
            return;
        }
        mData = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // Reload only when there is no cached result or a content change was flagged; otherwise
        // the cached data delivered above is enough.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
