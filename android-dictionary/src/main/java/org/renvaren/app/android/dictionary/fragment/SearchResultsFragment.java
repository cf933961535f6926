/*
 * Renders search results as HTML in the base viewer's web view and highlights the searched phrase.
 * Results and parameters come from newInstance; when none were supplied, they come from the
 * history's current item when the view is created.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;
import org.renvaren.app.lib.dictionary.writer.EntryHtmlWriter;

public class SearchResultsFragment extends BaseViewerFragment {

    private List<Entry> mResults;
    private DictionarySearchParameters mSearchParams;

    public static SearchResultsFragment newInstance(List<Entry> results, DictionarySearchParameters searchParams) {
        SearchResultsFragment f = new SearchResultsFragment();
        f.setResults(results);
        f.setSearchParams(searchParams);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer, container, false);
        setLayout(view);
        initLeftAndRightInsets(view);

        LinearLayout viewContainer = (LinearLayout) view.findViewById(R.id.viewerContainer);
        addWebViewer(viewContainer);

        // Parameters given through newInstance take precedence, and results are read from history
        // only together with the parameters.
        if (getHistory() != null && mSearchParams == null) {
            mSearchParams = getHistory().getCurrentItem().getSearchParams();
            mResults = getHistory().getCurrentItem().getEntries();
        }

        updateDisplay();

        return view;
    }

    private void updateDisplay() {
        // Nothing is rendered until the lexicon is loaded, or when no parameters are known.
        if (isLexiconLoaded()) {
            String html;
            if (mSearchParams != null) {
                EntryHtmlWriter writer = getDataManager().getEntryHtmlWriter(getLexicon(), getLanguage());
                // Highlighting uses the search's regular expression and option flags.
                writer.setHighlightedPhrase(mSearchParams.getSearchRegEx(), mSearchParams.getSearchOptions());
                if (!mResults.isEmpty()) {
                    // Each entry is loaded before the writer turns the list into HTML.
                    for (Entry entry : mResults)
                        getDataManager().loadEntryIfNotAlready(entry);
                    html = writer.getHtmlForEntries(mResults);
                } else {
                    // With no matches, a spacer line and a localized message are shown instead.
                    html = "<div>&nbsp;</div><div>" + getString("Search_No_Matches_Found") + "</div>";
                }
                getViewer().loadHtml(html);
            }
        }
    }

    public void setResults(List<Entry> results) {
        mResults = results;
    }

    public void setSearchParams(DictionarySearchParameters searchParams) {
        mSearchParams = searchParams;
    }
}
