/*
 * Runs a scripture search off the UI thread and streams its hits to the screen. Before execute,
 * the caller sets it up through the setters: setContext for the data manager, setLibrary (which
 * also hands the library to the searcher), the listener, and optionally an adapter and two info
 * text views. doInBackground reads the labels and runs ScriptureSearcher, which reports each hit
 * through onFoundResult. publishProgress carries each hit to onProgressUpdate on the UI thread,
 * and onPostExecute clears the status and fires onSearchCompleted.
 */
package org.renvaren.app.android.scripture.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import java.util.UnknownFormatConversionException;

import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.adapter.SearchResultsAdapter;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.misc.ScriptureSearcher;
import org.renvaren.app.lib.scripture.misc.SearchInitiator;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class SearchTask extends AsyncTask<Void, SearchResult, Void> implements SearchInitiator
{
    public interface OnSearchListener {
        void onSearchStart();
        void onSearchFirstResultFound();
        void onSearchResultFound(SearchResult result);
        void onSearchResultSelected(int index);
        void onSearchCompleted();
    }

    private static final String RESULT_START = "<b><u>";
    private static final String RESULT_END = "</u></b>";

    private Context mContext;
    private AppLibrary mLibrary;
    private SearchResultsAdapter mAdapter;
    private OnSearchListener mCallback;
    private TextView mInfoTextViewLeft;
    private TextView mInfoTextViewRight;
    private String mSearchingStr;
    private String mNumFoundStr;

    /**
     * The searcher gets this task as its SearchInitiator, so it calls back here for results, for
     * the display writer and for loading books and chapters.
     */
    private ScriptureSearcher mScriptureSearcher = new ScriptureSearcher(this);

    @Override
    protected Void doInBackground(Void... results)
    {
        // doInBackground cannot update UI elements
        mSearchingStr = StringManager.INSTANCE.getString("Search_Searching");
        // Both labels are fetched before searching starts and kept in fields for the UI-thread
        // callbacks that follow.
        mNumFoundStr = StringManager.INSTANCE.getString("Search_Number_Found");
        mScriptureSearcher.search();
        return null;
    }

    @Override
    public void onFoundResult(SearchResult searchResult)
    {
        // Called by the searcher on the background thread; publishProgress is the route that gets
        // the result onto the UI thread.
        publishProgress(searchResult);
    }

    @Override
    public DisplayWriter getDisplayWriter()
    {
        return getDataManager().getDisplayWriter();
    }

    @Override
    public void loadBook(BookCollection bc, Book book)
    {
        getDataManager().loadBookIfNotAlready(bc, book);
    }

    @Override
    public void loadChapter(BookCollection bc, Book book, Chapter chapter)
    {
        getDataManager().loadChapterIfNotAlready(bc, book, chapter, false);
    }

    @Override
    protected void onProgressUpdate(SearchResult... item)
    {
        if (item != null) {
            SearchResult searchResult = item[0];
            if (searchResult != null) {
                // With an adapter, hits go straight into the list and the listener hears only
                // about the first one, detected by the count reaching 1. Without an adapter, every
                // hit is passed to the listener.
                if (mAdapter != null) {
                    mAdapter.add(searchResult);
                    if (mAdapter.getCount() == 1) {
                        mCallback.onSearchFirstResultFound();
                    }
                } else {
                    mCallback.onSearchResultFound(searchResult);
                }
            }
        }
        // Runs even for a null item, refreshing the searching label and the match count.
        updateInfo(mSearchingStr);
    }

    private void updateInfo(String info1)
    {
        if (mInfoTextViewLeft != null) {
            mInfoTextViewLeft.setText(info1);
        }

        if (mInfoTextViewRight != null) {
            try {
                // mNumFoundStr is used as a format pattern for the library's current match count,
                // e.g. a pattern "Found: %d" with 12 matches gives "Found: 12".
                String info2 = String.format(mNumFoundStr, mLibrary.getSearchParams().getNumMatches());
                mInfoTextViewRight.setText(info2);
            } catch (UnknownFormatConversionException e) {
                // invalid format string: show nothing
                mInfoTextViewRight.setText("");
            }
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // An empty left label marks the end of the search, while the right label is refreshed with
        // the final count.
        updateInfo("");
        mCallback.onSearchCompleted();
    }

    private DataManager getDataManager()
    {
        // Needs setContext to have run first; the cast works only because setContext stores the
        // application context, which here must be a ReaderApplication.
        ReaderApplication ra = (ReaderApplication)mContext;
        return ra.getReaderDataManager();
    }

    public void setContext(Context context)
    {
        // Stores the application context rather than the given one, so the task holds no activity,
        // and getDataManager can cast it.
        mContext = context.getApplicationContext();
    }

    public void setLibrary(AppLibrary library)
    {
        mLibrary = library;
        mScriptureSearcher.setLibrary(mLibrary);
    }

    public void setSearchResultsAdapter(SearchResultsAdapter adapter)
    {
        mAdapter = adapter;
    }

    public void setSearchListener(OnSearchListener listener)
    {
        mCallback = listener;
    }

    public void setPaused(boolean b)
    {
        mScriptureSearcher.setPaused(b);
    }

    public void setInfoComponents(TextView tv1, TextView tv2)
    {
        mInfoTextViewLeft = tv1;
        mInfoTextViewRight = tv2;
    }
}
