/*
 * Runs a scripture search on a background thread and delivers each result and the completion on
 * the main thread. Callers set the context, library, listener and optional adapter and info views,
 * then call execute. The ScriptureSearcher created in the constructor reports each match to
 * onFoundResult. Matches are posted to the main-thread handler, then added to the adapter or
 * passed to the listener, while two info text views show progress and the match count. cancel
 * stops the completion notice and pauses and interrupts the search.
 */
package org.renvaren.app.android.scripture.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.util.UnknownFormatConversionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.adapter.SearchResultsAdapter;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.misc.ScriptureSearcher;
import org.renvaren.app.lib.scripture.misc.SearchInitiator;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class SearchTask implements SearchInitiator {
    private static final String RESULT_START = "<b><u>";
    private static final String RESULT_END = "</u></b>";

    /**
     * The static single-thread executor is shared by all instances, so searches run one at a time
     * in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ScriptureSearcher mScriptureSearcher;
    /**
     * Volatile because cancel writes it on the calling thread while runSearch reads it on the
     * executor thread.
     */
    private volatile boolean mCancelled = false;
    private Future<?> mFuture;

    private SearchResultsAdapter mAdapter;
    private OnSearchListener mCallback;
    private Context mContext;
    private AppLibrary mLibrary;
    private TextView mInfoTextViewLeft;
    private TextView mInfoTextViewRight;
    private String mSearchingStr;
    private String mNumFoundStr;

    public interface OnSearchListener {
        void onSearchStart();

        void onSearchFirstResultFound();

        void onSearchResultFound(SearchResult searchResult);

        void onSearchResultSelected(int position);

        void onSearchCompleted();
    }

    public SearchTask() {
        mScriptureSearcher = new ScriptureSearcher(this);
    }

    public void execute() {
        // Keeps the Future so cancel can interrupt the running search.
        mFuture = EXECUTOR.submit(this::runSearch);
    }

    private void runSearch() {
        // Do the search (should be called from a background-thread)
        try {
            // The display strings are loaded on the worker thread before the search starts, so
            // they are ready when results are posted.
            mSearchingStr = StringManager.INSTANCE.getString("Search_Searching");
            mNumFoundStr = StringManager.INSTANCE.getString("Search_Number_Found");

            mScriptureSearcher.search();
        } catch (Exception e) {
            Log.e("AB-SearchTask", "Search failed: " + e.getMessage());
        }

        // Completion is posted even when the search threw an exception, so listeners are still
        // told the search ended. Only a cancelled search skips it.
        if (!mCancelled) {
            // Notify a search completion (this should be called from the main thread)
            mHandler.post(SearchTask.this::onSearchCompleted);
        }
    }

    /**
     * The searcher calls this for each match. Posting it moves the UI update to the main thread.
     */
    @Override public void onFoundResult(SearchResult searchResult) {
        // Run this on the main thread - this will update the UI
        mHandler.post(() -> onProgressUpdate(searchResult));
    }

    public DisplayWriter getDisplayWriter() {
        return getDataManager().getDisplayWriter();
    }

    public void loadBook(BookCollection bc, Book book) {
        getDataManager().loadBookIfNotAlready(bc, book);
    }

    public void loadChapter(BookCollection bc, Book book, Chapter chapter) {
        getDataManager().loadChapterIfNotAlready(bc, book, chapter, false);
    }

    private void onProgressUpdate(SearchResult searchResult) {
        // Progress update
        if (searchResult != null) {
            // With an adapter, results go into the list, and the listener hears only about the
            // first one, when the count reaches 1. Without an adapter, every result goes to the
            // listener. mCallback must be set before execute, since it is used without a null
            // check.
            if (mAdapter != null) {
                mAdapter.add(searchResult);
                if (mAdapter.getCount() == 1) {
                    mCallback.onSearchFirstResultFound();
                }
            } else {
                mCallback.onSearchResultFound(searchResult);
            }
        }

        // Update text info
        updateInfo(mSearchingStr);
    }

    private void updateInfo(String info1) {
        if (mInfoTextViewLeft != null) {
            mInfoTextViewLeft.setText(info1);
        }

        if (mInfoTextViewRight != null) {
            try {
                // The match count comes from the library's search parameters. setLibrary must
                // therefore have been called before info views are set.
                String info2 = StringUtils.format(mNumFoundStr, new Object[]{mLibrary.getSearchParams().getNumMatches()});
                mInfoTextViewRight.setText(info2);
            } catch (UnknownFormatConversionException ex) {
                // Something went wrong. Just display nothing
                mInfoTextViewRight.setText("");
            }
        }
    }

    private void onSearchCompleted() {
        // Erase the text info
        updateInfo("");

        // Notify that the search has completed
        mCallback.onSearchCompleted();
    }

    public void cancel() {
        // The flag is set first so runSearch will not post completion. Results already posted to
        // the handler may still arrive.
        mCancelled = true;
        setPaused(true);
        if (mFuture != null) {
            mFuture.cancel(true);
        }
    }

    private DataManager getDataManager() {
        // The cast assumes the application is a ReaderApplication. setContext must run first.
        ReaderApplication ra = (ReaderApplication)mContext;
        return ra.getReaderDataManager();
    }

    public void setContext(Context context) {
        // Always use the application context
        mContext = context.getApplicationContext();
    }

    public void setLibrary(AppLibrary library) {
        mLibrary = library;
        // The same library is given to the searcher, so the search and the match count shown in
        // updateInfo read the same library.
        mScriptureSearcher.setLibrary(mLibrary);
    }

    public void setSearchResultsAdapter(SearchResultsAdapter adapter) {
        mAdapter = adapter;
    }

    public void setSearchListener(OnSearchListener listener) {
        mCallback = listener;
    }

    public void setPaused(boolean paused) {
        mScriptureSearcher.setPaused(paused);
    }

    public void setInfoComponents(TextView tv1, TextView tv2) {
        mInfoTextViewLeft = tv1;
        mInfoTextViewRight = tv2;
    }
}
