package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.PageMode;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.history.HistoryDisplayWriter;

/**
 * The History page: the chapters read, newest first, as the library's history writer lays them
 * out; a tap on an item ("I-" plus its index in the history) opens its reference.
 */
public class HistoryFragment extends BaseViewerFragment {

    private History mHistory;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public int getPageMode() {
        return PageMode.PAGE_HISTORY;
    }

    @Override
    protected void displayContent() {
        // Kept in a field so that a link's index refers to the same history the page was written
        // from.
        mHistory = getReaderDataManager().loadHistoryIfNotAlready();
        getViewer().enableJavaScript();
        getViewer().loadHtml(new HistoryDisplayWriter(getLibrary()).getHtmlForHistory(mHistory));
    }

    @Override
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("I-")) {
            // This is an index into mHistory, and the host must be MainActivity for the cast
            // below.
            int index = Integer.parseInt(linkText.substring(2));
            ((MainActivity) getActivity()).goToReference(mHistory.get(index).getReference());
        } else {
            super.handleLinkPressed(url);
        }
    }
}
