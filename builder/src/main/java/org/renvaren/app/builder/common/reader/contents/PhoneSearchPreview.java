/*
 * Runs the phone Search screen preview. writeEntryPage shows the entry form. startSearch parses a
 * SEARCH-RUN-* link, sets the library's search parameters and runs a ScriptureSearcher on a daemon
 * thread, which adds its results to a SearchRun. writeResultsPage then renders the results found
 * so far. A Swing Timer polls that run every 250 ms; once onPageLoaded has confirmed the results
 * page is showing, it pushes new rows and the count to the page through JavaScript calls and ends
 * with appSearchDone. stopSearch pauses the searcher and ends the timer, and getResult returns a
 * clicked result.
 */
package org.renvaren.app.builder.common.reader.contents;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.Timer;

import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneSearchHtml;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.SearchParameters;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.misc.ScriptureSearcher;
import org.renvaren.app.lib.scripture.misc.SearchInitiator;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.SearchDisplayWriter;

/**
 * State & handling for the phone Search screen preview. Renders HTML into the in-app viewer and runs
 * ScriptureSearcher in the background so results accumulate live and the result count updates in place (via
 * ViewerPanel.runJavaScriptLater).
 */
public class PhoneSearchPreview
{
    /** Refresh interval for the live result count / appended results (ms). */
    private static final int UPDATE_INTERVAL = 250;

    /** Glue back to the viewer for writing the entry/results pages and the geometry used for sizing. */
    public interface Host
    {
        /**
         * The composer turns a PhoneSearchHtml into page HTML; the returned value is kept as the
         * displayed page name and passed back to the viewer.
         */
        String write(Function<PhoneSearchHtml,String> composer);
        DisplayWriter getDisplayWriter(BookCollection bcForStyles);
        int getContentMaxWidth();
        int getScreenHeight();
    }

    /** Minimal SearchInitiator backing a live ScriptureSearcher run. */
    private static class SearchRun implements SearchInitiator
    {
        /**
         * CopyOnWriteArrayList because the search thread appends while the timer and
         * writeResultsPage read the size, read elements and take copies.
         */
        final List<SearchResult> results = new CopyOnWriteArrayList<>();
        final SearchParameters params;
        /**
         * Passing this makes the searcher call back onFoundResult, loadBook and getDisplayWriter
         * on this run.
         */
        final ScriptureSearcher searcher = new ScriptureSearcher(this);
        final DisplayWriter writer;
        final AppLibrary library;
        final Settings settings;
        /**
         * Volatile because the search thread clears it when search returns, while other threads
         * read it; stopSearch also clears it.
         */
        volatile boolean running = true;

        SearchRun(AppLibrary library, Settings settings, SearchParameters params, DisplayWriter writer)
        {
            this.library = library;
            this.settings = settings;
            this.params = params;
            this.writer = writer;
            searcher.setLibrary(library);
        }

        @Override
        public void onFoundResult(SearchResult searchResult)
        {
            // Null results are dropped, so list indexes match the rendered row indexes used by
            // getResult.
            if (searchResult != null) {
                results.add(searchResult);
            }
        }

        @Override
        public DisplayWriter getDisplayWriter()
        {
            return writer;
        }

        @Override
        public void loadBook(BookCollection bc, Book book)
        {
            (new BookManager(library, settings)).loadBookIfNotAlready(bc, book);
        }

        @Override
        public void loadChapter(BookCollection bc, Book book, Chapter chapter)
        {
            // not needed here
        }

        /**
         * Only pauses the searcher; stopSearch clears running itself, because the search thread
         * may not return promptly.
         */
        void stop()
        {
            searcher.setPaused(true);
        }
    }

    private final AppLibrary mLibrary;
    private final Settings mSettings;
    private final ViewerPanel mViewer;
    private final Host mHost;

    /**
     * Last search text, used to refill the entry form.
     */
    private String mText = "";
    private boolean mMatchWholeWords;
    private boolean mMatchAccents;
    private SearchRun mRun;

    // localized strings for the current search (captured when each results page is written)
    private String mSearchingText = "";
    /**
     * Captured inside the composer in writeResultsPage, so that later timer updates reuse the
     * page's own localized texts without rewriting the page.
     */
    private String mNumberFoundFormat = "";
    private String mNoMatchesText = "";
    private String mSearchAgainText = "";

    /**
     * Set to null by writeEntryPage; the timer stops itself when it finds null here.
     */
    private String mResultsFilename;          // the results page currently displayed, when not the entry page
    /**
     * Reset each time a results page is written, so the timer does not call the page's JavaScript
     * functions until onPageLoaded sees the new page.
     */
    private boolean mResultsPageLoaded = false;
    /**
     * Number of rows already on the page; the timer appends results from this index onward.
     */
    private int mResultsShown = 0;
    private Timer mTimer;

    public PhoneSearchPreview(AppLibrary library, Settings settings, ViewerPanel viewer, Host host)
    {
        mLibrary = library;
        mSettings = settings;
        mViewer = viewer;
        mHost = host;
        Features features = library.getConfig().getFeatures();
        // Checkbox defaults come from feature settings until a SEARCH-RUN link overrides them.
        mMatchWholeWords = features.getBooleanValue("search-whole-words-default");
        mMatchAccents = features.getBooleanValue("search-accents-default");
    }

    /** Writes the entry page (state: the search entry screen) and stops any running search. */
    public String writeEntryPage()
    {
        stopSearch();
        // With mRun and mResultsFilename cleared, getResult returns null and a still-scheduled
        // timer stops on its next tick.
        mRun = null;
        mResultsFilename = null;
        return mHost.write(c -> c.getEntryHtml(mText, mMatchWholeWords, mMatchAccents,
                                                mHost.getContentMaxWidth(), mHost.getScreenHeight()));
    }

    /** Handles a SEARCH-RUN-* link: runs the search in the background and writes the results page (state: running). */
    public String startSearch(String link)
    {
        // Format: a whole-words flag, an accents flag, one skipped character, then the URL-encoded
        // text; for example "SEARCH-RUN-10-grace" turns on whole words, turns off accents and
        // searches for "grace".
        String values = link.substring("SEARCH-RUN-".length());
        mMatchWholeWords = (values.charAt(0) == '1');
        mMatchAccents = (values.charAt(1) == '1');
        mText = decode(values.substring(3)).trim();

        // Any previous search stops even if the new text turns out blank.
        stopSearch();
        String result = null;
        BookCollection bc = mLibrary.getSearchableBookCollectionForSearch();
        // With blank text or no searchable collection, no page is written and null is returned.
        if (StringUtils.isNotBlank(mText) && (bc != null))
        {
            SearchParameters params = new SearchParameters();
            params.setSearchText(mText);
            // See getRegExPatternString; the raw text goes into the pattern.
            params.setSearchRegEx(getRegExPatternString(mText, mMatchWholeWords));
            params.setMatchWholeWords(mMatchWholeWords);
            params.setMatchAccents(mMatchAccents);
            params.setSearchOptions(66);
            mLibrary.setSearchParams(params);
            mLibrary.initSearchResults();

            SearchRun run = new SearchRun(mLibrary, mSettings, params, mHost.getDisplayWriter(bc));
            mRun = run;
            // The page is written before the thread starts, so it first shows an empty, running
            // state that the timer then fills in.
            result = writeResultsPage();

            // The thread uses the local run rather than mRun, so a later search replacing mRun
            // does not affect it. Exceptions are printed, and running is cleared either way so the
            // timer can finish the page.
            Thread thread = new Thread(() -> {
                try
                {
                    run.searcher.search();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                run.running = false;
            }, "Phone preview search");
            // As a daemon thread, the search does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            startTimer();
        }
        return result;
    }

    /** (Re)writes the results page from the current search (captures localized strings). */
    public String writeResultsPage()
    {
        SearchRun run = mRun;
        String result = null;
        if (run != null)
        {
            // snapshot, since the search thread may still be adding results
            List<SearchResult> results = new ArrayList<>(run.results);
            int count = results.size();
            mResultsFilename = mHost.write(c -> {
                mSearchingText = c.getSearchingText();
                mNumberFoundFormat = c.getNumberFoundFormat();
                mNoMatchesText = c.getNoMatchesText();
                mSearchAgainText = c.getSearchAgainText();
                // An empty list counts as "no matches" only after the search has finished.
                boolean noneFound = !run.running && results.isEmpty();
                return c.getResultsHtml(mText, results, run.running, noneFound,
                                        getInfoLeft(run), getInfoRight(run),
                                        mHost.getContentMaxWidth(), mHost.getScreenHeight());
            });
            mResultsPageLoaded = false;
            // Matches the copy rendered into the page, so the timer appends only the results found
            // after it.
            mResultsShown = count;
            result = mResultsFilename;
        }
        return result;
    }

    /** Returns the clicked result and stops the search. */
    public SearchResult getResult(int index)
    {
        SearchRun run = mRun;
        SearchResult result = null;
        if ((run != null) && (index >= 0) && (index < run.results.size()))
        {
            result = run.results.get(index);
            // The search stops as soon as a result is chosen.
            stopSearch();
        }
        return result;
    }

    /** Marks the results page ready once its URL loads. */
    public void onPageLoaded(String location)
    {
        // Backslashes are changed to forward slashes so that Windows-style paths match too.
        // Loading any other page resets this to false, which pauses the timer's updates.
        mResultsPageLoaded = (mResultsFilename != null) && (location != null)
                && location.replace('\\', '/').endsWith("search/search.html");
    }

    public void stopSearch()
    {
        if (mRun != null)
        {
            mRun.stop();
            // Cleared here so that a later rewrite of the results page shows the run as finished
            // even if the search thread is still busy.
            mRun.running = false;
        }
        if (mTimer != null)
        {
            mTimer.stop();
            mTimer = null;
        }
    }

    private void startTimer()
    {
        // Swing Timer actions run on the event dispatch thread, one tick at a time.
        mTimer = new Timer(UPDATE_INTERVAL, evt -> {
            SearchRun run = mRun;
            if ((run == null) || (mResultsFilename == null))
            {
                ((Timer)evt.getSource()).stop();
                return;
            }
            if (!mResultsPageLoaded)
                return;
            // running is read before count: if it is already false, every result was added before
            // the size is read, so the done check below cannot fire early.
            boolean running = run.running;
            int count = run.results.size();
            // New rows go in one appSearchAdd call as JavaScript strings; with 10 shown and 14
            // found, rows 10 to 13 are rendered and mResultsShown becomes 14.
            if (count > mResultsShown)
            {
                SearchDisplayWriter writer = new SearchDisplayWriter(mLibrary);
                PhoneSearchHtml page = new PhoneSearchHtml(mLibrary, mLibrary.getSearchableBookCollectionForSearch());
                StringBuilder rows = new StringBuilder();
                for (int i = mResultsShown; i < count; i++)
                    rows.append(rows.length() > 0 ? "," : "").append(
                            toJs(page.getResultHtml(writer, run.results.get(i), i)));
                mViewer.runJavaScriptLater("appSearchAdd([" + rows + "]);");
                mResultsShown = count;
            }
            // The status texts are refreshed on every tick, even when no rows were added.
            mViewer.runJavaScriptLater("appSearchInfo(" + toJs(getInfoLeft(run)) + ", "
                    + toJs(getInfoRight(run)) + ");");
            // Finishes only after the search has ended and all its rows have been pushed; the
            // first argument says whether there were zero results.
            if (!running && (count == mResultsShown))
            {
                mViewer.runJavaScriptLater("appSearchDone(" + (count == 0) + ", "
                        + toJs(mNoMatchesText) + ", " + toJs(mSearchAgainText) + ");");
                ((Timer)evt.getSource()).stop();
            }
        });
        mTimer.start();
    }

    private String getInfoLeft(SearchRun run)
    {
        // The "searching" text shows only while the run is active.
        return run.running ? mSearchingText : "";
    }

    private String getInfoRight(SearchRun run)
    {
        // The count comes from the search parameters' match count, not from the size of the
        // results list.
        return PhoneSearchHtml.getNumberFoundText(mNumberFoundFormat, run.params.getNumMatches());
    }

    /** Builds the search regex, optionally bounded by whitespace, punctuation or quote marks for whole words. */
    private static String getRegExPatternString(String searchText, boolean matchWholeWords)
    {
        String result;
        // For whole words the text is group 2, preceded by the start, whitespace, punctuation or
        // one of the listed opening quote and invisible characters, and followed by the end or
        // their closing counterparts; otherwise it is group 1.
        if (matchWholeWords)
            result = "(^|\\s|\\p{Punct}|\\u00AB|\\u2018|\\u201C|\\u200B|\\uFEFF)(" + searchText
                    + ")($|\\s|\\p{Punct}|\\u00BB|\\u2019|\\u201D|\\u200B|\\uFEFF)";
        else
            result = "(" + searchText + ")";
        return result;
    }

    private static String decode(String text)
    {
        String result;
        try
        {
            // Plus signs are escaped first, so a literal '+' survives decoding instead of turning
            // into a space.
            result = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        }
        catch (Exception ex)
        {
            // If decoding fails, the undecoded text is used.
            result = text;
        }
        return result;
    }

    private static String toJs(String text)
    {
        // Null becomes an empty string, and the JSON-escaped text is wrapped in double quotes so
        // it can be placed directly in the generated JavaScript calls.
        return "\"" + StringUtils.encodeForJson(StringUtils.nullToEmpty(text)) + "\"";
    }
}
